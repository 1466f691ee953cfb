/*
 * Maintains DNSHandler.gfwDomainSet from a Base64-encoded rule list kept as gfwlist.txt in the
 * working directory. At startup, if the feature is on, the local file is parsed once and a cron
 * task is scheduled. Each firing downloads a fresh copy over the old file and parses it again.
 * Parsing decodes the file, writes a decoded copy beside it, reduces each rule line to a host name
 * and replaces the shared set with the result.
 */
package cn.lanrolin.quickdns.service;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.DNSHandler;
import cn.lanrolin.quickdns.task.GFWScheduledThread;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.response.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class GFWServiceImpl implements GFWService {
    private Logger logger = LoggerFactory.getLogger(GFWServiceImpl.class);
    @Resource
    private DAO dao;
    @Resource
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    /**
     * Holds only the future from the latest scheduleGFWTask call, which is the only task
     * cancelGFWCronTask can stop.
     */
    private ScheduledFuture scheduledFuture;

    /**开启GFW功能时,启动时解析本地GFW文件并开启定时抓取任务*/
    @PostConstruct
    public void postConstruct() throws IOException {
        // A value of 0 turns the feature off; any other value turns it on.
        if(QuickDNSServerConfig.quickDNSConfigProperties.enableGFW == 0){
            return;
        }
        // Parsing before scheduling fills the set from the existing file without waiting for the
        // first cron firing.
        analyzeGFWFile();
        scheduleGFWTask();
    }

    @Override
    public void scheduleGFWTask() {
        logger.info("[开启GFW定时抓取任务]cron:{}", QuickDNSServerConfig.quickDNSConfigProperties.gfwCron);
        GFWScheduledThread gfwScheduledThread = new GFWScheduledThread(this);
        scheduledFuture = threadPoolTaskScheduler.schedule(gfwScheduledThread, new CronTrigger(QuickDNSServerConfig.quickDNSConfigProperties.gfwCron));
    }

    @Override
    public void cancelGFWCronTask() {
        if(null!=scheduledFuture) {
            scheduledFuture.cancel(true);
        }
    }

    @Override
    public int analyzeGFWFile() throws IOException {
        Path path = Paths.get(System.getProperty("user.dir") + "/gfwlist.txt");
        if (Files.notExists(path)) {
            logger.warn("本地GFW文件不存在!{}", path);
            return 0;
        }
        //数据解码
        byte[] bytes = Files.readAllBytes(path);
        // The MIME decoder skips line breaks in the Base64 text.
        bytes = Base64.getMimeDecoder().decode(bytes);
        Path decodeFilePath = Paths.get(System.getProperty("user.dir") + "/gfwlist_decoded.txt");
        // Deleting first matters because WRITE without TRUNCATE_EXISTING would leave the tail of a
        // longer earlier copy.
        Files.deleteIfExists(decodeFilePath);
        Files.write(decodeFilePath, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE);

        //读取数据
        String content = new String(bytes, StandardCharsets.UTF_8);
        // StringTokenizer drops empty tokens, so blank lines never reach the loop.
        StringTokenizer st = new StringTokenizer(content, "\n");
        Set<String> gfwDomainSet = new HashSet<>();

        //解析GFW域名列表
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (line.startsWith("!") || line.startsWith("@@")) {
                continue;
            } else if (line.startsWith("||")) {
                // For example, '||example.com' becomes 'example.com'.
                gfwDomainSet.add(line.substring(2));
            } else if (line.startsWith("|")) {
                int schemeIndex = line.indexOf("://");
                if (schemeIndex > 0) {
                    //只保留主机部分,去掉其后的路径
                    String host = line.substring(schemeIndex + 3);
                    gfwDomainSet.add(host.contains("/") ? host.substring(0, host.indexOf("/")) : host);
                }
            } else {
                // 'example.com/x*' is cut to 'example.com' at the slash, while '*.example.com' is
                // cut to an empty string and skipped.
                if (line.contains("/")) {
                    line = line.substring(0, line.indexOf("/"));
                }
                if(line.contains("*")){
                    line = line.substring(0, line.indexOf("*"));
                }
                if(!line.isEmpty()) {
                    gfwDomainSet.add(line);
                }
            }
        }
        logger.info("[解析GFW文件成功]域名个数:{}", gfwDomainSet.size());
        // The shared set changes only after the whole file has parsed, so an exception from
        // reading or decoding keeps the previous domains.
        DNSHandler.gfwDomainSet.clear();
        DNSHandler.gfwDomainSet.addAll(gfwDomainSet);
        return gfwDomainSet.size();
    }

    @Override
    public int updateGFWListCache() throws IOException {
        // downloadGFWFile deletes the old file before its request, so if the download fails a
        // later analyzeGFWFile finds no file and returns 0 without changing the set.
        downloadGFWFile();
        return analyzeGFWFile();
    }

    private void downloadGFWFile() throws IOException{
        Path filePath = Paths.get(System.getProperty("user.dir")+"/gfwlist.txt");
        Files.deleteIfExists(filePath);
        String url = "https://gitlab.com/gfwlist/gfwlist/raw/master/gfwlist.txt";
        Response response = QuickHttp.connect(url).execute();
        response.bodyAsFile(filePath);
    }
}
