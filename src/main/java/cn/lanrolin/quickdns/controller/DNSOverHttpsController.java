/*
 * Answers DNS-over-HTTPS queries. The wire-format DNS message arrives either base64url-encoded in
 * the GET parameter "dns" or as the raw POST body, and the wire-format response is returned. Both
 * entry points lead to handleDNSOverHttp, which parses the packet and hands it, with the caller's
 * IP, to DNSHandler. It then stores the resulting query records through the DAO, sets HTTP headers
 * and serializes the response.
 */
package cn.lanrolin.quickdns.controller;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.dns.DNSHandler;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.domain.DNSHandleRequest;
import cn.lanrolin.quickdns.domain.DNSHandleResponse;
import cn.lanrolin.quickdns.entity.QueryRecord;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DNS Over HTTP协议控制类
 * */
@Component
@RestController
@RequestMapping(value = "/dns-query")
public class DNSOverHttpsController {

    private Logger logger = LoggerFactory.getLogger(DNSOverHttpsController.class);

    @Resource
    private DNSHandler dnsHandler;

    @Resource
    private DAO dao;

    /**
     * 传输DNS-over-HTTPS协议,通过GET请求
     * */
    @RequestMapping(value = "", method = RequestMethod.GET)
    public byte[] getDNSQuery(@RequestParam(name = "dns") String dns,HttpRequest httpRequest,HttpResponse httpResponse) throws IOException {
        // The URL-safe decoder does not require '=' padding, and it throws
        // IllegalArgumentException on characters outside the base64url alphabet before any DNS
        // parsing happens.
        byte[] dnsRequestBytes = Base64.getUrlDecoder().decode(dns);
        return handleDNSOverHttp(dnsRequestBytes,httpRequest,httpResponse);
    }

    /**
     * 传输DNS-over-HTTPS协议,通过POST请求
     * */
    @RequestMapping(value = "", method = RequestMethod.POST)
    public byte[] postDNSQuery(@RequestBody byte[] dns,HttpRequest httpRequest,HttpResponse httpResponse) throws IOException {
        return handleDNSOverHttp(dns,httpRequest,httpResponse);
    }

    private byte[] handleDNSOverHttp(byte[] dnsRequestBytes, HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
        DNSRequest dnsRequest = DNSPacket.readDNSRequest(dnsRequestBytes);
        logger.info("[接收到DNS查询请求]请求方式:DoH,问题:{},头部:{}",Arrays.toString(dnsRequest.questions),dnsRequest.header);
        // The counts are cleared after logging, so the log keeps the client's original values
        // while the handler receives a header that declares no authority or additional records.
        dnsRequest.header.authorityResourceRecordCount = 0;
        dnsRequest.header.additionalResourceRecordCount = 0;
        DNSHandleRequest dnsHandleRequest = new DNSHandleRequest();
        dnsHandleRequest.dnsRequest = dnsRequest;
        dnsHandleRequest.requestIp = httpRequest.ip();
        DNSHandleResponse dnsHandleResponse = dnsHandler.handleDNS(dnsHandleRequest);
        for(QueryRecord queryRecord:dnsHandleResponse.queryRecordList){
            // Every record from this path is stamped with requestType 1, which is a value
            // QueryRecordController's list can filter on.
            queryRecord.setRequestType(1);
        }
        // Records are stored before the response is built, so if this call throws, no DNS answer
        // is written.
        dao.insertIgnore(dnsHandleResponse.queryRecordList);
        if(dnsHandleResponse.dnsResponse.answers.size()>0){
            // Caching follows only the first answer's TTL: an answer with TTL 300 yields
            // "max-age=300". A response with no answers gets no Cache-Control header.
            httpResponse.setHeader("Cache-Control", "max-age="+dnsHandleResponse.dnsResponse.answers.get(0).TTL);
        }
        httpResponse.setHeader("Access-Control-Allow-Origin","*");
        httpResponse.setHeader("Header", "strict-transport-security");
        httpResponse.setContentType("application/dns-message");
        return DNSPacket.writeDNSResponse(dnsHandleResponse.dnsResponse);
    }
}
