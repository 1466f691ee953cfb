/*
 * Wraps controller return values in the success envelope {code:0, msg, data: result}. Methods
 * named in the exclude list are skipped by this advice.
 */
package cn.lanrolin.quickdns.interceptor;

import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

@Component
public class QuickDNSResponseBodyAdvice implements ResponseBodyAdvice {
    private String[] excludeMethodNames = {"exit","getDNSQuery","postDNSQuery"};

    @Override
    public boolean support(Method method) {
        for(String excludeMethodName:excludeMethodNames){
            // Matches by method name only, ignoring case and declaring class. Every overload or
            // same-named method in another controller is therefore also excluded.
            if(excludeMethodName.equalsIgnoreCase(method.getName())){
                return false;
            }
        }
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object result, Method method, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
        JSONObject o=new JSONObject();
        o.put("code",0);
        o.put("msg","请求成功");
        o.put("data",result);
        return o;
    }
}
