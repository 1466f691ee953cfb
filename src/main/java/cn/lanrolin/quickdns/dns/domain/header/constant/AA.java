/*
 * Maps the DNS header's authoritative-answer bit to named constants and back, by a linear search
 * over the values.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 授权回答标志
 */
public enum AA {
    /**非权威回答*/
    NOT_AUTHORITATIVE_ANSWER(0),
    /**权威回答*/
    AUTHORITATIVE_ANSWER(1);

    public int value;

    AA(int value){
        this.value = value;
    }

    /**
     * Any value other than 0 or 1 throws IllegalArgumentException.
     */
    public static AA getAA(int value){
        for(AA e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("AA值不支持!当前值:"+value);
    }
}
