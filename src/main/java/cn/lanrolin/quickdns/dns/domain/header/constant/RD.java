/*
 * Names the recursion-desired bit of a DNS header and turns 0 or 1 back into a constant.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 期望递归标志
 */
public enum RD {
    /**迭代查询*/
    ITERATIVE(0),
    /**递归查询*/
    RECURSIVE(1);

    public int value;

    RD(int value){
        this.value = value;
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    public static RD getRD(int value){
        for(RD e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("RD值不支持!当前值:"+value);
    }
}
