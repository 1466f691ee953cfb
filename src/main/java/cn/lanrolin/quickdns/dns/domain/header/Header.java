/*
 * Models the DNS message header: a 16-bit id, a 16-bit flag word split into enum-typed fields, and
 * four 16-bit section counts. getHeader parses it from a DNSStream, and writeHeader emits the same
 * layout in the same field order. The field defaults give a new Header id 0, all counts 0 and the
 * listed enum constants, which is what DNSPacket.writeDNSResponse writes when a response has no
 * header. clone returns an independent copy made through Java serialization.
 */
package cn.lanrolin.quickdns.dns.domain.header;

import cn.lanrolin.quickdns.dns.domain.header.constant.AA;
import cn.lanrolin.quickdns.dns.domain.header.constant.OPCODE;
import cn.lanrolin.quickdns.dns.domain.header.constant.QR;
import cn.lanrolin.quickdns.dns.domain.header.constant.RA;
import cn.lanrolin.quickdns.dns.domain.header.constant.RCODE;
import cn.lanrolin.quickdns.dns.domain.header.constant.RD;
import cn.lanrolin.quickdns.dns.domain.header.constant.TC;
import cn.lanrolin.quickdns.dns.stream.DNSStream;
import cn.lanrolin.quickdns.util.BitUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * DNS数据包头部信息
 */
public class Header implements Serializable, Cloneable {
    /**
     * 标识客户端程序identification,由客户端客户端设定,用于在收取DNS响应时进行识别
     */
    public int id;
    /**
     * 查询类型
     */
    public QR qr = QR.QUERY;
    /**
     * 操作码
     */
    public OPCODE opcode = OPCODE.STANDARD_QUERY;
    /**
     * 授权回答
     */
    public AA aa = AA.NOT_AUTHORITATIVE_ANSWER;
    /**
     * 截断
     */
    public TC tc = TC.NOT_TRUNCATE;
    /**
     * 客户端递归查询
     */
    public RD rd = RD.ITERATIVE;
    /**
     * 服务器端递归查询,递归查询是指当客户端发现域名服务器无法回答时,便要域名服务器去查询其他域名服务器并回复查询结果
     */
    public RA ra = RA.CAN_NOT_RECURSIVE;
    /**
     * 响应类型
     */
    public RCODE rcode = RCODE.SUCCESS;
    /**
     * 问题个数
     */
    public int questionCount;
    /**
     * 答案个数
     */
    public int answerResourceRecordCount;
    /**
     * 权威资源记录个数
     */
    public int authorityResourceRecordCount;
    /**
     * 附加资源记录个数
     */
    public int additionalResourceRecordCount;

    /**
     * Reads the fields in the order they sit in the message, so the stream must be at the
     * message's first byte. Counts come back as unsigned 16-bit values, from 0 to 65535.
     */
    public static Header getHeader(DNSStream dnsStream) throws IOException {
        Header header = new Header();
        header.id = dnsStream.readUnsignedShort();
        int[] bits = dnsStream.readBitByte();
        header.qr = QR.getQR(bits[0]);
        header.opcode = OPCODE.getOPCODE(BitUtil.getBitValue(bits, 1, 4));
        header.aa = AA.getAA(bits[5]);
        header.tc = TC.getTC(bits[6]);
        header.rd = RD.getRD(bits[7]);
        // The second flag byte holds RA in bit 0 and RCODE in bits 4 to 7. Bits 1 to 3 are ignored.
        bits = dnsStream.readBitByte();
        header.ra = RA.getRA(bits[0]);
        header.rcode = RCODE.getRCODE(BitUtil.getBitValue(bits, 4, 7));
        header.questionCount = dnsStream.readUnsignedShort();
        header.answerResourceRecordCount = dnsStream.readUnsignedShort();
        header.authorityResourceRecordCount = dnsStream.readUnsignedShort();
        header.additionalResourceRecordCount = dnsStream.readUnsignedShort();
        return header;
    }

    /**
     * Builds both flag bytes as one 16-entry bit array and sends it as a single short. RA sits at
     * index 8 and RCODE at 12 to 15, which is 8 past the positions getHeader reads them from in
     * the second flag byte.
     */
    public static void writeHeader(Header header, DNSStream dnsStream) throws IOException {
        dnsStream.writeShort(header.id);
        // One int per bit of the 16-bit flag word. Entries never set stay 0, so bits 9 to 11 are
        // always written as zero.
        int[] bits = new int[16];
        bits[0] = header.qr.value;
        BitUtil.setBitValue(bits, 1, 4, header.opcode.value);
        bits[5] = header.aa.value;
        bits[6] = header.tc.value;
        bits[7] = header.rd.value;
        bits[8] = header.ra.value;
        BitUtil.setBitValue(bits, 12, 15, header.rcode.value);
        dnsStream.writeShort(BitUtil.getBitValue(bits, 0, 15));
        // The counts are written as stored and are not checked against the sections that follow.
        dnsStream.writeShort(header.questionCount);
        dnsStream.writeShort(header.answerResourceRecordCount);
        dnsStream.writeShort(header.authorityResourceRecordCount);
        dnsStream.writeShort(header.additionalResourceRecordCount);
    }

    @Override
    public String toString() {
        return "{标识:" + id
                + ",查询类型:" + qr.name()
                + ",操作类型:" + opcode.name()
                + ",权威回答:" + aa.name()
                + ",截断:" + tc.name()
                + ",客户端递归查询:" + rd.name()
                + ",服务端递归查询:" + ra.name()
                + ",响应类型:" + rcode.name()
                + ",问题个数:" + questionCount
                + ",答案个数:" + answerResourceRecordCount
                + ",认证资源个数:" + authorityResourceRecordCount
                + ",附加资源个数:" + additionalResourceRecordCount
                + "}";
    }

    /**
     * Makes a deep copy by serializing this header to a byte buffer and reading it back, so
     * changing the copy's id or counts leaves the original untouched. Any failure, including a
     * field that cannot be serialized, is rethrown as an unchecked exception.
     */
    @Override
    public Header clone() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            // Closing the object stream before reading flushes its buffered data into baos;
            // without this, the byte array could be incomplete.
            oos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Enum fields come back as the same enum constants, so only the Header object and its
            // int values are new.
            Header header = (Header) ois.readObject();
            bais.close();
            return header;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
