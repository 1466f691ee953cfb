/*
 * Lists the statuses the server can set; each constant pairs a numeric code with its reason
 * phrase, such as 404 with Not Found.
 */
package cn.lanrolin.quickserver.response;

/**
 * 响应状态码
 * */
public enum HttpStatus {
    OK(200, "OK"),
    PARTIAL_CONTENT(206, "Partial Content"),
    FOUND(302, "Found"),
    NOT_MODIFIED(304, "Not Modified"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    /**状态码*/
    public final int code;

    /**状态描述*/
    public final String reason;

    HttpStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
