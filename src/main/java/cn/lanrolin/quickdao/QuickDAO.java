/*
 * Fluent builder that gathers a data source, an entity package and three schema-sync switches into
 * one QuickDAOConfig, then turns them into a DAO on build(). build() first picks a database
 * provider from the JDBC URL. It then scans the package for entity classes and registers an Entity
 * for each. Next it runs the provider's DDL builder to sync tables, and finally hands the same
 * config to a new DAO. The setters only store values, so their order is free, but all must precede
 * build().
 */
package cn.lanrolin.quickdao;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.domain.provider.DatabaseProvider;
import cn.lanrolin.quickdao.domain.provider.MariaDBDatabaseProvider;
import cn.lanrolin.quickdao.domain.provider.MySQLDatabaseProvider;
import cn.lanrolin.quickdao.domain.provider.PostgreSQLDatabaseProvider;
import cn.lanrolin.quickdao.domain.provider.SQLiteDatabaseProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.sql.DataSource;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * DAO构建器
 */
public class QuickDAO {
    private static Logger logger = LoggerFactory.getLogger(QuickDAO.class);

    /**
     * Shared by reference: build() passes this very object to the DDL builder and to the DAO.
     */
    private QuickDAOConfig quickDAOConfig = new QuickDAOConfig();

    public static QuickDAO newInstance() {
        return new QuickDAO();
    }

    /**数据源*/
    public QuickDAO dataSource(DataSource dataSource) {
        quickDAOConfig.dataSource = dataSource;
        return this;
    }

    /**实体类所在包名*/
    public QuickDAO packageName(String packageName) {
        quickDAOConfig.packageName = packageName;
        return this;
    }

    /**自动建表*/
    public QuickDAO autoCreateTable(boolean autoCreateTable) {
        // Only read during build(), where a missing table is then created from its entity.
        quickDAOConfig.autoCreateTable = autoCreateTable;
        return this;
    }

    /**自动新增字段*/
    public QuickDAO autoCreateProperty(boolean autoCreateProperty) {
        quickDAOConfig.autoCreateProperty = autoCreateProperty;
        return this;
    }

    /**自动删除实体类中不存在的表和字段*/
    public QuickDAO autoDeleteTableAndProperty(boolean autoDeleteTableAndProperty) {
        // When on, build() drops columns and whole tables in the current schema that no scanned
        // entity maps.
        quickDAOConfig.autoDeleteTableAndProperty = autoDeleteTableAndProperty;
        return this;
    }

    /**扫描实体类,同步表结构并返回DAO*/
    public DAO build() {
        // The provider must be resolved first, because both the DDL builder below and the DAO's
        // DQL builder are obtained from it.
        quickDAOConfig.databaseProvider = getDatabaseProvider();
        logger.info("[数据库类型]{}", quickDAOConfig.databaseProvider.name());
        // Scanned classes are registered up front so the DDL sync sees every entity; classes
        // outside the package are still added later on demand by getEntity.
        for (Class<?> clazz : scanClass(quickDAOConfig.packageName)) {
            quickDAOConfig.entityMap.put(clazz, new Entity(clazz));
        }
        // Runs once per build, before the DAO exists, so tables match the entities before any
        // query runs.
        quickDAOConfig.databaseProvider.getDDLBuilderInstance(quickDAOConfig).automaticCreateTableAndColumn();
        return new DAO(quickDAOConfig);
    }

    /**根据JDBC地址选择数据库提供者*/
    private DatabaseProvider getDatabaseProvider() {
        String url;
        // A connection is borrowed only to read its URL and is closed at once by
        // try-with-resources; a failure is rethrown unchecked.
        try (Connection connection = quickDAOConfig.dataSource.getConnection()) {
            url = connection.getMetaData().getURL();
        } catch (SQLException e) {
            throw new IllegalStateException("[获取数据库连接失败]", e);
        }
        // Matching is by URL prefix, e.g. a URL starting with jdbc:postgresql selects the
        // PostgreSQL provider; any other prefix fails with IllegalArgumentException.
        if (url.startsWith("jdbc:mysql")) {
            return new MySQLDatabaseProvider();
        }
        if (url.startsWith("jdbc:mariadb")) {
            return new MariaDBDatabaseProvider();
        }
        if (url.startsWith("jdbc:postgresql")) {
            return new PostgreSQLDatabaseProvider();
        }
        if (url.startsWith("jdbc:sqlite")) {
            return new SQLiteDatabaseProvider();
        }
        throw new IllegalArgumentException("[不支持的数据库]" + url);
    }

    /**扫描包下的类,支持目录和jar包*/
    private List<Class<?>> scanClass(String packageName) {
        List<Class<?>> classList = new ArrayList<>();
        // Package dots become path separators, e.g. com.app.entity becomes com/app/entity, which
        // is the resource name looked up on every classpath root.
        String path = packageName.replace('.', '/');
        // The thread context class loader is preferred; the library's own loader is used only when
        // that is null.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (null == classLoader) {
            classLoader = QuickDAO.class.getClassLoader();
        }
        List<String> classNames = new ArrayList<>();
        try {
            Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // For a directory on disk only its direct children are listed, so subpackages are
                // not scanned; each child is prefixed with the package, e.g. User.class becomes
                // com.app.entity.User.class.
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (null != files) {
                        for (File file : files) {
                            classNames.add(packageName + "." + file.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // Disabling caches makes getJarFile return a JarFile not shared with other
                    // connections, so closing it in the try-with-resources below does not affect
                    // them.
                    connection.setUseCaches(false);
                    try (JarFile jarFile = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jarFile.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            // Keeps entries directly under the package only:
                            // com/app/entity/User.class passes, while com/app/entity/sub/X.class
                            // is rejected because another slash follows the prefix.
                            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                                classNames.add(name.replace('/', '.'));
                            }
                        }
                    }
                }
            }
            for (String className : classNames) {
                // Drops names that are not classes, such as subdirectories, nested and anonymous
                // classes (names with $) and package-info; the .class suffix is stripped before
                // loading.
                if (className.endsWith(".class") && !className.contains("$") && !className.endsWith("package-info.class")) {
                    classList.add(classLoader.loadClass(className.substring(0, className.length() - ".class".length())));
                }
            }
        } catch (IOException | ReflectiveOperationException | URISyntaxException e) {
            // I/O, URI and class-loading failures all surface as one unchecked exception carrying
            // the package name.
            throw new IllegalStateException("[扫描实体类失败]包名:" + packageName, e);
        }
        logger.info("[扫描实体类]包名:{},数量:{}", packageName, classList.size());
        return classList;
    }
}
