/*
 * Maps each question class constant to its numeric code; IN is 1.
 */
package cn.lanrolin.quickdns.dns.domain.question.constants;

/**
 * Class字段
 */
public enum QCLASS {
    /**
     * Internet
     */
    IN(1);

    public int value;

    QCLASS(int value){
        this.value = value;
    }
}
