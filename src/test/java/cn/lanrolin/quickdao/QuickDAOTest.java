/*
 * Runs the same DAO checks against SQLite and three server databases, using the DNS entity
 * classes. Each test calls open, which builds or reuses a pooled data source per dialect, skips or
 * fails when the database cannot be reached, drops the entity tables and builds a DAO that creates
 * and syncs them. Schema checks read column names through an empty select, and raw SQL goes
 * through the same pool to change tables outside the DAO.
 */
package cn.lanrolin.quickdao;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdns.entity.*;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * QuickDAO 在各数据库上的行为,使用程序自身的实体类;每次从空库开始
 */
class QuickDAOTest {
    /**
     * Entity classes whose tables open drops before every test, so each test starts from empty
     * tables.
     */
    private static final List<Class<?>> ENTITIES = List.of(DNSRecord.class, DNSForwardServer.class, DNSBlockFile.class, QueryRecord.class);
    /**
     * One pool per dialect, created on first use and shared by every test in the class until
     * closeSources closes them.
     */
    private static final Map<String, HikariDataSource> SOURCES = new HashMap<>();

    /**
     * SQLite's database file lives here, kept for the whole class because the field is static.
     */
    @TempDir
    static Path dir;

    @AfterAll
    static void closeSources() {
        SOURCES.values().forEach(HikariDataSource::close);
    }

    /** 首次 build() 建表;多余的列被删除、缺少的列被补上,已有数据保留 */
    @ParameterizedTest(name = "{0}")
    @ValueSource(strings = {"sqlite", "mysql", "mariadb", "postgresql"})
    void buildSyncsTablesWithEntities(String dialect) throws SQLException {
        DAO dao = open(dialect);
        for (Class<?> clazz : ENTITIES) {
            Entity entity = new Entity(clazz);
            // Each entity's table must have exactly the columns of its mapped properties, no more
            // and no fewer.
            assertEquals(entity.propertyList.stream().map(p -> p.column).collect(Collectors.toSet()), columns(dialect, entity.tableName));
        }
        // The columns dns_record must have, which the rebuild below must restore.
        Set<String> recordColumns = Set.of("id", "host", "type", "value", "ip_source", "enable", "created_time");
        assertEquals(recordColumns, columns(dialect, "dns_record"));
        DNSRecord record = record("keep.test", "A");
        dao.insert(record);

        // The schema is changed outside the DAO: one unmapped column added and one mapped column
        // removed.
        sql(dialect, "alter table dns_record add column stale_col varchar(10)");
        sql(dialect, "alter table dns_record drop column ip_source");
        // Rebuilding with the sync switches on must drop stale_col and re-add ip_source.
        dao = build(dialect);
        assertEquals(recordColumns, columns(dialect, "dns_record"));
        DNSRecord kept = dao.fetch(DNSRecord.class, record.getId());
        assertEquals("keep.test", kept.getHost());
        // The kept row reads 0 for the re-added ip_source column.
        assertEquals(0, kept.getIpSource());
    }

