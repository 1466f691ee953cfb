/*
 * Tests DNSPacket's reading and writing of DNS messages at the byte level: header flags read from
 * hex, round trips of built responses across all record sections, name compression at offsets
 * beyond 255, and rejection of malformed input with IOException. Packets come either from hex
 * through DNSServerUtil.hexToByteArray or from DNSResponse objects built in code. describe turns a
 * response into comparable strings, so a message written and read back can be checked field by
 * field.
 */
package cn.lanrolin.quickdns.dns.domain;

import static cn.lanrolin.quickdns.dns.DNSServerUtil.hexToByteArray;
import static org.junit.jupiter.api.Assertions.*;

import cn.lanrolin.quickdns.dns.domain.header.constant.*;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * DNS报文读写:头部标志位、各类资源记录往返、压缩指针、畸形报文
 */
class DNSPacketTest {
    /** 问题 a.test A IN */
    private static final String QUESTION = "016104746573740000010001";

    /** 标志位按 RFC 1035 的位置读出,写回得到同样的报文 */
    @ParameterizedTest(name = "flags {0}")
    @CsvSource({
            "8580, RESPONSE, STANDARD_QUERY, AUTHORITATIVE_ANSWER, NOT_TRUNCATE, RECURSIVE, CAN_RECURSIVE, SUCCESS",
            "8183, RESPONSE, STANDARD_QUERY, NOT_AUTHORITATIVE_ANSWER, NOT_TRUNCATE, RECURSIVE, CAN_RECURSIVE, NAME_ERROR",
            "8380, RESPONSE, STANDARD_QUERY, NOT_AUTHORITATIVE_ANSWER, TRUNCATE, RECURSIVE, CAN_RECURSIVE, SUCCESS",
            "0100, QUERY, STANDARD_QUERY, NOT_AUTHORITATIVE_ANSWER, NOT_TRUNCATE, RECURSIVE, CAN_NOT_RECURSIVE, SUCCESS",
            "1000, QUERY, SERVER_STATUS, NOT_AUTHORITATIVE_ANSWER, NOT_TRUNCATE, ITERATIVE, CAN_NOT_RECURSIVE, SUCCESS"})
    void headerFlagsFollowRfc1035(String flags, QR qr, OPCODE opcode, AA aa, TC tc, RD rd, RA ra, RCODE rcode) throws IOException {
        // A fixed id, the flags under test, counts giving one question, and QUESTION; the final 1
        // in the assertion checks the question count.
        byte[] raw = hexToByteArray("BEEF" + flags + "0001000000000000" + QUESTION);
        // Query rows are read as requests and response rows as responses, chosen by the QR column.
        boolean query = qr == QR.QUERY;
        DNSRequest request = query ? DNSPacket.readDNSRequest(raw) : null;
        DNSResponse response = query ? null : DNSPacket.readDNSResponse(raw);
        var h = query ? request.header : response.header;
        // All header fields in one list, so a mismatch shows every value at once.
        assertEquals(List.of(0xBEEF, qr, opcode, aa, tc, rd, ra, rcode, 1),
                List.of(h.id, h.qr, h.opcode, h.aa, h.tc, h.rd, h.ra, h.rcode, h.questionCount));
        byte[] written = query ? DNSPacket.writeDNSRequest(request) : DNSPacket.writeDNSResponse(response);
        // Writing must reproduce the exact bytes, which shows that no flag bit was lost or moved.
        assertArrayEquals(raw, written);
    }

