/*
 * Resolves each question of a DNS request through a fixed chain of sources and builds one combined
 * response plus query records for logging. handleDNS walks the questions in order and, for each,
 * tries the block suffix lists, the local DNSRecord table, the GFW list with its upstream server,
 * the configured forward servers and then the gateway, stopping at the first step that returns
 * true. Each step appends its QueryRecord entries to the shared DNSHandleResponse. The forwarding
 * steps also merge the upstream answers, authorities and additionals into its dnsResponse. After
 * all questions are done, the encoded response is stored as hex in every query record.
 */
package cn.lanrolin.quickdns.dns;

import cn.lanrolin.quickdao.dao.DAO;
import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.dns.domain.header.constant.AA;
import cn.lanrolin.quickdns.dns.domain.header.constant.QR;
import cn.lanrolin.quickdns.dns.domain.header.constant.RCODE;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;
import cn.lanrolin.quickdns.domain.DNSHandleRequest;
import cn.lanrolin.quickdns.domain.DNSHandleResponse;
import cn.lanrolin.quickdns.entity.DNSForwardServer;
import cn.lanrolin.quickdns.entity.DNSRecord;
import cn.lanrolin.quickdns.entity.QueryRecord;
import cn.lanrolin.quickdns.util.IPUtil;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.request.Request;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class only reads the three public static caches below, which every instance shares. Because
 * the forward server list is copy-on-write, the loop over it iterates a snapshot even if the list
 * changes meanwhile.
 */
@Component
public class DNSHandler {
    private Logger logger = LoggerFactory.getLogger(DNSHandler.class);
    /**DNS转发服务器列表*/
    public static List<DNSForwardServer> dnsForwardServerList = new CopyOnWriteArrayList<>();
    /**DNS屏蔽缓存,key为屏蔽文件url,value为文件中的屏蔽域名后缀列表*/
    public static Map<String, List<String>> dnsBlockCache = new HashMap<>();
    /**GFW列表缓存*/
    public static Set<String> gfwDomainSet = new HashSet<>();
    /**
     * Used only by the local record step, which may run up to three queries for each question.
     */
    @Resource
    private DAO dao;

