/*
 * Table entity for an upstream DNS server holding a name, IPv4 address and port, an enable flag, a
 * priority, a measured query time and an optional comma-separated list of host suffixes. The
 * quickdao annotations give the id, not-null constraints, a varchar(1024) hosts column and
 * defaults such as port 53; the accessors are plain.
 */
package cn.lanrolin.quickdns.entity;

import cn.lanrolin.quickdao.annotation.ColumnType;
import cn.lanrolin.quickdao.annotation.Constraint;
import cn.lanrolin.quickdao.annotation.Id;


/**
 * DNS转发服务器
 */
public class DNSForwardServer {
    /**主键*/
    @Id
    private long id;

    /**名称*/
    @Constraint(notNull = true)
    private String name;

    /**IPv4地址*/
    @Constraint(notNull = true)
    private String ipv4;

    /**端口*/
    @Constraint(notNull = true, defaultValue = "53")
    private int port;

    /**是否启用*/
    @Constraint(notNull = true, defaultValue = "0")
    private int enable;

    /**优先级,值越小越优先*/
    @Constraint(notNull = true, defaultValue = "0")
    private int priority;

    /**查询耗时(毫秒)*/
    @Constraint(notNull = true, defaultValue = "0")
    private int consumeTime;

    /**转发的域名后缀,以逗号分隔,为空时转发所有域名*/
    @ColumnType("varchar(1024)")
    private String hosts;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    /**
     * A new object holds 0 here, not the column default of 53.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    /**
     * Per the field comment a smaller value is preferred, so an ascending sort on priority lists
     * preferred servers first.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(int consumeTime) {
        this.consumeTime = consumeTime;
    }

    /**
     * hosts is one comma-separated string with no not-null constraint, so it may be null.
     */
    public String getHosts() {
        return hosts;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }
}
