/*
 * Runs a temporary HTTP install wizard that serves bundled static pages and collects settings into
 * the shared QuickDNSServerConfig.quickDNSConfigProperties object. /install/read suggests a SQLite
 * path, /install/testConnection chooses a driver and probes the database, and /install/update
 * records ports and the gateway and checks them. /install/complete then writes config.json from
 * whatever those calls stored. Every endpoint mutates the same static properties object, so what
 * it saves depends on the earlier requests. Completing counts down the caller's latch and stops
 * the server five seconds later.
 */
package cn.lanrolin.quickdns.install;

import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.domain.AMSResult;
import cn.lanrolin.quickdns.install.http.HttpHandler;
import cn.lanrolin.quickdns.install.http.HttpRequest;
import cn.lanrolin.quickdns.install.http.HttpResponse;
import cn.lanrolin.quickdns.install.http.HttpServerBuilder;
import cn.lanrolin.quickdns.util.CommonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class InstallServerCommand {
    private static Logger logger = LoggerFactory.getLogger(InstallServerCommand.class);
    /**
     * Held statically so the delayed shutdown thread in /install/complete can reach it; it is
     * assigned only once build() returns, which the null check there guards against.
     */
    private static HttpServer httpServer;

    /**
     * Builds and starts the server, then returns without blocking; a caller that must wait for the
     * install waits on countDownLatch, which only /install/complete counts down.
     */
    public static void startInstallServer(int port, final CountDownLatch countDownLatch) throws IOException {
        httpServer = new HttpServerBuilder().port(port)
                .handler("/", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        HttpResponse httpResponse = HttpResponse.newInstance();
                        // Paths ending in .html load from /static/install and everything else from
                        // /static/quickdns, so /setup.html maps to /static/install/setup.html
                        // while /app.js maps to /static/quickdns/app.js.
                        String path = httpRequest.uri.getPath();
                        if(path.endsWith(".html")){
                            httpResponse.header("Content-Type","text/html; charset=utf-8");
                            byte[] body = CommonUtil.getResourceByPath("/static/install" + path);
                            if(null ==  body){
                                // A page that cannot be loaded redirects to the install page
                                // instead of failing.
                                return httpResponse.redirect("/install.html");
                            }
                            httpResponse.body(body);
                            return httpResponse;
                        }else if(httpRequest.uri.getPath().endsWith(".css")){
                            httpResponse.header("Content-Type", "text/css; charset=utf-8");
                        }else if(httpRequest.uri.getPath().endsWith(".js")){
                            httpResponse.header("Content-Type", "application/x-javascript; charset=utf-8");
                        }else{
                            // Any other extension, or a path without one such as /, is labelled as
                            // binary before the lookup below.
                            httpResponse.header("Content-Type", "application/octet-stream");
                        }
                        byte[] body = CommonUtil.getResourceByPath("/static/quickdns" + path);
                        if(null == body){
                            return httpResponse.redirect("/install.html");
                        }
                        httpResponse.body(body);
                        return httpResponse;
                    }
                })
                .handler("/install.html", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        HttpResponse httpResponse = HttpResponse.newInstance();
                        httpResponse.header("Content-Type", "text/html; charset=utf-8");
                        httpResponse.body(CommonUtil.getResourceByPath("/static/install/install.html"));
                        return httpResponse;
                    }
                })
                .handler("/install/read", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        JSONObject data = new JSONObject();
                        // Suggests QuickDNS.db in the working directory with backslashes turned
                        // into slashes, so a directory C:\app yields C:/app/QuickDNS.db.
                        data.put("sqliteFilePath", System.getProperty("user.dir").replace("\\", "/") + "/QuickDNS.db");
                        return HttpResponse.newInstance().header("Content-Type", "application/json; charset=utf-8").body(AMSResult.success(data));
                    }
                })
                .handler("/install/testConnection", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        // Credentials are stored into the shared properties before the probe, so
                        // they stay set even when the connection test fails.
                        JSONObject parameter = JSON.parseObject(httpRequest.body);
                        QuickDNSServerConfig.quickDNSConfigProperties.username = parameter.getString("username");
                        QuickDNSServerConfig.quickDNSConfigProperties.password = parameter.getString("password");
                        String url = parameter.getString("ip") + ":" + parameter.getString("port") + "/";
                        // A missing databaseType makes this switch throw NullPointerException and
                        // an unknown one throws IllegalArgumentException, both before any
                        // connection attempt.
                        switch (parameter.getString("databaseType")) {
                            case "sqlite":
                                QuickDNSServerConfig.quickDNSConfigProperties.driverClassName = "org.sqlite.JDBC";
                                QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl = "jdbc:sqlite://" + parameter.getString("sqliteFilePath");
                                break;
                            case "mysql":
                                QuickDNSServerConfig.quickDNSConfigProperties.driverClassName = "com.mysql.jdbc.Driver";
                                QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl = "jdbc:mysql://" + url;
                                break;
                            case "mariadb":
                                QuickDNSServerConfig.quickDNSConfigProperties.driverClassName = "org.mariadb.jdbc.Driver";
                                QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl = "jdbc:mariadb://" + url;
                                break;
                            case "postgre":
                                QuickDNSServerConfig.quickDNSConfigProperties.driverClassName = "org.postgresql.Driver";
                                QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl = "jdbc:postgresql://" + url;
                                break;
                            default:
                                throw new IllegalArgumentException("不支持的数据库类型!当前数据库类型:" + parameter.getString("databaseType"));
                        }
                        // Loading the driver sits outside the try, so a driver absent from the
                        // classpath surfaces as ClassNotFoundException rather than as a failure
                        // result.
                        Class.forName(QuickDNSServerConfig.quickDNSConfigProperties.driverClassName);
                        Connection connection = null;
                        AMSResult amsResult = AMSResult.success();
                        try {
                            // Connects without credentials only when both username and password
                            // are empty; if either is present, both are passed.
                            if (StringUtils.isEmpty(QuickDNSServerConfig.quickDNSConfigProperties.username) && StringUtils.isEmpty(QuickDNSServerConfig.quickDNSConfigProperties.password)) {
                                connection = DriverManager.getConnection(QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl);
                            } else {
                                connection = DriverManager.getConnection(QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl, QuickDNSServerConfig.quickDNSConfigProperties.username, QuickDNSServerConfig.quickDNSConfigProperties.password);
                            }
                        } catch (Exception e) {
                            // Connection errors become a code 1 result carrying the driver's
                            // message, so the client sees why the probe failed.
                            e.printStackTrace();
                            amsResult = AMSResult.fail("数据库连接失败!" + e.getMessage());
                        } finally {
                            // The connection is only a probe and is closed at once.
                            if (null != connection) {
                                connection.close();
                            }
                        }
                        if (!"sqlite".equals(parameter.getString("databaseType"))) {
                            QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl += parameter.getString("databaseName");
                        }
                        return HttpResponse.newInstance().body(amsResult);
                    }
                })
                .handler("/install/update", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        // Every submitted value is stored before validation, so a rejected update
                        // still leaves its values in the shared properties.
                        JSONObject parameter = JSON.parseObject(httpRequest.body);
                        QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp = parameter.getString("gatewayIp");
                        // getIntValue yields 0 for an absent key, which replaces the default
                        // timeout of 2 seconds.
                        QuickDNSServerConfig.quickDNSConfigProperties.dnsQueryTimeoutSeconds = parameter.getIntValue("dnsQueryTimeoutSeconds");
                        QuickDNSServerConfig.quickDNSConfigProperties.webListenPort = parameter.getIntValue("webListenPort");
                        QuickDNSServerConfig.quickDNSConfigProperties.dnsListenPort = parameter.getIntValue("dnsListenPort");
                        QuickDNSServerConfig.quickDNSConfigProperties.initialPassword = parameter.getString("initialPassword");

                        AMSResult amsResult = AMSResult.success();
                        // Checks run in order (web port, DNS port, then the gateway's DNS on port
                        // 53) and only the first failure is reported; a negative lookup time
                        // counts as an unreachable gateway.
                        if(CommonUtil.hasPortUsed("0.0.0.0", QuickDNSServerConfig.quickDNSConfigProperties.webListenPort)){
                            amsResult = AMSResult.fail("Web端口已经被占用!当前指定Web端口:" + QuickDNSServerConfig.quickDNSConfigProperties.webListenPort);
                        }else if(CommonUtil.hasPortUsed("0.0.0.0",QuickDNSServerConfig.quickDNSConfigProperties.dnsListenPort)){
                            amsResult = AMSResult.fail("DNS端口已经被占用!当前指定DNS端口:" + QuickDNSServerConfig.quickDNSConfigProperties.dnsListenPort);
                        }else if(CommonUtil.getDNSConsumeTime(QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp, 53) < 0 ){
                            amsResult = AMSResult.fail("无法连接到网关DNS服务器!当前指定网关IP地址:" + QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp+":53");
                        }
                        return HttpResponse.newInstance().body(amsResult);
                    }
                })
                .handler("/install/complete", new HttpHandler() {
                    @Override
                    public HttpResponse handle(HttpRequest httpRequest) throws Exception {
                        // Backslashes, as in a Windows SQLite path, become slashes before the
                        // settings are saved.
                        QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl = QuickDNSServerConfig.quickDNSConfigProperties.jdbcUrl.replace("\\", "/");
                        String configProperties = JSON.toJSONString(QuickDNSServerConfig.quickDNSConfigProperties);
                        String configFilePath = System.getProperty("user.dir") + "/config.json";
                        Path configPath = Paths.get(configFilePath);
                        Files.createDirectories(configPath.getParent());
                        // The old file is deleted first because CREATE with WRITE does not
                        // truncate, so a shorter new JSON text would otherwise keep trailing bytes
                        // of the previous file.
                        Files.deleteIfExists(configPath);
                        logger.info("[写入配置文件]路径:{}", configFilePath);
                        Files.write(configPath, configProperties.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                        // Released before the response is built, so the waiting caller may proceed
                        // while this page is still being sent.
                        countDownLatch.countDown();
                        // Stopping is delayed five seconds on a separate thread so this handler
                        // can return its page first; stop(0) then closes without waiting for open
                        // exchanges.
                        new Thread(() -> {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                if (null != httpServer) {
                                    httpServer.stop(0);
                                }
                                System.out.println("结束安装服务!");
                            }
                        }).start();
                        String content = new String(CommonUtil.getResourceByPath("/static/install/redirect.html"),StandardCharsets.UTF_8);
                        content = content.replace("{{redirectUrl}}",httpRequest.data.get("url") + ":" + QuickDNSServerConfig.quickDNSConfigProperties.webListenPort + "/#/queryList");
                        return HttpResponse.newInstance().header("Content-Type", "text/html; charset=utf-8").body(content);
                    }
                })
                .build();
        logger.info("[启动QuickDNS安装服务]请通过http协议访问本机" + port + "端口!");
        // Started only after every handler has been registered through the builder.
        httpServer.start();
    }
}
