/*
 * Builds up a Query by appending where clauses, bound parameters, selected columns, update columns
 * and ordering, each keyed by Java field name and resolved to a column through the query's entity.
 * Every where fragment uses ? placeholders and pushes its values onto parameterList in the same
 * order, so the two lists stay aligned. Methods return this for chaining, and execute hands the
 * Query to a Response that runs the SQL.
 */
package cn.lanrolin.quickdao.query.condition;

import cn.lanrolin.quickdao.domain.Property;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.query.response.Response;
import cn.lanrolin.quickdao.util.JDBCUtil;

import java.util.Collections;

/**
 * 查询条件,字段均使用Java字段名
 */
public class Condition<T> {
    /**
     * Shared with the Response made by execute, which reads it only when run, so conditions added
     * after execute still change what it runs.
     */
    protected Query query;

    public Condition(Query query) {
        this.query = query;
    }

    /**等于查询*/
    public Condition<T> addQuery(String field, Object value) {
        return addQuery(field, "=", value);
    }

    /**指定操作符查询,例如!=*/
    public Condition<T> addQuery(String field, String operator, Object value) {
        Property property = query.entity.getProperty(field);
        // The operator text is pasted in unchanged, so callers pass SQL such as != or >=.
        query.whereList.add(escape(property) + " " + operator + " ?");
        // The value is converted to the field's Java type first, e.g. the string "5" for a long
        // field becomes 5L.
        query.parameterList.add(JDBCUtil.convert(value, property.field.getType()));
        return this;
    }

    /**模糊查询,value需自带%*/
    public Condition<T> addLikeQuery(String field, Object value) {
        // The value must already hold its wildcards; e.g. "%dns%" matches any text containing dns.
        return addQuery(field, "like", value);
    }

    /**in查询,values以逗号分隔*/
    public Condition<T> addInQuery(String field, String values) {
        Property property = query.entity.getProperty(field);
        String[] valueArray = values.split(",");
        // Splits on every comma with no escaping; e.g. "1, 2,3" gives three placeholders, (?,?,?),
        // and three parameters, each trimmed before conversion.
        query.whereList.add(escape(property) + " in (" + String.join(",", Collections.nCopies(valueArray.length, "?")) + ")");
        for (String value : valueArray) {
            query.parameterList.add(JDBCUtil.convert(value.trim(), property.field.getType()));
        }
        return this;
    }

    /**只查询指定字段*/
    public Condition<T> addColumn(String... fields) {
        for (String field : fields) {
            // Columns accumulate across calls in the order given.
            query.columnList.add(query.entity.getProperty(field));
        }
        return this;
    }

    /**更新字段,配合execute().update()使用*/
    public Condition<T> addUpdate(String field, Object value) {
        Property property = query.entity.getProperty(field);
        query.updateList.add(property);
        // updateList and updateParameterList grow together, one property and one converted value
        // per call, so their indexes match.
        query.updateParameterList.add(JDBCUtil.convert(value, property.field.getType()));
        return this;
    }

    /**分页,页码从1开始*/
    public Condition<T> page(int page, int pageSize) {
        query.limit = pageSize;
        // Page 1 gives offset 0, and page 3 with size 10 gives offset 20; page 0 or less yields a
        // negative offset.
        query.offset = (page - 1) * pageSize;
        return this;
    }

    /**升序排列*/
    public Condition<T> orderBy(String field) {
        // Each call appends, so orderList keeps the order in which sort fields were added.
        query.orderList.add(escape(query.entity.getProperty(field)) + " asc");
        return this;
    }

    /**降序排列*/
    public Condition<T> orderByDesc(String field) {
        query.orderList.add(escape(query.entity.getProperty(field)) + " desc");
        return this;
    }

    /**实体类中没有复合字段,直接返回自身*/
    public Condition<T> compositField() {
        // Does nothing and returns this, so it can sit in a call chain.
        return this;
    }

    /**复制一份独立的查询条件*/
    @Override
    public Condition<T> clone() {
        // Wraps query.clone() in a new Condition, so the copy and this one refer to different
        // Query objects.
        return new Condition<>(query.clone());
    }

    /**执行*/
    public Response<T> execute() {
        // Each call makes a new Response, which fetches its own DQL builder.
        return new Response<>(query);
    }

    private String escape(Property property) {
        // Escaping goes through the configured provider, so the same field becomes `col` with the
        // MySQL provider and "col" with the PostgreSQL or SQLite one.
        return query.quickDAOConfig.databaseProvider.escape(property.column);
    }
}