    /** 增删改查、条件、分页、忽略插入、clone 的规则 */
    @ParameterizedTest(name = "{0}")
    @ValueSource(strings = {"sqlite", "mysql", "mariadb", "postgresql"})
    void crudAndConditions(String dialect) throws SQLException {
        DAO dao = open(dialect);
        // Two hosts start with *., and the types A, A, CNAME and AAAA are what the later filters
        // count on.
        List<DNSRecord> rs = List.of(record("a.test", "A"), record("*.b.test", "A"), record("*.c.test", "CNAME"), record("d.test", "AAAA"));
        for (DNSRecord r : rs) {
            assertEquals(1, dao.insert(r));
            assertTrue(r.getId() > 0);
            assertNotNull(r.getCreatedTime());
        }
        long a = rs.get(0).getId(), b = rs.get(1).getId(), c = rs.get(2).getId(), d = rs.get(3).getId();
        // An id that was never used gives null rather than an exception.
        assertNull(dao.fetch(DNSRecord.class, d + 1000));
        assertNotNull(dao.fetch(DNSRecord.class, b).getCreatedTime());
        // 插入时跳过 null 字段,由列默认值补上
        QueryRecord log = new QueryRecord();
        log.setType("A");
        log.setHost("a.test");
        dao.insert(log);
        assertEquals("未知", dao.fetch(QueryRecord.class, log.getId()).getRequestIp());

        // 字符串形式的 id、!=、like、分页与总数
        assertEquals(List.of("*.c.test"), hosts(dao.query(DNSRecord.class).addQuery("id", String.valueOf(c))));
        // addInQuery takes the ids as one comma-separated string.
        assertEquals(List.of("a.test", "*.b.test"), hosts(dao.query(DNSRecord.class).addInQuery("id", a + "," + b).orderBy("id")));
        assertEquals(List.of("*.c.test", "d.test"), hosts(dao.query(DNSRecord.class).addQuery("type", "!=", "A").orderBy("id")));
        // In the like pattern % is the wildcard and * is literal, so only the two *. hosts match.
        assertEquals(List.of("*.b.test", "*.c.test"), hosts(dao.query(DNSRecord.class).addLikeQuery("host", "*.%").orderBy("id")));
        // Type != CNAME leaves a, b and d, so the total is 3 and page 2 of size 2 holds only d.
        PageVo<DNSRecord> page = dao.query(DNSRecord.class).addQuery("type", "!=", "CNAME").orderBy("id").page(2, 2).execute().getPagingList();
        assertEquals(3, page.getTotalSize());
        assertEquals(List.of(d), page.getList().stream().map(DNSRecord::getId).collect(Collectors.toList()));
        // Selecting only id and host leaves the other fields null.
        DNSRecord part = dao.query(DNSRecord.class).addQuery("id", a).addColumn("id", "host").execute().getList().get(0);
        assertEquals(Arrays.asList(a, "a.test", null, null, null), Arrays.asList(part.getId(), part.getHost(), part.getType(), part.getValue(), part.getCreatedTime()));

        // insertIgnore: 已存在的 id 被跳过,返回实际插入数;之后的插入取得新 id
        DNSRecord dup = record("dup.test", "A"), explicit = record("e.test", "A"), auto = record("f.test", "A"), later = record("g.test", "A");
        dup.setId(a);
        explicit.setId(100);
        // dup reuses id a and is skipped, keeping a.test; explicit takes id 100 and auto gets an
        // id above 100, so 2 rows go in and later ids continue past the explicit one.
        assertEquals(2, dao.insertIgnore(List.of(dup, explicit, auto)));
        assertEquals("a.test", dao.fetch(DNSRecord.class, a).getHost());
        assertEquals("e.test", dao.fetch(DNSRecord.class, 100).getHost());
        assertTrue(auto.getId() > 100, "id " + auto.getId());
        dao.insert(later);
        assertTrue(later.getId() > auto.getId(), "id " + later.getId());

        // clone 与原条件互不影响
        for (String url : List.of("u1", "u2", "u3")) {
            DNSBlockFile file = new DNSBlockFile();
            file.setUrl(url);
            file.setCron("0 0 3 * * ?");
            file.setEnable(url.equals("u2") ? 0 : 1);
            dao.insert(file);
        }
        // enable = 1 matches u1 and u3; the clone adds url != u3 and reads one column, yet enabled
        // still selects full rows with cron set and deletes both, leaving u2.
        Condition<DNSBlockFile> enabled = dao.query(DNSBlockFile.class).addQuery("enable", 1);
        assertEquals(List.of("u1"), enabled.clone().addColumn("url").addQuery("url", "!=", "u3").execute().getSingleColumnList(String.class));
        assertTrue(enabled.execute().getList().stream().allMatch(f -> f.getCron() != null));
        assertEquals(2, enabled.execute().delete());
        assertEquals(List.of("u2"), dao.query(DNSBlockFile.class).addColumn("url").execute().getSingleColumnList(String.class));

        // update 全部字段、updatePartColumn 只改指定列、addUpdate、按 id 删除、清空
        DNSForwardServer s1 = server("s1"), s2 = server("s2");
        dao.insert(s1);
        dao.insert(s2);
        s1.setName("s1b");
        s1.setPort(5353);
        // update writes every field, saving the new name and port.
        assertEquals(1, dao.update(s1));
        s1.setName("ignored");
        s1.setPriority(7);
        // Only priority is written, so the name ignored is not saved.
        assertEquals(1, dao.updatePartColumn(s1, "priority"));
        DNSForwardServer f1 = dao.fetch(DNSForwardServer.class, s1.getId());
        assertEquals(List.of("s1b", 5353, 7), List.of(f1.getName(), f1.getPort(), f1.getPriority()));
        assertEquals(1, dao.query(DNSForwardServer.class).addQuery("id", String.valueOf(s2.getId())).addUpdate("enable", "1").execute().update());
        // s1 was never given an enable value and reads 0; s2 reads 1 after addUpdate.
        assertEquals(List.of(0, 1), List.of(dao.fetch(DNSForwardServer.class, s1.getId()).getEnable(), dao.fetch(DNSForwardServer.class, s2.getId()).getEnable()));
        assertEquals(1, dao.delete(DNSForwardServer.class, s1.getId()));
        assertNull(dao.fetch(DNSForwardServer.class, s1.getId()));
        // Seven DNS records exist: the first four, explicit, auto and later, since dup was
        // skipped.
        assertEquals(7, dao.clear(DNSRecord.class));
        assertTrue(dao.query(DNSRecord.class).execute().getList().isEmpty());
    }

