/*
 * Runs the SQL for a built Query and maps the results. It captures the data source and a fresh DQL
 * builder from the query's configuration, asks the builder for select, count, delete or update
 * text, and passes it with the collected parameters to JDBCUtil. Select calls add limit and offset
 * after the where parameters when paging is set; update puts the new values before the where
 * parameters.
 */
package cn.lanrolin.quickdao.query.response;

import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.domain.Property;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.util.JDBCUtil;

import javax.sql.DataSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 查询条件的执行结果
 */
public class Response<T> {
    private Query query;

    private DataSource dataSource;

    private AbstractDQLBuilder dqlBuilder;

    public Response(Query query) {
        this.query = query;
        this.dataSource = query.quickDAOConfig.dataSource;
        this.dqlBuilder = query.quickDAOConfig.databaseProvider.getDQLBuilderInstance(query.quickDAOConfig);
    }

    /**获取列表,未查询的字段保持默认值*/
    @SuppressWarnings("unchecked")
    public List<T> getList() {
        // Row values are matched to properties by position, so the select must return columns in
        // selectColumns order; the type list tells JDBCUtil how to read each one.
        List<Property> propertyList = query.selectColumns();
        List<Class<?>> types = new ArrayList<>();
        for (Property property : propertyList) {
            types.add(property.field.getType());
        }
        List<T> list = new ArrayList<>();
        for (Object[] row : JDBCUtil.query(dataSource, dqlBuilder.select(query), selectParameters(), types)) {
            try {
                // Needs a no-argument constructor; fields not among the selected columns keep
                // whatever that constructor leaves.
                Object instance = query.entity.clazz.getDeclaredConstructor().newInstance();
                for (int i = 0; i < row.length; i++) {
                    propertyList.get(i).set(instance, row[i]);
                }
                list.add((T) instance);
            } catch (ReflectiveOperationException e) {
                // Reflection failures become an unchecked exception naming the entity class.
                throw new IllegalStateException("[实例化失败]类名:" + query.entity.clazz.getName(), e);
            }
        }
        return list;
    }

    /**获取分页列表及满足条件的总行数*/
    public PageVo<T> getPagingList() {
        PageVo<T> pageVo = new PageVo<>();
        // Count binds only the where parameters and reads one long; e.g. 57 matching rows give
        // totalSize 57 while getList returns at most one page.
        List<Object[]> rows = JDBCUtil.query(dataSource, dqlBuilder.count(query), query.parameterList, Collections.singletonList(long.class));
        pageVo.setTotalSize((long) rows.get(0)[0]);
        pageVo.setList(getList());
        return pageVo;
    }

    /**获取第一个查询字段的值列表*/
    @SuppressWarnings("unchecked")
    public <E> List<E> getSingleColumnList(Class<E> clazz) {
        List<E> list = new ArrayList<>();
        // Reads only column 1 as the given class, whatever else the select returns.
        for (Object[] row : JDBCUtil.query(dataSource, dqlBuilder.select(query), selectParameters(), Collections.singletonList(clazz))) {
            list.add((E) row[0]);
        }
        return list;
    }

    /**删除满足条件的行*/
    public int delete() {
        return JDBCUtil.update(dataSource, dqlBuilder.delete(query), query.parameterList);
    }

    /**更新满足条件的行*/
    public int update() {
        // New values come first, so the update SQL must place its set placeholders before the
        // where ones; e.g. addUpdate on name then addQuery on id binds [name, id].
        List<Object> parameters = new ArrayList<>(query.updateParameterList);
        parameters.addAll(query.parameterList);
        return JDBCUtil.update(dataSource, dqlBuilder.update(query), parameters);
    }

    private List<Object> selectParameters() {
        List<Object> parameters = new ArrayList<>(query.parameterList);
        // Limit and offset go last, in that order, so the select builder must emit their
        // placeholders after the where clause.
        if (null != query.limit) {
            parameters.add(query.limit);
            parameters.add(query.offset);
        }
        return parameters;
    }
}
