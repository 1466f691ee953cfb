/*
 * Logs one line per request with method, path, response status and milliseconds since the request
 * line arrived, then hands the client to KeepAliveHandler.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录请求响应日志
 * */
public class RequestResponseLogHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(RequestResponseLogHandler.class);

    @Override
    public Handler handle(Client client) {
        // The path shows as - when no URI was parsed, as after a bad request line.
        logger.info("[请求响应]{} {} 状态:{} 耗时:{}ms",
                client.httpRequestMeta.method,
                null == client.httpRequestMeta.uri ? "-" : client.httpRequestMeta.uri.getPath(),
                client.httpResponseMeta.status,
                System.currentTimeMillis() - client.httpRequestMeta.startTime);
        return new KeepAliveHandler();
    }
}
