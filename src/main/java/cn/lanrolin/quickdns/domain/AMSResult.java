/*
 * Uniform result envelope for web clients. Success carries code 0 with a success message and
 * optional data, while failure carries code 1 with the given message.
 */
package cn.lanrolin.quickdns.domain;

public class AMSResult {
    public int code = 0;
    public Object data;
    public String msg = "请求成功!";

    public static AMSResult success(){
        return new AMSResult();
    }

    public static AMSResult success(Object data){
        AMSResult amsResult = new AMSResult();
        amsResult.data = data;
        return amsResult;
    }

    public static AMSResult fail(String msg){
        AMSResult amsResult = new AMSResult();
        amsResult.code = 1;
        amsResult.msg = msg;
        return amsResult;
    }
}
