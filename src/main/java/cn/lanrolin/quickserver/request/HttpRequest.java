/*
 * Controller-facing view of a client connection; ip() reports the socket's remote address as text.
 */
package cn.lanrolin.quickserver.request;

import cn.lanrolin.quickserver.domain.Client;

/**
 * 控制器使用的请求对象
 * */
public class HttpRequest {
    private Client client;

    public HttpRequest(Client client) {
        this.client = client;
    }

    /**客户端IP地址*/
    public String ip() {
        return client.socket.getInetAddress().getHostAddress();
    }
}
