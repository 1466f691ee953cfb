/*
 * Persistent row describing one handled DNS query: who asked, which host and type, the response
 * code, the three section counts and their rendered texts, the raw message text, and how and by
 * whom it was handled. Annotations from the quickdao library mark the primary key, not-null
 * columns with declared defaults, wider varchar columns for the long text fields, and a creation
 * timestamp. Every one of the seventeen fields is exposed through a plain getter and setter.
 */
package cn.lanrolin.quickdns.entity;

import cn.lanrolin.quickdao.annotation.ColumnType;
import cn.lanrolin.quickdao.annotation.Constraint;
import cn.lanrolin.quickdao.annotation.Id;
import cn.lanrolin.quickdao.annotation.TableField;

import java.time.LocalDateTime;

public class QueryRecord {
    @Id
    private long id;

    /**
     * The column default is the text 未知 when no requester address is supplied.
     */
    @Constraint(notNull = true, defaultValue = "未知")
    private String requestIp;

    @Constraint(notNull = true)
    private String type;

    @Constraint(notNull = true)
    private String host;

    /**
     * Defaults to 0 like the three section counts, so a row written without a code reads as code
     * 0.
     */
    @Constraint(notNull = true, defaultValue = "0")
    private int rcode;

    private String requestHeader;

    /**
     * The three section counts are stored apart from their text renderings below and each defaults
     * to 0.
     */
    @Constraint(notNull = true, defaultValue = "0")
    private int answerCount;

    @Constraint(notNull = true, defaultValue = "0")
    private int authorityCount;

    @Constraint(notNull = true, defaultValue = "0")
    private int additionalCount;

    /**
     * Answer, authority and additional texts share a varchar(1024) column type and default to 无,
     * so any rendering longer than 1024 characters does not fit the declared width.
     */
    @Constraint(notNull = true, defaultValue = "无")
    @ColumnType("varchar(1024)")
    private String answer;

    @Constraint(notNull = true, defaultValue = "无")
    @ColumnType("varchar(1024)")
    private String authority;

    @Constraint(notNull = true, defaultValue = "无")
    @ColumnType("varchar(1024)")
    private String additional;

    /**
     * Twice as wide as the section texts; at two characters per byte, 2048 characters cover a
     * message of 1024 bytes.
     */
    @Constraint(notNull = true, defaultValue = "无")
    @ColumnType("varchar(2048)")
    private String rawHex;

    /**
     * Its column default is 2, whereas the other integer columns default to 0.
     */
    @Constraint(notNull = true, defaultValue = "2")
    private int handleType;

    @Constraint(notNull = true, defaultValue = "无")
    private String handlerIp;

    @Constraint(notNull = true, defaultValue = "0")
    private int requestType;

    /**
     * Flagged to the mapping library as the creation time rather than given a not-null constraint
     * like the other columns.
     */
    @TableField(createdAt = true)
    private LocalDateTime queryTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getRcode() {
        return rcode;
    }

    public void setRcode(int rcode) {
        this.rcode = rcode;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public int getAuthorityCount() {
        return authorityCount;
    }

    public void setAuthorityCount(int authorityCount) {
        this.authorityCount = authorityCount;
    }

    public int getAdditionalCount() {
        return additionalCount;
    }

    public void setAdditionalCount(int additionalCount) {
        this.additionalCount = additionalCount;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public String getRawHex() {
        return rawHex;
    }

    public void setRawHex(String rawHex) {
        this.rawHex = rawHex;
    }

    public int getHandleType() {
        return handleType;
    }

    public void setHandleType(int handleType) {
        this.handleType = handleType;
    }

    public String getHandlerIp() {
        return handlerIp;
    }

    public void setHandlerIp(String handlerIp) {
        this.handlerIp = handlerIp;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public LocalDateTime getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(LocalDateTime queryTime) {
        this.queryTime = queryTime;
    }

}
