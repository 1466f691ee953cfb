/*
 * Adapts the shared provider to MySQL: a MySQL DDL builder, a DQL builder whose insertIgnore
 * rewrites the leading keyword, backquote escaping, quoted column comments and the name "mysql".
 */
package cn.lanrolin.quickdao.domain.provider;

import cn.lanrolin.quickdao.builder.ddl.AbstractDDLBuilder;
import cn.lanrolin.quickdao.builder.ddl.MySQLDDLBuilder;
import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;

public class MySQLDatabaseProvider extends AbstractDatabaseProvider {
    @Override
    public AbstractDDLBuilder getDDLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new MySQLDDLBuilder(quickDAOConfig);
    }

    @Override
    public AbstractDQLBuilder getDQLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        return new AbstractDQLBuilder(quickDAOConfig) {
            @Override
            public String insertIgnore(String insertSQL) {
                // Drops the first six characters by length without matching them, so the text must
                // start with lower-case insert; e.g. "insert into t values (?)" becomes "insert
                // ignore into t values (?)".
                return "insert ignore" + insertSQL.substring("insert".length());
            }
        };
    }

    @Override
    public String comment(String comment) {
        // Doubles single quotes so the text stays inside the literal, e.g. it's becomes " comment
        // 'it''s'"; the leading space lets the result follow a column definition directly.
        return " comment '" + comment.replace("'", "''") + "'";
    }

    @Override
    public String escape(String name) {
        // The name is wrapped as is, e.g. user becomes `user`.
        return "`" + name + "`";
    }

    @Override
    public String name() {
        return "mysql";
    }
}
