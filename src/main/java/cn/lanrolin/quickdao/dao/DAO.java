/*
 * Public entry point for entity persistence. Fetches, updates and deletes are expressed as a
 * Condition obtained from the provider, while inserts run here directly over JDBC. Entities come
 * from the shared config's map, which creates them on first use for unscanned classes. Single and
 * batch inserts share one path on one connection. That path inserts rows with an explicit id
 * first, resyncs the dialect's id sequence if it has one, then inserts the rest and writes
 * generated ids back into the objects.
 */
package cn.lanrolin.quickdao.dao;

import cn.lanrolin.quickdao.builder.dql.AbstractDQLBuilder;
import cn.lanrolin.quickdao.domain.Entity;
import cn.lanrolin.quickdao.domain.Property;
import cn.lanrolin.quickdao.domain.Query;
import cn.lanrolin.quickdao.domain.QuickDAOConfig;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdao.util.JDBCUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 数据库操作入口
 */
public class DAO {
    private static Logger logger = LoggerFactory.getLogger(DAO.class);

    private QuickDAOConfig quickDAOConfig;

    private AbstractDQLBuilder dqlBuilder;

    public DAO(QuickDAOConfig quickDAOConfig) {
        this.quickDAOConfig = quickDAOConfig;
        // The DQL builder is created once per DAO and reused for every insert.
        this.dqlBuilder = quickDAOConfig.databaseProvider.getDQLBuilderInstance(quickDAOConfig);
    }

    /**构建查询条件*/
    @SuppressWarnings("unchecked")
    public <T> Condition<T> query(Class<T> clazz) {
        // Each call starts a fresh Query, so conditions from earlier calls never carry over.
        return quickDAOConfig.databaseProvider.getConditionInstance(new Query(quickDAOConfig, quickDAOConfig.getEntity(clazz)));
    }

