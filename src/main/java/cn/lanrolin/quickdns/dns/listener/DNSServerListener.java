/*
 * Contract for turning one parsed DNS request, together with the UDP packet it arrived in, into a
 * DNS response.
 */
package cn.lanrolin.quickdns.dns.listener;

import cn.lanrolin.quickdns.dns.domain.DNSRequest;
import cn.lanrolin.quickdns.dns.domain.DNSResponse;

import java.io.IOException;
import java.net.DatagramPacket;

public interface DNSServerListener {
    /**
     * DNS处理逻辑是处理请求得到响应
     * */
    DNSResponse handle(DNSRequest request, DatagramPacket datagramPacket)throws IOException;
}
