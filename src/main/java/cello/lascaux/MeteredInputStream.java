/*
 * Wraps a stream so that no more than a given number of bytes can be read from it.
 * PNGImageProducer uses it to skip chunks it does not decode. Every read is capped at what
 * remains, and skipRemaining drains the rest.
 */
package cello.lascaux;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most length bytes of the underlying stream (one chunk's data), then reports end of
 * stream. Closing it leaves the underlying stream open.
 */
class MeteredInputStream extends InputStream {

    InputStream in;
    int remaining;

    MeteredInputStream(InputStream in, int length) {
        this.in = in;
        remaining = length;
    }

    public int read() throws IOException {
        if (remaining <= 0) return -1;
        int b = in.read();
        // Only bytes actually delivered are counted, so an early end of the underlying stream
        // leaves remaining unchanged.
        if (b >= 0) remaining--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 even when nothing remains, as InputStream's contract
        // requires.
        if (len == 0) return 0;
        if (remaining <= 0) return -1;
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }

    /**
     * Reads and drops what is left of the length, or up to the end of the underlying stream.
     */
    void skipRemaining() throws IOException {
        byte[] buff = new byte[4096];
        // Stops once remaining reaches zero or the underlying stream returns -1.
        while (read(buff, 0, buff.length) >= 0) { }
    }
}
