/*
 * Builds the program's Spring context directly, without HTTP, and calls DNSHandler.handleDNS with
 * hand-made requests to check which source answers and in what order. start writes a gfwlist.txt
 * with several rule forms, points user.dir at a JUnit temp directory and fills the static config
 * object before creating the context. It then takes the handler, DAO and block-file service from
 * the context as beans. Tests fill the handler's static block cache and forward-server list and
 * clear them when done. Records inserted through the DAO stay in the SQLite file for the tests
 * that follow.
 */
package cn.lanrolin.quickdns.dns;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.config.QuickDNSConfig;
import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;
import cn.lanrolin.quickdns.domain.DNSHandleRequest;
import cn.lanrolin.quickdns.domain.DNSHandleResponse;
import cn.lanrolin.quickdns.domain.QuickDNSConfigProperties;
import cn.lanrolin.quickdns.entity.DNSBlockFile;
import cn.lanrolin.quickdns.entity.DNSForwardServer;
import cn.lanrolin.quickdns.entity.DNSRecord;
import cn.lanrolin.quickdns.entity.QueryRecord;
import cn.lanrolin.quickdns.service.DNSBlockFileService;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 答案来源的顺序与规则: 屏蔽列表, 本地记录, GFW, 转发服务器, 网关。
 * 用程序自己的 Spring 配置启动, 上游为 stubs/dns-standins.sh 的回环地址替身。
 */
class DNSHandlerTest {
    @TempDir
    static Path dir;
    static DNSHandler dnsHandler;
    static DAO dao;
    static DNSBlockFileService dnsBlockFileService;

