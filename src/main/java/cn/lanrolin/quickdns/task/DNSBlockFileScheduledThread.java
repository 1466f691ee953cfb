/*
 * Runnable handed to the scheduler for one block file; each run refreshes that file's cache entry,
 * reusing the same entity so count and lastUpdated are updated on it.
 */
package cn.lanrolin.quickdns.task;

import cn.lanrolin.quickdns.entity.DNSBlockFile;
import cn.lanrolin.quickdns.service.DNSBlockFileService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSBlockFileScheduledThread implements Runnable{
    private Logger logger = LoggerFactory.getLogger(DNSBlockFileScheduledThread.class);
    private DNSBlockFileService dnsBlockFileService;
    private DNSBlockFile dnsBlockFile;

    public DNSBlockFileScheduledThread(DNSBlockFileService dnsBlockFileService, DNSBlockFile dnsBlockFile) {
        this.dnsBlockFileService = dnsBlockFileService;
        this.dnsBlockFile = dnsBlockFile;
    }

    @Override
    public void run() {
        try {
            logger.info("[执行DNS屏蔽记录定时任务]url:{}", dnsBlockFile.getUrl());
            dnsBlockFileService.updateDNSBlockFileCache(dnsBlockFile);
        } catch (IOException e) {
            // An IOException is printed and the run ends; the cached list keeps its previous
            // contents, and other exceptions are not caught here.
            e.printStackTrace();
        }
    }
}
