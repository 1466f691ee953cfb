/*
 * Session-based login gate for the quickserver framework. Requests to any path except the login
 * page, login, exit, the DNS query endpoint and static resources pass only when the session marks
 * them authenticated. Others are redirected to the login page with a JSON body carrying code 1001.
 */
package cn.lanrolin.quickdns.interceptor;

import cn.lanrolin.quickdns.domain.AMSResult;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Interceptor(patterns = "/*",excludePatterns = {"/login.html","/login","/exit","/dns-query"},excludeStaticResource = true)
@Component
public class LoginInterceptor implements HandlerInterceptor {
    @Override
    public boolean preHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException {
        // The attribute must be the String "true", so a Boolean true stored under "auth" fails
        // this equals check.
        if(httpSession.getAttributes().containsKey("auth")&& "true".equals(httpSession.getAttributes().get("auth"))){
            return true;
        }
        httpResponse.redirect("/login.html");
        AMSResult amsResult = new AMSResult();
        amsResult.code = 1001;
        httpResponse.getOutputStream().write(JSON.toJSONString(amsResult).getBytes(StandardCharsets.UTF_8));
        // Returning false stops further handling of the request.
        return false;
    }

    @Override
    public void postHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException {

    }

    @Override
    public void beforeResponse(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException {

    }
}
