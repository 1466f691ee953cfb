/*
 * Fluent builder that handlers return to describe a reply. Each setter writes into one nested
 * config object and returns the same instance. The server later copies status, headers and body
 * from that config onto the exchange. Later calls overwrite earlier ones, so call order decides
 * the result.
 */
package cn.lanrolin.quickdns.install.http;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**模拟HTTP响应*/
public class HttpResponse {
    /**
     * Starts as status 200 with no headers and no body. A null or empty body is sent as an empty
     * reply.
     */
    class HttpResponseMockConfig{
        /**状态码*/
        int statusCode = 200;

        /**响应地址*/
        String url;

        /**响应头*/
        Map<String,List<String>> responseHeader = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /**响应体*/
        byte[] body;
    }

    public HttpResponseMockConfig httpResponseMockConfig = new HttpResponseMockConfig();

    public static HttpResponse newInstance(){
        return new HttpResponse();
    }

    private HttpResponse(){

    }

    /**HTTP状态码*/
    public HttpResponse statusCode(int statusCode){
        httpResponseMockConfig.statusCode = statusCode;
        return this;
    }

    /**设置响应头*/
    public HttpResponse header(String name,String value){
        // Replaces any earlier values for this name. The list from Arrays.asList is fixed-size.
        httpResponseMockConfig.responseHeader.put(name,Arrays.asList(value));
        return this;
    }

    /**设置响应头*/
    public HttpResponse header(String name,List<String> valueList){
        httpResponseMockConfig.responseHeader.put(name,valueList);
        return this;
    }

    /**设置响应主体*/
    public HttpResponse body(byte[] body){
        httpResponseMockConfig.body = body;
        return this;
    }

    /**设置字符串类型响应主体*/
    public HttpResponse body(String body){
        httpResponseMockConfig.body = body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /**设置Json类型响应主体*/
    public HttpResponse body(Object body){
        // This overload is chosen only for arguments that are neither String nor byte[]. A String
        // goes to body(String) and gets no Content-Type.
        httpResponseMockConfig.responseHeader.put("Content-Type", Arrays.asList("application/json; charset=utf-8"));
        httpResponseMockConfig.body = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /**重定向地址*/
    public HttpResponse redirect(String url){
        // Overrides any earlier status, and calling statusCode afterwards replaces the 302 again.
        httpResponseMockConfig.statusCode = 302;
        httpResponseMockConfig.responseHeader.put("Location",Arrays.asList(url));
        return this;
    }
}
