package cn.lanrolin.quickserver.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记拦截器及其拦截路径
 * */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Interceptor {
    /**拦截路径,以*结尾时按前缀匹配*/
    String[] patterns() default {"/*"};

    /**排除路径*/
    String[] excludePatterns() default {};

    /**是否排除静态资源请求*/
    boolean excludeStaticResource() default false;
}
