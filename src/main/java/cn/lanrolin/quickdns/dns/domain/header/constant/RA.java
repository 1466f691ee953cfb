/*
 * Names the recursion-available bit of a DNS header and turns 0 or 1 back into a constant.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 可用递归标志
 */
public enum RA {
    /**服务器不支持递归查询*/
    CAN_NOT_RECURSIVE(0),
    /**服务器支持递归查询*/
    CAN_RECURSIVE(1);

    public int value;

    RA(int value){
        this.value = value;
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    public static RA getRA(int value){
        for(RA e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("RA值不支持!当前值:"+value);
    }
}
