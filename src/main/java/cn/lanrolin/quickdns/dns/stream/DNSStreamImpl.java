/*
 * Wraps either an input or an output stream in big-endian Data streams and exposes them through
 * DNSStream, adding byte-array, bit-level and CRLF line helpers. A stream built from an
 * InputStream leaves dos and outputStream null, and one built from an OutputStream leaves dis
 * null, so calling a method of the other direction throws NullPointerException. Bit reads and
 * writes go through BitUtil, which converts between bytes and int arrays.
 */
package cn.lanrolin.quickdns.dns.stream;

import cn.lanrolin.quickdns.util.BitUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * DNS数据流,大端字节序
 * 以输入流构造时只能读取,以输出流构造时只能写入
 */
public class DNSStreamImpl implements DNSStream {
    /**输入流*/
    private DataInputStream dis;

    /**输出流*/
    private DataOutputStream dos;

    /**原始输出流*/
    private OutputStream outputStream;

    public DNSStreamImpl(InputStream inputStream){
        // Only dis is set here, so every write method needs the other constructor.
        this.dis = new DataInputStream(inputStream);
    }

    public DNSStreamImpl(OutputStream outputStream){
        // Keeps the raw stream so getRawOutputStream can hand it back unwrapped.
        this.outputStream = outputStream;
        this.dos = new DataOutputStream(outputStream);
    }

    @Override
    public int read() throws IOException {
        // Returns -1 at end of stream instead of throwing.
        return dis.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // May fill fewer than b.length bytes; returns the count read or -1 at end of stream.
        return dis.read(b);
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        return dis.read(b, offset, length);
    }

    @Override
    public byte[] readByteArray(int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until length bytes arrive and throws EOFException if the stream ends
        // first.
        dis.readFully(bytes);
        return bytes;
    }

    @Override
    public int[] readBitByte() throws IOException {
        // Reads exactly one byte, throwing EOFException at end of stream, and lets BitUtil split
        // it.
        return BitUtil.getBitByte(dis.readByte());
    }

    @Override
    public int[] readBitByte(int length) throws IOException {
        // Rounds the bit count up to whole bytes, e.g. length 12 reads (12 + 7) / 8 = 2 bytes,
        // then copies the first 12 entries of BitUtil's result.
        int[] bits = BitUtil.bytes2Bits(readByteArray((length + 7) / 8));
        int[] result = new int[length];
        System.arraycopy(bits, 0, result, 0, length);
        return result;
    }

    @Override
    public DNSStream writeLine(String s) throws IOException {
        // Encodes as UTF-8 and appends CR LF, e.g. "OK" writes four bytes.
        dos.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public void writeBit(int[] bits) throws IOException {
        dos.write(BitUtil.bits2Bytes(bits));
    }

    @Override
    public void flush() throws IOException {
        // DataOutputStream.flush also flushes the wrapped stream.
        dos.flush();
    }

    @Override
    public int size() {
        // Counts bytes written through dos since construction; bytes written straight to the raw
        // stream are not included.
        return dos.size();
    }

    @Override
    public OutputStream getRawOutputStream() {
        // Null for a stream built from an InputStream.
        return outputStream;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        dis.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        dis.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        // May skip fewer than n bytes and returns the number actually skipped.
        return dis.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return dis.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dis.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dis.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return dis.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return dis.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return dis.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return dis.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return dis.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return dis.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return dis.readDouble();
    }

    @Override
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException {
        // The annotation silences the deprecation warning for DataInputStream.readLine, which maps
        // each byte to one char without decoding.
        return dis.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        // Expects a two-byte length prefix followed by modified UTF-8, as writeUTF produces.
        return dis.readUTF();
    }

    @Override
    public void write(int b) throws IOException {
        dos.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        dos.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        dos.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        dos.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        dos.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        // Writes the low 16 bits big-endian, e.g. 53 becomes the bytes 0x00 0x35.
        dos.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        dos.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        dos.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        dos.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        dos.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        dos.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        // Writes only the low byte of each char, unlike the UTF-8 of writeLine.
        dos.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        // Writes two bytes per char, high byte first.
        dos.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // Prefixes a two-byte length and throws UTFDataFormatException if the encoded text exceeds
        // 65535 bytes.
        dos.writeUTF(s);
    }
}
