/*
 * Web API for managing block-list files: listing, creating, editing the cron, enabling, refreshing
 * on demand and deleting records. Scheduling and cache refreshing are delegated to
 * DNSBlockFileService, while this class keeps DNSHandler.dnsBlockCache in step by removing a
 * file's URL whenever that file is disabled or deleted. Cache writes here hold the map's own
 * monitor. Startup schedules every enabled record, and @DependsOn makes the DNSServer bean
 * initialise first.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdns.dns.DNSHandler;
import cn.lanrolin.quickdns.entity.DNSBlockFile;
import cn.lanrolin.quickdns.service.DNSBlockFileService;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/**
 * dns域名黑名单文件api
 */
@Component
@RestController
@RequestMapping("/blockFile")
@DependsOn("DNSServer")
public class DNSBlockFileController {

    @Resource
    private DAO dao;

    @Resource
    private DNSBlockFileService dnsBlockFileService;

    @PostConstruct
    public void postConstruct() throws IOException {
        // Only records whose enable column equals 1 are scheduled at startup.
        List<DNSBlockFile> dnsBlockFileList = dao.query(DNSBlockFile.class).addQuery("enable",1).execute().getList();
        for(DNSBlockFile dnsBlockFile:dnsBlockFileList){
            dnsBlockFileService.scheduleDNSBlockFileCronTask(dnsBlockFile);
        }
    }

    @RequestMapping("/list")
    public JSONObject list(@RequestParam(name="page",required = false,defaultValue = "1")int page,@RequestParam(name="pageSize",required = false,defaultValue = "10")int pageSize){
        // Newest records come first; the response carries one page plus the overall total, so the
        // client can page.
        Condition<DNSBlockFile> condition = dao.query(DNSBlockFile.class).page(page, pageSize).orderByDesc("createdTime");
        PageVo<DNSBlockFile> dnsBlockFilePageVo = condition.execute().getPagingList();
        JSONObject o = new JSONObject();
        o.put("list",dnsBlockFilePageVo.getList());
        o.put("total",dnsBlockFilePageVo.getTotalSize());
        return o;
    }

    @RequestMapping(value = "/create",method = RequestMethod.POST)
    public DNSBlockFile create(@RequestBody DNSBlockFile dnsBlockFile) throws IOException {
        // Parsing throws on an invalid cron, so bad input is rejected before any network call or
        // insert.
        CronExpression.parse(dnsBlockFile.getCron());
        //尝试是否能够连通域名文件
        QuickHttp.connect(dnsBlockFile.getUrl()).execute();
        dao.insert(dnsBlockFile);
        return dnsBlockFile;
    }

    @RequestMapping(value = "/update",method = RequestMethod.POST)
    public DNSBlockFile update(@RequestBody DNSBlockFile dnsBlockFile) throws IOException {
        CronExpression.parse(dnsBlockFile.getCron());
        // Only the cron column is written, so other fields in the request body cannot overwrite
        // the stored record.
        dao.updatePartColumn(dnsBlockFile,"cron");
        //已启用的记录按新的cron重新调度
        DNSBlockFile savedDNSBlockFile = dao.fetch(DNSBlockFile.class,dnsBlockFile.getId());
        if(null!=savedDNSBlockFile && savedDNSBlockFile.getEnable()>0){
            dnsBlockFileService.scheduleDNSBlockFileCronTask(savedDNSBlockFile);
        }
        // The request object is returned as sent, not the re-read record.
        return dnsBlockFile;
    }

    @RequestMapping(value = "/enable",method = RequestMethod.GET)
    public void enableDNSFileBlock(@RequestParam(name="id")long id,@RequestParam(name="enable")int enable) throws IOException {
        DNSBlockFile dnsBlockFile = dao.fetch(DNSBlockFile.class,id);
        if(null==dnsBlockFile){
            throw new IllegalArgumentException("请求DNS屏蔽记录不存在!id:"+id);
        }
        dnsBlockFile.setEnable(enable);
        // Any positive value enables the record; zero or a negative value cancels the task and
        // removes the cached domains for the record's URL.
        if(dnsBlockFile.getEnable()>0){
            dnsBlockFileService.scheduleDNSBlockFileCronTask(dnsBlockFile);
        }else{
            dnsBlockFileService.cancelDNSBlockFileCronTask(dnsBlockFile);
            synchronized (DNSHandler.dnsBlockCache){
                DNSHandler.dnsBlockCache.remove(dnsBlockFile.getUrl());
            }
        }
        // The enable change is saved only after scheduling or cancelling has succeeded, so an
        // exception leaves the stored flag unchanged.
        dao.update(dnsBlockFile);
    }

    @RequestMapping(value = "/manualUpdate",method = RequestMethod.GET)
    public int manualUpdate(@RequestParam(name="id")long id) throws IOException {
        DNSBlockFile dnsBlockFile = dao.fetch(DNSBlockFile.class,id);
        if(null==dnsBlockFile){
            throw new IllegalArgumentException("请求DNS屏蔽记录不存在!id:"+id);
        }
        if(0==dnsBlockFile.getEnable()){
            throw new IllegalArgumentException("请先启用该记录后再进行更新!");
        }
        // The service refreshes the cache and updates the record in memory; the save and the
        // returned count then reflect that refresh.
        dnsBlockFileService.updateDNSBlockFileCache(dnsBlockFile);
        dao.update(dnsBlockFile);
        return dnsBlockFile.getCount();
    }

    @RequestMapping(value = "/delete",method = RequestMethod.POST)
    public int delete(@RequestParam(name="id")String id){
        List<String> urls = new ArrayList<>();
        int effect = 0;
        // For a comma-separated input such as "3,5", a scheduled task is cancelled for each id,
        // using a stub that carries only the id, before any row is read or deleted.
        for(String blockFileId:id.split(",")){
            DNSBlockFile dnsBlockFile = new DNSBlockFile();
            dnsBlockFile.setId(Long.parseLong(blockFileId));
            dnsBlockFileService.cancelDNSBlockFileCronTask(dnsBlockFile);
        }
        if(id.contains(",")){
            Condition condition = dao.query(DNSBlockFile.class).addInQuery("id",id);
            // The condition is cloned to read the URL column first, because the rows are gone once
            // the delete runs.
            urls = condition.clone().addColumn("url").execute().getSingleColumnList(String.class);
            effect = condition.execute().delete();
        }else{
            // A single id is fetched first to learn its URL; an unknown id throws after its task
            // has already been cancelled.
            DNSBlockFile dnsBlockFile = dao.fetch(DNSBlockFile.class,Long.parseLong(id));
            if(null==dnsBlockFile){
                throw new IllegalArgumentException("请求DNS屏蔽记录不存在!id:"+id);
            }
            urls.add(dnsBlockFile.getUrl());
            effect = dao.delete(DNSBlockFile.class,Long.parseLong(id));
        }
        // Cached entries are keyed by URL, so each removed URL drops that file's blocked domains.
        synchronized (DNSHandler.dnsBlockCache){
            for(String url:urls){
                DNSHandler.dnsBlockCache.remove(url);
            }
        }
        return effect;
    }
}