    /** A/AAAA/CNAME/MX/TXT/SOA 写出再读回,各字段不变;SOA 的 RDLENGTH 正确,后续记录不错位 */
    @Test
    void recordsOfEachTypeRoundTrip() throws IOException {
        DNSResponse response = new DNSResponse(new DNSRequest(new Question("www.example.test", QTYPE.A)));
        response.header.id = 7;
        response.header.qr = QR.RESPONSE;
        // Only the first answer's TTL is set; the others keep their default, which describe
        // records as well.
        response.answer(new Question("www.example.test", QTYPE.A), "127.0.0.53").TTL = 86400;
        response.answer(new Question("www.example.test", QTYPE.AAAA), "0:0:0:0:0:0:0:1");
        response.answer(new Question("alias.example.test", QTYPE.CNAME), "www.example.test");
        // MX and SOA data are given as JSON text, which the writer turns into binary fields and
        // the reader turns back into JSON.
        response.answer(new Question("example.test", QTYPE.MX), "{\"preference\":10,\"exchange\":\"mail.example.test\"}");
        response.answer(new Question("example.test", QTYPE.TXT), "v=spf1 -all");
        response.authority(new Question("example.test", QTYPE.SOA), "{\"mname\":\"ns.other.test\",\"rname\":\"hostmaster.other.test\","
                + "\"serial\":1,\"refresh\":2,\"retry\":3,\"expire\":4,\"minimum\":300}");
        response.additional(new Question("ns.other.test", QTYPE.A), "127.0.0.2");
        // Taken before writing, so it reflects the records as built rather than as parsed.
        List<String> expected = describe(response);

        byte[] raw = DNSPacket.writeDNSResponse(response);
        DNSResponse read = DNSPacket.readDNSResponse(raw);
        assertEquals(expected, describe(read));
        // Counts 1, 5, 1, 1 are the single question, the five answers, one authority record and
        // one additional record.
        assertEquals(List.of(7, QR.RESPONSE, 1, 5, 1, 1), List.of(read.header.id, read.header.qr, read.header.questionCount,
                read.header.answerResourceRecordCount, read.header.authorityResourceRecordCount, read.header.additionalResourceRecordCount));
        // Writing the parsed message again gives identical bytes, so reading loses nothing the
        // writer uses.
        assertArrayEquals(raw, DNSPacket.writeDNSResponse(read));
    }

    /** 压缩指针的目标在 255 字节之后时,写出的是完整的 14 位偏移,读回得到原域名 */
    @Test
    void compressionPointersBeyondOffset255() throws IOException {
        Question question = new Question("q.example.test", QTYPE.TXT);
        DNSResponse response = new DNSResponse(new DNSRequest(question));
        // Three 200-character TXT answers push every later name past offset 255, which the
        // raw.length > 600 check confirms.
        for (char c = 'a'; c <= 'c'; c++) {
            response.answer(question, String.valueOf(c).repeat(200));
        }
        // target.far.test and far.test are repeated in the records below, so the writer can point
        // back to names already written beyond offset 255.
        response.answer(new Question("q.example.test", QTYPE.CNAME), "target.far.test");
        response.answer(new Question("target.far.test", QTYPE.A), "127.0.0.9");
        response.answer(new Question("far.test", QTYPE.CNAME), "target.far.test");
        List<String> expected = describe(response);

        byte[] raw = DNSPacket.writeDNSResponse(response);
        assertTrue(raw.length > 600);
        assertEquals(expected, describe(DNSPacket.readDNSResponse(raw)));
    }

    /** 畸形报文被拒绝:问题中途截断、标签最高两位为 01/10、指针越界或自指 */
    @Test
    void malformedPacketsAreRefused() {
        String header = "000101000001000000000000";
        byte[] full = hexToByteArray(header + QUESTION);
        // Every prefix from the bare 12-byte header up to one byte short of the full packet must
        // be refused.
        for (int n = 12; n < full.length; n++) {
            byte[] cut = Arrays.copyOf(full, n);
            assertThrows(IOException.class, () -> DNSPacket.readDNSRequest(cut), "cut at " + n);
        }
        // Each name is followed by type and class bytes, so only the name itself makes the packet
        // invalid.
        for (String name : List.of("4161", "8161", "C0FF", "C00C")) {
            assertThrows(IOException.class, () -> DNSPacket.readDNSRequest(hexToByteArray(header + name + "00010001")), name);
        }
        // The question is valid, so it is the answer record's data that must be refused.
        byte[] badRdata = hexToByteArray("000181800001000100000000" + QUESTION + "C00C0005000100000E100002C0F0");
        assertThrows(IOException.class, () -> DNSPacket.readDNSResponse(badRdata));
    }

    /** 各段记录的可比较描述,JSON 值按键排序 */
    private static List<String> describe(DNSResponse response) {
        List<String> list = new ArrayList<>();
        for (Question q : response.questions) {
            list.add("Q " + q.qName + " " + q.qType + " " + q.qClass);
        }
        // One string per section with records joined by " | ", so an empty section is an empty
        // string.
        for (List<ResourceRecord> section : List.of(response.answers, response.authorities, response.additionals)) {
            // JSON data is parsed into a TreeMap so key order does not affect the comparison.
            list.add(section.stream().map(r -> r.qName + " " + r.qType + " " + r.qClass + " " + r.TTL + " "
                    + (r.RDATAFormat.startsWith("{") ? new TreeMap<>(JSON.parseObject(r.RDATAFormat)) : r.RDATAFormat))
                    .collect(Collectors.joining(" | ")));
        }
        return list;
    }
}
