/*
 * Adapts the shared provider to SQLite: its DDL builder, a DQL builder that turns insert into
 * insert or ignore, double-quote escaping and the name "sqlite".
 */
package cn.lanrolin.quickdao.domain.provider;

import cn.lanrolin.quickdao.builder.ddl.AbstractDDLBuilder;
import cn.lanrolin.quickdao.builder.ddl.SQLiteDDLBuilder;
import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;

public class SQLiteDatabaseProvider extends AbstractDatabaseProvider {
    @Override
    public AbstractDDLBuilder getDDLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new SQLiteDDLBuilder(quickDAOConfig);
    }

    @Override
    public AbstractDQLBuilder getDQLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new AbstractDQLBuilder(quickDAOConfig) {
            @Override
            public String insertIgnore(String insertSQL) {
                // Drops the first six characters and prepends the new keywords, e.g. "insert into
                // t ..." becomes "insert or ignore into t ...", so the statement must begin with
                // lower-case insert.
                return "insert or ignore" + insertSQL.substring("insert".length());
            }
        };
    }

    @Override
    public String escape(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public String name() {
        return "sqlite";
    }
}
