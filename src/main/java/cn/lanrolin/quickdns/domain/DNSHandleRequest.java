/*
 * Pairs a parsed DNS request with its sender's address string.
 */
package cn.lanrolin.quickdns.domain;

import cn.lanrolin.quickdns.dns.domain.DNSRequest;

public class DNSHandleRequest {
    public DNSRequest dnsRequest;
    public String requestIp;
}
