package cn.lanrolin.quickserver.controller.annotation;

import cn.lanrolin.quickserver.controller.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求路径映射,类路径+方法路径
 * */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMapping {
    /**映射路径*/
    String value() default "";

    /**请求方法,为空时匹配所有方法*/
    RequestMethod[] method() default {};
}
