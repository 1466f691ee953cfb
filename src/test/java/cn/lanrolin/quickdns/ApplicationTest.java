/*
 * Starts the whole program once in a temporary working directory with a generated config.json that
 * points at a SQLite file, then tests each feature through real HTTP calls to the web port and UDP
 * queries to the DNS port. startProgram writes a base64 gfwlist.txt and starts a small local HTTP
 * server that serves block files. It then sets user.dir so the program finds its files in that
 * directory, calls Application.main and logs in once with the shared cookie-keeping client. Tests
 * share that client, the static ports and the same database, so records and query-log rows made by
 * one test stay visible to the others.
 */
package cn.lanrolin.quickdns;

import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.dns.domain.header.constant.AA;
import cn.lanrolin.quickdns.dns.domain.header.constant.RD;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 每项功能一个测试: 像 Application 那样在临时工作目录中用 config.json(SQLite)启动程序,
 * 再发真实的 HTTP 请求与 UDP 查询。需先运行 stubs/dns-standins.sh(回环地址上的 DNS 替身)。
 */
class ApplicationTest {
    /**
     * Working directory handed to the program through user.dir; config.json, gfwlist.txt and
     * QuickDNS.db all live here, and startOptionsAndTables opens the same database file directly.
     */
    static Path dir;
    /**
     * webPort and dnsPort come from freePort and are written into config.json; filePort is read
     * back from the block-file server after it has bound port 0.
     */
    static int webPort;
    static int dnsPort;
    static int filePort;
    /**
     * Built once and reused by most tests, so the session cookie set by the login at the end of
     * startProgram keeps them logged in; tests that need a logged-out session make their own
     * client with newClient.
     */
    static HttpClient client = newClient();

