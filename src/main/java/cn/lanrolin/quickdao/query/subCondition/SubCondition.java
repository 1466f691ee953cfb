/*
 * Wraps a SubQuery, which the constructor stores in a field that subclasses can read.
 */
package cn.lanrolin.quickdao.query.subCondition;

import cn.lanrolin.quickdao.domain.SubQuery;

/**
 * 子查询条件(暂无使用)
 */
public class SubCondition {
    protected SubQuery subQuery;

    public SubCondition(SubQuery subQuery) {
        this.subQuery = subQuery;
    }
}
