/*
 * Plain holder for database connection settings: type, host, port, credentials, driver class and
 * JDBC URL, with the database name defaulting to quickdns.
 */
package cn.lanrolin.quickdns.domain;

public class DataBaseConnectionRequest {
    /**
     * 数据库类型
     * */
    public String databaseType;

    /**
     * 数据库ip地址
     * */
    public String ip;

    /**
     * 数据库端口
     * */
    public String port;

    /**
     * 数据库名称
     * */
    public String databaseName = "quickdns";

    /**
     * 数据库用户名
     * */
    public String username;

    /**
     * 数据库密码
     * */
    public String password;

    public String driverClassName;

    public String jdbcUrl;
}
