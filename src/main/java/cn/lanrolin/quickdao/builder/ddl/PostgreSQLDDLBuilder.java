/*
 * PostgreSQL dialect for schema sync: bigserial primary keys, integer and timestamp columns, and
 * table and column lookups in information_schema filtered by current_schema().
 */
package cn.lanrolin.quickdao.builder.ddl;

import cn.lanrolin.quickdao.domain.QuickDAOConfig;

/**
 * PostgreSQL DDL语句构建
 */
public class PostgreSQLDDLBuilder extends AbstractDDLBuilder {
    public PostgreSQLDDLBuilder(QuickDAOConfig quickDAOConfig) {
        super(quickDAOConfig);
    }

    @Override
    protected String idType() {
        return "bigserial primary key";
    }

    @Override
    protected String intType() {
        return "integer";
    }

    @Override
    protected String dateTimeType() {
        return "timestamp";
    }

    @Override
    protected String currentSchema() {
        return "current_schema()";
    }
}
