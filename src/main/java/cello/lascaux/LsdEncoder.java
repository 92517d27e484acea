package cello.lascaux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class LsdEncoder extends IOFunctions {

CRC32 crc = new CRC32();
long crcValue;

int compressionLevel;

LayerManager image;
OutputStream out_stream;

static final byte ID_BYTES[] = {0x4c,0x61,0x73,0x63,0x61,0x75,0x78,(byte)0xCE,0x01};


static final int CHUNK_HED = 0x484544;
static final int CHUNK_TXT = 0x545854;
static final int CHUNK_LAY = 0x4c4159;
static final int CHUNK_IMG = 0x494D47;
static final int CHUNK_END = 0x454E44;


Hashtable text_ids;

public LsdEncoder(LayerManager image, int compressionLevel) {
    this.compressionLevel = Math.min(Math.max(0, compressionLevel), 9);
    this.image = image;
    text_ids = new Hashtable();
}

public void addText(String id, String text) {
    if (text!=null) text_ids.put(id, text);
}

public int encode(OutputStream out_stream, String encoding) throws IOException {
    this.out_stream = out_stream;
    out = out_stream;
    this.encoding = encoding;

    byte_count = 0;
    writeBytes(ID_BYTES);
    writeHeader();
    writeTexts(text_ids);
    int i = 0;
    while (i<image.layer_count) {
        writeLayer(i);
        i++;
    }
    i = 0;
    while (i<image.layer_count) {
        writeLayerImage(i);
            i++;
    }
    writeEnd();

    return byte_count;
}



protected void writeTexts(Hashtable texts)
throws IOException
{
    out = new ByteArrayOutputStream();

    writeString("Software\u0000Lascaux Sketch");
    writeString("Software" + ".copyright" + "\u0000Copyright \u00a9 2002 Example Studio");

    Enumeration ids = texts.keys();
    String id;
    String text;
    while (ids.hasMoreElements()) {
        id = (String)ids.nextElement();
        text = (String)text_ids.get(id);
        if (text!=null) writeString(id + "\u0000" + text);
    }

    byte[] chunk_data = ((ByteArrayOutputStream)out).toByteArray();

    out = out_stream;
    byte_count -= chunk_data.length;
    writeChunk(CHUNK_TXT, chunk_data);
}

protected void writeHeader()
throws IOException
{
    out = new ByteArrayOutputStream();

    writeEncoding();
    writeInt4(image.width);
    writeInt4(image.height);
    writeInt2(image.layer_count);
    writeInt3(image.background);

    byte[] chunk_data = ((ByteArrayOutputStream)out).toByteArray();

    out = out_stream;
    byte_count -= chunk_data.length;
    writeChunk(CHUNK_HED, chunk_data);
}

protected void writeLayer(int layer_id)
throws IOException
{
    out = new ByteArrayOutputStream();
    writeInt2(layer_id);

    LayerHandler layer = image.layers[layer_id];

    writeString(layer.layerName);
    writeBool1(layer.visible);
    writeInt1(layer.pl.opacity);
    writeInt1(layer.pl.mix_type);

    byte[] chunk_data = ((ByteArrayOutputStream)out).toByteArray();
    out = out_stream;
    byte_count -= chunk_data.length;
    writeChunk(CHUNK_LAY, chunk_data);
}

protected void writeLayerImage(int layer_id)
throws IOException
{

    out = new ByteArrayOutputStream();
    writeInt2(layer_id);

        int[] pixels = image.layers[layer_id].pl.pixels;

        Deflater deflater = new Deflater(compressionLevel, false);
        DeflaterOutputStream dout = new DeflaterOutputStream(out, deflater);

    int p = pixels.length;

    int i = 0;
    byte[] buff = new byte[4];
    while (--p>=0) {
            buff[0] = (byte)(pixels[i] >> 24 & 0xff);
            buff[1] = (byte)(pixels[i] >> 16 & 0xff);
            buff[2] = (byte)(pixels[i] >> 8 & 0xff);
            buff[3] = (byte)(pixels[i] & 0xff);

            i++;
            dout.write(buff);
    }

    dout.finish();
    deflater.end();

    byte[] chunk_data = ((ByteArrayOutputStream)out).toByteArray();
    out = out_stream;
    // Only the layer id was counted on the way in; writeChunk counts it again.
    byte_count -= 2;
    writeChunk(CHUNK_IMG, chunk_data);
}

protected void writeEnd()
throws IOException
{
    writeChunk(CHUNK_END, new byte[0]);
}

protected void writeChunk(int type, byte[] contents)
throws IOException
{
    crc.reset();

    writeInt4(contents.length);
    writeInt3(type);
    writeBytes(contents);

    crc.update(contents);
    crcValue = crc.getValue();
    writeInt4((int)crcValue);
}

}
