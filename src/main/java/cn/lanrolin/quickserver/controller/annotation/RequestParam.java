package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定查询参数或表单参数
 * */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestParam {
    /**参数名称*/
    String name();

    /**是否必填*/
    boolean required() default true;

    /**非必填时的默认值*/
    String defaultValue() default "";
}