    @BeforeAll
    static void startProgram() throws Exception {
        // A fresh directory on each run means the SQLite file starts empty, so the counts the
        // tests assert are not affected by earlier runs.
        dir = Files.createTempDirectory("quickdns");
        webPort = freePort();
        dnsPort = freePort();
        // The program reads this file as MIME base64 text; the line starting with "!" must be
        // skipped, and the single rule ||gfw.test is what the gfw test relies on.
        Files.writeString(dir.resolve("gfwlist.txt"), Base64.getMimeEncoder().encodeToString("! 注释\n||gfw.test\n".getBytes(UTF_8)));
        //屏蔽文件服务器
        HttpServer fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each map entry becomes its own context path, and the lambda captures its entry so
        // /block.txt and /cron.txt serve different bodies. Any other path, such as /missing.txt in
        // blockFiles, has no context and gets the server's 404 reply.
        for (Map.Entry<String, String> file : Map.of("/block.txt", "# 注释\n\nads.test\ntracker.test\n", "/cron.txt", "cron.test\n").entrySet()) {
            fileServer.createContext(file.getKey(), exchange -> {
                // The length sent in the header is the UTF-8 byte count rather than the character
                // count, which matters because block.txt starts with a non-ASCII comment line.
                byte[] body = file.getValue().getBytes(UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        fileServer.start();
        // Port 0 let the OS choose, so the real port is only known after start and is read from
        // the bound address.
        filePort = fileServer.getAddress().getPort();
        JSONObject config = new JSONObject();
        config.put("driverClassName", "org.sqlite.JDBC");
        config.put("jdbcUrl", "jdbc:sqlite:" + dir.resolve("QuickDNS.db"));
        // The last-resort upstream: names that match no block list, local record, GFW rule or
        // forward server are asked here and logged with handleType 2, as dnsOverUdp checks.
        config.put("gatewayIp", "127.0.0.2");
        config.put("webListenPort", webPort);
        config.put("dnsListenPort", dnsPort);
        config.put("initialPassword", "secret");
        config.put("dnsQueryTimeoutSeconds", 1);
        config.put("dnsQueryForwardRetryTimes", 1);
        // With enableGFW set to 1, names under the rules from gfwlist.txt are sent to gfwDNS
        // instead of the gateway, which the gfw test checks through handlerIp 127.0.0.5.
        config.put("enableGFW", 1);
        config.put("gfwDNS", "127.0.0.5");
        //2月29日才执行,运行期间不会下载GFW列表
        config.put("gfwCron", "0 0 3 29 2 ?");
        Files.writeString(dir.resolve("config.json"), config.toJSONString());
        // Must come before Application.main, since the program resolves config.json and
        // gfwlist.txt relative to this directory.
        System.setProperty("user.dir", dir.toString());
        Application.main(new String[0]);
        // Logs the shared client in with initialPassword; code 0 means success, and the resulting
        // cookie is kept by the client's CookieManager.
        assertEquals(0, call(client, "/login", "password=secret").getIntValue("code"));
    }

    /**启动: -help与-v打印后即结束(不会再启动一次),带config.json启动后建好四张表*/
    @Test
    void startOptionsAndTables() throws Exception {
        // System.out is swapped for a buffer so the help text can be checked, and the finally
        // block puts it back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so every line printed by main is already in the buffer when it is read
        // after restoring System.out.
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            Application.main(new String[]{"-help"});
            Application.main(new String[]{"-v"});
        } finally {
            System.setOut(out);
        }
        // Only the -help output is expected to mention the --install option; the -v output is
        // captured but not checked.
        assertTrue(buffer.toString(UTF_8).contains("--install"));
        List<String> tables = new ArrayList<>();
        // A separate JDBC connection to the same SQLite file, listing every table named in
        // sqlite_master.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("QuickDNS.db"));
             ResultSet resultSet = connection.createStatement().executeQuery("select name from sqlite_master where type='table'")) {
            while (resultSet.next()) {
                tables.add(resultSet.getString(1));
            }
        }
        // containsAll lets extra tables exist; the full table list is the failure message.
        assertTrue(tables.containsAll(List.of("dns_record", "dns_forward_server", "dns_block_file", "query_record")), tables.toString());
    }

    /**UDP查询: 本地记录带授权标志, 通配符记录, 网关; 答案记入查询记录*/
    @Test
    void dnsOverUdp() throws Exception {
        // Both records are created through the JSON API with the shared logged-in client, so they
        // also remain in the database for later tests.
        json("/record/create", "{host:'nas.lan',type:'A',value:'192.168.1.10',enable:1}");
        json("/record/create", "{host:'*.wild.lan',type:'A',value:'192.168.1.20',enable:1}");
        DNSResponse local = dns("nas.lan", QTYPE.A);
        assertEquals(List.of("192.168.1.10"), data(local.answers));
        // Answers from local records carry the authoritative flag, unlike the upstream answers
        // asked for below.
        assertEquals(AA.AUTHORITATIVE_ANSWER, local.header.aa);
        // x.wild.lan has no exact record, so it is answered by the *.wild.lan record created
        // above.
        assertEquals(List.of("192.168.1.20"), data(dns("x.wild.lan", QTYPE.A).answers));
        // The expected text writes every group out (2001:db8:0:0:0:0:0:2), so the AAAA formatter
        // is expected to produce the uncompressed form.
        assertEquals(List.of("2001:db8:0:0:0:0:0:2"), data(dns("www.gateway.test", QTYPE.AAAA).answers));
        JSONObject record = queryLog("host=www.gateway.test&type=AAAA").getJSONObject(0);
        // handleType 2 with the gateway's IP as handler means the gateway answered; requestType 0
        // marks a UDP query, while dnsOverHttps counts requestType 1 rows for DoH.
        assertEquals(2, record.getIntValue("handleType"));
        assertEquals("127.0.0.2", record.getString("handlerIp"));
        assertEquals(0, record.getIntValue("requestType"));
    }

    /**DoH: GET(无填充的base64url参数)与POST(二进制报文)都返回application/dns-message*/
    @Test
    void dnsOverHttps() throws Exception {
        DNSRequest request = request("www.gateway.test", QTYPE.A);
        //标识的高位为1,POST的二进制报文不能按文本转换; 0xFBFF的base64url以"-_"开头
        request.header.id = 0xFBFF;
        // The same query bytes serve both requests: base64url without padding in the GET
        // parameter, and raw bytes in the POST body.
        byte[] query = DNSPacket.writeDNSRequest(request);
        String dns = Base64.getUrlEncoder().withoutPadding().encodeToString(query);
        // Both responses are checked in one loop; send turns a null body into GET and a non-null
        // body into POST with the given Content-Type.
        for (HttpResponse<byte[]> response : List.of(send(client, "/dns-query?dns=" + dns, null, null), send(client, "/dns-query", query, "application/dns-message"))) {
            assertEquals("application/dns-message", response.headers().firstValue("Content-Type").orElse(""));
            DNSResponse dnsResponse = DNSPacket.readDNSResponse(response.body());
            // The reply must echo the request id, which checks that the binary POST body reached
            // the server byte for byte.
            assertEquals(0xFBFF, dnsResponse.header.id);
            assertEquals(List.of("192.0.2.2"), data(dnsResponse.answers));
        }
        // Two rows with requestType 1, one from the GET and one from the POST; no other test sends
        // DoH for this host.
        assertEquals(2, queryLog("host=www.gateway.test&requestType=1").size());
    }

    /**登录: 未登录时返回1001并重定向, 密码错误返回1, 退出后再次需要登录*/
    @Test
    void login() throws Exception {
        // A new client has its own empty cookie jar, so it starts logged out while the shared
        // client stays logged in.
        HttpClient guest = newClient();
        HttpResponse<byte[]> refused = send(guest, "/record/list", null, null);
        // HttpClient does not follow redirects by default, so the 302 and its Location header can
        // be checked directly.
        assertEquals(302, refused.statusCode());
        assertEquals("/login.html", refused.headers().firstValue("Location").orElse(""));
        // Besides redirecting, the refused reply carries a JSON body with code 1001.
        assertEquals(1001, JSON.parseObject(new String(refused.body(), UTF_8)).getIntValue("code"));
        assertEquals(1, call(guest, "/login", "password=wrong").getIntValue("code"));
        assertEquals(0, call(guest, "/login", "password=secret").getIntValue("code"));
        // A successful login on this client unlocks the same endpoint that was refused before.
        assertEquals(0, call(guest, "/record/list", null).getIntValue("code"));
        assertEquals(302, send(guest, "/exit", null, null).statusCode());
        // After /exit the same cookie is refused again with 1001, showing that the server ended
        // the session rather than the client dropping it.
        assertEquals(1001, call(guest, "/record/list", null).getIntValue("code"));
    }

    /**记录: 单条、逗号列表、PTR主机反转、校验, 列表筛选与分页, 修改, 删除, 导出与导入*/
    @Test
    void records() throws Exception {
        // The id returned here is updated and deleted later, and it is also part of the ids list
        // that is exported.
        long id = json("/record/create", "{host:'rec.lan',type:'A',value:'10.0.0.1',enable:1}").getJSONObject("data").getLongValue("id");
        // The comma list becomes two separate A rows, so rec.lan has three A records: this page
        // reports total 3 while pageSize=2 returns only 2 rows.
        json("/record/create", "{host:'rec.lan',type:'A',value:'10.0.0.2,10.0.0.3',enable:1}");
        //PTR的主机为IPv4地址时存为in-addr.arpa名称, 单条与逗号列表都可被PTR查询命中
        json("/record/create", "{host:'1.2.3.4',type:'PTR',value:'rec.lan',enable:1}");
        json("/record/create", "{host:'1.2.3.5',type:'PTR',value:'rec.lan,alias.lan',enable:1}");
        assertEquals(List.of("rec.lan"), data(dns("4.3.2.1.in-addr.arpa", QTYPE.PTR).answers));
        assertEquals(List.of("rec.lan", "alias.lan"), data(dns("5.3.2.1.in-addr.arpa", QTYPE.PTR).answers));
        // Code 1 means validation failed: an IPv4 value is rejected for type AAAA, so this record
        // is never created.
        assertEquals(1, json("/record/create", "{host:'rec.lan',type:'AAAA',value:'10.0.0.1',enable:1}").getIntValue("code"));
        JSONObject page = call(client, "/record/list?type=A&host=rec.lan&pageSize=2", null).getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(2, page.getJSONArray("list").size());
        // Update sends the whole record; only the value changes, and the next list filtered by
        // value finds exactly this one row.
        json("/record/update", "{id:" + id + ",host:'rec.lan',type:'A',value:'10.0.0.9',enable:1}");
        assertEquals(1, call(client, "/record/list?value=10.0.0.9", null).getJSONObject("data").getIntValue("total"));
        // host=rec.lan matches only the three A rows, since the PTR rows are stored under
        // in-addr.arpa names and the AAAA row was rejected; their ids are joined with commas.
        String ids = call(client, "/record/list?host=rec.lan", null).getJSONObject("data").getJSONArray("list").stream()
                .map(o -> ((JSONObject) o).getString("id")).collect(Collectors.joining(","));
        HttpResponse<byte[]> export = send(client, "/record/exportAsJSON?ids=" + ids, null, null);
        // Export is sent as a download attachment whose body is a JSON array of the three selected
        // records.
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
        assertEquals(3, JSON.parseArray(new String(export.body(), UTF_8)).size());
        // Deleting the single id returns 1 row removed.
        assertEquals(1, call(client, "/record/delete", "id=" + id).getIntValue("data"));
        // ids still contains the id already removed, so only the remaining 2 rows are deleted.
        assertEquals(2, call(client, "/record/delete", "id=" + ids).getIntValue("data"));
        // Importing the exported file restores all 3 records; importing it again adds "0", so
        // records equal to existing ones are skipped. The count comes back as a string.
        assertEquals("3", multipart("/record/importAsJSON", "file", export.body()).getString("data"));
        assertEquals("0", multipart("/record/importAsJSON", "file", export.body()).getString("data"));
    }

    /**转发服务器: 校验与连通性, 出错的服务器之后问下一台, 调整优先级, 修改, 删除, 重置*/
    @Test
    void forwardServers() throws Exception {
        assertEquals(1, json("/forwardServer/create", "{name:'bad',ipv4:'127.0.0.3',port:70000,enable:1}").getIntValue("code"));
        assertEquals(1, json("/forwardServer/create", "{name:'none',ipv4:'127.0.0.9',port:5300,enable:1}").getIntValue("code"));
        // Both servers claim forward.test; priority 0 is asked before priority 1.
        long first = json("/forwardServer/create", "{name:'fwd1',ipv4:'127.0.0.3',port:5300,enable:1,priority:0,hosts:'forward.test'}").getJSONObject("data").getLongValue("id");
        long second = json("/forwardServer/create", "{name:'fwd2',ipv4:'127.0.0.4',port:5300,enable:1,priority:1,hosts:'forward.test'}").getJSONObject("data").getLongValue("id");
        // The first server replies NXDOMAIN for this name, so the second one answers; both
        // attempts are logged with handleType 1.
        assertEquals(List.of("192.0.2.44"), data(dns("only2.forward.test", QTYPE.A).answers));
        // Each row is rendered as handlerIp:rcode and sorted, so the check does not depend on log
        // order: rcode 3 from the first server, 0 from the second.
        assertEquals("[127.0.0.3:3, 127.0.0.4:0]", queryLog("host=only2.forward.test&handleType=1").stream()
                .map(o -> ((JSONObject) o).getString("handlerIp") + ":" + ((JSONObject) o).getString("rcode")).sorted().collect(Collectors.toList()).toString());
        // Both servers can answer this name, so the answer comes from the first by priority,
        // 127.0.0.3.
        assertEquals(List.of("192.0.2.3"), data(dns("www.forward.test", QTYPE.A).answers));
        call(client, "/forwardServer/updatePriority?ids=" + second + "," + first, null);
        assertEquals(List.of("192.0.2.4"), data(dns("www.forward.test", QTYPE.A).answers));
        // Measures each server's response time so the list below can show a consumeTime of zero or
        // more.
        call(client, "/forwardServer/getConsumeTime?ids=" + first + "," + second, null);
        JSONArray list = call(client, "/forwardServer/list", null).getJSONObject("data").getJSONArray("list");
        // The list is sorted by priority, so fwd2 comes first after the reordering.
        assertEquals("fwd2", list.getJSONObject(0).getString("name"));
        assertTrue(list.getJSONObject(1).getIntValue("consumeTime") >= 0);
        // Setting enable to 0 takes fwd2 out of use, so fwd1 answers again even though fwd2 now
        // has priority 0.
        json("/forwardServer/update", "{id:" + second + ",name:'fwd2',ipv4:'127.0.0.4',port:5300,enable:0,priority:0,hosts:'forward.test'}");
        assertEquals(List.of("192.0.2.3"), data(dns("www.forward.test", QTYPE.A).answers));
        // data holds the number of rows deleted.
        assertEquals(1, call(client, "/forwardServer/delete", "id=" + second).getIntValue("data"));
        //重置后写入四台公共DNS(不启用), 已删除的fwd1不再转发, 改由网关回答; 之后不再测量耗时
        call(client, "/forwardServer/resetForwardServer", null);
        assertEquals(List.of(), data(dns("www.forward.test", QTYPE.A).answers));
        list = call(client, "/forwardServer/list", null).getJSONObject("data").getJSONArray("list");
        assertEquals(4, list.size());
        assertTrue(list.stream().allMatch(o -> ((JSONObject) o).getIntValue("enable") == 0));
    }

    /**屏蔽文件: 地址须可访问, 手动更新后屏蔽文件中的域名, 停用, 修改cron后按新cron定时刷新, 删除后不再屏蔽*/
    @Test
    void blockFiles() throws Exception {
        // Code 1 because the URL must be reachable: /missing.txt has no context on the file server
        // and gets a 404.
        assertEquals(1, json("/blockFile/create", "{url:'http://127.0.0.1:" + filePort + "/missing.txt',cron:'0 0 3 * * ?',enable:1}").getIntValue("code"));
        long id = json("/blockFile/create", "{url:'http://127.0.0.1:" + filePort + "/block.txt',cron:'0 0 3 * * ?',enable:1}").getJSONObject("data").getLongValue("id");
        // manualUpdate returns the number of domains loaded: block.txt has a comment line, a blank
        // line and two domains, so 2.
        assertEquals(2, call(client, "/blockFile/manualUpdate?id=" + id, null).getIntValue("data"));
        // A subdomain of a listed domain is blocked too, answered with no records and logged with
        // handleType 0.
        assertEquals(List.of(), data(dns("www.ads.test", QTYPE.A).answers));
        assertEquals(0, queryLog("host=www.ads.test").getJSONObject(0).getIntValue("handleType"));
        assertEquals(List.of("192.0.2.2"), data(dns("www.gateway.test", QTYPE.A).answers));
        // The update carries only id and cron; the list below shows that the cron was stored.
        json("/blockFile/update", "{id:" + id + ",cron:'0 0 4 * * ?'}");
        // Entry 0 is this file, because the /missing.txt file was rejected and never saved.
        assertEquals("0 0 4 * * ?", call(client, "/blockFile/list", null).getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("cron"));
        call(client, "/blockFile/enable?id=" + id + "&enable=0", null);
        dns("www.ads.test", QTYPE.A);
        assertEquals(1, queryLog("host=www.ads.test&handleType=2").size());
        //启用后把cron改为每秒执行, 无需手动更新即可刷新; 再次修改cron时取消之前的任务
        long cron = json("/blockFile/create", "{url:'http://127.0.0.1:" + filePort + "/cron.txt',cron:'0 0 3 29 2 ?',enable:1}").getJSONObject("data").getLongValue("id");
        call(client, "/blockFile/enable?id=" + cron + "&enable=1", null);
        // Switching to every-second scheduling lets the refresh happen without manualUpdate; the
        // 2.5-second sleep gives it time to run at least once.
        json("/blockFile/update", "{id:" + cron + ",cron:'* * * * * ?'}");
        Thread.sleep(2500);
        // Changing the cron again replaces the running task; the second-by-second schedule stays,
        // and cron.test is already cached from the first run.
        json("/blockFile/update", "{id:" + cron + ",cron:'*/1 * * * * ?'}");
        dns("www.cron.test", QTYPE.A);
        // The query after the refresh is blocked, which shows the scheduled task loaded cron.txt.
        assertEquals(1, queryLog("host=www.cron.test&handleType=0").size());
        // Both ids are deleted in one call, so data is 2.
        assertEquals(2, call(client, "/blockFile/delete", "id=" + id + "," + cron).getIntValue("data"));
        // Waiting longer than the one-second period gives any leftover task a chance to run; the
        // blocked count staying at 1 shows the later query was not blocked.
        Thread.sleep(1500);
        dns("www.cron.test", QTYPE.A);
        assertEquals(1, queryLog("host=www.cron.test&handleType=0").size());
    }

    /**查询记录的筛选与参数绑定: 空的数值参数不参与筛选, 缺少必填参数时返回1*/
    @Test
    void queryLogFilters() throws Exception {
        // Two queries for the same name with different types; the gateway handles both.
        dns("log.gateway.test", QTYPE.A);
        dns("log.gateway.test", QTYPE.TXT);
        // host matches part of the name, and the empty rcode= is ignored rather than failing to
        // bind, so both rows match.
        assertEquals(2, queryLog("host=log.gateway&requestIp=127.0.0.1&rcode=&requestType=0&handleType=2").size());
        assertEquals(1, queryLog("host=log.gateway&type=TXT").size());
        // No forward server claims this name, so no row has handleType 1.
        assertEquals(0, queryLog("host=log.gateway&handleType=1").size());
        // pageSize limits the rows returned, not the filter.
        assertEquals(1, call(client, "/query/list?host=log.gateway&pageSize=1", null).getJSONObject("data").getJSONArray("list").size());
        // An empty form has no id, so the required parameter is missing and the reply has code 1.
        assertEquals(1, call(client, "/record/delete", "").getIntValue("code"));
    }

    /**自助查询: 向网关查询, 以及解析原始响应报文的十六进制*/
    @Test
    void selfQuery() throws Exception {
        // Fields alternate as name and byte content; with rd=1 the gateway answers the alias with
        // a CNAME record first and then the A record of its target.
        JSONArray records = multipart("/selfQuery/query", "type", "A".getBytes(UTF_8), "host", "alias.gateway.test".getBytes(UTF_8), "rd", "1".getBytes(UTF_8))
                .getJSONObject("data").getJSONArray("resourceRecords");
        assertEquals("www.gateway.test", records.getJSONObject(0).getString("RDATAFormat"));
        assertEquals("192.0.2.2", records.getJSONObject(1).getString("RDATAFormat"));
        // Asks the gateway directly on port 53, bypassing the program, to get a raw reply whose
        // hex text is then decoded by the web endpoint.
        byte[] reply = udp(DNSPacket.writeDNSRequest(request("gateway.test", QTYPE.MX)), "127.0.0.2", 53);
        JSONObject data = multipart("/selfQuery/dnsResponseHexQuery", "dnsResponseHex", DNSServerUtil.byteArrayToHex(reply).getBytes(UTF_8)).getJSONObject("data");
        assertEquals("SUCCESS", data.getJSONObject("header").getString("rcode"));
        // An MX record's RDATAFormat is JSON text holding exchange and preference, so it is parsed
        // again here.
        JSONObject mx = JSON.parseObject(data.getJSONArray("resourceRecords").getJSONObject(0).getString("RDATAFormat"));
        assertEquals("mail.gateway.test", mx.getString("exchange"));
        assertEquals(10, mx.getIntValue("preference"));
    }

    /**GFW: 启动时解析本地gfwlist.txt, 列表中的域名交给gfwDNS解析*/
    @Test
    void gfw() throws Exception {
        assertEquals(List.of("192.0.2.5"), data(dns("www.gfw.test", QTYPE.A).answers));
        JSONObject record = queryLog("host=www.gfw.test").getJSONObject(0);
        // handleType 3 marks a GFW answer, and handlerIp is the configured gfwDNS address.
        assertEquals(3, record.getIntValue("handleType"));
        assertEquals("127.0.0.5", record.getString("handlerIp"));
    }

    /**静态页面: 首页、登录页与ETag缓存*/
    @Test
    void staticPages() throws Exception {
        // Fetched with a fresh client that has no session.
        HttpResponse<byte[]> index = send(newClient(), "/", null, null);
        assertTrue(new String(index.body(), UTF_8).contains("/query/list"));
        assertTrue(new String(send(newClient(), "/login.html", null, null).body(), UTF_8).contains("/login"));
        // Sending back the ETag from the first reply as If-None-Match must give 304; the body is
        // discarded because a 304 has none.
        HttpRequest cached = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/"))
                .header("If-None-Match", index.headers().firstValue("ETag").orElse("")).build();
        assertEquals(304, client.send(cached, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    /**实时日志: 登录后以server-sent events推送日志文件内容*/
    @Test
    @Timeout(30)
    void liveLog() throws Exception {
        // ofInputStream returns once headers arrive, so the never-ending event stream can be read
        // line by line; @Timeout fails the test if no event line ever comes.
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/quickServerLog")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), UTF_8))) {
            // lines() is lazy and findFirst stops at the first event: line; closing the reader
            // then closes the stream.
            assertEquals("event: log", reader.lines().filter(line -> line.startsWith("event:")).findFirst().orElse(""));
        }
    }

    static HttpClient newClient() {
        // HTTP/1.1 is forced, and each client gets its own CookieManager, so every new client is a
        // separate session.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port, which is read and released before the
        // program binds it.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    static HttpResponse<byte[]> send(HttpClient httpClient, String path, byte[] body, String contentType) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + path));
        // Without a body the builder keeps its default GET and contentType is ignored; with one it
        // becomes a POST with that Content-Type.
        if (null != body) {
            builder.POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", contentType);
        }
        return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**表单请求(form为null时GET)*/
    static JSONObject call(HttpClient httpClient, String path, String form) throws Exception {
        // The reply body is parsed as a JSON object whatever the status code.
        byte[] body = null == form ? null : form.getBytes(UTF_8);
        return JSON.parseObject(new String(send(httpClient, path, body, "application/x-www-form-urlencoded").body(), UTF_8));
    }

    static JSONObject json(String path, String body) throws Exception {
        // Always uses the shared logged-in client.
        return JSON.parseObject(new String(send(client, path, body.getBytes(UTF_8), "application/json").body(), UTF_8));
    }

    /**multipart请求,参数为字段名与内容交替*/
    static JSONObject multipart(String path, Object... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // parts must have even length with byte[] values; a field named "file" gets a filename so
        // the server treats it as an uploaded file.
        for (int i = 0; i < parts.length; i += 2) {
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"" + ("file".equals(parts[i]) ? "; filename=\"records.json\"" : "") + "\r\n\r\n").getBytes(UTF_8));
            body.write((byte[]) parts[i + 1]);
            body.write("\r\n".getBytes(UTF_8));
        }
        // The closing boundary with a trailing "--" ends the multipart body.
        body.write("--b0undary--\r\n".getBytes(UTF_8));
        return JSON.parseObject(new String(send(client, path, body.toByteArray(), "multipart/form-data; boundary=b0undary").body(), UTF_8));
    }

    static JSONArray queryLog(String filter) throws Exception {
        // pageSize=100 makes room for every matching row in these tests, and the filter is
        // appended as raw query text.
        return call(client, "/query/list?pageSize=100&" + filter, null).getJSONObject("data").getJSONArray("list");
    }

    static DNSRequest request(String name, QTYPE type) {
        DNSRequest request = new DNSRequest(new Question(name, type));
        // A random 16-bit id (0 to 65535), so replies can be told apart; rd asks for recursion.
        request.header.id = new Random().nextInt(65536);
        request.header.rd = RD.RECURSIVE;
        return request;
    }

    static byte[] udp(byte[] query, String ip, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A five-second timeout makes a missing reply fail with a socket timeout instead of
            // hanging.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(ip), port));
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            // The 4096-byte buffer is trimmed to the length actually received.
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
    }

    static DNSResponse dns(String name, QTYPE type) throws Exception {
        // Sends to the program's own DNS port on loopback and parses the reply.
        return DNSPacket.readDNSResponse(udp(DNSPacket.writeDNSRequest(request(name, type)), "127.0.0.1", dnsPort));
    }

    static List<String> data(List<ResourceRecord> records) {
        // Reduces records to their formatted RDATA so sections compare as plain string lists.
        return records.stream().map(record -> record.RDATAFormat).collect(Collectors.toList());
    }
}
