/*
 * Synchronises the database schema with the scanned entities at startup. It reads the existing
 * table and column names, then creates tables, adds columns and drops unmapped columns and tables
 * according to the three config switches. Subclasses supply the dialect pieces: id, int and
 * date-time column types, the current-schema function and table options. This class assembles
 * column definitions and statements from those pieces. Names go through the provider's escape, and
 * statements run on connections from the configured data source through JDBCUtil.
 */
package cn.lanrolin.quickdao.builder.ddl;

import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.Property;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.domain.provider.DatabaseProvider;
import cn.lanrolin.quickdao.util.JDBCUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DDL语句构建,负责启动时自动建表、新增和删除字段
 */
public abstract class AbstractDDLBuilder {
    private static Logger logger = LoggerFactory.getLogger(AbstractDDLBuilder.class);

    protected QuickDAOConfig quickDAOConfig;

    protected DatabaseProvider databaseProvider;

    public AbstractDDLBuilder(QuickDAOConfig quickDAOConfig) {
        this.quickDAOConfig = quickDAOConfig;
        // Cached from the config, so the provider must already be set when a builder is
        // constructed.
        this.databaseProvider = quickDAOConfig.databaseProvider;
    }

    /**自增主键列类型*/
    protected abstract String idType();

    /**int字段的列类型*/
    protected abstract String intType();

    /**时间字段的列类型*/
    protected abstract String dateTimeType();

    /**当前数据库或模式的SQL函数*/
    protected abstract String currentSchema();

    /**建表语句后缀*/
    protected String tableOption() {
        return "";
    }

    /**获取当前数据库的表名列表*/
    public List<String> getTableNames() {
        // Lists base tables, not views, of the schema returned by currentSchema(), which is
        // inlined as an SQL function call rather than bound as a parameter.
        return querySingleColumn("select table_name from information_schema.tables where table_schema = " + currentSchema() + " and table_type = 'BASE TABLE'");
    }

    /**获取表的列名列表*/
    public List<String> getColumnNames(String tableName) {
        return querySingleColumn("select column_name from information_schema.columns where table_schema = " + currentSchema() + " and table_name = ?", tableName);
    }

    /**根据配置自动建表、新增字段、删除多余的表和字段*/
    public void automaticCreateTableAndColumn() {
        // Snapshot taken before any create or drop, so tables created in this run are not in it
        // and are never considered for dropping.
        List<String> tableNames = getTableNames();
        List<String> entityTableNames = new ArrayList<>();
        for (Entity entity : quickDAOConfig.entityMap.values()) {
            entityTableNames.add(entity.tableName);
            // Names are compared ignoring case, so a table the database reports as USER still
            // matches entity table user.
            if (!containsIgnoreCase(tableNames, entity.tableName)) {
                if (quickDAOConfig.autoCreateTable) {
                    createTable(entity);
                }
                // A missing table gets no column sync: it was either just created with every
                // property, or it stays absent when autoCreateTable is off.
                continue;
            }
            List<String> columnNames = getColumnNames(entity.tableName);
            if (quickDAOConfig.autoCreateProperty) {
                for (Property property : entity.propertyList) {
                    if (!containsIgnoreCase(columnNames, property.column)) {
                        logger.info("[新增字段]表名:{},字段:{}", entity.tableName, property.column);
                        // Each missing property is added in its own statement, using the same
                        // column definition as table creation.
                        execute("alter table " + escape(entity.tableName) + " add column " + columnDefinition(property));
                    }
                }
            }
            if (quickDAOConfig.autoDeleteTableAndProperty) {
                for (String columnName : columnNames) {
                    // A column is dropped when no property maps to it case-insensitively, so every
                    // database column the entity lacks is removed.
                    if (null == entity.getPropertyByColumn(columnName)) {
                        logger.info("[删除字段]表名:{},字段:{}", entity.tableName, columnName);
                        execute("alter table " + escape(entity.tableName) + " drop column " + escape(columnName));
                    }
                }
            }
        }
        // Runs after all entities are handled so entityTableNames is complete; every other base
        // table in the schema is dropped.
        if (quickDAOConfig.autoDeleteTableAndProperty) {
            for (String tableName : tableNames) {
                if (!containsIgnoreCase(entityTableNames, tableName)) {
                    logger.info("[删除表]表名:{}", tableName);
                    execute("drop table " + escape(tableName));
                }
            }
        }
    }

    /**建表*/
    public void createTable(Entity entity) {
        logger.info("[创建表]表名:{}", entity.tableName);
        StringBuilder builder = new StringBuilder("create table " + escape(entity.tableName) + "(");
        for (Property property : entity.propertyList) {
            builder.append(columnDefinition(property)).append(",");
        }
        // The trailing comma is overwritten with the closing parenthesis, e.g. for columns a and b
        // the text create table t(a …,b …, ends as create table t(a …,b …).
        builder.setCharAt(builder.length() - 1, ')');
        // The dialect's table option, empty by default, is appended after the closing parenthesis.
        execute(builder + tableOption());
    }

    /**列定义*/
    protected String columnDefinition(Property property) {
        StringBuilder builder = new StringBuilder(escape(property.column) + " " + columnType(property));
        // The id type already carries its primary key and auto-increment clause, so not null and
        // default are never added to it.
        if (property.id) {
            return builder.toString();
        }
        if (property.notNull) {
            builder.append(" not null");
        }
        if (!property.defaultValue.isEmpty()) {
            // Default values are always written as quoted string literals with single quotes
            // doubled, e.g. O'Neil becomes default 'O''Neil'.
            builder.append(" default '").append(property.defaultValue.replace("'", "''")).append("'");
        }
        return builder.toString();
    }

    /**列类型*/
    protected String columnType(Property property) {
        // Precedence is the id type, then an explicit @ColumnType, then a mapping from the Java
        // type; e.g. an unannotated Integer field gets intType() and a Boolean or String gets
        // varchar(255).
        if (property.id) {
            return idType();
        }
        if (null != property.columnType) {
            return property.columnType;
        }
        Class<?> type = property.field.getType();
        if (type == long.class || type == Long.class) {
            return "bigint";
        }
        if (type == int.class || type == Integer.class) {
            return intType();
        }
        if (type == LocalDateTime.class || type == Timestamp.class) {
            return dateTimeType();
        }
        return "varchar(255)";
    }

    /**查询单列字符串结果*/
    protected List<String> querySingleColumn(String sql, Object... parameters) {
        List<String> list = new ArrayList<>();
        // Each row is read as a single String column and its first value collected; parameters are
        // bound in order to the ? placeholders.
        for (Object[] row : JDBCUtil.query(quickDAOConfig.dataSource, sql, List.of(parameters), Collections.singletonList(String.class))) {
            list.add((String) row[0]);
        }
        return list;
    }

    protected void execute(String sql) {
        // Runs a schema statement with no bound parameters.
        JDBCUtil.update(quickDAOConfig.dataSource, sql, Collections.emptyList());
    }

    protected String escape(String name) {
        return databaseProvider.escape(name);
    }

    private static boolean containsIgnoreCase(List<String> list, String name) {
        for (String s : list) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
