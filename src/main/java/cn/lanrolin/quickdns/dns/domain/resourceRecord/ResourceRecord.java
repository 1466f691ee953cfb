/*
 * Extends the question layout with a TTL and RDATA to read and write DNS resource records. Reading
 * takes the name, type and class through readQuestion, then the TTL, an unsigned length and that
 * many data bytes, and turns the data into RDATAFormat text according to the type. Writing works
 * from RDATAFormat in the other direction. Because the length field comes before the data, each
 * branch first works out the encoded size with calculateDomainNameLength, which counts bytes the
 * same way writeDomainName emits them but leaves the cache untouched.
 */
package cn.lanrolin.quickdns.dns.domain.resourceRecord;

import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.stream.DNSStream;
import cn.lanrolin.quickdns.dns.stream.DNSStreamImpl;
import cn.lanrolin.quickdns.util.IPUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * 资源记录实体,前部分为查询数据
 */
public class ResourceRecord extends Question{
    /**
     * 缓存时间(秒)
     */
    public int TTL = 600;

    /**
     * 响应数据
     */
    public byte[] RDATA;

    /**
     * 响应数据的格式化格式 可以为 IP地址 主机名 文本字符串 SOA记录 MX记录 以及不支持格式化时的十六进制原始数据
     */
    public String RDATAFormat;

    /**
     * Copies only the question fields; TTL keeps 600 and RDATA stays null until set.
     */
    public ResourceRecord(Question question){
        qName = question.qName;
        qType = question.qType;
        qClass = question.qClass;
    }

    /**
     * 读取资源记录
     */
    public static ResourceRecord readResourceRecord(DNSStream dnsStream,byte[] rawData,Map<Integer, String> offsetStringCache)throws IOException {
        Question question = readQuestion(dnsStream, rawData, offsetStringCache);
        ResourceRecord resourceRecord = new ResourceRecord(question);
        //读取生存时间
        resourceRecord.TTL = dnsStream.readInt();
        //读取数据长度值

        int length = dnsStream.readUnsignedShort();
        //读取数据时使用无符号读取
        resourceRecord.RDATA = new byte[length];
        // Zero-length data leaves RDATAFormat null, which writeResourceRecord treats as raw data
        // and writes back as an empty field.
        if(length==0){
            return resourceRecord;
        }
        dnsStream.read(resourceRecord.RDATA,0,length);
        //读取响应数据
        ByteArrayInputStream bais = new ByteArrayInputStream(resourceRecord.RDATA);
        // The data is parsed from a separate stream over RDATA, so the main stream is already
        // positioned after this record. Pointer offsets inside names are still message-relative
        // and resolve against rawData.
        DNSStream rDataStream = new DNSStreamImpl(bais);
        switch(resourceRecord.qType){
            case TXT:
                resourceRecord.RDATAFormat = readCharacterString(rDataStream);
                break;
            case PTR:
            case NS:
            case CNAME:
                resourceRecord.RDATAFormat = Question.readDomainName(rDataStream, rawData, offsetStringCache);
                break;
            case A:
            case AAAA:
                //IPV4与IPV6的结果格式化处理
                String ip = InetAddress.getByAddress(resourceRecord.RDATA).toString();
                resourceRecord.RDATAFormat = ip.substring(ip.indexOf('/')+1).trim();
                break;
            case SOA:{
                // The five SOA counters follow the two names in this order, and the write branch
                // reads the same JSON keys back.
                JSONObject o = new JSONObject();
                o.put("mname",Question.readDomainName(rDataStream, rawData, offsetStringCache));
                o.put("rname",Question.readDomainName(rDataStream, rawData, offsetStringCache));
                o.put("serial",rDataStream.readInt());
                o.put("refresh",rDataStream.readInt());
                o.put("retry",rDataStream.readInt());
                o.put("expire",rDataStream.readInt());
                o.put("minimum",rDataStream.readInt());
                resourceRecord.RDATAFormat = o.toJSONString();
            }break;
            case MX:{
                JSONObject o = new JSONObject();
                o.put("preference",rDataStream.readShort());
                o.put("exchange",Question.readDomainName(rDataStream, rawData, offsetStringCache));
                resourceRecord.RDATAFormat = o.toJSONString();
            }break;
            default:{
                // The leading bracket marks unformatted data, and writeResourceRecord checks for
                // it to write RDATA unchanged.
                resourceRecord.RDATAFormat = "[" + DNSServerUtil.byteArrayToHex(resourceRecord.RDATA)+"]";
            }break;
        }
        return resourceRecord;
    }