    @BeforeAll
    static void start() throws Exception {
        // One rule of each form; gfwListParsing checks the resulting set.
        Files.writeString(dir.resolve("gfwlist.txt"), Base64.getMimeEncoder().encodeToString(
                "! 注释\n||gfw.test\n|http://url.test/path\n@@||white.test\nbare.test/path\nstar*x\n".getBytes(UTF_8)));
        System.setProperty("user.dir", dir.toString());
        // The static properties object is read when the context is built, so every field must be
        // set before the context is created.
        QuickDNSConfigProperties config = QuickDNSServerConfig.quickDNSConfigProperties;
        config.driverClassName = "org.sqlite.JDBC";
        config.jdbcUrl = "jdbc:sqlite:" + dir.resolve("QuickDNS.db");
        config.gatewayIp = "127.0.0.2";
        // The socket only finds a free port; it is closed before the handler's DNS listener binds
        // it.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            config.dnsListenPort = serverSocket.getLocalPort();
        }
        // One second keeps the NXDOMAIN-then-retry path in answerSourcesInOrder short.
        config.dnsQueryTimeoutSeconds = 1;
        config.enableGFW = 1;
        config.gfwDNS = "127.0.0.5";
        config.gfwCron = "0 0 3 29 2 ?";
        // Creating the context starts the program's beans with the settings above, including the
        // gfwlist parsing checked below.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(QuickDNSConfig.class);
        dnsHandler = context.getBean(DNSHandler.class);
        dao = context.getBean(DAO.class);
        dnsBlockFileService = context.getBean(DNSBlockFileService.class);
    }

    /**GFW列表解析: 注释与例外规则不计入, 去掉"||"与"|协议://"及其后的路径, 其余规则截到第一个"/"或"*"*/
    @Test
    void gfwListParsing() {
        assertEquals(Set.of("gfw.test", "url.test", "bare.test", "star"), DNSHandler.gfwDomainSet);
    }

    /**屏蔽文件解析: 注释行与空白行不计入, 其余行进入缓存; 文件读取失败时保留原有列表*/
    @Test
    void blockFileParsing() throws Exception {
        Path file = dir.resolve("block.txt");
        Files.writeString(file, "# 注释\n\nads.test\n   \ntracker.test\n");
        DNSBlockFile dnsBlockFile = new DNSBlockFile();
        // The url is a local file path, which updateDNSBlockFileCache reads like a download.
        dnsBlockFile.setUrl(file.toString());
        dnsBlockFileService.updateDNSBlockFileCache(dnsBlockFile);
        // The two domain lines are counted onto the entity; the comment line, the empty line and
        // the whitespace-only line are not.
        assertEquals(2, dnsBlockFile.getCount());
        // The cache is keyed by the file's url.
        assertEquals(List.of("ads.test", "tracker.test"), DNSHandler.dnsBlockCache.get(file.toString()));
        Files.delete(file);
        // Once the file is gone the update throws, and the cached list from the earlier read is
        // kept.
        assertThrows(IOException.class, () -> dnsBlockFileService.updateDNSBlockFileCache(dnsBlockFile));
        assertEquals(List.of("ads.test", "tracker.test"), DNSHandler.dnsBlockCache.get(file.toString()));
        // Removed so that ads.test is not blocked by this entry in later tests.
        DNSHandler.dnsBlockCache.remove(file.toString());
    }

    /**本地记录: ipSource按请求方内外网筛选, "*."通配符只在没有精确记录时使用, 同名的其他类型记录作为附加记录*/
    @Test
    void localRecordRules() {
        dao.insert(record("side.lan", "A", "10.0.0.1", 1));
        dao.insert(record("side.lan", "A", "10.0.0.2", 2));
        dao.insert(record("side.lan", "TXT", "note", 0));
        dao.insert(record("*.wild.lan", "A", "10.0.0.3", 0));
        dao.insert(record("exact.wild.lan", "A", "10.0.0.4", 0));
        DNSHandleResponse internal = handle("side.lan", QTYPE.A, "127.0.0.1");
        assertEquals(List.of("10.0.0.1"), data(internal.dnsResponse.answers));
        // The TXT row shares the name but not the queried type, so it goes to the additional
        // section.
        assertEquals(List.of("note"), data(internal.dnsResponse.additionals));
        assertEquals(List.of("10.0.0.2"), data(handle("side.lan", QTYPE.A, "203.0.113.9").dnsResponse.answers));
        // The wildcard also covers names two labels deeper, such as a.b.wild.lan.
        assertEquals(List.of("10.0.0.3"), data(handle("a.b.wild.lan", QTYPE.A, "127.0.0.1").dnsResponse.answers));
        assertEquals(List.of("10.0.0.4"), data(handle("exact.wild.lan", QTYPE.A, "127.0.0.1").dnsResponse.answers));
    }

    /**来源顺序: 屏蔽先于本地记录, 本地先于GFW, GFW先于转发; 转发服务器按hosts后缀选择, 出错时问下一台; 都不匹配时问网关*/
    @Test
    void answerSourcesInOrder() {
        // The key is only a label; ads.test here blocks its subdomains too.
        DNSHandler.dnsBlockCache.put("list", List.of("ads.test"));
        // A local record for a blocked name shows that blocking wins over local data.
        dao.insert(record("www.ads.test", "A", "10.0.0.5", 0));
        // A local record under a GFW domain shows that local data wins over GFW.
        dao.insert(record("local.gfw.test", "A", "10.0.0.6", 0));
        DNSHandler.dnsForwardServerList.addAll(List.of(forwardServer("127.0.0.3", "forward.test,gfw.test"), forwardServer("127.0.0.4", "forward.test")));

        DNSHandleResponse blocked = handle("www.ads.test", QTYPE.A, "127.0.0.1");
        assertEquals(List.of(), data(blocked.dnsResponse.answers));
        assertEquals("[0@127.0.0.1]", sources(blocked));
        DNSHandleResponse local = handle("local.gfw.test", QTYPE.A, "127.0.0.1");
        assertEquals(List.of("10.0.0.6"), data(local.dnsResponse.answers));
        assertEquals("[0@127.0.0.1]", sources(local));
        DNSHandleResponse gfw = handle("www.gfw.test", QTYPE.A, "127.0.0.1");
        assertEquals(List.of("192.0.2.5"), data(gfw.dnsResponse.answers));
        assertEquals("[3@127.0.0.5]", sources(gfw));
        //第一台对该域名返回NXDOMAIN, 记录后问第二台
        DNSHandleResponse forward = handle("only2.forward.test", QTYPE.A, "127.0.0.1");
        assertEquals(List.of("192.0.2.44"), data(forward.dnsResponse.answers));
        assertEquals("[1@127.0.0.3, 1@127.0.0.4]", sources(forward));
        DNSHandleResponse gateway = handle("www.gateway.test", QTYPE.A, "127.0.0.1");
        assertEquals(List.of("192.0.2.2"), data(gateway.dnsResponse.answers));
        assertEquals("[2@127.0.0.2]", sources(gateway));
        // Cleared because both lists are static and would otherwise affect later tests.
        DNSHandler.dnsForwardServerList.clear();
        DNSHandler.dnsBlockCache.clear();
    }

    static DNSHandleResponse handle(String name, QTYPE type, String requestIp) {
        DNSHandleRequest dnsHandleRequest = new DNSHandleRequest();
        dnsHandleRequest.dnsRequest = new DNSRequest(new Question(name, type));
        dnsHandleRequest.requestIp = requestIp;
        // No header id or flags are set; requestIp alone decides the internal or external record
        // choice.
        return dnsHandler.handleDNS(dnsHandleRequest);
    }

    static DNSRecord record(String host, String type, String value, int ipSource) {
        DNSRecord dnsRecord = new DNSRecord();
        dnsRecord.setHost(host);
        dnsRecord.setType(type);
        dnsRecord.setValue(value);
        dnsRecord.setIpSource(ipSource);
        dnsRecord.setEnable(1);
        return dnsRecord;
    }

    static DNSForwardServer forwardServer(String ipv4, String hosts) {
        DNSForwardServer dnsForwardServer = new DNSForwardServer();
        dnsForwardServer.setIpv4(ipv4);
        // Every forward server here uses port 5300 on its loopback address.
        dnsForwardServer.setPort(5300);
        dnsForwardServer.setHosts(hosts);
        return dnsForwardServer;
    }

    static List<String> data(List<ResourceRecord> records) {
        return records.stream().map(record -> record.RDATAFormat).collect(Collectors.toList());
    }

    /**查询记录的来源: 处理类型@处理方IP*/
    static String sources(DNSHandleResponse response) {
        // Each query record is rendered as handleType@handlerIp in log order, so the forward case
        // also shows that the first server was asked before the second.
        List<QueryRecord> queryRecords = response.queryRecordList;
        return queryRecords.stream().map(record -> record.getHandleType() + "@" + record.getHandlerIp()).collect(Collectors.toList()).toString();
    }
}
