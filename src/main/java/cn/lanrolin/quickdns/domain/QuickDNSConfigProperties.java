/*
 * Mutable server settings covering database access, gateway DNS, listen ports, initial password,
 * query timeout and retries, and GFW options. The install service fills these fields and
 * serialises the object to config.json.
 */
package cn.lanrolin.quickdns.domain;

public class QuickDNSConfigProperties {
    public String databaseType;
    public String driverClassName;
    public String jdbcUrl;
    public String username;
    public String password;

    public String gatewayIp;
    public int webListenPort;
    public int dnsListenPort;
    public String initialPassword;
    public int dnsQueryTimeoutSeconds = 2;
    public int dnsQueryForwardRetryTimes = 3;

    /**
     * 是否开启Gfw功能
     * */
    public int enableGFW;

    /**
     * Gfw计划任务Cron表达式
     * */
    public String gfwCron;

    /**
     * Gfw检测DNS
     * */
    public String gfwDNS;
}
