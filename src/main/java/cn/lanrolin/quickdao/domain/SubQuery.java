package cn.lanrolin.quickdao.domain;

/**
 * 子查询信息(暂无使用)
 */
public class SubQuery {
}
