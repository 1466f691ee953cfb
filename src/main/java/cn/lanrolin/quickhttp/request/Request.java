/*
 * Builds one HTTP call through chained setters and runs it with HttpURLConnection, returning the
 * fully read body. The method defaults to GET, headers are sent in insertion order, and a body is
 * sent only after requestBody was called.
 */
package cn.lanrolin.quickhttp.request;

import cn.lanrolin.quickhttp.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP请求
 */
public class Request {
    /**
     * 请求方法
     */
    public enum Method {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }

    /**请求地址*/
    private String url;

    /**请求方法*/
    private Method method = Method.GET;

    /**请求头部*/
    private Map<String, String> headers = new LinkedHashMap<>();

    /**请求体*/
    private byte[] body;

    public Request(String url){
        this.url = url;
    }

    public Request method(Method method){
        this.method = method;
        return this;
    }

    public Request setHeader(String name, String value){
        headers.put(name, value);
        return this;
    }

    /**设置请求体,UTF-8编码*/
    public Request requestBody(String body){
        this.body = body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /**
     * 发送请求并读取响应体
     * @throws IOException 无法连接或响应状态码大于等于400
     */
    public Response execute() throws IOException {
        HttpURLConnection connection;
        int status;
        try{
            URLConnection urlConnection = new URL(url).openConnection();
            if(!(urlConnection instanceof HttpURLConnection)){
                throw new IOException("只支持HTTP/HTTPS协议");
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            for(Map.Entry<String, String> entry:headers.entrySet()){
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Output is enabled only when there is a body. setDoOutput must come before
            // getOutputStream, which opens the connection.
            if(null != body){
                connection.setDoOutput(true);
                try(OutputStream outputStream = connection.getOutputStream()){
                    outputStream.write(body);
                }
            }
            // Reading the status sends the request and waits for the response head, within the 10
            // s connect and 30 s read limits set above.
            status = connection.getResponseCode();
        }catch (IOException e){
            // The IOException thrown for non-HTTP URLs is caught here too, so every failure before
            // the status read carries the URL in its message.
            throw new IOException("HTTP请求失败!url:"+url+",原因:"+e, e);
        }
        if(status >= 400){
            connection.disconnect();
            throw new IOException("HTTP请求失败!状态码:"+status+",url:"+url);
        }
        try(InputStream inputStream = connection.getInputStream()){
            // The whole body is held in memory, and try-with-resources closes the stream.
            return new Response(inputStream.readAllBytes());
        }
    }
}
