/*
 * Per-dialect factory contract: each implementation supplies the DDL, DCL and DQL builders and the
 * DCL DAO for a given configuration, wraps query objects in condition objects, and provides the
 * dialect's column-comment syntax, identifier escaping and type name.
 */
package cn.lanrolin.quickdao.domain.provider;

import cn.lanrolin.quickdao.builder.dcl.AbstractDCLBuilder;
import cn.lanrolin.quickdao.builder.ddl.AbstractDDLBuilder;
import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.dao.sql.dcl.AbstractDCLDAO;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.domain.SubQuery;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdao.query.subCondition.SubCondition;

public interface DatabaseProvider {
    AbstractDDLBuilder getDDLBuilderInstance(QuickDAOConfig quickDAOConfig);

    AbstractDCLBuilder getDCLBuilderInstance(QuickDAOConfig quickDAOConfig);

    AbstractDCLDAO getDCLDAOInstance(QuickDAOConfig quickDAOConfig);

    AbstractDQLBuilder getDQLBuilderInstance(QuickDAOConfig quickDAOConfig);

    /**
     * The condition is built around the passed query, and the sub-condition at the next method
     * around the sub-query, so each condition works on the query it was created for.
     */
    Condition getConditionInstance(Query query);

    SubCondition getSubConditionInstance(SubQuery subQuery);

    /**
     * 给字段加上注释
     */
    String comment(String comment);

    /**加上字段转义符*/
    String escape(String name);

    /**数据库类型名称*/
    String name();
}