    public static void writeResourceRecord(DNSStream dnsStream, ResourceRecord resourceRecord, Map<String,Integer> offsetStringCache)throws IOException{
        //写入问题域
        Question.writeQuestion(dnsStream, resourceRecord, offsetStringCache);
        //写入时间
        dnsStream.writeInt(resourceRecord.TTL);
        // Null or bracketed text means no formatting branch produced RDATAFormat, so the stored
        // RDATA bytes are written as they are.
        if(null==resourceRecord.RDATAFormat||resourceRecord.RDATAFormat.startsWith("[")){
            logger.warn("暂不支持格式化该DNS类型!当前DNS类型:"+resourceRecord.qType+",原始值:"+resourceRecord.RDATAFormat);
            dnsStream.writeShort(resourceRecord.RDATA.length);
            dnsStream.write(resourceRecord.RDATA);
            return;
        }
        //写入数据长度值
        switch(resourceRecord.qType){
            case TXT:{
                //计算该字段长度
                int rDataLength = 1+resourceRecord.RDATAFormat.length();
                dnsStream.writeShort(rDataLength);
                writeCharacterString(dnsStream,resourceRecord.RDATAFormat);
            }break;
            case PTR:
            case NS:
            case CNAME:{
                //计算该字段长度
                int rDataLength = calculateDomainNameLength(resourceRecord.RDATAFormat,offsetStringCache);
                dnsStream.writeShort(rDataLength);
                Question.writeDomainName(dnsStream,resourceRecord.RDATAFormat,offsetStringCache);
            }break;
            case A:
            case AAAA:{
                //IPV4与IPV6
                byte[] bytes = IPUtil.ipToBytes(resourceRecord.RDATAFormat);
                dnsStream.writeShort(bytes.length);
                dnsStream.write(bytes);
            }break;
            case SOA:{
                JSONObject o = JSON.parseObject(resourceRecord.RDATAFormat);
                //计算该字段长度(两个域名的长度加上5个int字段,共计5*4字节)
                int rDataLength = calculateDomainNameLength(o.getString("mname"),offsetStringCache);
                //mname写入后其各级后缀都会进入缓存,rname可能指向它们
                Map<String,Integer> mnameCache = new HashMap<>(offsetStringCache);
                for(String name = o.getString("mname"); !name.isEmpty(); name = name.contains(".") ? name.substring(name.indexOf(".")+1) : ""){
                    mnameCache.put(name, 0);
                }
                // Example on an empty cache: mname "ns1.example.com" counts 17. Rname
                // "admin.example.com" counts 6 for admin plus 2 for the pointer to "example.com",
                // so 8. With the 20 bytes of counters, the length is 45.
                rDataLength+=calculateDomainNameLength(o.getString("rname"),mnameCache);
                rDataLength+=20;
                dnsStream.writeShort(rDataLength);
                Question.writeDomainName(dnsStream,o.getString("mname"),offsetStringCache);
                Question.writeDomainName(dnsStream,o.getString("rname"),offsetStringCache);
                dnsStream.writeInt(o.getIntValue("serial"));
                dnsStream.writeInt(o.getIntValue("refresh"));
                dnsStream.writeInt(o.getIntValue("retry"));
                dnsStream.writeInt(o.getIntValue("expire"));
                dnsStream.writeInt(o.getIntValue("minimum"));
            }break;
            case MX:{
                JSONObject o = JSON.parseObject(resourceRecord.RDATAFormat);
                //计算该字段长度(域名长度加上short类型的preference字段2字节)
                int rDataLength = calculateDomainNameLength(o.getString("exchange"),offsetStringCache);
                rDataLength+=2;
                dnsStream.writeShort(rDataLength);
                // Preference is written before the exchange name, matching the read order.
                dnsStream.writeShort(o.getShort("preference"));
                Question.writeDomainName(dnsStream,o.getString("exchange"),offsetStringCache);
            }break;
            default:{
                // Reached by a type with no formatting branch here whose text is neither null nor
                // bracketed; the raw RDATA is written unchanged.
                dnsStream.writeShort(resourceRecord.RDATA.length);
                dnsStream.write(resourceRecord.RDATA);
            }break;
        }
    }

    /**
     * 计算域名字段的长度
     */
    private static int calculateDomainNameLength(String domainName,Map<String,Integer> offsetStringCache)throws IOException {
        int length = 0;
        // Mirrors writeDomainName step for step. With "example.com" cached, "mail.example.com"
        // counts 1+4 and then a 2-byte pointer, giving 7; with nothing cached it counts 5+8+5 =
        // 18.
        while(true){
            //先判断域名是否之前出现过
            if(offsetStringCache.containsKey(domainName)){
                //指针占用2字节
                length+=2;
                break;
            }
            //判断域名中是否还包含'.'
            if(domainName.contains(".")){
                String firstDomain = domainName.substring(0,domainName.indexOf("."));

                //长度值1字节加上当前标签长度
                length+=(1+firstDomain.length());
                domainName = domainName.substring(firstDomain.length()+1);
            }else{
                //长度值1字节加上当前标签长度以及结尾的0
                length+=1+domainName.length()+1;
                break;
            }
        }
        return length;
    }

    @Override
    public String toString() {
        return "{查询域名:"+qName+",查询类型:"+qType.name()+",查询协议类:"+qClass.name()+",缓存时间(秒):"+TTL+",数据:"+ RDATAFormat+"}";
    }
}
