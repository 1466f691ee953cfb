/*
 * Serves paged search over the stored DNS query log, including the records DNSOverHttpsController
 * saves with requestType 1. Each request parameter can narrow one column. Results come newest
 * first by queryTime, and the reply holds the page's list plus the total match count.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdns.entity.QueryRecord;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * DNS查询记录控制类
 * */
@Component
@RestController
@RequestMapping(value = "/query")
public class QueryRecordController {

    @Resource
    private DAO dao;

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public JSONObject list(@RequestParam(name = "requestIp",required = false, defaultValue = "") String requestIp,
                           @RequestParam(name = "type",required = false, defaultValue = "") String type,
                           @RequestParam(name = "host", required = false, defaultValue = "") String host,
                           @RequestParam(name = "rcode", required = false, defaultValue = "") Integer rcode,
                           @RequestParam(name = "handleType", required = false, defaultValue = "") Integer handleType,
                           @RequestParam(name = "requestType", required = false, defaultValue = "") Integer requestType,
                           @RequestParam(name = "answer", required = false, defaultValue = "") String answer,
                           @RequestParam(name = "page", required = false, defaultValue = "1") int page,
                           @RequestParam(name = "pageSize", required = false, defaultValue = "10") int pageSize){
        Condition<QueryRecord> condition = dao.query(QueryRecord.class)
                .page(page, pageSize)
                .compositField()
                .orderByDesc("queryTime");
        // requestIp, host and answer use wildcard substring matches, so requestIp "192.168" finds
        // every address containing that text. type must match exactly.
        if(!requestIp.isEmpty()){
            condition.addLikeQuery("requestIp", "%"+requestIp+"%");
        }
        if(!type.isEmpty()){
            condition.addQuery("type",type);
        }
        if(!host.isEmpty()){
            condition.addLikeQuery("host", "%"+host+"%");
        }
        // The Integer filters apply only when present and non-negative. Passing -1 for rcode,
        // handleType or requestType leaves that column unfiltered, while 0 filters on the value 0.
        if(null!=rcode&&rcode>=0){
            condition.addQuery("rcode",rcode);
        }
        if(null!=handleType&&handleType>=0){
            condition.addQuery("handleType",handleType);
        }
        if(null!=requestType&&requestType>=0){
            condition.addQuery("requestType",requestType);
        }
        if(!answer.isEmpty()){
            condition.addLikeQuery("answer", "%"+answer+"%");
        }
        PageVo<QueryRecord> queryRecordPageVo = condition.execute().getPagingList();
        JSONObject o = new JSONObject();
        o.put("list", queryRecordPageVo.getList());
        o.put("total", queryRecordPageVo.getTotalSize());
        return o;
    }
}
