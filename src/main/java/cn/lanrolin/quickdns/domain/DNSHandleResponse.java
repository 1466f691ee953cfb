/*
 * Holds the DNS response under construction alongside the query records gathered for it; both
 * fields start as empty instances.
 */
package cn.lanrolin.quickdns.domain;

import cn.lanrolin.quickdns.dns.domain.DNSResponse;
import cn.lanrolin.quickdns.entity.QueryRecord;

import java.util.ArrayList;
import java.util.List;

public class DNSHandleResponse {
    public DNSResponse dnsResponse = new DNSResponse();
    public List<QueryRecord> queryRecordList = new ArrayList<>();
}