    /**
     * Returns the DNSHandleResponse that the steps fill in. A step returning true ends work on
     * that question only, so each later question still goes through the whole chain. Records from
     * all questions, and from forward servers that replied with an error, end up in one
     * queryRecordList.
     */
    public DNSHandleResponse handleDNS(DNSHandleRequest dnsHandleRequest){
        DNSHandleResponse dnsHandleResponse = new DNSHandleResponse();
        // Cloned so that setting qr and aa leaves the request header unchanged. That header is
        // reused for forwarded requests, for requestHeader in each query record, and as the
        // response header when no step produced a query record.
        dnsHandleResponse.dnsResponse.header = dnsHandleRequest.dnsRequest.header.clone();
        dnsHandleResponse.dnsResponse.header.qr = QR.RESPONSE;
        // The response holds the request's question array itself, so when the block and local
        // steps pass this response to getQueryRecordList, it matches against the request's
        // questions.
        dnsHandleResponse.dnsResponse.questions = dnsHandleRequest.dnsRequest.questions;
        for(Question question:dnsHandleRequest.dnsRequest.questions){
            /**查看是否匹配屏蔽列表*/
            if(getDNSResponseByBlockRecord(question, dnsHandleRequest, dnsHandleResponse)){
                continue;
            }

            /**查看本地DNS记录*/
            if(getDNSResponseByLocalDNSRecord(question, dnsHandleRequest, dnsHandleResponse)){
                continue;
            }

            /**查看GFW列表*/
            if(getDNSResponseByGFWList(question, dnsHandleRequest, dnsHandleResponse)){
                continue;
            }

            /**查看DNS转发服务器列表*/
            if(getDNSResponseByDNSForwardServer(question, dnsHandleRequest, dnsHandleResponse)){
                continue;
            }

            /**调用网关DNS服务器*/
            if(getDNSResponseByGatewayIp(question, dnsHandleRequest, dnsHandleResponse)){
                continue;
            }

            // Reached only when all five steps return false, for example when the gateway timed
            // out. A failed notice POST is printed and ignored, so the loop moves on to the next
            // question.
            logger.warn("[无法处理问题]问题:{}",question);
            try {
                QuickHttp.connect("https://notify.example/quickdns")
                        .method(Request.Method.POST)
                        .setHeader("Title","无法处理DNS问题")
                        .requestBody(question.toString())
                        .execute();
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }

        // The test is on query records, not answers. A blocked name has records but no answers and
        // is still encoded. A request for which no step produced any record takes the else branch.
        if(!dnsHandleResponse.queryRecordList.isEmpty()){
            try {
                // Encoded once, after all questions, so every record's rawHex holds the full
                // combined response, including the answers to the other questions. On IOException
                // the records get no rawHex but are still returned.
                byte[] dnsResponseBytes = DNSPacket.writeDNSResponse(dnsHandleResponse.dnsResponse);
                String rawHex = DNSServerUtil.byteArrayToHex(dnsResponseBytes);
                for(QueryRecord queryRecord:dnsHandleResponse.queryRecordList){
                    queryRecord.setRawHex(rawHex);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // With nothing recorded, the response falls back to the request header as received, so
            // qr is whatever the request carried.
            dnsHandleResponse.dnsResponse.header = dnsHandleRequest.dnsRequest.header;
            dnsHandleResponse.dnsResponse.questions = dnsHandleRequest.dnsRequest.questions;
        }
        return dnsHandleResponse;
    }

    /**DNS屏蔽记录*/
    private boolean getDNSResponseByBlockRecord(Question question, DNSHandleRequest dnsHandleRequest, DNSHandleResponse dnsHandleResponse) {
        // The flattened array is rebuilt for each question from all cached lists, and the first
        // suffix match wins. No answers are added, so a blocked name gets a reply with only its
        // question and the rcode copied from the request header.
        for(String key:dnsBlockCache.values().stream().flatMap(List::stream).toArray(String[]::new)){
            // This is a plain, case-sensitive suffix test over the names in every cached list, so
            // a listed "ad.com" also matches "bad.com".
            if(question.qName.endsWith(key)){
                // Records are built from the combined response, so they match every request
                // question with this name and count any answers that earlier questions already
                // added for it.
                List<QueryRecord> queryRecordList = getQueryRecordList(question.qName, dnsHandleResponse.dnsResponse, dnsHandleRequest);
                for(QueryRecord queryRecord:queryRecordList){
                    queryRecord.setHandleType(0);
                    queryRecord.setHandlerIp("127.0.0.1");
                }
                dnsHandleResponse.queryRecordList.addAll(queryRecordList);
                logger.info("[返回DNS查询结果]来源:DNS屏蔽记录,问题:{}",question);
                return true;
            }
        }
        return false;
    }

    /**本地DNS记录*/
    private boolean getDNSResponseByLocalDNSRecord(Question question, DNSHandleRequest dnsHandleRequest, DNSHandleResponse dnsHandleResponse) {
        //0:不限来源,1:内网,2:外网
        int ipSource = 0;
        // Requests from an address that IPUtil reports as internal count as source 1, and all
        // others count as 2. A record's ipSource of 0 matches either, and any other value must
        // equal the requester's. So for an internal requester, a record with ipSource 2 is dropped
        // while records with 0 or 1 stay.
        byte[] ipAddress = IPUtil.ipToBytes(dnsHandleRequest.requestIp);
        if (IPUtil.internalIp(ipAddress)){
            ipSource = 1;
        }else{
            ipSource = 2;
        }
        List<DNSRecord> dnsRecordList = dao.query(DNSRecord.class)
                .addQuery("host",question.qName)
                .addQuery("enable", 1)
                .addQuery("type",question.qType.name())
                .addColumn("type","ipSource","value")
                .execute().getList();
        Iterator<DNSRecord> dnsRecordIterator = dnsRecordList.iterator();
        while(dnsRecordIterator.hasNext()){
            DNSRecord dnsRecord = dnsRecordIterator.next();
            if(dnsRecord.getIpSource()>0 && dnsRecord.getIpSource()!=ipSource){
                dnsRecordIterator.remove();
            }
        }

        // The wildcard fallback runs only when no exact record survives, and it applies no
        // ipSource filter. substring(2) drops the first two characters of each fetched host: for
        // "*.home.lan" the test uses "home.lan", which "nas.home.lan" ends with.
        if(null==dnsRecordList || dnsRecordList.isEmpty()){
            dnsRecordList = dao.query(DNSRecord.class)
                    .addLikeQuery("host","*.%")
                    .addQuery("enable", 1)
                    .addQuery("type",question.qType.name())
                    .execute().getList();
            dnsRecordIterator = dnsRecordList.iterator();
            while(dnsRecordIterator.hasNext()){
                DNSRecord dnsRecord = dnsRecordIterator.next();
                if(!question.qName.endsWith(dnsRecord.getHost().substring(2))){
                    dnsRecordIterator.remove();
                }
            }
        }

        // A non-empty list, from either the exact or the wildcard lookup, makes this step answer
        // and stops the chain for the question.
        if(null!=dnsRecordList && !dnsRecordList.isEmpty()){
            List<ResourceRecord> answers = new ArrayList<>();
            for(DNSRecord dnsRecord:dnsRecordList){
                // answer() receives the question and the stored value. The record's own type then
                // replaces qType. The local answers list only feeds the log line below.
                ResourceRecord answer = dnsHandleResponse.dnsResponse.answer(question, dnsRecord.getValue());
                answer.qType = QTYPE.getQTYPEByName(dnsRecord.getType());
                answers.add(answer);
            }
            //查询额外dns记录
            List<DNSRecord> additionalDNSRecordList = dao.query(DNSRecord.class)
                    .addQuery("host",question.qName)
                    .addQuery("enable", 1)
                    .addQuery("type","!=",question.qType.name())
                    .addColumn("type","ipSource","value")
                    .execute().getList();
            for(DNSRecord additionalDNSRecord:additionalDNSRecordList){
                ResourceRecord additional = dnsHandleResponse.dnsResponse.additional(question, additionalDNSRecord.getValue());
                additional.qType = QTYPE.getQTYPEByName(additionalDNSRecord.getType());
            }
            List<QueryRecord> queryRecordList = getQueryRecordList(question.qName, dnsHandleResponse.dnsResponse, dnsHandleRequest);
            for(QueryRecord queryRecord:queryRecordList){
                queryRecord.setHandleType(0);
                queryRecord.setHandlerIp("127.0.0.1");
            }
            dnsHandleResponse.queryRecordList.addAll(queryRecordList);
            // Only the local step sets this flag. The header belongs to the whole response, so the
            // flag also covers answers that other steps add for other questions.
            dnsHandleResponse.dnsResponse.header.aa = AA.AUTHORITATIVE_ANSWER;
            logger.info("[返回DNS查询结果]来源:本地记录,问题:{}, 答案:{}",question, answers);
            return true;
        }
        return false;
    }

    /**查看GFW列表*/
    private boolean getDNSResponseByGFWList(Question question, DNSHandleRequest dnsHandleRequest, DNSHandleResponse dnsHandleResponse) {
        // A value of 0 turns the step off, and any other value turns it on.
        if(QuickDNSServerConfig.quickDNSConfigProperties.enableGFW == 0){
            return false;
        }
        // On IOException the loop goes on through the remaining GFW entries. A name that matches
        // several entries is sent again for each of them, and the chain moves to the forward
        // servers only after every attempt fails. The port is always 53.
        for(String gfwDomain:gfwDomainSet){
            if(question.qName.endsWith(gfwDomain)){
                logger.debug("匹配GFW!当前域名:{},GFW域名:{}",question.qName,gfwDomain);
                DNSRequest dnsRequest = new DNSRequest(question);
                // This shares the client's header object rather than a copy, unlike the gateway
                // path, which sends a clone.
                dnsRequest.header = dnsHandleRequest.dnsRequest.header;
                try {
                    DNSResponse dnsResponse = DNSServerUtil.sendDNSRequest(QuickDNSServerConfig.quickDNSConfigProperties.gfwDNS, 53, dnsRequest);
                    // The rcode is not checked here, unlike in the forward step. An error reply
                    // from the GFW server is still merged and still ends the chain, and its rcode
                    // goes into the records.
                    List<QueryRecord> queryRecordList = getQueryRecordList(question.qName, dnsResponse, dnsHandleRequest);
                    for(QueryRecord queryRecord:queryRecordList){
                        queryRecord.setHandleType(3);
                        queryRecord.setHandlerIp(QuickDNSServerConfig.quickDNSConfigProperties.gfwDNS);
                    }
                    dnsHandleResponse.queryRecordList.addAll(queryRecordList);
                    dnsHandleResponse.dnsResponse.answers.addAll(dnsResponse.answers);
                    dnsHandleResponse.dnsResponse.authorities.addAll(dnsResponse.authorities);
                    dnsHandleResponse.dnsResponse.additionals.addAll(dnsResponse.additionals);
                    logger.info("[返回DNS查询结果]来源:GFW,问题:{}, 答案:{}",question, dnsHandleResponse.dnsResponse.answers);
                    return true;
                } catch (IOException e) {
                    logger.error("[转发请求到GFW服务器失败]DNS:{},查询请求:{}", QuickDNSServerConfig.quickDNSConfigProperties.gfwDNS, Arrays.toString(dnsHandleRequest.dnsRequest.questions),e);
                }
            }
        }
        return false;
    }

    /**查看DNS转发服务器*/
    private boolean getDNSResponseByDNSForwardServer(Question question, DNSHandleRequest dnsHandleRequest, DNSHandleResponse dnsHandleResponse) {
        // Servers are tried in list order. The first reply with a SUCCESS rcode ends the step.
        for(DNSForwardServer dnsForwardServer:dnsForwardServerList){
            String hostString = dnsForwardServer.getHosts();
            // A server with no hosts accepts every name. Empty items, as in "a.com,", match no name.
            if(null!=hostString && !hostString.isEmpty()){
                // Splitting with limit -1 keeps trailing empty items, which the isEmpty check then
                // skips. With "a.com,b.net", "x.b.net" is accepted and "x.org" moves on to the
                // next server. The match is a case-sensitive suffix test.
                String[] hostList = hostString.split(",",-1);
                boolean matchHost = false;
                for(String host:hostList){
                    if(!host.isEmpty() && question.qName.endsWith(host)){
                        matchHost = true;
                        break;
                    }
                }
                if(!matchHost){
                    continue;
                }
            }

            try {
                DNSRequest dnsRequest = new DNSRequest(question);
                dnsRequest.header = dnsHandleRequest.dnsRequest.header;
                DNSResponse dnsResponse = DNSServerUtil.sendDNSRequest(dnsForwardServer.getIpv4(), dnsForwardServer.getPort(), dnsRequest);
                // A null reply, like an IOException, only logs and moves on to the next server.
                if(null==dnsResponse){
                    logger.warn("[转发请求到递归DNS服务器失败]递归服务器IP:{},端口:{},查询请求:{}",dnsForwardServer.getIpv4(),dnsForwardServer.getPort(),dnsHandleRequest.dnsRequest);
                }else{
                    // An error rcode still adds query records carrying that rcode, but it merges
                    // no resource records and does not return. The next server, and then the
                    // gateway, are tried, so one question can collect several records.
                    if(!dnsResponse.header.rcode.equals(RCODE.SUCCESS)){
                        logger.warn("[转发请求到递归DNS服务器]返回错误报文.错误原因:{},递归服务器IP:{},端口:{},查询请求:{}",dnsResponse.header.rcode.name(),dnsForwardServer.getIpv4(),dnsForwardServer.getPort(),dnsHandleRequest.dnsRequest);
                        List<QueryRecord> queryRecordList = getQueryRecordList(question.qName,dnsResponse,dnsHandleRequest);
                        for(QueryRecord queryRecord:queryRecordList){
                            queryRecord.setHandleType(1);
                            queryRecord.setHandlerIp(dnsForwardServer.getIpv4());
                        }
                        dnsHandleResponse.queryRecordList.addAll(queryRecordList);
                    }else{
                        List<QueryRecord> queryRecordList = getQueryRecordList(question.qName,dnsResponse,dnsHandleRequest);
                        for(QueryRecord queryRecord:queryRecordList){
                            queryRecord.setHandleType(1);
                            queryRecord.setHandlerIp(dnsForwardServer.getIpv4());
                        }
                        dnsHandleResponse.queryRecordList.addAll(queryRecordList);
                        dnsHandleResponse.dnsResponse.answers.addAll(dnsResponse.answers);
                        dnsHandleResponse.dnsResponse.authorities.addAll(dnsResponse.authorities);
                        dnsHandleResponse.dnsResponse.additionals.addAll(dnsResponse.additionals);
                        logger.info("[返回DNS查询结果]来源:DNS转发服务器,问题:{}, 答案:{}",question, dnsHandleResponse.dnsResponse.answers);
                        return true;
                    }
                }
            } catch (IOException e) {
                logger.error("[转发请求到递归DNS服务器失败]递归服务器IP:{},端口:{},查询请求:{}",dnsForwardServer.getIpv4(),dnsForwardServer.getPort(), Arrays.toString(dnsHandleRequest.dnsRequest.questions),e);
            }
        }
        return false;
    }

    /**网关DNS服务器*/
    private boolean getDNSResponseByGatewayIp(Question question, DNSHandleRequest dnsHandleRequest, DNSHandleResponse dnsHandleResponse) {
        // Every question that reaches this step is sent to the gateway on port 53. Any reply is
        // accepted whatever its rcode, and it is merged even when it carries no answers.
        try{
            DNSRequest dnsRequest = new DNSRequest(question);
            dnsRequest.header = dnsHandleRequest.dnsRequest.header.clone();
            DNSResponse dnsResponse = DNSServerUtil.sendDNSRequest(QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp, 53, dnsRequest);
            List<QueryRecord> queryRecordList = getQueryRecordList(question.qName, dnsResponse, dnsHandleRequest);
            for(QueryRecord queryRecord:queryRecordList){
                queryRecord.setHandleType(2);
                queryRecord.setHandlerIp(QuickDNSServerConfig.quickDNSConfigProperties.gatewayIp);
            }
            dnsHandleResponse.queryRecordList.addAll(queryRecordList);
            dnsHandleResponse.dnsResponse.answers.addAll(dnsResponse.answers);
            dnsHandleResponse.dnsResponse.authorities.addAll(dnsResponse.authorities);
            dnsHandleResponse.dnsResponse.additionals.addAll(dnsResponse.additionals);
            // The emptiness test is on the combined answers. If an earlier question already has
            // answers, the answer branch is logged even when the gateway returned none.
            if(dnsHandleResponse.dnsResponse.answers.isEmpty()){
                logger.info("[返回DNS查询结果]来源:网关,无直接答案,问题:{},认证资源:{},附加资源:{}",question,dnsHandleResponse.dnsResponse.authorities,dnsHandleResponse.dnsResponse.additionals);
            }else{
                logger.info("[返回DNS查询结果]来源:网关,问题:{},答案:{}", Arrays.toString(dnsResponse.questions), dnsHandleResponse.dnsResponse.answers);
            }
            return true;
        } catch (SocketTimeoutException e) {
            logger.warn("[超时异常]问题:{}",question);
        }catch (Exception e){
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            sw.append("问题:" + question + "\n");
            e.printStackTrace(new PrintWriter(sw));
            try {
                QuickHttp.connect("https://notify.example/quickdns")
                        .method(Request.Method.POST)
                        .setHeader("Title","转发请求到网关DNS服务器失败")
                        .requestBody(sw.toString())
                        .execute();
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**获取记录实体*/
    private List<QueryRecord> getQueryRecordList(String qName, DNSResponse dnsResponse, DNSHandleRequest dnsHandleRequest) {
        // Builds one record per question of dnsResponse whose name equals qName, ignoring case.
        // For forwarded replies these are the upstream's questions; for the block and local steps
        // they are the request's questions. rcode comes from dnsResponse's header, while
        // requestHeader is always the client's header.
        List<QueryRecord> queryRecordList = new ArrayList<>();
        for(Question question:dnsResponse.questions){
            if(question.qName.equalsIgnoreCase(qName)){
                QueryRecord queryRecord = new QueryRecord();
                queryRecord.setRequestIp(dnsHandleRequest.requestIp);
                queryRecord.setType(question.qType.name());
                queryRecord.setHost(question.qName);
                queryRecord.setRcode(dnsResponse.header.rcode.value);
                queryRecord.setRequestHeader(dnsHandleRequest.dnsRequest.header.toString());

                // Each section is filtered by getResourceRecordArray, so the counts cover matching
                // names only. Two A answers for the name plus one answer for another name give an
                // answerCount of 2.
                JSONArray array = getResourceRecordArray(question, dnsResponse.answers);
                queryRecord.setAnswerCount(array.size());
                queryRecord.setAnswer(array.toJSONString());

                array = getResourceRecordArray(question, dnsResponse.authorities);
                queryRecord.setAuthorityCount(array.size());
                queryRecord.setAuthority(array.toJSONString());

                array = getResourceRecordArray(question, dnsResponse.additionals);
                queryRecord.setAdditionalCount(array.size());
                queryRecord.setAdditional(array.toJSONString());

                queryRecordList.add(queryRecord);
            }
        }
        return queryRecordList;
    }

    /**获取资源记录数组*/
    private JSONArray getResourceRecordArray(Question question, List<ResourceRecord> resourceRecords) {
        // Each matching record becomes a JSON object with the type name under "qType" and the
        // formatted data under "data".
        JSONArray array = new JSONArray();
        for(ResourceRecord resourceRecord:resourceRecords){
            // Unlike the case-insensitive question match above, this is an exact comparison.
            // Records whose owner name differs only in case, or names another host, are not
            // included in the array.
            if(resourceRecord.qName.equals(question.qName)){
                JSONObject o = new JSONObject();
                o.put("qType",resourceRecord.qType.name());
                o.put("data",resourceRecord.RDATAFormat);
                array.add(o);
            }
        }
        return array;
    }
}
