package cn.lanrolin.quickserver.controller;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

/**
 * 控制器异常处理,返回值作为响应内容
 * */
public interface ExceptionHandler {
    /**处理控制器抛出的异常*/
    Object beforeBodyWrite(Throwable throwable, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession);
}
