/*
 * Hands out a PNG's consecutive IDAT chunk bodies as streams, each limited to the chunk length
 * stored on the shared producer, and stops at the first chunk of another type. Every
 * hasMoreElements call after a nextElement reads a chunk header, so the two must alternate.
 */
package cello.lascaux;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

class IDATEnumeration implements Enumeration
{
	InputStream underlyingStream;
	PNGImageProducer owner;
	boolean firstStream;

	public IDATEnumeration(PNGImageProducer producer)
	{
		this.firstStream = true;
		this.owner = producer;
		this.underlyingStream = producer.underlyingStream;
	}

	public Object nextElement()
	{
		this.firstStream = false;
		return new MeteredInputStream(this.underlyingStream, this.owner.chunkLength);
	}

	public boolean hasMoreElements()
	{
		DataInputStream stream = new DataInputStream(this.underlyingStream);
		if (!this.firstStream)
		{
			try
			{
				// Skips the four-byte CRC that ends the chunk just consumed.
				stream.readInt();
				this.owner.needChunkInfo = false;
				this.owner.chunkLength = stream.readInt();
				this.owner.chunkType = stream.readInt();
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return this.owner.chunkType == PNGImageProducer.CHUNK_IDAT;
	}
}
