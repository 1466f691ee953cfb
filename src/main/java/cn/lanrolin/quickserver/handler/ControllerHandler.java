/*
 * Runs the matched controller method for a request and prepares its response body. Without a
 * mapping, the request passes to StaticResourceHandler. Otherwise arguments are bound from the
 * parsed request metadata and the method is invoked by reflection; failures go to the configured
 * ExceptionHandler or become a plain-text 500. Interceptors' postHandle runs next. The optional
 * ResponseBodyAdvice and writeBody then fill the response unless the head was already sent.
 * Finally beforeResponse runs and HttpResponseHandler takes over.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RequestPart;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMapping;
import cn.lanrolin.quickserver.domain.HttpResponseMeta;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用控制器方法并生成响应内容
 * */
public class ControllerHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(ControllerHandler.class);

    @Override
    public Handler handle(Client client) throws Exception {
        ControllerMapping controllerMapping = client.httpRequestMeta.controllerMapping;
        if (null == controllerMapping) {
            return new StaticResourceHandler();
        }
        HttpResponseMeta responseMeta = client.httpResponseMeta;
        Object result;
        boolean success = false;
        try {
            // Binding runs inside the try, so a missing or malformed parameter also ends in the
            // exception branch, with success left false.
            result = controllerMapping.method.invoke(controllerMapping.controller, bindParameters(controllerMapping.method.getParameters(), client));
            success = true;
        } catch (Exception e) {
            // Reflection wraps what the controller throws in InvocationTargetException. The cause
            // is unwrapped so handlers and logs see the real exception, while binding errors pass
            // through as they are.
            Throwable throwable = e instanceof InvocationTargetException && null != e.getCause() ? e.getCause() : e;
            if (null == client.serverConfigMeta.exceptionHandler) {
                logger.error("[控制器方法异常]路径:{}", controllerMapping.path, throwable);
                responseMeta.httpStatus(HttpStatus.INTERNAL_SERVER_ERROR);
                responseMeta.contentType = "text/plain; charset=utf-8";
                // String.valueOf turns a null message into "null". Returning bytes keeps the
                // text/plain type when writeBody runs.
                result = String.valueOf(throwable.getMessage()).getBytes(StandardCharsets.UTF_8);
            } else {
                // The handler's return value becomes the body through writeBody, so a non-byte[]
                // object is sent as JSON. The status stays as the handler leaves it.
                result = client.serverConfigMeta.exceptionHandler.beforeBodyWrite(throwable, client.httpRequest, client.httpResponse, client.httpSession);
            }
        }
        // postHandle runs for every matched interceptor, after success or failure, while the body
        // can still be changed.
        for (HandlerInterceptor handlerInterceptor : client.httpRequestMeta.handlerInterceptorList) {
            handlerInterceptor.postHandle(client.httpRequest, client.httpResponse, client.httpSession);
        }
        //方法已通过getOutputStream发送响应时不再写入
        if (null == responseMeta.headerString) {
            // The advice only rewrites results of successful calls, never the exception handler's
            // output.
            if (success && null != client.serverConfigMeta.responseBodyAdvice && client.serverConfigMeta.responseBodyAdvice.support(controllerMapping.method)) {
                result = client.serverConfigMeta.responseBodyAdvice.beforeBodyWrite(result, controllerMapping.method, client.httpRequest, client.httpResponse, client.httpSession);
            }
            writeBody(result, responseMeta);
        }
        // beforeResponse runs even when the controller already sent the head itself.
        for (HandlerInterceptor handlerInterceptor : client.httpRequestMeta.handlerInterceptorList) {
            handlerInterceptor.beforeResponse(client.httpRequest, client.httpResponse, client.httpSession);
        }
        return new HttpResponseHandler();
    }

    /**将返回值写入响应内容,byte[]原样写入,其他对象转为JSON*/
    private static void writeBody(Object result, HttpResponseMeta responseMeta) {
        // A null result means an empty body: length 0 and no body stream. Any content type set
        // earlier is kept.
        if (null == result) {
            responseMeta.contentLength = 0;
            return;
        }
        byte[] bytes;
        if (result instanceof byte[]) {
            bytes = (byte[]) result;
            // A byte[] keeps a content type the controller set; otherwise it is sent as
            // octet-stream.
            if (null == responseMeta.contentType) {
                responseMeta.contentType = "application/octet-stream";
            }
        } else {
            // Every other result, strings included, is serialized by fastjson and overrides any
            // content type. For example, "ok" is sent as four bytes, including the quotes.
            bytes = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            responseMeta.contentType = "application/json; charset=utf-8";
        }
        responseMeta.bodyInputStream = new ByteArrayInputStream(bytes);
        responseMeta.contentLength = bytes.length;
    }

    /**绑定控制器方法参数*/
    private static Object[] bindParameters(Parameter[] parameters, Client client) {
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Class<?> type = parameter.getType();
            RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
            RequestPart requestPart = parameter.getAnnotation(RequestPart.class);
            // When a parameter carries several annotations, RequestParam wins over RequestPart,
            // and both win over RequestBody.
            if (null != requestParam) {
                String value = getValue(requestParam.name(), requestParam.required(), requestParam.defaultValue(), client.httpRequestMeta.parameters.get(requestParam.name()));
                args[i] = convert(requestParam.name(), value, type);
            } else if (null != requestPart) {
                MultipartFile multipartFile = client.httpRequestMeta.multipartFiles.get(requestPart.name());
                // A MultipartFile parameter receives the part itself and may be null when not
                // required. Any other type reads the part bytes as UTF-8 text and converts it.
                if (type == MultipartFile.class) {
                    if (null == multipartFile && requestPart.required()) {
                        throw new IllegalArgumentException("缺少必填参数:" + requestPart.name());
                    }
                    args[i] = multipartFile;
                } else {
                    String value = getValue(requestPart.name(), requestPart.required(), requestPart.defaultValue(), null == multipartFile ? null : new String(multipartFile.bytes, StandardCharsets.UTF_8));
                    args[i] = convert(requestPart.name(), value, type);
                }
            } else if (parameter.isAnnotationPresent(RequestBody.class)) {
                byte[] body = client.httpRequestMeta.body;
                if (type == byte[].class) {
                    args[i] = body;
                } else if (type == String.class) {
                    args[i] = new String(body, StandardCharsets.UTF_8);
                } else {
                    // The parameterized type keeps generic arguments, so a List<Foo> parameter
                    // gets Foo elements.
                    args[i] = JSON.parseObject(new String(body, StandardCharsets.UTF_8), parameter.getParameterizedType());
                }
            } else if (type == HttpRequest.class) {
                args[i] = client.httpRequest;
            } else if (type == HttpResponse.class) {
                args[i] = client.httpResponse;
            } else if (type == HttpSession.class) {
                args[i] = client.httpSession;
            }
        }
        // Parameters that match no case stay null. Method.invoke rejects null for a primitive type
        // with IllegalArgumentException, which is handled like any controller failure.
        return args;
    }

    /**获取参数值,必填参数缺失时抛出异常*/
    private static String getValue(String name, boolean required, String defaultValue, String value) {
        // A present value wins even when it is empty, so required only guards against absence.
        if (null != value) {
            return value;
        }
        if (required) {
            throw new IllegalArgumentException("缺少必填参数:" + name);
        }
        // With no defaultValue set this is the empty string, which convert turns into null for
        // wrapper types.
        return defaultValue;
    }

    /**参数类型转换,包装类型的空字符串转为null*/
    private static Object convert(String name, String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        // Primitives skip this check and fail parsing instead. For example, an optional int with
        // no value and no default gets "", Integer.valueOf throws, and the failure is reported as
        // a format error.
        if (value.isEmpty() && !type.isPrimitive()) {
            return null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                // Boolean.valueOf never throws: any text other than "true", in any case, gives
                // false, so "yes" gives false.
                return Boolean.valueOf(value.trim());
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("参数格式错误:" + name + "=" + value);
        }
        // Types not listed receive the raw string.
        return value;
    }
}
