/*
 * Reads a type-1 synch reply and applies it directly to the given SearchSynch instead of storing
 * it. Two strings and a set of key/value pairs are skipped. Then the items of each page block are
 * decoded and passed to applyItems, together with that page's more count and full-page flag.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SynchResponse extends Response {
	
	public SynchResponse (final DataInputStream din, final SearchSynch toUpdate) throws IOException {
		super((byte) 1);
		din.readUTF();
		din.readUTF();

		// skip key/value pairs
		int count = din.readInt();
		for (int i = 0; i < count; i++) {
			din.readUTF();
			din.readUTF();
		}

		count = din.readInt();
		for (int i = 0; i < count; i++) {
			String pageId = din.readUTF();
			boolean fullPage = din.readBoolean();
			int more = din.readInt();
			int items = din.readInt();
			if (items < 0) {
				throw new IOException("invalid item count: " + items);
			}

			Vector v = new Vector();
			for (int j = 0; j < items; j++) {
				v.addElement(Item.read(din));
			}
			
			toUpdate.applyItems(pageId, v, more, fullPage);
		}
	}
}
