/*
 * Collects the status, headers, cookies and body stream of one response, together with the socket
 * output stream. fillHeadStream turns them into the HTTP/1.1 head and records it in headerString.
 * ControllerHandler treats a non-null headerString as the sign that the head has already been
 * sent.
 */
package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.response.HttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 响应信息
 * */
public class HttpResponseMeta {
    /**状态码*/
    public int status = 200;

    /**状态描述*/
    public String reason = "OK";

    /**响应头部,名称不区分大小写*/
    public Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**Content-Type*/
    public String contentType;

    /**内容长度,-1表示未知*/
    public long contentLength = -1;

    /**响应内容*/
    public InputStream bodyInputStream;

    /**套接字输出流*/
    public OutputStream outputStream;

    /**已发送的头部报文,未发送时为null*/
    public String headerString;

    /**待设置的Cookie*/
    public List<HttpCookie> cookieList = new ArrayList<>();

    /**设置状态码和状态描述*/
    public void httpStatus(HttpStatus httpStatus) {
        this.status = httpStatus.code;
        this.reason = httpStatus.reason;
    }

    /**生成头部报文并写入输出流*/
    public void fillHeadStream() throws IOException {
        // The status line always says HTTP/1.1, whatever the request protocol; for example, status
        // 200 with reason OK gives "HTTP/1.1 200 OK".
        StringBuilder builder = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        if (null != contentType) {
            builder.append("Content-Type: ").append(contentType).append("\r\n");
        }
        // The case-insensitive TreeMap emits headers sorted by name, and a name with several
        // values gets one line per value.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                builder.append(entry.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        for (HttpCookie cookie : cookieList) {
            builder.append("Set-Cookie: ").append(cookie.getName()).append("=").append(cookie.getValue());
            if (null != cookie.getPath()) {
                builder.append("; Path=").append(cookie.getPath());
            }
            // HttpCookie uses -1 for no Max-Age, so only zero or positive values are written;
            // Max-Age=0 tells the client to delete the cookie.
            if (cookie.getMaxAge() >= 0) {
                builder.append("; Max-Age=").append(cookie.getMaxAge());
            }
            if (cookie.isHttpOnly()) {
                builder.append("; HttpOnly");
            }
            if (cookie.getSecure()) {
                builder.append("; Secure");
            }
            builder.append("\r\n");
        }
        // The empty line ends the head. The body is not written here, and nothing is flushed.
        headerString = builder.append("\r\n").toString();
        outputStream.write(headerString.getBytes(StandardCharsets.UTF_8));
    }
}
