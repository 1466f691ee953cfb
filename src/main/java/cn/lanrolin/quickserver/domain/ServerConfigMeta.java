package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务器配置信息
 * */
public class ServerConfigMeta {
    /**监听端口*/
    public int port;

    /**是否开启长连接*/
    public boolean keepAlive;

    /**会话信息,key为会话id*/
    public Map<String, HttpSessionMeta> sessionMap = new ConcurrentHashMap<>();

    /**会话超时时间(秒)*/
    public int sessionTimeout = 3600;

    /**长连接客户端*/
    public List<Client> keepAliveClientList = new CopyOnWriteArrayList<>();

    /**静态资源目录,key为目录,value为路径前缀(空字符串表示无前缀)*/
    public Map<String, String> staticResourcePathMap = new LinkedHashMap<>();

    /**类路径静态资源前缀*/
    public String staticResourcePathPrefix = "/static";

    /**日志文件路径,可包含{yyyy-MM-dd}日期格式*/
    public String logFilePath;

    /**控制器路径映射*/
    public List<ControllerMapping> controllerMappingList = new ArrayList<>();

    /**拦截器及其注解*/
    public Map<HandlerInterceptor, Interceptor> interceptorMap = new LinkedHashMap<>();

    /**异常处理器,可为null*/
    public ExceptionHandler exceptionHandler;

    /**响应内容处理器,可为null*/
    public ResponseBodyAdvice responseBodyAdvice;
}
