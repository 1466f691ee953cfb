/*
 * HTTP endpoints that mark a session as logged in or out: login compares the posted password with
 * the configured initial password and stores auth as "true" in the session attributes, while exit
 * removes that attribute and redirects to the login page.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import org.springframework.stereotype.Component;

/**
 * 登录控制类
 * */
@Component
@RestController
public class LoginController {

    /**
     * 校验初始密码,通过后在会话中设置auth为"true"
     * */
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public void login(@RequestParam(name = "password", required = false, defaultValue = "") String password, HttpSession httpSession){
        // A missing parameter defaults to empty and is rejected before comparison; a mismatch
        // throws IllegalArgumentException and leaves the session unchanged.
        if(password.isEmpty() || !password.equals(QuickDNSServerConfig.quickDNSConfigProperties.initialPassword)){
            throw new IllegalArgumentException("密码错误!");
        }
        // The attribute holds the string "true", not a Boolean.
        httpSession.getAttributes().put("auth", "true");
    }

    /**
     * 退出登录并跳转到登录页面
     * */
    @RequestMapping("/exit")
    public void exit(HttpSession httpSession, HttpResponse httpResponse){
        httpSession.getAttributes().remove("auth");
        // Redirects after removing auth, whether or not it was set.
        httpResponse.redirect("/login.html");
    }
}
