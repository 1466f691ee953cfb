/*
 * Table entity for a locally configured DNS answer holding a host, a record type name, a value, a
 * request-source code, an enable flag and a creation time. The quickdao annotations give the id,
 * not-null constraints, a varchar(1024) value column, defaults of 0 and a field flagged createdAt;
 * the accessors are plain.
 */
package cn.lanrolin.quickdns.entity;

import cn.lanrolin.quickdao.annotation.ColumnType;
import cn.lanrolin.quickdao.annotation.Constraint;
import cn.lanrolin.quickdao.annotation.Id;
import cn.lanrolin.quickdao.annotation.TableField;

import java.time.LocalDateTime;

/**
 * 本地DNS记录
 */
public class DNSRecord {
    /**主键*/
    @Id
    private long id;

    /**主机域名*/
    @Constraint(notNull = true)
    private String host;

    /**记录类型,例如A,AAAA,CNAME*/
    @Constraint(notNull = true)
    private String type;

    /**记录值*/
    @Constraint(notNull = true)
    @ColumnType("varchar(1024)")
    private String value;

    /**请求来源,0:不限,1:内网,2:外网*/
    @Constraint(notNull = true, defaultValue = "0")
    private int ipSource;

    /**是否启用*/
    @Constraint(notNull = true, defaultValue = "0")
    private int enable;

    /**创建时间*/
    @TableField(createdAt = true)
    private LocalDateTime createdTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * type holds a record type name such as A or CNAME as text, which QTYPE.getQTYPEByName can
     * turn into a constant ignoring case.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Per the field comment 0 means any source, 1 internal and 2 external; a new object holds 0.
     */
    public int getIpSource() {
        return ipSource;
    }

    public void setIpSource(int ipSource) {
        this.ipSource = ipSource;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public LocalDateTime getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(LocalDateTime createdTime) {
        this.createdTime = createdTime;
    }
}
