/*
 * Attaches a session to the client, then always returns a DispatcherHandler next. The session
 * cookie is found by name, ignoring case. If its value is a key in the server-wide sessionMap,
 * that stored session replaces the client's session meta and its lastAccessedTime is updated.
 * Otherwise the client's current session meta gets a random UUID id and a creation time, is stored
 * in the map, and is sent back as an HttpOnly cookie on path "/".
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理会话信息
 * */
public class HttpSessionHandler implements Handler{
    /**会话Cookie名称*/
    public static final String SESSION = "quickServerSession";

    private Logger logger = LoggerFactory.getLogger(HttpSessionHandler.class);

    @Override
    public Handler handle(Client client) throws IOException {
        HttpCookie sessionCookie = client.httpRequestMeta.cookieList.stream().filter(httpCookie -> httpCookie.getName().equalsIgnoreCase(SESSION)).findFirst().orElse(null);
        if(null != sessionCookie){
            logger.trace("[获取会话id]{}={}",sessionCookie.getName(),sessionCookie.getValue());
        }
        // A cookie whose id is not in sessionMap is handled like a missing cookie, and a new
        // session is issued.
        if(null != sessionCookie && client.serverConfigMeta.sessionMap.containsKey(sessionCookie.getValue())){
            client.httpSessionMeta = client.serverConfigMeta.sessionMap.get(sessionCookie.getValue());
            client.httpSessionMeta.lastAccessedTime = System.currentTimeMillis();
            logger.trace("[会话已存在]上次访问:{},会话属性:{}",new Date(client.httpSessionMeta.lastAccessedTime),client.httpSessionMeta.attributes);
        } else{
            // The client's existing httpSessionMeta object is filled in and registered, rather
            // than a new one being created.
            client.httpSessionMeta.id = UUID.randomUUID().toString();
            client.httpSessionMeta.createdTime = System.currentTimeMillis();
            client.serverConfigMeta.sessionMap.put(client.httpSessionMeta.id, client.httpSessionMeta);
            //设置响应的Cookie
            sessionCookie = new HttpCookie(SESSION, client.httpSessionMeta.id);
            sessionCookie.setPath("/");
            sessionCookie.setHttpOnly(true);
            // The cookie is not marked Secure, so it is sent over plain HTTP as well.
            sessionCookie.setSecure(false);
            // The cookie's lifetime comes from the server's sessionTimeout.
            sessionCookie.setMaxAge(client.serverConfigMeta.sessionTimeout);
            sessionCookie.setVersion(0);
            client.httpResponse.addCookie(sessionCookie);
            logger.trace("[创建会话]会话id:{}",client.httpSessionMeta.id);
        }
        return new DispatcherHandler();
    }
}
