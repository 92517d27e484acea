package cello.lascaux;
// STUB (to be replaced)
import java.io.*;
class IOFunctions {
    int byte_count; String encoding; InputStream in; OutputStream out;
    static byte[] concat(byte[] a, byte b) { return null; }
    static byte[] concat(byte[] a, byte[] b) { return null; }
    static byte[] concat(byte[] a, byte[] b, byte c) { return null; }
    static byte[] getGrowInt2(int i) { return null; }
    static byte[] getInt2(int i) { return null; }
    static byte[] getInt3(int i) { return null; }
    static byte[] getInt4(int i) { return null; }
    byte[] getStringBytes(String s) { return null; }
    boolean readBool1() throws IOException { return false; }
    byte[] readBytes(int n) throws IOException { return null; }
    void readEncoding() throws IOException { }
    int readInt1() throws IOException { return 0; }
    int readInt2() throws IOException { return 0; }
    int readInt3() throws IOException { return 0; }
    int readInt4() throws IOException { return 0; }
    String readString() throws IOException { return null; }
    void writeBool1(boolean b) throws IOException { }
    void writeBytes(byte[] b) throws IOException { }
    void writeEncoding() throws IOException { }
    void writeInt1(int i) throws IOException { }
    void writeInt2(int i) throws IOException { }
    void writeInt3(int i) throws IOException { }
    void writeInt4(int i) throws IOException { }
    void writeString(String s) throws IOException { }
}
