package cello.lascaux;
// STUB (to be replaced)
import java.io.*;
class MeteredInputStream extends InputStream {
    MeteredInputStream(InputStream in, int length) { }
    public int read() throws IOException { return -1; }
    void skipRemaining() throws IOException { }
}
