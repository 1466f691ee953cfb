/*
 * Reads and writes the question section of a DNS message, and supplies the name and
 * character-string codecs that ResourceRecord reuses. On the read side, readQuestions calls
 * readQuestion once per header question, and each call takes a name, a type short and a class
 * short from the stream. A name that ends in a compression pointer is resolved from the whole raw
 * message by readOffsetDomain, which caches each resolved name by its start offset in a map shared
 * across one parse. On the write side, writeDomainName records where each name suffix was written
 * in a second map, so a later name with the same suffix ends in a two-byte pointer.
 */
package cn.lanrolin.quickdns.dns.domain.question;

import cn.lanrolin.quickdns.dns.DNSServerUtil;
import cn.lanrolin.quickdns.dns.domain.header.Header;
import cn.lanrolin.quickdns.dns.domain.question.constants.QCLASS;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.stream.DNSStream;
import cn.lanrolin.quickdns.util.BitUtil;
import cn.lanrolin.quickhttp.QuickHttp;
import cn.lanrolin.quickhttp.request.Request;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS查询字段
 */
public class Question {
    /**
     * Protected so that the ResourceRecord subclass logs through the same logger.
     */
    protected static Logger logger = LoggerFactory.getLogger(Question.class);

    /**
     * 查询域名
     * 该字段为可变长,所以此处以字符串形式显示
     */
    public String qName;

    /**
     * 查询类型
     */
    public QTYPE qType;

    /**
     * 查询协议类
     */
    public QCLASS qClass = QCLASS.IN;

    /**
     * Leaves qName and qType null until readQuestion fills them in.
     */
    public Question(){

    }

    /**
     * qClass keeps its default of IN.
     */
    public Question(String qName,QTYPE qType){
        this.qName = qName;
        this.qType = qType;
    }

    /**
     * Reads header.questionCount questions in order from the stream's current position. The same
     * offsetStringCache is passed to each call, so a pointer resolved in one question is reused by
     * later ones. A count of zero returns an empty array.
     */
    public static Question[] readQuestions(DNSStream dnsStream, Header header, byte[] rawData, Map<Integer,String> offsetStringCache)throws IOException{
        Question[] questions = new Question[header.questionCount];
        for(int i=0;i<questions.length;i++){
            questions[i] = readQuestion(dnsStream, rawData, offsetStringCache);
        }
        return questions;
    }

    /**
     * Writes name, then type, then class, the order readQuestion reads them back. The cache must
     * be the one used for the whole outgoing message so that pointer offsets stay valid.
     */
    public static void writeQuestion(DNSStream dnsStream, Question question, Map<String,Integer> offsetStringCache)throws IOException{
        writeDomainName(dnsStream, question.qName, offsetStringCache);
        dnsStream.writeShort(question.qType.value);
        dnsStream.writeShort(question.qClass.value);
    }

    public static void writeDomainName(DNSStream dnsStream,String domainName,Map<String,Integer> offsetStringCache)throws IOException{
        while(true){
            //先判断域名是否之前出现过
            if(offsetStringCache.containsKey(domainName)){
                //第1,2位为11,其后14位为偏移量
                dnsStream.writeShort(0xC000 | offsetStringCache.get(domainName));
                break;
            }
            //判断域名中是否还包含'.'
            if(domainName.contains(".")){
                String firstDomain = domainName.substring(0,domainName.indexOf("."));
                // Recorded before writing, so the stored offset is where this suffix's first
                // length byte lands.
                offsetStringCache.put(domainName, dnsStream.size());
                //写入当前字符串的长度值
                dnsStream.writeByte(firstDomain.length());
                //写入域名
                dnsStream.writeBytes(firstDomain);
                domainName = domainName.substring(firstDomain.length()+1);
            }else{
                // This is the last label, so the zero byte after it closes the name.
                offsetStringCache.put(domainName, dnsStream.size());
                //写入当前字符串的长度值
                dnsStream.writeByte(domainName.length());
                //写入域名
                dnsStream.writeBytes(domainName);
                //写入最后0
                dnsStream.writeByte(0);
                break;
            }
        }
    }

    /**
     * One length byte then the text, the layout that readCharacterString reads back.
     */
    public static void writeCharacterString(DNSStream dnsStream,String characterString)throws IOException{
        dnsStream.writeByte(characterString.length());
        dnsStream.writeBytes(characterString);
    }

