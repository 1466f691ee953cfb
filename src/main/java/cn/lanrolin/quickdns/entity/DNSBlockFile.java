/*
 * Table entity for a source of blocked domain names, whose quickdao annotations mark the id,
 * not-null constraints, column defaults of 0, a varchar(1024) url column and a field flagged
 * createdAt. The getters and setters are plain accessors with no checks.
 */
package cn.lanrolin.quickdns.entity;

import cn.lanrolin.quickdao.annotation.ColumnType;
import cn.lanrolin.quickdao.annotation.Constraint;
import cn.lanrolin.quickdao.annotation.Id;
import cn.lanrolin.quickdao.annotation.TableField;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * DNS屏蔽域名文件
 */
public class DNSBlockFile {
    /**主键*/
    @Id
    private long id;

    /**文件地址,网络地址或本地路径*/
    @Constraint(notNull = true)
    @ColumnType("varchar(1024)")
    private String url;

    /**更新cron表达式*/
    @Constraint(notNull = true)
    private String cron;

    /**是否启用*/
    @Constraint(notNull = true, defaultValue = "0")
    private int enable;

    /**屏蔽域名个数*/
    @Constraint(notNull = true, defaultValue = "0")
    private int count;

    /**最后更新时间*/
    private Timestamp lastUpdated;

    /**创建时间*/
    @TableField(createdAt = true)
    private LocalDateTime createdTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    /**
     * enable is a primitive int, so a new object holds 0, matching the column default.
     */
    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * lastUpdated is a Timestamp, so JDBCUtil.getValue reads it with getTimestamp and
     * setParameters binds it with setTimestamp; it has no not-null constraint and may be null.
     */
    public Timestamp getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Timestamp lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * createdTime is a LocalDateTime, which JDBCUtil binds as a Timestamp and reads back from one,
     * keeping a null column null.
     */
    public LocalDateTime getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(LocalDateTime createdTime) {
        this.createdTime = createdTime;
    }
}
