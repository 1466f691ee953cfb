/*
 * Mutable description of one statement against an entity: where fragments and their parameters,
 * selected columns, update columns and values, order fragments and paging. Builders read it to
 * produce SQL, and clone gives an independent copy.
 */
package cn.lanrolin.quickdao.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件信息
 */
public class Query {
    /**配置*/
    public QuickDAOConfig quickDAOConfig;

    /**实体类信息*/
    public Entity entity;

    /**查询条件片段,以and连接*/
    public List<String> whereList = new ArrayList<>();

    /**查询条件参数*/
    public List<Object> parameterList = new ArrayList<>();

    /**指定查询的字段,为空时查询全部字段*/
    public List<Property> columnList = new ArrayList<>();

    /**更新的字段*/
    public List<Property> updateList = new ArrayList<>();

    /**更新的参数*/
    public List<Object> updateParameterList = new ArrayList<>();

    /**排序片段*/
    public List<String> orderList = new ArrayList<>();

    /**分页大小,为null时不分页*/
    public Integer limit;

    /**分页偏移*/
    public Integer offset;

    public Query(QuickDAOConfig quickDAOConfig, Entity entity) {
        this.quickDAOConfig = quickDAOConfig;
        this.entity = entity;
    }

    /**实际查询的字段*/
    public List<Property> selectColumns() {
        // An empty column list means every property of the entity is selected.
        return columnList.isEmpty() ? entity.propertyList : columnList;
    }

    /**复制一份独立的查询条件*/
    @Override
    public Query clone() {
        // Each list is copied into the new Query's own list, so adding to the copy leaves this one
        // unchanged; the Property and parameter objects themselves are shared.
        Query query = new Query(quickDAOConfig, entity);
        query.whereList.addAll(whereList);
        query.parameterList.addAll(parameterList);
        query.columnList.addAll(columnList);
        query.updateList.addAll(updateList);
        query.updateParameterList.addAll(updateParameterList);
        query.orderList.addAll(orderList);
        query.limit = limit;
        query.offset = offset;
        return query;
    }
}
