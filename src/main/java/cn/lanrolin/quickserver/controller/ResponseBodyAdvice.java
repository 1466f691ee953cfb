package cn.lanrolin.quickserver.controller;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import java.lang.reflect.Method;

/**
 * 写入响应内容前处理控制器返回值
 * */
public interface ResponseBodyAdvice {
    /**是否处理该方法的返回值*/
    boolean support(Method method);

    /**返回替换后的响应内容*/
    Object beforeBodyWrite(Object result, Method method, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession);
}