    private static DNSRecord record(String host, String type) {
        DNSRecord r = new DNSRecord();
        r.setHost(host);
        r.setType(type);
        r.setValue("127.0.0.1");
        return r;
    }

    private static DNSForwardServer server(String name) {
        DNSForwardServer s = new DNSForwardServer();
        s.setName(name);
        s.setIpv4("127.0.0.3");
        s.setPort(5300);
        return s;
    }

    private static List<String> hosts(Condition<DNSRecord> condition) {
        return condition.execute().getList().stream().map(DNSRecord::getHost).collect(Collectors.toList());
    }

    /** 连接数据源(服务器不可达时:本地跳过,CI 中失败),删除四张表后 build() */
    private static DAO open(String dialect) throws SQLException {
        // The driver is chosen by dialect; SQLite uses a file in the temp directory, while the
        // others connect to a local server on their usual port, 5432 for PostgreSQL and 3306 for
        // MySQL and MariaDB.
        HikariDataSource source = SOURCES.computeIfAbsent(dialect, d -> {
            HikariDataSource s = new HikariDataSource();
            s.setDriverClassName(Map.of("sqlite", "org.sqlite.JDBC", "mysql", "com.mysql.jdbc.Driver",
                    "mariadb", "org.mariadb.jdbc.Driver", "postgresql", "org.postgresql.Driver").get(d));
            s.setJdbcUrl("jdbc:" + d + ":" + (d.equals("sqlite") ? dir.resolve("quickdns.db")
                    : "//127.0.0.1:" + (d.equals("postgresql") ? 5432 : 3306) + "/quickdns_test"));
            if (!d.equals("sqlite")) {
                s.setUsername("quickdns");
                s.setPassword("quickdns");
            }
            // A 3000 ms connection timeout keeps an absent server from stalling the run.
            s.setConnectionTimeout(3000);
            return s;
        });
        // Any exception here, including a failed isValid assertion, lands in the catch;
        // Assumptions.abort marks the test as skipped rather than failed.
        try (Connection connection = source.getConnection()) {
            assertTrue(connection.isValid(3));
        } catch (Exception e) {
            if (System.getenv("CI") != null) {
                fail(dialect + " unreachable", e);
            }
            Assumptions.abort(dialect + " unreachable: " + e);
        }
        for (Class<?> clazz : ENTITIES) {
            sql(dialect, "drop table if exists " + new Entity(clazz).tableName);
        }
        return build(dialect);
    }

    private static DAO build(String dialect) {
        // These three switches are what make build add missing columns and drop extra ones, as the
        // first test checks.
        return QuickDAO.newInstance().dataSource(SOURCES.get(dialect)).packageName("cn.lanrolin.quickdns.entity")
                .autoCreateTable(true).autoCreateProperty(true).autoDeleteTableAndProperty(true).build();
    }

    private static void sql(String dialect, String sql) throws SQLException {
        try (Connection connection = SOURCES.get(dialect).getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static Set<String> columns(String dialect, String table) throws SQLException {
        // where 1 = 0 returns no rows but still carries the result metadata; names are lower-cased
        // because databases differ in the case they report.
        try (Connection connection = SOURCES.get(dialect).getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select * from " + table + " where 1 = 0")) {
            Set<String> set = new HashSet<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                set.add(rs.getMetaData().getColumnName(i).toLowerCase());
            }
            return set;
        }
    }
}
