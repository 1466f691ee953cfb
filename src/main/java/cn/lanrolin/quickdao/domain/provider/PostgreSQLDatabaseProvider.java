/*
 * Adapts the shared provider to PostgreSQL: its DDL builder, a DQL builder that appends a conflict
 * clause for ignored inserts and can reset an id sequence, double-quote escaping and the name
 * "postgresql". comment is not overridden, so column comments come out empty.
 */
package cn.lanrolin.quickdao.domain.provider;

import cn.lanrolin.quickdao.builder.ddl.AbstractDDLBuilder;
import cn.lanrolin.quickdao.builder.ddl.PostgreSQLDDLBuilder;
import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;

public class PostgreSQLDatabaseProvider extends AbstractDatabaseProvider {
    @Override
    public AbstractDDLBuilder getDDLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new PostgreSQLDDLBuilder(quickDAOConfig);
    }

    @Override
    public AbstractDQLBuilder getDQLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new AbstractDQLBuilder(quickDAOConfig) {
            @Override
            public String insertIgnore(String insertSQL) {
                // Appends a suffix instead of rewriting the start, e.g. "insert into t values (?)"
                // becomes "insert into t values (?) on conflict do nothing".
                return insertSQL + " on conflict do nothing";
            }

            @Override
            public String resetSequence(Entity entity) {
                // The two ? placeholders are the table and column passed to pg_get_serial_sequence
                // and must be bound by the caller; setval then moves the sequence to the current
                // largest id, e.g. 42 when max(id) is 42.
                return "select setval(pg_get_serial_sequence(?, ?), (select max(" + escape(entity.id.column) + ") from " + escape(entity.tableName) + "))";
            }
        };
    }

    @Override
    public String escape(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public String name() {
        return "postgresql";
    }
}
