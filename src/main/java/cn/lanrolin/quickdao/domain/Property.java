/*
 * Per-field mapping read once from annotations: Java name, snake_case column, optional explicit
 * column type, not-null and default constraints, and the id and creation-time flags, plus
 * reflective get and set on instances.
 */
package cn.lanrolin.quickdao.domain;

import cn.lanrolin.quickdao.annotation.ColumnType;
import cn.lanrolin.quickdao.annotation.Constraint;
import cn.lanrolin.quickdao.annotation.Id;
import cn.lanrolin.quickdao.annotation.TableField;

import java.lang.reflect.Field;

/**
 * 实体类字段信息
 */
public class Property {
    /**Java字段*/
    public Field field;

    /**Java字段名*/
    public String name;

    /**数据库列名*/
    public String column;

    /**指定的列类型,未指定时为null*/
    public String columnType;

    /**是否非空*/
    public boolean notNull;

    /**默认值,为空字符串时不设置*/
    public String defaultValue = "";

    /**是否为自增主键*/
    public boolean id;

    /**插入时是否设置为当前时间*/
    public boolean createdAt;

    public Property(Field field) {
        // Made accessible up front so get and set also work on private fields.
        field.setAccessible(true);
        this.field = field;
        this.name = field.getName();
        // The column name is the snake case of the field name, e.g. createdAt becomes created_at.
        this.column = Entity.camelToSnake(name);
        this.id = field.isAnnotationPresent(Id.class);
        ColumnType columnType = field.getAnnotation(ColumnType.class);
        if (null != columnType) {
            this.columnType = columnType.value();
        }
        Constraint constraint = field.getAnnotation(Constraint.class);
        if (null != constraint) {
            this.notNull = constraint.notNull();
            // Without @Constraint the column stays nullable and defaultValue stays empty, which
            // columnDefinition treats as no default.
            this.defaultValue = constraint.defaultValue();
        }
        TableField tableField = field.getAnnotation(TableField.class);
        this.createdAt = null != tableField && tableField.createdAt();
    }

    /**获取字段值*/
    public Object get(Object instance) {
        try {
            return field.get(instance);
        } catch (IllegalAccessException e) {
            // Access failures are rethrown as an unchecked IllegalStateException; set does the
            // same.
            throw new IllegalStateException(e);
        }
    }

    /**设置字段值*/
    public void set(Object instance, Object value) {
        try {
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
