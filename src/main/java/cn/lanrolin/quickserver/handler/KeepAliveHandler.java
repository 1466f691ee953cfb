/*
 * Decides at the end of a request whether the client's connection is kept for reuse, by adding the
 * Client to the shared keepAliveClientList. It always returns null, which ends the handler chain.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保持长连接
 * */
public class KeepAliveHandler implements Handler{
    Logger logger = LoggerFactory.getLogger(KeepAliveHandler.class);
    @Override
    public Handler handle(Client client) throws Exception {
        //判断是否开启长连接
        List<String> connectionHeader = client.httpRequestMeta.headers.get("Connection");
        // Without a Connection header the client is never cached, even on HTTP/1.1.
        if(null==connectionHeader || connectionHeader.size()==0){
            return null;
        }
        String value = connectionHeader.get(0);
        // All four conditions must hold: the first value is not "close", the protocol contains
        // "1.1", the server allows keep-alive, and no listed client holds this same socket
        // (identity compare), so a reused socket is not added twice.
        if(!"close".equalsIgnoreCase(value)
                && client.httpRequestMeta.protocol.contains("1.1")
                && client.serverConfigMeta.keepAlive
                && client.serverConfigMeta.keepAliveClientList.stream().noneMatch(keepAliveClient -> keepAliveClient.socket == client.socket)){
            //缓存keep-alive链接
            logger.trace("[缓存客户端套接字]{}",client.socket);
            client.serverConfigMeta.keepAliveClientList.add(client);
        }
        return null;
    }
}
