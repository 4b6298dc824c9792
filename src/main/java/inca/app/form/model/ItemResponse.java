/*
 * Reads a type-4 response whose whole body is a single Item read from the stream.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemResponse extends Response {
	
	public final Item item;
	
	public ItemResponse (final DataInputStream din) throws IOException {
		super((byte) 4);
		this.item = Item.read(din);
	}
}
