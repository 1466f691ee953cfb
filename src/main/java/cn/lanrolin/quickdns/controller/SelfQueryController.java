/*
 * Lets a user run a DNS lookup from the server and inspect the reply as JSON. The lookup either
 * sends a one-question query to a chosen DNS server or parses a hex string of a raw response
 * message. Both paths end in getSelfQueryResult, which turns the header into a JSON object. It
 * also flattens the answer, authority and additional sections, in that order, into one array whose
 * entries name their section.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.dns.domain.header.constant.RD;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestPart;
import cn.lanrolin.quickserver.controller.annotation.RestController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 域名解析控制类
 * */
@Component
@RestController
@RequestMapping(value = "/selfQuery")
public class SelfQueryController {

    private Logger logger = LoggerFactory.getLogger(SelfQueryController.class);

    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public JSONObject selfQuery(@RequestPart(name = "type")String type,
                                         @RequestPart(name = "host") String host,
                                         @RequestPart(name = "dnsServerIp",required = false,defaultValue = "") String dnsServerIp,
                                         @RequestPart(name = "rd",required = false,defaultValue = "0") int rd) throws IOException {
        // Without a server address, the query goes to the gatewayIp from the static
        // QuickDNSServerConfig properties.
        if(null==dnsServerIp||dnsServerIp.isEmpty()){
            dnsServerIp = QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp;
        }
        Question question = new Question(host, QTYPE.getQTYPEByName(type));
        DNSRequest dnsRequest = new DNSRequest(question);
        // The rd part defaults to 0 and is mapped through RD.getRD to set the header's
        // recursion-desired flag.
        dnsRequest.header.rd = RD.getRD(rd);
        // The request always goes to port 53 of the chosen server.
        DNSResponse dnsResponse = DNSServerUtil.sendDNSRequest(dnsServerIp, 53, dnsRequest);
        logger.info("[自助查询]类型:{},域名:{},返回报文:{}",type,host,dnsResponse);
        return getSelfQueryResult(dnsResponse);
    }

    @RequestMapping(value = "/dnsResponseHexQuery", method = RequestMethod.POST)
    public JSONObject selfQuery(@RequestPart(name = "dnsResponseHex")String dnsResponseHex) throws IOException {
        // The hex text is turned into bytes and parsed as a complete DNS response message, with no
        // network traffic.
        DNSResponse dnsResponse = DNSPacket.readDNSResponse(DNSServerUtil.hexToByteArray(dnsResponseHex));
        logger.info("[自助查询]原始报文查询,解析报文:{}",dnsResponse);
        return getSelfQueryResult(dnsResponse);
    }

    /**根据dnsResponse获取查询报文*/
    private JSONObject getSelfQueryResult(DNSResponse dnsResponse){
        JSONObject result = new JSONObject();
        // Serializing the header to a JSON string and parsing it back gives a JSONObject of the
        // header's serialized fields.
        result.put("header", JSON.parseObject(JSON.toJSONString(dnsResponse.header)));

        JSONArray array = new JSONArray();
        array.addAll(getResourceRecord(dnsResponse.answers, "answer"));
        array.addAll(getResourceRecord(dnsResponse.authorities, "authority"));
        array.addAll(getResourceRecord(dnsResponse.additionals, "additional"));
        result.put("resourceRecords", array);
        return result;
    }

    /**获取ResourceRecord查询结果*/
    private JSONArray getResourceRecord(List<ResourceRecord> resourceRecordList,String region){
        JSONArray array = new JSONArray();
        for(ResourceRecord resourceRecord:resourceRecordList){
            JSONObject o = new JSONObject();
            o.put("qName", resourceRecord.qName);
            o.put("qType", resourceRecord.qType.name());
            o.put("ttl", resourceRecord.TTL);
            // RDATA is shown as raw hex next to the RDATAFormat field. An empty section
            // contributes no entries to the array.
            o.put("RDATA", DNSServerUtil.byteArrayToHex(resourceRecord.RDATA));
            o.put("RDATAFormat", resourceRecord.RDATAFormat);
            o.put("region", region);
            array.add(o);
        }
        return array;
    }
}
