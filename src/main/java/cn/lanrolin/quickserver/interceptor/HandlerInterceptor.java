package cn.lanrolin.quickserver.interceptor;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import java.io.IOException;

/**
 * 请求拦截器
 * */
public interface HandlerInterceptor {
    /**调用控制器前执行,返回false时结束请求*/
    boolean preHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;

    /**控制器方法执行后执行*/
    void postHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;

    /**发送响应前执行*/
    void beforeResponse(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;
}
