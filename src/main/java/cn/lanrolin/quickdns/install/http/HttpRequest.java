/*
 * Plain holder filled by the server builder for each exchange: URI, method, case-insensitive
 * headers, merged query and form parameters, and the body both as raw bytes and as UTF-8 text.
 */
package cn.lanrolin.quickdns.install.http;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest{
    /**请求地址*/
    public URI uri;

    /**请求方法*/
    public String requestMethod;

    /**
     * 请求头
     * key为不区分大小写的请求头名称
     * value为请求头值列表
     * */
    public Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * 请求参数键值对
     * 包括查询字符串参数以及x-www-form-urlencoded类型请求主体中的参数
     * */
    public Map<String,String> data = new HashMap<>();

    /**请求主体*/
    public String body;

    /**请求主体二进制数据*/
    public byte[] bodyBytes;
}