    /**根据id查询,不存在时返回null*/
    public <T> T fetch(Class<T> clazz, long id) {
        List<T> list = query(clazz).addQuery(quickDAOConfig.getEntity(clazz).id.name, id).execute().getList();
        // Only the first matching row is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**插入,只插入非空字段,id为0时回填自增id,返回影响行数*/
    public int insert(Object instance) {
        return insert(Collections.singletonList(instance), false);
    }

    /**批量插入,忽略冲突的行,返回实际插入行数*/
    public int insertIgnore(List<?> list) {
        return insert(list, true);
    }

    /**根据id更新除创建时间外的全部字段*/
    public int update(Object instance) {
        List<Property> propertyList = new ArrayList<>();
        for (Property property : quickDAOConfig.getEntity(instance.getClass()).propertyList) {
            // The id is the match condition and a creation time must keep its inserted value, so
            // both are left out of the set list.
            if (!property.id && !property.createdAt) {
                propertyList.add(property);
            }
        }
        return update(instance, propertyList);
    }

    /**根据id更新指定字段*/
    public int updatePartColumn(Object instance, String... fields) {
        Entity entity = quickDAOConfig.getEntity(instance.getClass());
        List<Property> propertyList = new ArrayList<>();
        for (String field : fields) {
            // An unknown field name throws IllegalArgumentException from getProperty before any
            // SQL runs.
            propertyList.add(entity.getProperty(field));
        }
        return update(instance, propertyList);
    }

    /**根据id删除*/
    public int delete(Class<?> clazz, long id) {
        return query(clazz).addQuery(quickDAOConfig.getEntity(clazz).id.name, id).execute().delete();
    }

    /**清空表*/
    public int clear(Class<?> clazz) {
        // No condition is added, so the delete covers the entity's whole table.
        return query(clazz).execute().delete();
    }

    private int update(Object instance, List<Property> propertyList) {
        Property id = quickDAOConfig.getEntity(instance.getClass()).id;
        // Matches on the object's current id value; each listed property is set to its current
        // value, null included.
        Condition<?> condition = query(instance.getClass()).addQuery(id.name, id.get(instance));
        for (Property property : propertyList) {
            condition.addUpdate(property.name, property.get(instance));
        }
        return condition.execute().update();
    }

    /**先插入指定id的行并同步自增序列,再插入其余行*/
    private int insert(List<?> list, boolean ignore) {
        if (null == list || list.isEmpty()) {
            return 0;
        }
        // The entity is taken from the first element, so every element is expected to be of that
        // same class.
        Entity entity = quickDAOConfig.getEntity(list.get(0).getClass());
        int effect = 0;
        try (Connection connection = quickDAOConfig.dataSource.getConnection()) {
            boolean hasExplicitId = false;
            for (Object instance : list) {
                // Rows with an explicit positive id go first so the sequence resync below accounts
                // for them before any generated ids are drawn.
                if (getId(entity, instance) > 0) {
                    hasExplicitId = true;
                    effect += insert(connection, entity, instance, ignore);
                }
            }
            String resetSequenceSQL = dqlBuilder.resetSequence(entity);
            if (hasExplicitId && null != resetSequenceSQL) {
                // Table name and id column are bound as the two parameters of the dialect's resync
                // statement.
                execute(connection, resetSequenceSQL, Arrays.asList(entity.tableName, entity.id.column));
            }
            for (Object instance : list) {
                // The remaining rows have id 0 or below, or no id property, and are inserted after
                // the resync.
                if (getId(entity, instance) <= 0) {
                    effect += insert(connection, entity, instance, ignore);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure stops the remaining rows and surfaces as an unchecked exception
            // naming the table.
            throw new IllegalStateException("[插入失败]表名:" + entity.tableName, e);
        }
        return effect;
    }

    private int insert(Connection connection, Entity entity, Object instance, boolean ignore) throws SQLException {
        List<Property> propertyList = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        for (Property property : entity.propertyList) {
            Object value = property.get(instance);
            // An empty creation-time field is filled with the current time, as a Timestamp or a
            // LocalDateTime to match the field type, and written back so the caller sees it.
            if (property.createdAt && null == value) {
                value = property.field.getType() == Timestamp.class ? new Timestamp(System.currentTimeMillis()) : LocalDateTime.now();
                property.set(instance, value);
            }
            // Null fields and an id of 0 are left out of the column list, letting database
            // defaults and auto-increment apply.
            if (null == value || property.id && ((Number) value).longValue() == 0) {
                continue;
            }
            propertyList.add(property);
            parameters.add(value);
        }
        String sql = dqlBuilder.insert(entity, propertyList);
        if (ignore) {
            sql = dqlBuilder.insertIgnore(sql);
        }
        logger.debug("[执行SQL]{},参数:{}", sql, parameters);
        // Asks the driver to return the id column as the generated key; entities without an id
        // request none.
        String[] keys = null == entity.id ? new String[0] : new String[]{entity.id.column};
        try (PreparedStatement ps = connection.prepareStatement(sql, keys)) {
            JDBCUtil.setParameters(ps, parameters);
            int effect = ps.executeUpdate();
            // The generated id is read back only when a row was inserted and the object had id 0;
            // e.g. an ignored conflicting row gives effect 0 and its id stays 0.
            if (effect > 0 && null != entity.id && getId(entity, instance) == 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        entity.id.set(instance, rs.getLong(1));
                    }
                }
            }
            return effect;
        }
    }

    private void execute(Connection connection, String sql, List<Object> parameters) throws SQLException {
        logger.debug("[执行SQL]{},参数:{}", sql, parameters);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            JDBCUtil.setParameters(ps, parameters);
            ps.execute();
        }
    }

    private long getId(Entity entity, Object instance) {
        // Entities without an id property count as id 0, so all their rows go through the second
        // insert pass.
        return null == entity.id ? 0 : ((Number) entity.id.get(instance)).longValue();
    }
}
