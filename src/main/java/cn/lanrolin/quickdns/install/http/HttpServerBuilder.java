/*
 * Configures and creates a JDK HttpServer that dispatches to HttpHandler callbacks. Port, route
 * map and executor are collected first, then build registers one context per route. Each context
 * reads the exchange into an HttpRequest, with query and urlencoded body merged into one map. It
 * then calls the route's handler and writes the returned status, headers and body back before
 * closing the exchange. build returns the server unstarted, so the caller must call start.
 */
package cn.lanrolin.quickdns.install.http;

import cn.lanrolin.quickdns.domain.AMSResult;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerBuilder {
    private Logger logger = LoggerFactory.getLogger(HttpServerBuilder.class);
    private HttpServerMockConfig httpServerMockConfig;

    private class HttpServerMockConfig{
        /**端口号*/
        public int port;

        /**处理器集合*/
        public Map<String, HttpHandler> handlerMap = new HashMap<>();

        /**线程池,默认采用固定线程池,线程数为CPU核心数*/
        public ThreadPoolExecutor threadPoolExecutor;
    }

    public HttpServerBuilder(){
        this.httpServerMockConfig = new HttpServerMockConfig();
    }

    /**HTTP服务器端口号*/
    public HttpServerBuilder port(int port){
        this.httpServerMockConfig.port = port;
        return this;
    }

    /**添加HTTP响应处理器*/
    public HttpServerBuilder handler(String url, HttpHandler handler){
        // Keyed by path, and registering the same path again replaces the earlier handler. The JDK
        // server routes a request to the context with the longest matching path prefix.
        this.httpServerMockConfig.handlerMap.put(url, handler);
        return this;
    }

    /**配置HTTP服务器线程池*/
    public HttpServerBuilder threadPoolExecutor(ThreadPoolExecutor threadPoolExecutor){
        this.httpServerMockConfig.threadPoolExecutor = threadPoolExecutor;
        return this;
    }

    /**
     * 创建HTTP模拟服务器端
     * 该方法创建后需要执行start方法启动服务
     * @return 返回HTTP服务器端
     * */
    public HttpServer build() throws IOException {
        // Binds all IPv4 interfaces, and backlog 0 lets the system pick its default queue length.
        InetSocketAddress inetSocketAddress = new InetSocketAddress("0.0.0.0", httpServerMockConfig.port);
        HttpServer httpServer = HttpServer.create(inetSocketAddress, 0);
        Set<Map.Entry<String, HttpHandler>> entrySet = this.httpServerMockConfig.handlerMap.entrySet();
        for (Map.Entry<String, HttpHandler> entry : entrySet) {
            httpServer.createContext(entry.getKey(), httpExchange -> {
                // The request body is read fully into memory before the handler runs.
                HttpRequest httpRequest = getHttpRequest(httpExchange);
                HttpResponse httpResponse = null;
                try{
                    httpResponse = entry.getValue().handle(httpRequest);
                }catch(Exception e){
                    e.printStackTrace();
                    // A thrown exception still yields status 200, with the JSON of
                    // AMSResult.fail(message) as body. Because that argument is a String,
                    // body(String) is used and no Content-Type header is set.
                    httpResponse = HttpResponse.newInstance().statusCode(200).body(JSON.toJSONString(AMSResult.fail(e.getMessage())));
                }
                if(null == httpResponse){
                    // A handler returning null yields 404 with no body.
                    httpResponse = HttpResponse.newInstance().statusCode(404);
                }

                httpExchange.getResponseHeaders().putAll(httpResponse.httpResponseMockConfig.responseHeader);
                // Length 0 tells the JDK server to use chunked encoding, so an empty reply goes
                // out as a closed chunked stream rather than with a fixed zero length.
                long length = 0;
                if(null!=httpResponse.httpResponseMockConfig.body&&httpResponse.httpResponseMockConfig.body.length>0){
                    length = httpResponse.httpResponseMockConfig.body.length;
                }
                httpExchange.sendResponseHeaders(httpResponse.httpResponseMockConfig.statusCode, length);
                if(null!=httpResponse.httpResponseMockConfig.body&&httpResponse.httpResponseMockConfig.body.length>0){
                    OutputStream outputStream = httpExchange.getResponseBody();
                    outputStream.write(httpResponse.httpResponseMockConfig.body);
                    outputStream.flush();
                    outputStream.close();
                }
                // Closing the exchange ends it even when no body stream was opened.
                httpExchange.close();
            });
        }
        if(null==this.httpServerMockConfig.threadPoolExecutor){
            // The cast holds because the JDK factory returns a ThreadPoolExecutor. The pool is
            // stored back into the config, so a second build reuses it.
            this.httpServerMockConfig.threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        httpServer.setExecutor(this.httpServerMockConfig.threadPoolExecutor);
        return httpServer;
    }

    /**获取请求对象*/
    private HttpRequest getHttpRequest(HttpExchange httpExchange) throws IOException {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.uri = httpExchange.getRequestURI();
        // Parsed from the raw query, so percent-escapes stay undecoded: "?q=a%20b" stores q as
        // "a%20b".
        handleFormData(httpRequest.uri.getRawQuery(), httpRequest.data);
        httpRequest.requestMethod = httpExchange.getRequestMethod();
        httpRequest.headers.putAll(httpExchange.getRequestHeaders());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = httpExchange.getRequestBody();
        int length = 0;
        byte[] buffer = new byte[8 * 1024];
        while ((length = in.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, length);
        }
        httpRequest.bodyBytes = baos.toByteArray();
        httpRequest.body = new String(httpRequest.bodyBytes, StandardCharsets.UTF_8);
        // Only the first Content-Type value is checked. Body parameters are put after query ones,
        // so a key present in both keeps the body value.
        if(httpRequest.headers.containsKey("Content-Type") && httpRequest.headers.get("Content-Type").get(0).contains("application/x-www-form-urlencoded")){
            handleFormData(httpRequest.body, httpRequest.data);
        }
        logger.debug("[HTTP模拟服务器收到请求]{} {}\n{}\n\n{}", httpRequest.requestMethod, httpRequest.uri, httpRequest.headers, httpRequest.body);
        return httpRequest;
    }

    /**处理表单数据*/
    private void handleFormData(String rawValue, Map<String, String> data) {
        if(null==rawValue||rawValue.isEmpty()){
            return;
        }
        // Splitting on '&' skips empty tokens, and only the first '=' splits a pair. For
        // "a=1&&b&c=x=y" this stores a->"1", b->"" and c->"x=y". A repeated key keeps its last
        // value.
        StringTokenizer st = new StringTokenizer(rawValue, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.contains("=")) {
                String key = token.substring(0, token.indexOf("="));
                String value = token.substring(token.indexOf("=") + 1);
                data.put(key, value);
            } else {
                data.put(token, "");
            }
        }
    }
}
