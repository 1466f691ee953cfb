/*
 * HTTP methods that RequestMapping.method can list to limit which requests reach a controller
 * method.
 */
package cn.lanrolin.quickserver.controller;

/**
 * HTTP请求方法
 * */
public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, TRACE
}
