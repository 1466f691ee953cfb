package cn.lanrolin.quickhttp;

import cn.lanrolin.quickhttp.request.Request;

/**
 * HTTP客户端入口
 */
public class QuickHttp {

    /**
     * 创建请求
     * @param url 请求地址
     */
    public static Request connect(String url){
        return new Request(url);
    }
}
