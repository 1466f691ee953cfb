package cn.lanrolin.quickdns.dns.domain.question.constants;

/**
 * 查询类型
 */
public enum QTYPE {
    /**IPv4地址*/
    A(1),
    /**权威域名服务器*/
    NS(2),
    /**邮件目的地(已废弃)*/
    MD(3),
    /**邮件转发器(已废弃)*/
    MF(4),
    /**规范名称*/
    CNAME(5),
    /**权威区域起始*/
    SOA(6),
    /**邮箱域名*/
    MB(7),
    /**邮件组成员*/
    MG(8),
    /**邮件重命名域名*/
    MR(9),
    /**空记录*/
    NULL(10),
    /**知名服务描述*/
    WKS(11),
    /**域名指针*/
    PTR(12),
    /**主机信息*/
    HINFO(13),
    /**邮箱信息*/
    MINFO(14),
    /**邮件交换*/
    MX(15),
    /**文本字符串*/
    TXT(16),
    /**IPv6地址*/
    AAAA(28),
    /**服务定位*/
    SRV(33),
    /**命名权威指针*/
    NAPTR(35),
    /**EDNS0伪记录*/
    OPT(41),
    /**委托签名者*/
    DS(43),
    /**资源记录签名*/
    RRSIG(46),
    /**下一个安全记录*/
    NSEC(47),
    /**DNS公钥*/
    DNSKEY(48),
    /**服务绑定*/
    SVCB(64),
    /**HTTPS服务绑定*/
    HTTPS(65),
    /**区域传送*/
    AXFR(252),
    /**所有记录*/
    ANY(255),
    /**证书颁发机构授权*/
    CAA(257),
    /**不支持的类型*/
    Unknown(0);

    public int value;

    QTYPE(int value){
        this.value = value;
    }

    /**根据类型值获取查询类型,不支持的类型值返回Unknown*/
    public static QTYPE getQTYPE(int value){
        for(QTYPE qType:values()){
            if(qType.value == value){
                return qType;
            }
        }
        return Unknown;
    }

    /**根据类型名称获取查询类型,不区分大小写*/
    public static QTYPE getQTYPEByName(String name){
        for(QTYPE qType:values()){
            if(qType != Unknown && qType.name().equalsIgnoreCase(name)){
                return qType;
            }
        }
        throw new IllegalArgumentException("DNS记录类型不支持!当前类型:"+name);
    }
}
