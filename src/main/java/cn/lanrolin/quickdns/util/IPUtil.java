/*
 * Parses IPv4 and IPv6 address literals into their 4- or 16-byte network-order form, and
 * classifies byte arrays as internal addresses. ipToBytes picks the IPv6 path when the text
 * contains a colon. That path strips a zone suffix, rewrites a trailing dotted IPv4 part into two
 * hex groups through the IPv4 parser, then expands the single allowed "::" into zero groups. Both
 * paths read each group through parseNumber, which bounds digit count and radix, and a malformed
 * input ends in IllegalArgumentException.
 */
package cn.lanrolin.quickdns.util;

/**
 * IP地址工具类
 * 只解析IP地址字面量,不进行域名解析
 */
public class IPUtil {

    /**
     * IP地址字符串转为字节数组
     * @param ip IPv4或IPv6地址,IPv6可带%网卡后缀或以IPv4结尾
     * @return byte[] IPv4返回4字节,IPv6返回16字节
     */
    public static byte[] ipToBytes(String ip){
        if(null == ip){
            throw new IllegalArgumentException("IP地址不能为空!");
        }
        return ip.contains(":") ? ipv6ToBytes(ip) : ipv4ToBytes(ip);
    }

    /**
     * 判断是否为内网地址(私有地址,回环地址,IPv6唯一本地地址和链路本地地址)
     * @param address IP地址字节数组
     */
    public static boolean internalIp(byte[] address){
        // The array must hold at least two bytes, because both leading bytes are read before the
        // length is checked. The masks turn signed bytes into 0-255.
        int b0 = address[0] & 0xFF;
        int b1 = address[1] & 0xFF;
        if(address.length == 4){
            return b0 == 10
                    || (b0 == 172 && b1 >= 16 && b1 <= 31)
                    || (b0 == 192 && b1 == 168)
                    || b0 == 127;
        }
        if(address.length == 16){
            //fc00::/7 与 fe80::/10
            if((b0 & 0xFE) == 0xFC || (b0 == 0xFE && (b1 & 0xC0) == 0x80)){
                return true;
            }
            //::1
            for(int i=0;i<15;i++){
                if(address[i] != 0){
                    return false;
                }
            }
            return address[15] == 1;
        }
        return false;
    }

    private static byte[] ipv4ToBytes(String ip){
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts whose last is
        // empty, and parseNumber rejects it.
        String[] parts = ip.split("\\.", -1);
        if(parts.length != 4){
            throw new IllegalArgumentException("IPv4地址格式错误!当前值:"+ip);
        }
        byte[] bytes = new byte[4];
        for(int i=0;i<4;i++){
            // At most three decimal digits are read, so "010" parses as 10, and "1000" is rejected
            // by length before the range check.
            int value = parseNumber(parts[i], 10, 3, ip);
            if(value > 255){
                throw new IllegalArgumentException("IPv4地址格式错误!当前值:"+ip);
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private static byte[] ipv6ToBytes(String ip){
        String address = ip;
        //去掉%网卡后缀
        if(address.contains("%")){
            address = address.substring(0, address.indexOf('%'));
        }
        //结尾的IPv4地址转为两组十六进制
        int last = address.lastIndexOf(':');
        if(address.indexOf('.', last) > 0){
            byte[] v4 = ipv4ToBytes(address.substring(last + 1));
            address = address.substring(0, last + 1)
                    + Integer.toHexString((v4[0] & 0xFF) << 8 | (v4[1] & 0xFF)) + ":"
                    + Integer.toHexString((v4[2] & 0xFF) << 8 | (v4[3] & 0xFF));
        }
        int index = address.indexOf("::");
        if(index != address.lastIndexOf("::")){
            throw new IllegalArgumentException("IPv6地址格式错误!当前值:"+ip);
        }
        String[] head, tail;
        if(index < 0){
            head = address.split(":", -1);
            tail = new String[0];
        }else{
            head = index == 0 ? new String[0] : address.substring(0, index).split(":", -1);
            tail = index + 2 == address.length() ? new String[0] : address.substring(index + 2).split(":", -1);
        }
        // Without "::" exactly eight groups are needed. With it at most seven are allowed, so "::"
        // always stands for at least one zero group.
        if(index < 0 ? head.length != 8 : head.length + tail.length > 7){
            throw new IllegalArgumentException("IPv6地址格式错误!当前值:"+ip);
        }
        byte[] bytes = new byte[16];
        for(int i=0;i<head.length+tail.length;i++){
            int value = parseNumber(i < head.length ? head[i] : tail[i - head.length], 16, 4, ip);
            // Tail groups are right-aligned. For "1::2", head ["1"] fills group 0 and tail ["2"]
            // lands at 8 - 1 + 0 = 7, which is bytes 14 and 15.
            int position = i < head.length ? i : 8 - tail.length + i - head.length;
            bytes[position * 2] = (byte) (value >> 8);
            bytes[position * 2 + 1] = (byte) value;
        }
        return bytes;
    }

    /**解析1到maxLength位的十进制或十六进制数字*/
    private static int parseNumber(String s, int radix, int maxLength, String ip){
        if(s.isEmpty() || s.length() > maxLength){
            throw new IllegalArgumentException("IP地址格式错误!当前值:"+ip);
        }
        int value = 0;
        for(char c:s.toCharArray()){
            // Digits are looked up without regard to case, and digit >= radix rejects a-f in
            // decimal. The length cap keeps values at most 999 or 0xFFFF; for example, "ff" in
            // radix 16 gives 15*16+15 = 255.
            int digit = "0123456789abcdef".indexOf(Character.toLowerCase(c));
            if(digit < 0 || digit >= radix){
                throw new IllegalArgumentException("IP地址格式错误!当前值:"+ip);
            }
            value = value * radix + digit;
        }
        return value;
    }
}
