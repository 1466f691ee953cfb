/*
 * Converts between bytes and int arrays of 0/1 bits, most significant bit first, and reads or
 * writes an unsigned value in an inclusive range of such an array. bytes2Bits and bits2Bytes undo
 * each other for arrays whose length is a multiple of 8. getBitValue and setBitValue use the same
 * bit order, so an in-range value written to a range reads back unchanged.
 */
package cn.lanrolin.quickdns.util;

public class BitUtil {

    /**
     * 获取byte的位,从高位到低位
     * @param b 数字字节
     * @return int[] 返回位列表
     * */
    public static int[] getBitByte(byte b) {
        int[] bits = new int[8];
        for (int i = 0; i < 8; i++) {
            // For i = 0 the mask is 128, so bit 7 lands at index 0, and byte 5 gives
            // [0,0,0,0,0,1,0,1]; the masks test only the low 8 bits, so byte -1 gives eight 1s.
            int n = 1 << (7 - i);
            int result = b & n;
            bits[i] = result == n ? 1 : 0;
        }
        return bits;
    }

    /**
     * 获取位中指定范围的值,从高位到低位
     * @param bits 位数组
     * @param startIndex 结果的起始索引 从0开始
     * @param endIndex 结果的结束索引 从0开始
     * @return int 返回指定范围的位的值
     * */
    public static int getBitValue(int[] bits, int startIndex, int endIndex) {
        if (startIndex < 0 || endIndex < 0) {
            throw new IllegalArgumentException("startIndex和endIndex必须大于0!");
        }
        if (startIndex > endIndex) {
            throw new IllegalArgumentException("startIndex必须小于等于end!");
        }
        //如果起始索引和结束索引相等,直接返回某一位的值即可
        if (startIndex == endIndex) {
            return bits[startIndex];
        }
        int v = 0;
        //偏移量 2^0,2^1...位最后的计算结果
        int length = endIndex - startIndex;
        for (int i = startIndex; i <= endIndex; i++) {
            // Entries must be 0 or 1; bits shift in from the left end of the range, so bits 1,0,1
            // at indexes 5..7 give length 2 and v = 4 | 0 | 1 = 5.
            v = v | bits[i] << (length - (i - startIndex));
        }
        if(v>(1<<(length+1))){
            StringBuilder builder = new StringBuilder();
            for(int b:bits){
                builder.append(b);
            }
            throw new IllegalArgumentException("数据解析失败!当前计算值:"+v+",当前数组:"+builder.toString()+",开始索引:"+startIndex+",结束索引:"+endIndex);
        }
        return v;
    }

    /**
     * 位数组转字节数组,默认从byte高位开始
     * @param bits 位数组
     * @return byte[] 返回字节数组
     * */
    public static byte[] bits2Bytes(int[] bits){
        if(bits.length%8!=0){
            throw new IllegalArgumentException("bit数组的长度必须为8的倍数!");
        }
        byte[] bytes = new byte[bits.length/8];
        for(int i=0;i<bytes.length;i++){
            byte b = 0;
            for(int j=0;j<8;j++){
                if(bits[i*8+j]==1){
                    // The compound assignment narrows to byte, so j = 0 sets the sign bit and
                    // [1,0,0,0,0,0,0,0] becomes -128.
                    b |= 1<<(7-j);
                }
            }
            bytes[i] = b;
        }
        return bytes;
    }

    /**
     * 将字节数组转为位
     * @param bytes 字节数组
     * @return int[] 返回位数组
     * */
    public static int[] bytes2Bits(byte[] bytes){
        int[] bits = new int[bytes.length*8];
        for(int i=0;i<bytes.length;i++){
            int[] aBits = getBitByte(bytes[i]);
            System.arraycopy(aBits,0,bits,i*8,8);
        }
        return bits;
    }

    /**
     * 给位数组对应范围位填充值
     * @param bits 位数组
     * @param startIndex 开始索引
     * @param endIndex 结束索引
     * @param value 值
     * */
    public static void setBitValue(int[] bits,int startIndex,int endIndex,int value){
        if (startIndex < 0 || endIndex < 0) {
            throw new IllegalArgumentException("startIndex和endIndex必须大于0!");
        }
        if (startIndex > endIndex) {
            throw new IllegalArgumentException("startIndex必须小于等于end!startIndex:"+startIndex+",endIndex:"+endIndex);
        }
        int length = endIndex - startIndex;
        // A range of length+1 bits holds values below 2^(length+1); for indexes 2..4 the limit is
        // 8, so 7 is accepted and 8 throws.
        if(value>=(1<<(length+1))){
            throw new IllegalArgumentException("value值必须小于指定位数长度!当前value值:"+value+",允许的最大值:"+((1<<(length+1))-1));
        }
        //如果起始索引和结束索引相等,直接设置该位的值
        if (startIndex == endIndex) {
            bits[startIndex] = value;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            // Each position takes the matching bit of value, with the high bit at startIndex, so
            // value 5 written into 5..7 gives 1,0,1.
            bits[i] = (value >> (length - (i - startIndex))) & 1;
        }
    }
}
