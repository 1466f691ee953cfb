package cn.lanrolin.quickdao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段约束
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Constraint {
    /**是否非空*/
    boolean notNull() default false;

    /**默认值,为空字符串时不设置默认值*/
    String defaultValue() default "";
}
