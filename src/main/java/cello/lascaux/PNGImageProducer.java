package cello.lascaux;
// STUB (to be replaced)
import java.io.*;
class PNGImageProducer {
    int chunkLength; int chunkType; boolean needChunkInfo; InputStream underlyingStream;
    PNGImageProducer(InputStream in) { }
}
