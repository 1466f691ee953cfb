package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.controller.RequestMethod;

import java.lang.reflect.Method;

/**
 * 控制器路径映射
 * */
public class ControllerMapping {
    /**完整路径*/
    public String path;

    /**允许的请求方法,为空时不限*/
    public RequestMethod[] requestMethods;

    /**控制器实例*/
    public Object controller;

    /**控制器方法*/
    public Method method;
}
