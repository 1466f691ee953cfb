/*
 * Names the truncation bit of a DNS header and turns 0 or 1 back into a constant.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 截断标志
 */
public enum TC {
    /**未截断*/
    NOT_TRUNCATE(0),
    /**已截断*/
    TRUNCATE(1);

    public int value;

    TC(int value){
        this.value = value;
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    public static TC getTC(int value){
        for(TC e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("TC值不支持!当前值:"+value);
    }
}
