/*
 * Supplies the parts of a DatabaseProvider that are the same for every database: plain anonymous
 * subclasses of the DCL builder and DCL DAO, a Condition or SubCondition wrapping the given query,
 * and an empty column comment. The subclasses add the DDL and DQL builders, identifier escaping
 * and a name.
 */
package cn.lanrolin.quickdao.domain.provider;

import cn.lanrolin.quickdao.builder.dcl.AbstractDCLBuilder;
import cn.lanrolin.quickdao.dao.sql.dcl.AbstractDCLDAO;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.domain.SubQuery;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdao.query.subCondition.SubCondition;

/**
 * 各数据库通用部分
 */
public abstract class AbstractDatabaseProvider implements DatabaseProvider {
    @Override
    public AbstractDCLBuilder getDCLBuilderInstance(QuickDAOConfig quickDAOConfig) {
        // The empty braces make an anonymous subclass, so the abstract builder can be created with
        // only its inherited behaviour.
        return new AbstractDCLBuilder(quickDAOConfig) {};
    }

    @Override
    public AbstractDCLDAO getDCLDAOInstance(QuickDAOConfig quickDAOConfig) {
        return new AbstractDCLDAO(quickDAOConfig) {};
    }

    @Override
    public Condition getConditionInstance(Query query) {
        return new Condition(query);
    }

    @Override
    public SubCondition getSubConditionInstance(SubQuery subQuery) {
        return new SubCondition(subQuery);
    }

    @Override
    public String comment(String comment) {
        // Returns an empty string, so a caller that concatenates the result adds nothing;
        // MySQLDatabaseProvider overrides this.
        return "";
    }
}
