/*
 * Web API for upstream DNS servers that queries are forwarded to: listing, creating, editing,
 * reordering, deleting, resetting to presets and measuring response times. Every change to stored
 * servers that touches enable, priority or membership ends with updateDNSForwardServerCache, which
 * reloads the enabled servers in priority order into the shared DNSHandler.dnsForwardServerList.
 * The cache is also filled once at startup.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdns.dns.DNSHandler;
import cn.lanrolin.quickdns.entity.DNSForwardServer;
import cn.lanrolin.quickdns.util.CommonUtil;
import cn.lanrolin.quickdns.util.ValidateUtil;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * DNS转发服务器api
 */
@Component
@RestController
@RequestMapping("/forwardServer")
public class DNSForwardServerController {

    @Resource
    private DAO dao;

    @PostConstruct
    public void postConstruct(){
        updateDNSForwardServerCache();
    }

    @RequestMapping("/list")
    public JSONObject list(@RequestParam(name="page",required = false,defaultValue = "1")int page,@RequestParam(name="pageSize",required = false,defaultValue = "10")int pageSize){
        // Sorted by priority ascending, which matches the order the forward cache uses.
        Condition<DNSForwardServer> condition = dao.query(DNSForwardServer.class).page(page, pageSize).orderBy("priority");
        PageVo<DNSForwardServer> dnsForwardServerPageVo = condition.execute().getPagingList();
        JSONObject o = new JSONObject();
        o.put("list",dnsForwardServerPageVo.getList());
        o.put("total",dnsForwardServerPageVo.getTotalSize());
        return o;
    }

    @RequestMapping(value = "/create",method = RequestMethod.POST)
    public DNSForwardServer create(@RequestBody DNSForwardServer dnsForwardServer) throws IOException {
        ValidateUtil.validateDNSForwardServer(dnsForwardServer);
        // A negative time means the server could not be reached, so the record is rejected before
        // insertion; otherwise the measured time is stored with it.
        int consumeTime = CommonUtil.getDNSConsumeTime(dnsForwardServer.getIpv4(),dnsForwardServer.getPort());
        if(consumeTime<0){
            throw new IOException("无法连通DNS服务器!DNS服务器IP:"+dnsForwardServer.getIpv4()+",端口:"+dnsForwardServer.getPort());
        }
        dnsForwardServer.setConsumeTime(consumeTime);
        dao.insert(dnsForwardServer);
        updateDNSForwardServerCache();
        return dnsForwardServer;
    }

    @RequestMapping(value = "/update",method = RequestMethod.POST)
    public DNSForwardServer update(@RequestBody DNSForwardServer dnsForwardServer){
        // The whole record is written, so every field must be present in the request.
        dao.update(dnsForwardServer);
        updateDNSForwardServerCache();
        return dnsForwardServer;
    }

    @RequestMapping(value = "/updatePriority",method = RequestMethod.GET)
    public void updatePriority(@RequestParam(name="ids")String ids){
        // The order of ids becomes the priority: for "7,3,9", server 7 gets 0, server 3 gets 1 and
        // server 9 gets 2. Each id is updated by its own statement.
        String[] dnsForwardServerIds = ids.split(",");
        for(int i=0;i<dnsForwardServerIds.length;i++){
            dao.query(DNSForwardServer.class).addQuery("id",dnsForwardServerIds[i]).addUpdate("priority",i).execute().update();
        }
        updateDNSForwardServerCache();
    }

    @RequestMapping(value = "/delete",method = RequestMethod.POST)
    public int delete(@RequestParam(name="id")String id){
        int effect = 0;
        if(id.contains(",")){
            // A comma-separated id string is passed straight into the in-query as is.
            effect = dao.query(DNSForwardServer.class).addInQuery("id",id).execute().delete();
        }else{
            effect = dao.delete(DNSForwardServer.class,Long.parseLong(id));
        }
        updateDNSForwardServerCache();
        return effect;
    }

    @RequestMapping(value = "/resetForwardServer",method = RequestMethod.GET)
    public void resetForwardServer(){
        // Four preset public resolvers, all on port 53, get priorities 0 to 3 in list order.
        List<DNSForwardServer> dnsForwardServerList = Arrays.asList(
                getDNSForwardServer("114DNS","114.114.114.114"),
                getDNSForwardServer("阿里DNS","223.5.5.5"),
                getDNSForwardServer("Google DNS","8.8.8.8"),
                getDNSForwardServer("OpenDNS","208.67.222.222")
        );
        for(int i=0;i<dnsForwardServerList.size();i++){
            dnsForwardServerList.get(i).setPriority(i);
        }

        // The table is cleared first, so reset discards every user-added server.
        dao.clear(DNSForwardServer.class);
        dao.insertIgnore(dnsForwardServerList);
        // The presets are created with enable set to 0, so after a reset the cached forward list
        // is empty until a server is enabled.
        updateDNSForwardServerCache();
    }

    @RequestMapping(value = "/getConsumeTime",method = RequestMethod.GET)
    public void getConsumeTime(@RequestParam(name="ids",required = false)String ids){
        List<DNSForwardServer> dnsForwardServerList = new ArrayList<>();
        // A null or empty id string measures every stored server; otherwise only the listed ids.
        if(null==ids||ids.isEmpty()){
            dnsForwardServerList.addAll(dao.query(DNSForwardServer.class).execute().getList());
        }else{
            dnsForwardServerList.addAll(dao.query(DNSForwardServer.class).addInQuery("id",ids).execute().getList());
        }

        for(DNSForwardServer dnsForwardServer:dnsForwardServerList){
            int consumeTime = CommonUtil.getDNSConsumeTime(dnsForwardServer.getIpv4(), dnsForwardServer.getPort());
            // The measured time, which is negative when a server is unreachable, is written back
            // to each server with its own update.
            dnsForwardServer.setConsumeTime(consumeTime);
            dao.query(DNSForwardServer.class)
                    .addQuery("id",dnsForwardServer.getId())
                    .addUpdate("consumeTime",consumeTime)
                    .execute()
                    .update();
        }
    }

    private DNSForwardServer getDNSForwardServer(String name,String ipv4){
        DNSForwardServer dnsForwardServer = new DNSForwardServer();
        dnsForwardServer.setName(name);
        dnsForwardServer.setIpv4(ipv4);
        dnsForwardServer.setEnable(0);
        dnsForwardServer.setPort(53);
        return dnsForwardServer;
    }

    /**
     * Clears and refills the list object itself rather than assigning a new one, so code holding
     * the list reference sees the new contents.
     */
    private void updateDNSForwardServerCache(){
        //更新DNS转发服务器缓存
        List<DNSForwardServer> dnsForwardServerList = dao.query(DNSForwardServer.class).addQuery("enable",1).orderBy("priority").execute().getList();
        DNSHandler.dnsForwardServerList.clear();
        DNSHandler.dnsForwardServerList.addAll(dnsForwardServerList);
    }
}
