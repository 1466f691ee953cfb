/*
 * Contract for block-list files: start or stop a per-file cron refresh, and reload one file's
 * entries into the shared cache.
 */
package cn.lanrolin.quickdns.service;

import cn.lanrolin.quickdns.entity.DNSBlockFile;

import java.io.IOException;

public interface DNSBlockFileService {
    void scheduleDNSBlockFileCronTask(DNSBlockFile dnsBlockFile);

    void cancelDNSBlockFileCronTask(DNSBlockFile dnsBlockFile);

    void updateDNSBlockFileCache(DNSBlockFile dnsBlockFile) throws IOException;
}
