/*
 * Spring configuration for the application's shared infrastructure: a Hikari connection pool, a
 * DAO over the entity package, and a task scheduler. The pool reads the static properties that
 * Application loads from config.json, so that file must be read before this context is created.
 * The DAO takes the pool bean as its only dependency.
 */
package cn.lanrolin.quickdns.config;

import cn.lanrolin.quickdao.QuickDAO;
import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.domain.QuickDNSConfigProperties;

import com.zaxxer.hikari.HikariDataSource;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@ComponentScan(basePackages = "cn.lanrolin.quickdns")
public class QuickDNSConfig {

    /**数据源*/
    @Bean
    public HikariDataSource hikariDataSource(){
        HikariDataSource hikariDataSource = new HikariDataSource();
        QuickDNSConfigProperties quickDNSConfigProperties = QuickDNSServerConfig.quickDNSConfigProperties;
        // The driver and URL are always applied, even when they are null in a default, unloaded
        // properties object.
        hikariDataSource.setDriverClassName(quickDNSConfigProperties.driverClassName);
        hikariDataSource.setJdbcUrl(quickDNSConfigProperties.jdbcUrl);
        // Credentials are applied only when both are present; if either is null, neither is set,
        // which suits databases that need no login.
        if(null!=quickDNSConfigProperties.username&&null!=quickDNSConfigProperties.password){
            hikariDataSource.setUsername(quickDNSConfigProperties.username);
            hikariDataSource.setPassword(quickDNSConfigProperties.password);
        }
        return hikariDataSource;
    }

    @Bean
    @Resource
    public DAO quickdao(HikariDataSource hikariDataSource){
        // Entity classes are taken from the entity package, with all three auto schema switches
        // turned on.
        return QuickDAO.newInstance()
                .dataSource(hikariDataSource)
                .packageName("cn.lanrolin.quickdns.entity")
                .autoCreateTable(true)
                .autoCreateProperty(true)
                .autoDeleteTableAndProperty(true)
                .build();
    }

    /**Spring线程池*/
    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler(){
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // One thread per available processor, so scheduled jobs can run in parallel up to the core
        // count.
        threadPoolTaskScheduler.setPoolSize(Runtime.getRuntime().availableProcessors());
        // Cancelled tasks are removed from the executor's queue at once instead of waiting for
        // their trigger time, so repeated reschedules do not pile up dead entries.
        threadPoolTaskScheduler.setRemoveOnCancelPolicy(true);
        return threadPoolTaskScheduler;
    }

}
