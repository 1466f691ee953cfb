/*
 * MySQL and MariaDB dialect for schema sync: bigint auto-increment primary keys, int and datetime
 * columns, lookups in the schema named by database(), and new tables given the utf8mb4 default
 * charset.
 */
package cn.lanrolin.quickdao.builder.ddl;

import cn.lanrolin.quickdao.domain.QuickDAOConfig;

/**
 * MySQL/MariaDB DDL语句构建
 */
public class MySQLDDLBuilder extends AbstractDDLBuilder {
    public MySQLDDLBuilder(QuickDAOConfig quickDAOConfig) {
        super(quickDAOConfig);
    }

    @Override
    protected String idType() {
        return "bigint primary key auto_increment";
    }

    @Override
    protected String intType() {
        return "int";
    }

    @Override
    protected String dateTimeType() {
        return "datetime";
    }

    @Override
    protected String currentSchema() {
        return "database()";
    }

    @Override
    protected String tableOption() {
        return " default charset=utf8mb4";
    }
}
