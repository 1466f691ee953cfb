/*
 * Builds parameterised select, count, delete, update and insert statements from a Query or an
 * entity. Every value becomes a ? placeholder and every table and column name is escaped by the
 * provider. Subclasses supply the dialect's insert-ignore rewrite and, optionally, a statement
 * that resyncs an id sequence. Callers must bind parameters in the order each method states.
 */
package cn.lanrolin.quickdao.builder.dql;

import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.Property;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.domain.provider.DatabaseProvider;

import java.util.List;
import java.util.StringJoiner;

/**
 * 增删改查语句构建,参数均以?占位
 */
public abstract class AbstractDQLBuilder {
    protected QuickDAOConfig quickDAOConfig;

    protected DatabaseProvider databaseProvider;

    public AbstractDQLBuilder(QuickDAOConfig quickDAOConfig) {
        this.quickDAOConfig = quickDAOConfig;
        this.databaseProvider = quickDAOConfig.databaseProvider;
    }

    /**将普通插入语句转换为忽略冲突行的插入语句*/
    public abstract String insertIgnore(String insertSQL);

    /**显式指定主键插入后同步自增序列的语句,参数为表名和主键列名;无需同步时返回null*/
    public String resetSequence(Entity entity) {
        // Null tells DAO to skip the resync; when it is non-null, DAO binds the table name and id
        // column as its two parameters.
        return null;
    }

    /**查询语句,分页时末尾参数为limit和offset*/
    public String select(Query query) {
        StringJoiner columns = new StringJoiner(",");
        for (Property property : query.selectColumns()) {
            columns.add(escape(property.column));
        }
        // Where fragments are joined with and; e.g. columns id,name with whereList [id = ?] give
        // select id,name from user where id = ?, with names escaped.
        StringBuilder builder = new StringBuilder("select " + columns + " from " + escape(query.entity.tableName) + where(query));
        if (!query.orderList.isEmpty()) {
            // Order fragments are inserted verbatim, joined by commas.
            builder.append(" order by ").append(String.join(",", query.orderList));
        }
        if (null != query.limit) {
            // Limit and offset are bound rather than inlined, so they are the last two parameters
            // after the where values.
            builder.append(" limit ? offset ?");
        }
        return builder.toString();
    }

    /**统计语句*/
    public String count(Query query) {
        return "select count(*) from " + escape(query.entity.tableName) + where(query);
    }

    /**删除语句*/
    public String delete(Query query) {
        return "delete from " + escape(query.entity.tableName) + where(query);
    }

    /**更新语句,参数为更新值在前,查询条件在后*/
    public String update(Query query) {
        StringJoiner sets = new StringJoiner(",");
        for (Property property : query.updateList) {
            sets.add(escape(property.column) + " = ?");
        }
        return "update " + escape(query.entity.tableName) + " set " + sets + where(query);
    }

    /**插入语句*/
    public String insert(Entity entity, List<Property> propertyList) {
        StringJoiner columns = new StringJoiner(",", "(", ")");
        StringJoiner values = new StringJoiner(",", "(", ")");
        for (Property property : propertyList) {
            columns.add(escape(property.column));
            values.add("?");
        }
        // Yields e.g. insert into user(id,name) values (?,?), with one placeholder per given
        // property in the same order.
        return "insert into " + escape(entity.tableName) + columns + " values " + values;
    }

    protected String where(Query query) {
        // An empty whereList yields no where clause, so the statement covers every row.
        return query.whereList.isEmpty() ? "" : " where " + String.join(" and ", query.whereList);
    }

    protected String escape(String name) {
        return databaseProvider.escape(name);
    }
}
