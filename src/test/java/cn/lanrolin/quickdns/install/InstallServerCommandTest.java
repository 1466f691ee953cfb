/*
 * Runs the install wizard end to end. It sets user.dir to a temp folder, starts Application on a
 * background thread with a free install port, and calls the wizard endpoints over HTTP in order:
 * read, testConnection, update (first with a gateway that fails, then with one that passes), and
 * complete. It then checks the written config.json and waits for the main server's login page on
 * the chosen web port. send and waitFor share one HTTP/1.1 client, and waitFor retries until a
 * server is listening.
 */
package cn.lanrolin.quickdns.install;

import cn.lanrolin.quickdns.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 安装向导: 没有 config.json 时由 Application 启动安装服务, 按页面的顺序调用 /install/*,
 * 写出 config.json 后主服务启动。网关为 stubs/dns-standins.sh 的 127.0.0.2。
 */
class InstallServerCommandTest {
    HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    @Timeout(60)
    void installWritesConfigAndStartsServer(@TempDir Path dir) throws Exception {
        // Set before main runs, because the test expects the suggested database path and
        // config.json to be under this temp folder.
        System.setProperty("user.dir", dir.toString());
        // The three ports are for the wizard, the main web server and the DNS listener.
        int installPort = freePort();
        int webPort = freePort();
        int dnsPort = freePort();
        // main keeps serving, so it runs on its own thread; an exception rethrown there does not
        // fail the test directly and shows up as a failed wait or the timeout.
        new Thread(() -> {
            try {
                Application.main(new String[]{"-p", String.valueOf(installPort)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        String install = "http://127.0.0.1:" + installPort;
        // Polls until the wizard answers, then checks that the page is the one that calls the
        // connection test.
        assertTrue(waitFor(install + "/install.html").contains("/install/testConnection"));
        // A null body makes send issue a GET.
        String sqliteFilePath = JSON.parseObject(send(install + "/install/read", null)).getJSONObject("data").getString("sqliteFilePath");
        assertEquals(dir + "/QuickDNS.db", sqliteFilePath);
        // A reply code of 0 means accepted and 1 means rejected, as the update calls below show.
        assertEquals(0, JSON.parseObject(send(install + "/install/testConnection", "{databaseType:'sqlite',sqliteFilePath:'" + sqliteFilePath + "'}")).getIntValue("code"));
        // Filled with a gateway IP, then the web and DNS ports, in that order.
        String update = "{gatewayIp:'%s',dnsQueryTimeoutSeconds:1,webListenPort:%d,dnsListenPort:%d,initialPassword:'secret'}";
        //网关不应答时拒绝
        assertEquals(1, JSON.parseObject(send(install + "/install/update", String.format(update, "127.0.0.9", webPort, dnsPort))).getIntValue("code"));
        assertEquals(0, JSON.parseObject(send(install + "/install/update", String.format(update, "127.0.0.2", webPort, dnsPort))).getIntValue("code"));
        // The reply must contain the given base URL joined with the new web port and the queryList
        // route.
        assertTrue(send(install + "/install/complete?url=http://127.0.0.1", null).contains("http://127.0.0.1:" + webPort + "/#/queryList"));
        JSONObject config = JSON.parseObject(Files.readString(dir.resolve("config.json")));
        assertEquals("org.sqlite.JDBC", config.getString("driverClassName"));
        assertEquals("jdbc:sqlite://" + sqliteFilePath, config.getString("jdbcUrl"));
        assertEquals("127.0.0.2", config.getString("gatewayIp"));
        assertEquals(dnsPort, config.getIntValue("dnsListenPort"));
        assertEquals("secret", config.getString("initialPassword"));
        //主服务随后启动
        assertTrue(waitFor("http://127.0.0.1:" + webPort + "/login.html").contains("/login"));
    }

    /**
     * Sends a GET when body is null and a POST otherwise, and returns the body text whatever the
     * status.
     */
    String send(String url, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (null != body) {
            builder.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Connection errors are retried every 200 ms while the server starts; the 102nd failure (i =
     * 101) is rethrown, after about 20 s, within the 60 s test timeout.
     */
    String waitFor(String url) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return send(url, null);
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released on close so a server can bind
     * it.
     */
    static int freePort() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }
}
