/*
 * Runtime field annotation whose value replaces the column type that would otherwise be derived
 * from the Java type when tables and columns are created.
 */
package cn.lanrolin.quickdao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定数据库字段类型,例如varchar(1024)
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnType {
    String value();
}
