package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求信息
 * */
public class HttpRequestMeta {
    /**开始处理时间*/
    public long startTime = System.currentTimeMillis();

    /**套接字输入流(长连接时复用)*/
    public InputStream inputStream;

    /**请求方法*/
    public String method;

    /**请求地址*/
    public URI uri;

    /**协议版本*/
    public String protocol;

    /**请求头部,名称不区分大小写*/
    public Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**请求Cookie*/
    public List<HttpCookie> cookieList = new ArrayList<>();

    /**查询参数和表单参数*/
    public Map<String, String> parameters = new HashMap<>();

    /**multipart/form-data参数*/
    public Map<String, MultipartFile> multipartFiles = new HashMap<>();

    /**请求主体*/
    public byte[] body = new byte[0];

    /**匹配的控制器映射,无映射时为null*/
    public ControllerMapping controllerMapping;

    /**匹配的拦截器*/
    public List<HandlerInterceptor> handlerInterceptorList = new ArrayList<>();
}
