/*
 * Manages stored DNS records over HTTP: paged search, creation, update, deletion, and bulk export
 * and import as JSON. Every endpoint works directly through the shared DAO on the DNSRecord
 * entity. Create is the only endpoint that validates input, splits comma-separated values into
 * several rows and rewrites PTR hosts through DNSServerUtil.reversePTR. A file written by export
 * can be fed back to import, which inserts the records as they are.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdao.domain.PageVo;
import cn.lanrolin.quickdao.query.condition.Condition;
import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.entity.DNSRecord;
import cn.lanrolin.quickdns.util.ValidateUtil;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RequestPart;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.response.HttpStatus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * DNS记录控制类
 * */
@Component
@RestController
@RequestMapping(value = "/record")
public class DNSRecordController {

    @Resource
    private DAO dao;

    @RequestMapping("/list")
    public JSONObject list(@RequestParam(name = "type",required = false, defaultValue = "") String type,
                         @RequestParam(name = "host", required = false, defaultValue = "") String host,
                         @RequestParam(name = "value", required = false, defaultValue = "") String value,
                         @RequestParam(name = "page", required = false, defaultValue = "1") int page,
                         @RequestParam(name = "pageSize", required = false, defaultValue = "10") int pageSize){
        // Results are paged and ordered newest first by createdTime. Each non-empty filter below
        // narrows the query; when all three keep their empty defaults, every record is eligible.
        Condition<DNSRecord> condition = dao.query(DNSRecord.class)
                .page(page, pageSize)
                .orderByDesc("createdTime");
        if(!type.isEmpty()){
            condition.addQuery("type",type);
        }
        if(!host.isEmpty()){
            // host and value are wrapped in wildcards for a substring match, so host "mail" finds
            // both "mail.example.com" and "webmail.example.com". type must match exactly.
            condition.addLikeQuery("host", "%"+host+"%");
        }
        if(!value.isEmpty()){
            condition.addLikeQuery("value", "%"+value+"%");
        }
        PageVo<DNSRecord> dnsRecordPageVo = condition.execute().getPagingList();
        JSONObject o = new JSONObject();
        o.put("list", dnsRecordPageVo.getList());
        o.put("total", dnsRecordPageVo.getTotalSize());
        return o;
    }

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DNSRecord create(@RequestBody DNSRecord dnsRecord){
        ValidateUtil.validateDNSRecord(dnsRecord);
        if(!dnsRecord.getValue().startsWith("{") && dnsRecord.getValue().contains(",")){
            List<DNSRecord> dnsRecordList = new ArrayList<>();
            String[] values = dnsRecord.getValue().split(",");
            for(String value:values){
                DNSRecord subDNSRecord = new DNSRecord();
                BeanUtils.copyProperties(dnsRecord,subDNSRecord);
                subDNSRecord.setValue(value);
                if("PTR".equalsIgnoreCase(dnsRecord.getType())){
                    //反向ptr设置
                    subDNSRecord.setHost(DNSServerUtil.reversePTR(dnsRecord.getHost()));
                }
                dnsRecordList.add(subDNSRecord);
            }
            dao.insertIgnore(dnsRecordList);
        }else{
            if("PTR".equalsIgnoreCase(dnsRecord.getType())){
                //反向ptr设置
                dnsRecord.setHost(DNSServerUtil.reversePTR(dnsRecord.getHost()));
            }
            dao.insert(dnsRecord);
        }
        // The submitted object is what gets returned. In the split branch it still holds the
        // comma-joined value and an unreversed host, because only the copies were changed.
        return dnsRecord;
    }

    @RequestMapping(value = "/update", method = RequestMethod.POST)
    public DNSRecord update(@RequestBody DNSRecord dnsRecord){
        dao.update(dnsRecord);
        return dnsRecord;
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public int delete(@RequestParam(name = "id") String id){
        int effect = 0;
        // A comma list is passed as one string to the IN query. A lone id must parse as a long, or
        // Long.parseLong throws NumberFormatException. Either way the number of deleted rows is
        // returned.
        if(id.contains(",")){
            effect = dao.query(DNSRecord.class).addInQuery("id", id).execute().delete();
        }else{
            effect = dao.delete(DNSRecord.class, Long.parseLong(id));
        }
        return effect;
    }

    @RequestMapping(value = "/exportAsJSON", method = RequestMethod.GET)
    public void exportAsJSON(@RequestParam(name = "ids",required = false)String ids,HttpResponse httpResponse) throws IOException {
        List<DNSRecord> dnsRecordList = new ArrayList<>();
        // A missing or empty ids parameter exports every record; otherwise only the listed ids are
        // exported.
        if(null==ids||ids.isEmpty()){
            dnsRecordList.addAll(dao.query(DNSRecord.class).execute().getList());
        }else{
            dnsRecordList.addAll(dao.query(DNSRecord.class).addInQuery("id", ids).execute().getList());
        }
        httpResponse.status(HttpStatus.OK);
        // The filename carries a server-local timestamp in yyyyMMdd_HHmmss form. The JSON is
        // written straight to the output stream, so the method returns nothing.
        httpResponse.setHeader("Content-Disposition","attachment; filename=\""+"QuickDNS_"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))+".json\"");
        httpResponse.setHeader("Content-Type", "application/octet-stream");
        httpResponse.getOutputStream().write(JSON.toJSONString(dnsRecordList).getBytes(StandardCharsets.UTF_8));
    }

    @RequestMapping(value = "/importAsJSON", method = RequestMethod.POST)
    public String importAsJSON(@RequestPart(name = "file") MultipartFile multipartFile) throws IOException {
        byte[] bytes = multipartFile.bytes;
        String content = new String(bytes, StandardCharsets.UTF_8);
        JSONArray array = JSON.parseArray(content);
        // The upload must be a UTF-8 JSON array of records. They are inserted without validation,
        // splitting or PTR reversal, which keeps exported hosts (already reversed) unchanged. The
        // reply is the insert count as text.
        int effect = dao.insertIgnore(array.toJavaList(DNSRecord.class));
        return effect+"";
    }
}
