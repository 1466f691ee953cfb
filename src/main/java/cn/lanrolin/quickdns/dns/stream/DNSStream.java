/*
 * Combined binary reader and writer for DNS messages that extends DataInput and DataOutput. It
 * adds whole-array reads, bit-level reads and writes, line writing, an explicit flush, a size
 * query and access to the underlying output stream.
 */
package cn.lanrolin.quickdns.dns.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public interface DNSStream extends DataInput, DataOutput {
    int read()throws IOException;

    int read(byte[] b)throws IOException;

    int read(byte[] b,int offset,int length)throws IOException ;

    /**
     * 一次读取byte数组
     *
     * @param length 读取数量
     */
    byte[] readByteArray(int length)throws IOException;

    /**
     * 读取1byte,也就是8bit
     */
    int[] readBitByte()throws IOException;

    /**
     * 读取bit
     *
     * @param length 读取位数
     */
    int[] readBitByte(int length)throws IOException;

    DNSStream writeLine(String s)throws IOException;

    void writeBit(int[] bits)throws IOException;

    /**
     * 刷入数据流
     *
     * @throws IOException 操作失败
     */
    void flush()throws IOException;

    int size();

    /**
     * 获取原始输出流
     */
    OutputStream getRawOutputStream();
}
