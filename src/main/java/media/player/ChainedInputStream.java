/*
 * Reads an array of streams back to back as one InputStream. index moves to the next stream
 * whenever the current one returns -1, and bytesRead counts the bytes delivered.
 */
package media.player;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encadena varios {@link InputStream} y los lee uno tras otro como si 
 * fueran uno solo.
 * 
 * Sin flujos asignados mediante {@link #setStreams(InputStream[])} los 
 * m√©todos lanzan {@link NullPointerException}.
 */
public class ChainedInputStream extends InputStream {
	private InputStream[] streams;
	private int bytesRead;
	private int index;

	public final void setStreams(final InputStream[] streams) {
		this.streams = streams;
		index = 0;
		bytesRead = 0;
	}

	public void reset() throws IOException {
		index = 0;
		bytesRead = 0;
		for (int i = 0; i < streams.length; i++)
			streams[i].reset();
	}

	public int available() throws IOException {
		int size = 0;
		for (int indice = index; indice < streams.length; indice++)
			size += streams[indice].available();
		return size;
	}

	public int read(final byte[] buffer, int offset, int length)
			throws IOException {
		int bytesLeido, i = 0;
		// Keeps reading until the buffer is full or every stream is exhausted. Asking for 10 bytes
		// with 4 left in the first stream and 20 in the second returns 10. It returns -1 only when
		// nothing was read.
		while (index < streams.length && length > 0) {
			bytesLeido = streams[index].read(buffer, offset, length);
			if (bytesLeido == -1)
				index++;
			else {
				i += bytesLeido;
				offset += bytesLeido;
				length -= bytesLeido;
			}
		}
		if (i == 0)
			i = -1;
		else
			bytesRead += i;
		return i;
	}

	public int read() throws IOException {
		if (index >= streams.length)
			return -1;
		final int value = streams[index].read();
		if (value == -1) {
			index++;
			return read();
		}
		bytesRead++;
		return value;
	}
}
