/*
 * Reads a layered image document from a stream into a LayerManager. decode checks a 9-byte
 * signature, then calls readChunk until an end chunk sets complete. Each chunk is a 4-byte length,
 * a 3-byte type, its data and a 4-byte checksum. readChunk points the shared in field at a meter
 * over the data, dispatches by type, then restores in. Layer and image chunks look up layers
 * through layerAt, so they fail unless a header chunk has already set up image with enough layers.
 */
package cello.lascaux;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class LsdDecoder extends IOFunctions {

CRC32 crc = new CRC32();
long crcValue;

int compressionLevel;

LayerManager image;
InputStream in_stream;

/**
 * Cleared at the start of each decode and set once a header, layer or image chunk changes image,
 * so after a failed decode it shows whether image was already altered.
 */
public boolean touched_layermanager = false;

static final byte ID_BYTES[] = {0x4c,0x61,0x73,0x63,0x61,0x75,0x78,(byte)0xCE,0x01};


static final int CHUNK_HED = 0x484544;
static final int CHUNK_TXT = 0x545854;
static final int CHUNK_LAY = 0x4c4159;
static final int CHUNK_IMG = 0x494D47;
static final int CHUNK_END = 0x454E44;


Hashtable text_ids;
boolean complete = false;
int chunkLength = 0;
int chunkType = 0;
boolean needChunkInfo = false;

public LsdDecoder(LayerManager image) {
    this.image = image;
    text_ids = new Hashtable();
}

public int decode(InputStream in_stream) throws IOException {
    this.in_stream = in_stream;
    in = in_stream;

    byte_count = 0;

    touched_layermanager = false;

    // The loop compares from index 8 down to 0, and any differing byte rejects the stream before
    // any chunk is read.
    byte[] bytes = readBytes(9);
    int i = 9;
    while (--i >= 0) {
        if (bytes[i] != ID_BYTES[i]) {
            throw new IOException("Invalid Lascaux Sketch Document");
        }
    }

    complete = false;

    while (!complete)
        readChunk();

    return byte_count;
}

protected void readText()
throws IOException
{
    String str = readString();
    // A text entry is a key and a value split at the first NUL: "a\0b\0c" stores key "a" with
    // value "b\0c". Without a NUL the entry is dropped, and a repeated key replaces the earlier
    // value.
    int split = str.indexOf('\0');

    if (split >= 0) {
        text_ids.put(str.substring(0,split), str.substring(split+1));
    }
}

protected void readHeader()
throws IOException
{
    readEncoding();
    int width = readInt4();
    int height = readInt4();
    int layer_count = readInt2();
    int background = readInt3();

    // The product is taken in long so it cannot wrap: 50000 by 50000 gives 2500000000, above
    // Integer.MAX_VALUE, and is rejected before image.setup is called.
    if (width < 0 || height < 0 || layer_count < 0
            || (long)width * (long)height > Integer.MAX_VALUE) {
        throw new IOException("Invalid Lascaux Sketch Document");
    }

        image.setup(width, height, background, layer_count);

    touched_layermanager = true;
}

protected void readLayer()
throws IOException
{
    int layer_id = readInt2();
    String layerName = readString();
    boolean visible = readBool1();
    int opacity = readInt1();
    int mix_type = readInt1();

    // layerAt throws on a bad id before any field is assigned, so a rejected chunk leaves the
    // layer as it was.
    LayerHandler layer = layerAt(layer_id);
    touched_layermanager = true;

    layer.layerName = layerName;
    layer.visible = layer.pl.visible = visible;
    layer.pl.opacity = opacity;
    layer.pl.mix_type = mix_type;

}

protected void readLayerImage()
throws IOException
{
        int layer_id = readInt2();
    int[] pixels = layerAt(layer_id).pl.pixels;

        Inflater inflater = new Inflater(false);
        InflaterInputStream idata = new InflaterInputStream(in, inflater, 10240);

    // p counts the pixels still to fill, so the layer's own array length decides how many pixels
    // are read, not the chunk length.
    int p = pixels.length;
    int c;
    int i, read_count;
    int buff_length = 4096;
    int b = 0;
    // 4 bytes (ARGB) per pixel
    byte[] buff = new byte[buff_length*4];

    // Reads up to 4096 pixels per pass, 4 bytes each; read may return fewer bytes, so it loops,
    // and end of stream before the layer is full rejects the document. Bytes FF 00 80 00 give
    // 0xFF008000. The inflater's memory is released however the reading ends.
    try {
    while (p>0) {
        // For example, a 10000-pixel layer is read in passes of 4096, 4096 and 1808 pixels.
        c = Math.min(buff_length, p);
        i = 0;
        while (i<c*4) {
            read_count = idata.read(buff, i, (c*4)-i);
            if (read_count < 0) {
                throw new IOException("Invalid Lascaux Sketch Document");
            }
            i+=read_count;
        }
        p-=c;
        i = 0;
        while (c>0) {
            pixels[b++] = (buff[i] & 0xff) <<24 | (buff[i+1] & 0xff) <<16 | (buff[i+2] & 0xff) << 8 | (buff[i+3] & 0xff);
            i+=4;
            c--;
        }
    }
    } finally {
        inflater.end();
    }
        touched_layermanager = true;
    image.layers[layer_id].updateThumb();
}

private LayerHandler layerAt(int layer_id)
throws IOException
{
    LayerHandler[] layers = image.layers;
    if (layers == null || layer_id < 0 || layer_id >= layers.length || layers[layer_id] == null) {
        throw new IOException("Invalid Lascaux Sketch Document");
    }
    return layers[layer_id];
}

protected void readEnd()
throws IOException
{
    image.newPixels();

    complete = true;
}

private void readChunk()
throws IOException
{
    chunkLength = readInt4();
    chunkType = readInt3();

    // A negative length skips both the handler and the meter, but the type and the checksum are
    // still consumed.
    if (chunkLength>=0) {

        MeteredInputStream meter = new MeteredInputStream(in, chunkLength);
        in = meter;

        // Unknown types match no case, and skipRemaining is still called on the meter.
        switch (chunkType) {
            case CHUNK_TXT:
                readText();
            break;
            case CHUNK_HED:
                readHeader();
            break;
            case CHUNK_LAY:
                readLayer();
            break;
            case CHUNK_IMG:
                readLayerImage();
            break;
            case CHUNK_END:
                readEnd();
            break;
        }

        meter.skipRemaining();
    }

    in = in_stream;

    // chunk CRC is read but not verified
    readInt4();
}

}
