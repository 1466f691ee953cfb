/*
 * Names the DNS response codes held in value and turns a numeric code back into a constant by
 * scanning them in declaration order.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 响应码
 */
public enum RCODE {
    /**没有错误*/
    SUCCESS(0),
    /**报文格式错误*/
    FORMAT_ERROR(1),
    /**服务器失败*/
    SERVER_FAILURE(2),
    /**域名不存在*/
    NAME_ERROR(3),
    /**查询类型不支持*/
    NOT_IMPLEMENTED(4),
    /**拒绝应答*/
    REFUSED(5),
    /**域名不应存在但存在*/
    YX_DOMAIN(6),
    /**资源记录集不应存在但存在*/
    YX_RRSET(7),
    /**资源记录集应存在但不存在*/
    NX_RRSET(8),
    /**服务器对该区域不是权威的*/
    NOT_AUTH(9),
    /**域名不在区域内*/
    NOT_ZONE(10);

    public int value;

    RCODE(int value){
        this.value = value;
    }

    /**
     * Only 0 through 10 resolve; e.g. getRCODE(11) throws IllegalArgumentException.
     */
    public static RCODE getRCODE(int value){
        for(RCODE e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("RCODE值不支持!当前值:"+value);
    }
}
