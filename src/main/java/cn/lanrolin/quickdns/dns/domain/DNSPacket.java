/*
 * Converts between raw DNS message bytes and DNSRequest or DNSResponse objects, one static call
 * per direction. Reading wraps the byte array in a DNSStreamImpl and consumes it strictly in
 * message order: the header, then the questions, then (for responses) the answer, authority and
 * additional records, with the header's counts deciding how many of each are read. Writing follows
 * the same order into a growing byte buffer. Within one call, a single offset/string map is handed
 * to every question and record routine, so anything one of them stores is visible to the ones
 * after it; each packet gets a new map.
 */
package cn.lanrolin.quickdns.dns.domain;

import cn.lanrolin.quickdns.dns.domain.header.Header;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;
import cn.lanrolin.quickdns.dns.stream.DNSStream;
import cn.lanrolin.quickdns.dns.stream.DNSStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * DNS数据包读写
 */
public class DNSPacket {
    /**
     * The input array is kept as rawBytes after parsing, and the same array is also passed to the
     * question reader alongside the stream.
     */
    public static DNSRequest readDNSRequest(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DNSStream dnsStream = new DNSStreamImpl(bais);

        //读取头部信息
        Header header = Header.getHeader(dnsStream);

        //读取请求
        Map<Integer, String> offsetStringCache = new HashMap<>();
        Question[] questions = Question.readQuestions(dnsStream, header, data, offsetStringCache);

        //组装返回数据
        DNSRequest dnsRequest = new DNSRequest();
        dnsRequest.header = header;
        dnsRequest.questions = questions;
        dnsRequest.rawBytes = data;
        return dnsRequest;
    }

    public static DNSResponse readDNSResponse(byte[] data) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DNSStream dnsStream = new DNSStreamImpl(bais);

        //读取头部信息
        Header header = Header.getHeader(dnsStream);

        //读取请求
        Map<Integer, String> offsetStringCache = new HashMap<>();
        Question[] questions = Question.readQuestions(dnsStream, header, data, offsetStringCache);

        //组装返回数据
        DNSResponse dnsResponse = new DNSResponse();
        dnsResponse.header = header;
        dnsResponse.questions = questions;
        // Records are read only if bytes remain after the questions, so a packet that ends there
        // yields empty record lists even when the header counts are non-zero.
        if(bais.available()>0){
            // The three loops must run in this order because each record read continues from where
            // the previous one stopped in the stream.
            for (int i = 0; i < header.answerResourceRecordCount; i++) {
                dnsResponse.answers.add(ResourceRecord.readResourceRecord(dnsStream, data, offsetStringCache));
            }
            for (int i = 0; i < header.authorityResourceRecordCount; i++) {
                dnsResponse.authorities.add(ResourceRecord.readResourceRecord(dnsStream, data, offsetStringCache));
            }
            for (int i = 0; i < header.additionalResourceRecordCount; i++) {
                dnsResponse.additionals.add(ResourceRecord.readResourceRecord(dnsStream, data, offsetStringCache));
            }
        }
        dnsResponse.rawBytes = data;
        return dnsResponse;
    }

    public static byte[] writeDNSRequest(DNSRequest dnsRequest) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DNSStream dnsStream = new DNSStreamImpl(baos);

        //写入头部信息
        Header.writeHeader(dnsRequest.header, dnsStream);

        //写入请求
        Map<String,Integer> offsetStringCache = new HashMap<>();
        // The header is written exactly as held, so its questionCount is not derived from this
        // array here.
        for(Question question:dnsRequest.questions){
            Question.writeQuestion(dnsStream, question, offsetStringCache);
        }

        return baos.toByteArray();
    }

    public static byte[] writeDNSResponse(DNSResponse dnsResponse) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DNSStream dnsStream = new DNSStreamImpl(baos);

        //写入头部信息
        if(null==dnsResponse.header){
            dnsResponse.header = new Header();
        }
        // The record counts are taken from the list sizes so the header agrees with the sections
        // that follow. This changes the caller's Header object, which DNSResponse(DNSRequest)
        // shares with the request.
        dnsResponse.header.answerResourceRecordCount = dnsResponse.answers.size();
        dnsResponse.header.authorityResourceRecordCount = dnsResponse.authorities.size();
        dnsResponse.header.additionalResourceRecordCount = dnsResponse.additionals.size();
        Header.writeHeader(dnsResponse.header, dnsStream);

        //写入请求
        Map<String,Integer> offsetStringCache = new HashMap<>();
        for(Question question:dnsResponse.questions){
            Question.writeQuestion(dnsStream, question, offsetStringCache);
        }

        //写入资源记录
        for(ResourceRecord answer:dnsResponse.answers){
            ResourceRecord.writeResourceRecord(dnsStream, answer, offsetStringCache);
        }

        //写入授权记录
        for(ResourceRecord authority:dnsResponse.authorities){
            ResourceRecord.writeResourceRecord(dnsStream, authority, offsetStringCache);
        }

        //写入附加信息
        for(ResourceRecord additional:dnsResponse.additionals){
            ResourceRecord.writeResourceRecord(dnsStream, additional, offsetStringCache);
        }
        return baos.toByteArray();
    }
}
