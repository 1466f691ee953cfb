package cn.lanrolin.quickserver.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话信息
 * */
public class HttpSessionMeta {
    /**会话id*/
    public String id;

    /**创建时间*/
    public long createdTime = System.currentTimeMillis();

    /**上次访问时间*/
    public long lastAccessedTime = createdTime;

    /**会话属性*/
    public Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
}
