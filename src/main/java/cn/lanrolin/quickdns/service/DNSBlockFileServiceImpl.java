/*
 * Keeps in-memory DNS block lists in step with their source files. Scheduling a file creates a
 * task that calls updateDNSBlockFileCache with the same entity on each cron firing. That method
 * fetches the file, filters out comment and blank lines, and swaps the result into
 * DNSHandler.dnsBlockCache under the file's URL. The futures of live tasks are tracked by file id
 * so that a reschedule or a cancel can reach the running task.
 */
package cn.lanrolin.quickdns.service;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.dns.DNSHandler;
import cn.lanrolin.quickdns.entity.DNSBlockFile;
import cn.lanrolin.quickdns.task.DNSBlockFileScheduledThread;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.response.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class DNSBlockFileServiceImpl implements DNSBlockFileService {
    private Logger logger = LoggerFactory.getLogger(DNSBlockFileServiceImpl.class);
    @Resource
    private DAO dao;
    @Resource
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    /**
     * Maps a block-file id to its live task; schedule adds or replaces an entry and cancel removes
     * it, so each id has at most one entry.
     */
    private Map<Long,ScheduledFuture> dnsBlockFileScheduleTaskMap = new HashMap<>();

    @Override
    public void scheduleDNSBlockFileCronTask(DNSBlockFile dnsBlockFile) {
        logger.info("[创建定时任务]id:{}, cron:{}, url:{}", dnsBlockFile.getId(), dnsBlockFile.getCron(), dnsBlockFile.getUrl());
        DNSBlockFileScheduledThread dnsBlockFileScheduledThread = new DNSBlockFileScheduledThread(this, dnsBlockFile);
        // The CronTrigger constructor parses the expression, so a malformed cron throws here
        // before the map is touched, and any earlier task for this id keeps running.
        ScheduledFuture<?> scheduledFuture = threadPoolTaskScheduler.schedule(dnsBlockFileScheduledThread, new CronTrigger(dnsBlockFile.getCron()));
        //同一id只保留一个定时任务,取消之前的任务
        ScheduledFuture oldScheduledFuture = dnsBlockFileScheduleTaskMap.put(dnsBlockFile.getId(), scheduledFuture);
        if(null!=oldScheduledFuture){
            // The new task is already scheduled when the old one is cancelled; passing true
            // interrupts the old task if it is mid-run.
            oldScheduledFuture.cancel(true);
        }
    }

    @Override
    public void cancelDNSBlockFileCronTask(DNSBlockFile dnsBlockFile) {
        logger.info("[取消定时任务]id:{}, cron:{}, url:{}", dnsBlockFile.getId(), dnsBlockFile.getCron(), dnsBlockFile.getUrl());
        // An id with no task does nothing.
        if(dnsBlockFileScheduleTaskMap.containsKey(dnsBlockFile.getId())){
            dnsBlockFileScheduleTaskMap.get(dnsBlockFile.getId()).cancel(true);
            dnsBlockFileScheduleTaskMap.remove(dnsBlockFile.getId());
        }
    }

    @Override
    public void updateDNSBlockFileCache(DNSBlockFile dnsBlockFile) throws IOException {
        String url = dnsBlockFile.getUrl();
        Path tempFilePath = null;
        // Any URL beginning with http, including https, is downloaded; any other value is taken as
        // a local path.
        if (url.startsWith("http")) {
            //互联网地址则先下载
            tempFilePath = Files.createTempFile("DNSBlock", ".txt");
            Response response = QuickHttp.connect(url).execute();
            // With a null response the temp file stays empty, so this URL's cached list becomes
            // empty and the count becomes 0.
            if (null != response) {
                response.bodyAsFile(tempFilePath);
            }
        } else {
            //本地文件直接转换
            tempFilePath = Paths.get(url);
        }
        synchronized (DNSHandler.dnsBlockCache) {
            List<String> blockList = new ArrayList<>();
            //过滤注释和空行,读取成功后再存入缓存,读取失败时保留原有的列表
            try (Stream<String> lines = Files.lines(tempFilePath)) {
                lines.forEach(line->{
                    // Only a # in the first column marks a comment; kept lines are stored
                    // untrimmed.
                    if(line.startsWith("#")||line.trim().isEmpty()){
                        return;
                    }
                    blockList.add(line);
                });
            }
            DNSHandler.dnsBlockCache.remove(url);
            DNSHandler.dnsBlockCache.put(url,blockList);
            // The count is the number of kept lines: a file of 10 lines with 2 comments and 1
            // blank line gives 7.
            dnsBlockFile.setCount(DNSHandler.dnsBlockCache.get(dnsBlockFile.getUrl()).size());
        }
        if (url.startsWith("http")) {
            //删除下载的临时文件
            Files.delete(tempFilePath);
        }
        // The timestamp is set only on the passed object; nothing in this method saves it.
        dnsBlockFile.setLastUpdated(new Timestamp(System.currentTimeMillis()));
    }
}
