/*
 * Lets controllers and interceptors shape the response by writing into the client's response
 * metadata. Status, headers, content type and cookies are only stored there for later;
 * getOutputStream and eventSource instead build the head at once and use the raw output stream,
 * adding Connection: close because the body length is not known.
 */
package cn.lanrolin.quickserver.response;

import cn.lanrolin.quickserver.domain.Client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 控制器和拦截器使用的响应对象
 * */
public class HttpResponse {
    private Client client;

    public HttpResponse(Client client) {
        this.client = client;
    }

    /**设置响应头部,Content-Type等同于setContentType*/
    public void setHeader(String name, String value) {
        if ("Content-Type".equalsIgnoreCase(name)) {
            client.httpResponseMeta.contentType = value;
        } else {
            // put replaces any earlier values under this name with the single new value.
            client.httpResponseMeta.headers.put(name, Arrays.asList(value));
        }
    }

    /**设置Content-Type*/
    public void setContentType(String contentType) {
        client.httpResponseMeta.contentType = contentType;
    }

    /**设置状态码*/
    public void status(HttpStatus httpStatus) {
        client.httpResponseMeta.httpStatus(httpStatus);
    }

    /**重定向(302)*/
    public void redirect(String url) {
        client.httpResponseMeta.httpStatus(HttpStatus.FOUND);
        client.httpResponseMeta.headers.put("Location", Arrays.asList(url));
    }

    /**立即发送头部报文并返回输出流,内容长度未知,由关闭连接结束响应*/
    public OutputStream getOutputStream() throws IOException {
        // A null headerString is taken to mean no head has gone out yet, so the head is built
        // before the stream is handed back.
        if (null == client.httpResponseMeta.headerString) {
            client.httpResponseMeta.headers.put("Connection", Arrays.asList("close"));
            client.httpResponseMeta.fillHeadStream();
        }
        return client.httpResponseMeta.outputStream;
    }

    /**设置Cookie*/
    public void addCookie(HttpCookie httpCookie) {
        client.httpResponseMeta.cookieList.add(httpCookie);
    }

    /**发送一个服务器推送事件,首次调用时发送头部报文*/
    public void eventSource(EventSource eventSource) throws IOException {
        if (null == client.httpResponseMeta.headerString) {
            client.httpResponseMeta.contentType = "text/event-stream; charset=utf-8";
            client.httpResponseMeta.headers.put("Cache-Control", Arrays.asList("no-cache"));
            client.httpResponseMeta.headers.put("Connection", Arrays.asList("close"));
            client.httpResponseMeta.fillHeadStream();
        }
        // For id 3, event tick and data x this gives the lines id: 3, event: tick and data: x
        // followed by an empty line that ends the event; the flush sends each event immediately.
        String event = "id: " + eventSource.id + "\nevent: " + eventSource.event + "\ndata: " + eventSource.data + "\n\n";
        client.httpResponseMeta.outputStream.write(event.getBytes(StandardCharsets.UTF_8));
        client.httpResponseMeta.outputStream.flush();
    }
}
