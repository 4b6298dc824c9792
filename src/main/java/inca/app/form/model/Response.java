/*
 * Base class of the decoded server replies. read takes the leading type byte and hands the stream
 * to the matching subclass constructor, which consumes the rest of that reply.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Response {

	public final byte type;

	protected Response (final byte type) {
		this.type = type;
	}

	public static Response read (final DataInputStream din, final SearchSynch toUpdate) 
		throws IOException {
		
		// Only type 1 uses toUpdate. Any byte outside 0 to 4 ends decoding with an IOException.
		byte type = din.readByte();
		switch (type) {
			case 0: {
				return new PageResponse(din);
			}
			case 4: {
				return new ItemResponse(din);
			}
			case 3: {
				return new DataResponse(din);
			}
			case 2: {
				return new StatusResponse(din);
			}
			case 1: {
				return new SynchResponse(din, toUpdate);
			}
			default: {
				throw new IOException("unknown response type: " + type);
			}
		}
	}
}