    /**
     * 读取一个Question
     */
    protected static Question readQuestion(DNSStream dnsStream, byte[] rawData, Map<Integer, String> offsetStringCache)throws IOException {
        Question question = new Question();
        //读取域名
        question.qName = readDomainName(dnsStream, rawData, offsetStringCache);
        //读取qType
        short qTypeValue = dnsStream.readShort();
        question.qType = QTYPE.getQTYPE(qTypeValue);
        // An Unknown type only triggers a warning, and parsing continues.
        if(QTYPE.Unknown.equals(question.qType)){
            logger.warn("[不支持的QType类型]当前值:{}",qTypeValue);
        }
        //读取qClass
        int qClass = dnsStream.readShort();
        // The class short is always consumed, so the stream stays aligned with whatever follows.
        if(qClass == QCLASS.IN.value){
            question.qClass = QCLASS.IN;
        }
        return question;
    }

    /**
     * 读取域名
     */
    protected static String readDomainName(DNSStream dnsStream, byte[] rawData, Map<Integer, String> offsetStringCache) throws IOException {
        //调用栈帧判断，判断是否进入无限递归
        int stackTraceLength = Thread.currentThread().getStackTrace().length;
        // Guards against pointer chains that loop back on themselves, failing the parse with an
        // IOException instead of letting the stack grow until it overflows.
        if(stackTraceLength>=255){
            throw new IOException("DNS报文解析失败!递归栈帧超过255!");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first byte is read whole and value holds all eight bits. A pointer byte is therefore
        // nonzero and still enters the loop, while a zero byte means the root name and an empty
        // string is returned.
        int[] bits = BitUtil.getBitByte((byte) dnsStream.read());
        int value = BitUtil.getBitValue(bits, 0, 7);
        while(value != 0){
            //域名字节码
            if(bits[0] == 1&&bits[1] == 1){
                //外部=>读取指针=>返回该位置的字符串
                int[] secondBits = dnsStream.readBitByte();
                int[] pointerBits = new int[16];
                System.arraycopy(bits,0,pointerBits,0,8);
                System.arraycopy(secondBits,0,pointerBits,8,8);
                // Drops the two flag bits and keeps the 14-bit offset into rawData; for example,
                // the bytes C0 0C give offset 12, the inverse of the 0xC000 | offset encoding in
                // writeDomainName.
                int offset = BitUtil.getBitValue(pointerBits,2,15);


                //在本地缓存中寻找,若未找到则进行读取
                logger.trace("[外部-读取指针]{}",offset);
                // A pointer always ends the name, so the loop stops once the pointed-to text has
                // been appended.
                readOffsetDomain(baos, offset, rawData, offsetStringCache);
                break;
            }else if(bits[0] == 0&&bits[1] == 0){
                //域名字符/长度值标签
                //直接读取该字符长度即可
                for(int i=0;i<value;i++){
                    baos.write(dnsStream.readByte());
                }
                //读取下一个标签长度值
                bits = dnsStream.readBitByte();
                value = BitUtil.getBitValue(bits, 0, 7);
                //若后续仍有域名，则在两个标签之间添加"."
                if(value>0){
                    // A following pointer byte also counts as nonzero, so the dot is already in
                    // place before the pointer branch appends the rest.
                    baos.write('.');
                }
            }else{
                // The bit patterns 01 and 10 are rejected, which ends the parse.
                throw new IOException("域名字节最高两位不是00或者11,解析失败!当前值:"+value+",二进制位:"+ JSON.toJSONString(bits));
            }
        }
        // The collected label bytes are decoded together as UTF-8.
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * 读取字符串
     */
    public static String readCharacterString(DNSStream dnsStream)throws IOException{
        // The single length byte gives how many bytes follow, and those bytes are decoded as
        // UTF-8.
        int length = dnsStream.read();
        byte[] bytes = new byte[length];
        dnsStream.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 获取指定偏移量的域名
     * @param baos 字符串输出流
     * @param offset 偏移量
     * @param rawData 原始数据
     * @param offsetStringCache 缓存中的字符串列表
     */
    private static void readOffsetDomain(ByteArrayOutputStream baos, int offset, byte[] rawData, Map<Integer, String> offsetStringCache)throws IOException{
        //调用栈帧判断，判断是否进入无限递归
        int stackTraceLength = Thread.currentThread().getStackTrace().length;
        // Same guard as in readDomainName; this method is the one that recurses, once per nested
        // pointer.
        if(stackTraceLength>=255){
            throw new IOException("DNS报文解析失败!递归栈帧超过255!");
        }

        //若已在缓存中储存过则先直接写入
        if(offsetStringCache.containsKey(offset)){
            // Cached entries hold the fully resolved name that starts at that offset, so a hit
            // needs no further reading.
            baos.write(offsetStringCache.get(offset).getBytes(StandardCharsets.UTF_8));
            logger.trace("[返回缓存字符串]{}",offsetStringCache.get(offset));
            return;
        }
        ByteArrayOutputStream domainBaos = new ByteArrayOutputStream();

        // Kept because offset advances during the walk, while the cache entry is keyed by where
        // the name began.
        int startOffset = offset;
        // Every rawData index is bounds-checked before use, so an offset past the message end
        // throws IOException rather than ArrayIndexOutOfBoundsException.
        checkOffset(offset, rawData);
        int[] bits = BitUtil.getBitByte(rawData[offset]);
        int value = BitUtil.getBitValue(bits, 0, 7);

        // Example: rawData holding 7 example 3 com 0 at offset 16 writes "example" and moves to
        // 24. It then writes ".com", moves to 28, meets the zero byte and caches 16 ->
        // "example.com".
        while(value != 0){
            //域名字节码
            if(bits[0] == 1&&bits[1] == 1){
                //偏移后第2个字节的二进制位
                checkOffset(offset+1, rawData);
                int[] secondBits = BitUtil.getBitByte(rawData[offset+1]);

                int[] pointerBits = new int[16];
                System.arraycopy(bits,0,pointerBits,0,8);
                System.arraycopy(secondBits,0,pointerBits,8,8);
                int newOffset = BitUtil.getBitValue(pointerBits,2,15);
                logger.trace("[内部-读取指针]{}",newOffset);
                // Resolves into domainBaos rather than baos, so the string cached for startOffset
                // includes the nested pointer's text.
                readOffsetDomain(domainBaos, newOffset, rawData, offsetStringCache);
                break;
            }else if(bits[0] == 0&&bits[1] == 0){
                //域名字符/长度值标签
                //直接写入该字符
                if(offset+1+value>rawData.length){
                    throw new IOException("DNS报文解析失败!域名标签超出报文长度!偏移量:"+offset+",长度值:"+value);
                }
                domainBaos.write(rawData,offset+1,value);
                //偏移一个字节,到达下一个标签
                offset = offset+value+1;
            }else{
                throw new IOException("域名字节最高两位不是00或者11,解析失败!当前值:"+value+",二进制位:"+ JSON.toJSONString(bits));
            }
            //读取下一个标签长度值
            checkOffset(offset, rawData);
            bits = BitUtil.getBitByte(rawData[offset]);
            value = BitUtil.getBitValue(bits, 0, 7);
            //若后续仍有域名，则在两个标签之间添加"."
            if(value>0){
                domainBaos.write('.');
            }

            // Caps the assembled name at 512 bytes. When the cap is reached, the raw message is
            // logged in hex and sent in an HTTP POST, the loop stops, and the truncated name is
            // still cached and returned.
            if(domainBaos.size()>=512){
                logger.warn("[异常主机域名]原始报文:{}", DNSServerUtil.byteArrayToHex(rawData));
                QuickHttp.connect("https://alerts.example/dns")
                        .method(Request.Method.POST)
                        .setHeader("Title","异常主机域名")
                        .requestBody(DNSServerUtil.byteArrayToHex(rawData))
                        .execute();
                break;
            }
        }
        //写入输出流
        String cacheString = new String(domainBaos.toByteArray(), StandardCharsets.UTF_8);
        // Names reached through nested pointers are cached as well, so each distinct offset is
        // walked at most once per shared map.
        offsetStringCache.put(startOffset,cacheString);
        logger.trace("[放入字符串缓存]{},{}",startOffset,cacheString);
        domainBaos.writeTo(baos);
    }

    private static void checkOffset(int offset, byte[] rawData) throws IOException {
        // Valid offsets run from 0 to rawData.length - 1.
        if(offset<0||offset>=rawData.length){
            throw new IOException("DNS报文解析失败!偏移量超出报文长度!偏移量:"+offset+",报文长度:"+rawData.length);
        }
    }

    @Override
    public String toString() {
        return "{查询域名:"+qName+",查询类型:"+qType.name()+",查询协议类:"+qClass.name()+"}";
    }
}
