/*
 * Picks the controller mapping for a parsed request and runs the matching interceptors' preHandle
 * before the request moves on. The first mapping whose path equals the request path exactly and
 * whose methods accept the request method is stored on the request metadata, and later mappings
 * are not checked. Each interceptor that applies is added to the request's interceptor list before
 * its preHandle runs, so one that rejects is still listed. A rejection sends the chain to
 * HttpResponseHandler; otherwise it continues with LogFilePathHandler.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMapping;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 匹配控制器映射并执行拦截器
 * */
public class DispatcherHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(DispatcherHandler.class);

    @Override
    public Handler handle(Client client) throws Exception {
        String path = client.httpRequestMeta.uri.getPath();
        for (ControllerMapping controllerMapping : client.serverConfigMeta.controllerMappingList) {
            if (controllerMapping.path.equals(path) && matchMethod(controllerMapping.requestMethods, client.httpRequestMeta.method)) {
                client.httpRequestMeta.controllerMapping = controllerMapping;
                break;
            }
        }
        //非控制器映射且非日志路径的请求视为静态资源请求
        boolean staticResource = null == client.httpRequestMeta.controllerMapping && !"/quickServerLog".equalsIgnoreCase(path);
        for (Map.Entry<HandlerInterceptor, Interceptor> entry : client.serverConfigMeta.interceptorMap.entrySet()) {
            Interceptor interceptor = entry.getValue();
            // An empty patterns array never matches, so an interceptor declared with no include
            // patterns is always skipped; an exclude match wins over an include match.
            if ((staticResource && interceptor.excludeStaticResource())
                    || !matchPattern(interceptor.patterns(), path)
                    || matchPattern(interceptor.excludePatterns(), path)) {
                continue;
            }
            client.httpRequestMeta.handlerInterceptorList.add(entry.getKey());
            if (!entry.getKey().preHandle(client.httpRequest, client.httpResponse, client.httpSession)) {
                logger.debug("[拦截器拒绝请求]拦截器:{},路径:{}", entry.getKey().getClass().getName(), path);
                // The length is zeroed only when the interceptor has neither built a head nor set
                // a body stream, so a silent rejection is answered with an empty body.
                if (null == client.httpResponseMeta.headerString && null == client.httpResponseMeta.bodyInputStream) {
                    client.httpResponseMeta.contentLength = 0;
                }
                return new HttpResponseHandler();
            }
        }
        return new LogFilePathHandler();
    }

    /**判断请求方法是否匹配,未指定方法时匹配所有方法*/
    private static boolean matchMethod(RequestMethod[] requestMethods, String method) {
        // Methods are compared by enum name ignoring case, so a request method of get matches GET.
        if (requestMethods.length == 0) {
            return true;
        }
        for (RequestMethod requestMethod : requestMethods) {
            if (requestMethod.name().equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    /**判断路径是否匹配,以*结尾时按前缀匹配,否则完全匹配*/
    private static boolean matchPattern(String[] patterns, String path) {
        for (String pattern : patterns) {
            if (pattern.endsWith("*") ? path.startsWith(pattern.replaceAll("\\*+$", "")) : pattern.equals(path)) {
                return true;
            }
        }
        return false;
    }
}
