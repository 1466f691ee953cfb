/*
 * Names the DNS header opcodes carried in value and turns a numeric opcode back into a constant by
 * scanning them.
 */
package cn.lanrolin.quickdns.dns.domain.header.constant;

/**
 * 操作码
 */
public enum OPCODE {
    /**标准查询*/
    STANDARD_QUERY(0),
    /**反向查询*/
    INVERSE_QUERY(1),
    /**服务器状态请求*/
    SERVER_STATUS(2),
    /**通知*/
    NOTIFY(4),
    /**动态更新*/
    UPDATE(5);

    public int value;

    OPCODE(int value){
        this.value = value;
    }

    /**
     * Only 0, 1, 2, 4 and 5 resolve; e.g. getOPCODE(3) throws IllegalArgumentException.
     */
    public static OPCODE getOPCODE(int value){
        for(OPCODE e:values()){
            if(e.value == value){
                return e;
            }
        }
        throw new IllegalArgumentException("OPCODE值不支持!当前值:"+value);
    }
}
