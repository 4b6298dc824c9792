/*
 * Output sink callbacks: write an object with an int, write a single byte, flush.
 */
package app.text.callback;

public interface StreamSink {
	public void flush();

	public void write(Object content, int extra);

	public void writeByte(byte value);

}
