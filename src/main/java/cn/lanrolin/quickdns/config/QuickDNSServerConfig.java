/*
 * Single static holder for configuration, written by Application and read by QuickDNSConfig.
 */
package cn.lanrolin.quickdns.config;

import cn.lanrolin.quickdns.domain.QuickDNSConfigProperties;

/**配置类*/
public class QuickDNSServerConfig {
    /**
     * Starts as an empty instance, so reads made before any config file is loaded see default
     * fields rather than null.
     */
    public static QuickDNSConfigProperties quickDNSConfigProperties = new QuickDNSConfigProperties();
}
