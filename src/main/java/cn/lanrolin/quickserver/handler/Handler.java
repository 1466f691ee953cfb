package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

/**
 * 请求处理链中的一个处理器
 * */
public interface Handler {
    /**处理请求,返回下一个处理器,返回null时结束处理链*/
    Handler handle(Client client) throws Exception;
}
