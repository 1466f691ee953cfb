/*
 * Names the query/response bit of a DNS header and turns 0 or 1 back into a constant.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 查询/响应标志
 */
public enum QR {
    /**查询*/
    QUERY(0),
    /**响应*/
    RESPONSE(1);

    public int value;

    QR(int value){
        this.value = value;
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    public static QR getQR(int value){
        for(QR e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("QR值不支持!当前值:"+value);
    }
}
