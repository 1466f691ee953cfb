/*
 * SQLite dialect for schema sync: integer autoincrement primary keys, integer and timestamp
 * columns, and its own catalog queries in place of information_schema.
 */
package cn.lanrolin.quickdao.builder.ddl;

import cn.lanrolin.quickdao.domain.QuickDAOConfig;

import java.util.List;

/**
 * SQLite DDL语句构建
 */
public class SQLiteDDLBuilder extends AbstractDDLBuilder {
    public SQLiteDDLBuilder(QuickDAOConfig quickDAOConfig) {
        super(quickDAOConfig);
    }

    @Override
    protected String idType() {
        return "integer primary key autoincrement";
    }

    @Override
    protected String intType() {
        return "integer";
    }

    @Override
    protected String dateTimeType() {
        return "timestamp";
    }

    /**SQLite无模式概念*/
    @Override
    protected String currentSchema() {
        return null;
    }

    @Override
    public List<String> getTableNames() {
        // Table names come from sqlite_master, skipping internal tables whose names start with
        // sqlite_.
        return querySingleColumn("select name from sqlite_master where type = 'table' and name not like 'sqlite_%'");
    }

    @Override
    public List<String> getColumnNames(String tableName) {
        return querySingleColumn("select name from pragma_table_info(?)", tableName);
    }
}
