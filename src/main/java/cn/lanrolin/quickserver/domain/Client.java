/*
 * Groups the state of one request on a connection: the socket, the shared server configuration,
 * fresh request, response and session metadata, and the HttpRequest, HttpResponse and HttpSession
 * views, each created with this Client.
 */
package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 一次请求的客户端信息
 * */
public class Client {
    /**客户端套接字*/
    public Socket socket;

    /**请求信息*/
    public HttpRequestMeta httpRequestMeta = new HttpRequestMeta();

    /**响应信息*/
    public HttpResponseMeta httpResponseMeta = new HttpResponseMeta();

    /**会话信息,HttpSessionHandler可能替换为已有会话*/
    public HttpSessionMeta httpSessionMeta = new HttpSessionMeta();

    /**服务器配置*/
    public ServerConfigMeta serverConfigMeta;

    /**请求对象*/
    public HttpRequest httpRequest = new HttpRequest(this);

    /**响应对象*/
    public HttpResponse httpResponse = new HttpResponse(this);

    /**会话对象*/
    public HttpSession httpSession = new HttpSession(this);

    /**
     * The streams are passed in rather than opened here, so QuickServer can reuse one socket's
     * buffered streams for every request on a kept-alive connection.
     */
    public Client(Socket socket, ServerConfigMeta serverConfigMeta, InputStream inputStream, OutputStream outputStream) {
        this.socket = socket;
        this.serverConfigMeta = serverConfigMeta;
        this.httpRequestMeta.inputStream = inputStream;
        this.httpResponseMeta.outputStream = outputStream;
    }
}
