/*
 * Checks DNS record and forward-server input, reusing IPUtil parsing to tell IPv4 from IPv6 by
 * byte length and reporting each failure as IllegalArgumentException.
 */
package cn.lanrolin.quickdns.util;

import cn.lanrolin.quickdns.dns.domain.question.constants.QTYPE;
import cn.lanrolin.quickdns.entity.DNSForwardServer;
import cn.lanrolin.quickdns.entity.DNSRecord;

/**
 * 参数校验工具类,校验失败时抛出IllegalArgumentException
 */
public class ValidateUtil {

    /**
     * 校验DNS记录
     * 记录值不以"{"开头时按逗号拆分,逐项校验
     */
    public static void validateDNSRecord(DNSRecord dnsRecord){
        if(null == dnsRecord.getHost() || dnsRecord.getHost().trim().isEmpty()){
            throw new IllegalArgumentException("主机记录不能为空!");
        }
        QTYPE qType = QTYPE.getQTYPEByName(dnsRecord.getType());
        String value = dnsRecord.getValue();
        if(null == value || value.trim().isEmpty()){
            throw new IllegalArgumentException("记录值不能为空!");
        }
        String[] values = value.startsWith("{") ? new String[]{value} : value.split(",");
        for(String item:values){
            if(item.trim().isEmpty()){
                throw new IllegalArgumentException("记录值不能为空!当前值:"+value);
            }
            if(QTYPE.A == qType && ipLength(item) != 4){
                throw new IllegalArgumentException("A记录的值必须为IPv4地址!当前值:"+item);
            }
            if(QTYPE.AAAA == qType && ipLength(item) != 16){
                throw new IllegalArgumentException("AAAA记录的值必须为IPv6地址!当前值:"+item);
            }
        }
    }

    /**
     * 校验DNS转发服务器
     */
    public static void validateDNSForwardServer(DNSForwardServer dnsForwardServer){
        // A null address also fails here, because ipToBytes rejects null with the exception that
        // ipLength turns into 0.
        if(ipLength(dnsForwardServer.getIpv4()) != 4){
            throw new IllegalArgumentException("DNS转发服务器地址必须为IPv4地址!当前值:"+dnsForwardServer.getIpv4());
        }
        if(dnsForwardServer.getPort() < 1 || dnsForwardServer.getPort() > 65535){
            throw new IllegalArgumentException("DNS转发服务器端口必须在1-65535之间!当前值:"+dnsForwardServer.getPort());
        }
    }

    /**获取IP地址字节长度,不是IP地址时返回0*/
    private static int ipLength(String ip){
        try{
            // Any parse failure maps to 0, which matches neither 4 nor 16.
            return IPUtil.ipToBytes(ip).length;
        }catch (IllegalArgumentException e){
            return 0;
        }
    }
}
