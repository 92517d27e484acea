/*
 * Reads and writes the big-endian integers, flags and length-prefixed strings of the document and
 * recording format, counting every byte moved. The static get* helpers build byte arrays that
 * callers can join with concat before writing. The write* methods all go through writeBytes and
 * the read* methods through readBytes, so byte_count sums both directions. out or in must be set
 * before the matching calls. The encoding that string calls use can be carried in the stream with
 * writeEncoding and readEncoding.
 */
package cello.lascaux;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The byte format of the documents and animation records: integers big-endian, IntN is N bytes,
 * Bool1 one byte 0/1, a string its byte length as Int2 followed by its bytes in encoding. Every
 * read and write adds its bytes to byte_count.
 */
class IOFunctions {

    /**
     * Running total of bytes read plus bytes written; nothing here resets it.
     */
    int byte_count = 0;
    // Text encoding; a document carries it in its header (writeEncoding / readEncoding).
    String encoding = "UTF-8";
    InputStream in;
    OutputStream out;

    /**
     * Only the low 16 bits are kept: 70000 gives the bytes of 4464.
     */
    static byte[] getInt2(int i) {
        return new byte[]{ (byte)(i >> 8), (byte)i };
    }

    static byte[] getInt3(int i) {
        return new byte[]{ (byte)(i >> 16), (byte)(i >> 8), (byte)i };
    }

    static byte[] getInt4(int i) {
        return new byte[]{ (byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i };
    }

    /**
     * Values below 128 take one byte; larger ones (up to 0x7fff) two bytes, high byte first,
     * with the top bit of the first byte set: 300 gives 0x81 0x2C.
     */
    static byte[] getGrowInt2(int i) {
        // The two-byte form keeps bits 0 to 14 only, so negative values and values over 0x7fff
        // lose their higher bits.
        if (i >= 0 && i < 128) return new byte[]{ (byte)i };
        return new byte[]{ (byte)(0x80 | (i >> 8) & 0x7f), (byte)i };
    }

    /**
     * The concat overloads always allocate a new array and leave their inputs unchanged.
     */
    static byte[] concat(byte[] a, byte b) {
        byte[] r = new byte[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = b;
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] concat(byte[] a, byte[] b, byte c) {
        return concat(concat(a, b), c);
    }

    /**
     * The bytes writeString(s) writes: the length as Int2, then the text in encoding.
     */
    byte[] getStringBytes(String s) {
        // The length counts encoded bytes, not characters, so readString can read exactly that
        // many back. In UTF-8, "é" has a length of 2.
        byte[] b = s.getBytes(Charset.forName(encoding));
        return concat(getInt2(b.length), b);
    }

    void writeBytes(byte[] b) throws IOException {
        // If write throws, byte_count is not increased.
        out.write(b);
        byte_count += b.length;
    }

    void writeInt1(int i) throws IOException {
        writeBytes(new byte[]{ (byte)i });
    }

    void writeInt2(int i) throws IOException {
        writeBytes(getInt2(i));
    }

    void writeInt3(int i) throws IOException {
        writeBytes(getInt3(i));
    }

    void writeInt4(int i) throws IOException {
        writeBytes(getInt4(i));
    }

    void writeBool1(boolean b) throws IOException {
        writeInt1(b ? 1 : 0);
    }

    void writeString(String s) throws IOException {
        writeBytes(getStringBytes(s));
    }

    /**
     * The encoding's name as a string, its name spelled in ASCII.
     */
    void writeEncoding() throws IOException {
        // Written like a string but always in ASCII, so a reader can decode the name before it
        // knows the encoding.
        byte[] b = encoding.getBytes("US-ASCII");
        writeInt2(b.length);
        writeBytes(b);
    }

    /**
     * Reads exactly n bytes, or throws EOFException when the stream ends first.
     */
    byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        int i = 0;
        while (i < n) {
            // read may return fewer bytes than asked for, so the loop continues until all n have
            // arrived. The count is added only after a complete read.
            int r = in.read(b, i, n - i);
            if (r < 0) throw new EOFException();
            i += r;
        }
        byte_count += n;
        return b;
    }

    int readInt1() throws IOException {
        // Masking with 0xff turns the signed byte into 0..255.
        return readBytes(1)[0] & 0xff;
    }

    int readInt2() throws IOException {
        byte[] b = readBytes(2);
        return (b[0] & 0xff) << 8 | b[1] & 0xff;
    }

    int readInt3() throws IOException {
        byte[] b = readBytes(3);
        return (b[0] & 0xff) << 16 | (b[1] & 0xff) << 8 | b[2] & 0xff;
    }

    int readInt4() throws IOException {
        byte[] b = readBytes(4);
        // All 32 bits are used, so a first byte of 0x80 or above gives a negative int.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    boolean readBool1() throws IOException {
        return readInt1() != 0;
    }

    String readString() throws IOException {
        // Decoded with whatever encoding is current, so readEncoding must come before any strings
        // written in a non-default encoding.
        return new String(readBytes(readInt2()), encoding);
    }

    /**
     * Reads the name written by writeEncoding; later strings are decoded with it.
     */
    void readEncoding() throws IOException {
        encoding = new String(readBytes(readInt2()), "US-ASCII");
    }
}
