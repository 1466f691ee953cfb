/*
 * Provides hex conversion, PTR name building and forwarding of a DNSRequest to an upstream server.
 * sendDNSRequest rewrites PTR questions and sends through doSendDNSRequest. When recursion is
 * requested and the reply has no answers, it follows NS or SOA referrals until answers arrive, no
 * referral remains, or a target repeats. doSendDNSRequest performs one exchange with per-attempt
 * timeouts and retries, and discards replies whose transaction ID differs.
 * searchIpFromResourceRecord turns referral names into glue A addresses.
 */
package cn.lanrolin.quickdns.dns;

import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.dns.domain.DNSPacket;
import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.dns.domain.header.constant.RA;
import cn.lanrolin.quickdns.dns.domain.header.constant.RD;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSServerUtil {
    private static Logger logger = LoggerFactory.getLogger(DNSServerUtil.class);
    
    /**
     * Each byte is masked to 0..255 and left-padded to two digits, so {0x0A, 0xFF} gives "0AFF";
     * null or empty input returns the text "null", not a null reference.
     */
    public static String byteArrayToHex(byte[] bytes) {
        if(null==bytes||bytes.length==0) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Two hex digits are read per byte without validation, so "0aff" gives {10, -1}; an odd-length
     * string loses its last digit, and null or empty input returns null.
     */
    public static byte[] hexToByteArray(String hex){
        if(null==hex||hex.isEmpty()){
            return null;
        }
        byte[] result=new byte[hex.length()/2];
        for(int i=0,j=0;j<result.length;j++){
            result[j]=(byte)Integer.parseInt(hex.substring(i,i+2),16);
            i+=2;
        }
        return result;
    }

    public static String reversePTR(String host){
        if(host.toLowerCase().endsWith("in-addr.arpa")){
            return host;
        }
        if(host.contains(":")){
            throw new IllegalArgumentException("暂不支持IPv6的PTR记录查询!");
        }
        String[] tokens = host.split("\\.");
        StringBuilder hostBuilder = new StringBuilder();
        for (int i = tokens.length - 1; i >= 0; i--) {
            hostBuilder.append(tokens[i]+".");
        }
        hostBuilder.append("in-addr.arpa");
        return hostBuilder.toString();
    }

    /**
     * 发送 DNS 请求获取 DNS 响应
     * @param ip ip地址
     * @param port 端口
     * */
    public static DNSResponse sendDNSRequest(String ip,int port, DNSRequest dnsRequest) throws IOException {
        // The request is changed in place: each PTR question's name is converted and the request
        // header's ra is set, and the caller and every later referral hop see these changes.
        for(Question question:dnsRequest.questions){
            if(QTYPE.PTR.equals(question.qType)){
                dnsRequest.header.ra = RA.CAN_RECURSIVE;
                question.qName = reversePTR(question.qName);
            }
        }
        DNSResponse dnsResponse = doSendDNSRequest(ip,port,dnsRequest);
        if(dnsRequest.header.rd.equals(RD.ITERATIVE)){
            return dnsResponse;
        }
        // Every forwarding target already tried is kept here in lower case, so a repeated target
        // ends the walk. A null target is recorded too, so a second null also stops it.
        Set<String> visitedForwardIps = new HashSet<>();
        while (RD.RECURSIVE.equals(dnsRequest.header.rd) && dnsResponse.answers.isEmpty()) {
            List<ResourceRecord> resourceRecordList = new ArrayList<>();
            resourceRecordList.addAll(dnsResponse.authorities);
            resourceRecordList.addAll(dnsResponse.additionals);
            // Only NS and SOA records count as referrals; if neither is present, the walk stops
            // and the empty reply is returned.
            long count = resourceRecordList.stream().filter(resourceRecord -> resourceRecord.qType.equals(QTYPE.NS) || resourceRecord.qType.equals(QTYPE.SOA)).count();
            if (count == 0) {
                break;
            }
            String forwardIp = null;
            // The first NS or SOA in list order wins, and authorities come before additionals. An
            // NS name is swapped for its glue A address when one exists; otherwise the bare name
            // is used as the next host. For SOA, RDATAFormat is parsed as JSON and its mname is
            // used.
            for (ResourceRecord resourceRecord : resourceRecordList) {
                if(QTYPE.NS.equals(resourceRecord.qType)) {
                    forwardIp = searchIpFromResourceRecord(resourceRecord.RDATAFormat,resourceRecordList);
                    break;
                }
                if(QTYPE.SOA.equals(resourceRecord.qType)){
                    JSONObject o = JSON.parseObject(resourceRecord.RDATAFormat);
                    forwardIp = searchIpFromResourceRecord(o.getString("mname"),resourceRecordList);
                    break;
                }
            }
            if(!visitedForwardIps.add(null==forwardIp?null:forwardIp.toLowerCase())){
                logger.warn("[两次递归查询转发地址相同]递归查询失败!");
                break;
            }
            logger.info("[递归查询]问题:{},转发地址:{}",Arrays.toString(dnsRequest.questions),forwardIp);
            // Referral hops always use port 53, whatever port the first query used.
            dnsResponse = doSendDNSRequest(forwardIp, 53, dnsRequest);
        }
        // The returned ra depends only on whether answers were obtained and overrides the
        // upstream's flag.
        if(dnsResponse.answers.isEmpty()) {
            dnsResponse.header.ra = RA.CAN_NOT_RECURSIVE;
        }else{
            dnsResponse.header.ra = RA.CAN_RECURSIVE;
        }
        return dnsResponse;
    }

    private static DNSResponse doSendDNSRequest(String ip,int port, DNSRequest dnsRequest) throws IOException {
        // Each attempt uses a fresh socket with its own timeout, and only SocketTimeoutException
        // leads to another attempt. With 3 retries and a 2-second timeout, a silent server is
        // given up after about 6 seconds; with 0 retries, the timeout is thrown without sending
        // anything.
        for(int i=1;i<=QuickDNSServerConfig.quickDNSConfigProperties.dnsQueryForwardRetryTimes;i++){
            try(DatagramSocket datagramSocket = new DatagramSocket()){
                byte[] dnsRequestBytes = DNSPacket.writeDNSRequest(dnsRequest);
                datagramSocket.setReuseAddress(true);
                datagramSocket.setSoTimeout(QuickDNSServerConfig.quickDNSConfigProperties.dnsQueryTimeoutSeconds * 1000);
                DatagramPacket datagramPacket = new DatagramPacket(dnsRequestBytes,dnsRequestBytes.length);
                datagramSocket.connect(new InetSocketAddress(ip, port));
                datagramSocket.send(datagramPacket);

                byte[] data = new byte[512];
                datagramPacket = new DatagramPacket(data,data.length);
                do {
                    // receive shrinks the length to the datagram it got, so the length is reset
                    // before each call. Each wait gets the full timeout, so stray replies with a
                    // mismatched ID extend the total time.
                    datagramPacket.setLength(data.length);
                    datagramSocket.receive(datagramPacket);
                } while (!hasSameTransactionId(dnsRequestBytes, data, datagramPacket.getLength()));
                byte[] trimData = new byte[datagramPacket.getLength()];
                System.arraycopy(data,0, trimData, 0, trimData.length);
                datagramPacket.setData(trimData);

                return DNSPacket.readDNSResponse(datagramPacket.getData());
            }catch (SocketTimeoutException e){
                logger.debug("[DNS查询超时]重试{}/{}次,DNS:{},问题:{}",i,QuickDNSServerConfig.quickDNSConfigProperties.dnsQueryForwardRetryTimes,ip,Arrays.toString(dnsRequest.questions));
            }
        }
        throw new SocketTimeoutException("DNS查询超时!DNS:"+ip+",问题:"+Arrays.toString(dnsRequest.questions));
    }

    /**
     * The first two bytes of a DNS message are its transaction ID, and both messages need at least
     * two bytes to match.
     */
    private static boolean hasSameTransactionId(byte[] request, byte[] response, int responseLength) {
        return request.length >= 2 && responseLength >= 2
                && request[0] == response[0] && request[1] == response[1];
    }

    /**
     * 从资源记录中查找地址对应的A记录IP,找不到则返回原地址
     * */
    private static String searchIpFromResourceRecord(String address, List<ResourceRecord> resourceRecordList) {
        // The first A record whose name matches ignoring case wins, and its RDATAFormat is
        // returned as the address.
        for(ResourceRecord resourceRecord:resourceRecordList){
            if(resourceRecord.qType.equals(QTYPE.A)&&resourceRecord.qName.equalsIgnoreCase(address)){
                return resourceRecord.RDATAFormat;
            }
        }
        return address;
    }
}
