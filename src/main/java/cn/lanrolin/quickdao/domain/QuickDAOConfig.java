/*
 * Configuration passed by reference from the builder to the DDL builder, the DQL builder and the
 * DAO, with entity mappings cached per class.
 */
package cn.lanrolin.quickdao.domain;

import cn.lanrolin.quickdao.domain.provider.DatabaseProvider;

import javax.sql.DataSource;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * QuickDAO配置
 */
public class QuickDAOConfig {
    /**数据源*/
    public DataSource dataSource;

    /**实体类包名*/
    public String packageName;

    /**自动建表*/
    public boolean autoCreateTable;

    /**自动新增字段*/
    public boolean autoCreateProperty;

    /**自动删除多余的表和字段*/
    public boolean autoDeleteTableAndProperty;

    /**数据库提供者*/
    public DatabaseProvider databaseProvider;

    /**实体类信息*/
    public Map<Class<?>, Entity> entityMap = new ConcurrentHashMap<>();

    /**获取实体类信息*/
    public Entity getEntity(Class<?> clazz) {
        // A class not found by scanning is mapped on first request and cached; computeIfAbsent on
        // the concurrent map keeps this to one Entity per class.
        return entityMap.computeIfAbsent(clazz, Entity::new);
    }
}
