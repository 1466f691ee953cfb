/*
 * Gives controllers the session's attribute map; the map returned is the one held in the client's
 * session metadata, so changes made to it stay there.
 */
package cn.lanrolin.quickserver.session;

import cn.lanrolin.quickserver.domain.Client;

import java.util.Map;

/**
 * 控制器使用的会话对象
 * */
public class HttpSession {
    private Client client;

    public HttpSession(Client client) {
        this.client = client;
    }

    /**会话属性,通过quickServerSession Cookie跨请求保持*/
    public Map<String, Object> getAttributes() {
        return client.httpSessionMeta.attributes;
    }
}
