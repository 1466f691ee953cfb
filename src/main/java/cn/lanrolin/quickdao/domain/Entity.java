/*
 * Reflective mapping of one entity class: a table name, one Property per instance field and the
 * @Id property, with lookups by Java field name or by column name.
 */
package cn.lanrolin.quickdao.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体类信息
 */
public class Entity {
    /**实体类*/
    public Class<?> clazz;

    /**表名*/
    public String tableName;

    /**字段列表*/
    public List<Property> propertyList = new ArrayList<>();

    /**主键字段*/
    public Property id;

    public Entity(Class<?> clazz) {
        this.clazz = clazz;
        // The table name comes from the simple class name, e.g. UserLog maps to user_log.
        this.tableName = camelToSnake(clazz.getSimpleName());
        for (Field field : clazz.getDeclaredFields()) {
            // Static and synthetic fields are not mapped to columns.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Property property = new Property(field);
            if (property.id) {
                // When more than one field has @Id, the last one iterated becomes the id.
                id = property;
            }
            propertyList.add(property);
        }
    }

    /**根据Java字段名获取字段*/
    public Property getProperty(String fieldName) {
        for (Property property : propertyList) {
            if (property.name.equals(fieldName)) {
                return property;
            }
        }
        // Unlike getPropertyByColumn, a missing name is an error rather than null.
        throw new IllegalArgumentException("[字段不存在]类名:" + clazz.getName() + ",字段:" + fieldName);
    }

    /**根据数据库列名获取字段*/
    public Property getPropertyByColumn(String column) {
        for (Property property : propertyList) {
            // Case-insensitive so that column names the database reports in another case still
            // match.
            if (property.column.equalsIgnoreCase(column)) {
                return property;
            }
        }
        return null;
    }

    /**驼峰转下划线,连续大写视为一个单词,例如DNSRecord转为dns_record*/
    public static String camelToSnake(String name) {
        // First splits a lowercase letter or digit from a following capital, then splits a capital
        // run from a capitalised word; e.g. UserHTTPLog becomes User_HTTPLog, then User_HTTP_Log,
        // then user_http_log.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toLowerCase();
    }
}
