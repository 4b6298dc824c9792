/*
 * Reads a type-2 status reply: code, then detail before message, then two ints that are ignored,
 * then a one-byte level.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class StatusResponse extends Response {
	
	public final String code;
	public final String message;
	public final String detail;
	public final byte level;
	
	public StatusResponse (final DataInputStream din) throws IOException {
		super((byte) 2);
		this.code = din.readUTF();
		this.detail = din.readUTF();
		this.message = din.readUTF();
		din.readInt();
		din.readInt();
		this.level = din.readByte();
	}
}
