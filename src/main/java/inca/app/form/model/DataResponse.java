/*
 * Reads a type-3 response: one leading byte is consumed and discarded, then a LocationItem payload
 * is filled from the same stream.
 */
package inca.app.form.model;

import app.location2.LocationItem;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataResponse extends Response {
	
	public final LocationItem payload;

	public DataResponse (final DataInputStream din) throws IOException {
		super((byte) 3);
		din.readByte();
		this.payload = new LocationItem();
		this.payload.readFrom(din);
	}
}
