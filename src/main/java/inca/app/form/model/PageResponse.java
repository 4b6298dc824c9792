/*
 * Holds one decoded page reply, or a copy of one. The stream constructor reads a SearchSynch, then
 * string headers, then a length-prefixed raw data block, then keyed Items, in that order.
 * SynchRequest reads the headers, data and items through the getters and writes them back to the
 * server. collectDownloads walks sections, pages and items to gather item data that has a valid
 * coordinate.
 */
package inca.app.form.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageResponse extends Response {

	public final SearchSynch search;

	private final Hashtable headers;
	private final Hashtable items;
	private final byte[] data;

	public PageResponse (final DataInputStream din) throws IOException {
		super((byte) 0);
		
		this.search = new SearchSynch(din);

		// response headers
		int count = din.readInt();
		
		// A count of zero or below leaves headers null rather than empty, so callers must check
		// for null; items below follow the same rule.
		if (count > 0) {
			this.headers = new Hashtable();
			for (int i = 0; i < count; i++) {
				String key = din.readUTF();
				String value = din.readUTF();
				this.headers.put(key, value);
			}
		} else {
			this.headers = null;
		}
		
		// response data
		this.data = readData(din, din.readInt());

		// response items
		count = din.readInt();
		
		if (count > 0) {
			this.items = new Hashtable();
			for (int i = 0; i < count; i++) {
				String key = din.readUTF();
				Item value = Item.read(din);
				this.items.put(key, value);
			}
		} else {
			this.items = null;
		}
	}

	public PageResponse (final SearchSynch response) {
		super((byte) 0);
		this.search = response;
		this.headers = null;
		this.data = null;
		this.items = null;
	}

	/**
	 * Copies the data array and the two tables, but header strings and Item objects are shared.
	 * The new search keeps only the first section, or none when the source has none.
	 */
	public PageResponse (final PageResponse pageResp) {
		super(pageResp.type);
		Vector sections = pageResp.search.sections;
		Document firstSection = null;
		if (sections.size() > 0) {
			firstSection = (Document)sections.elementAt(0);
		}
		this.search = new SearchSynch(firstSection, pageResp.search);
		this.headers = copyTable(pageResp.headers);
        if (null != pageResp.data) {
            this.data = new byte[pageResp.data.length];
            for (int i = 0; i < this.data.length; i++) {
                this.data[i] = pageResp.data[i];
            }
        } else {
            this.data = null;
        }
		this.items = copyTable(pageResp.items);
	}
	
	public final byte[] getData () {
		return this.data;
	}
	
	public final Hashtable getHeaders () {
		return this.headers;
	}
	
	public final Hashtable getItems () {
		return this.items;
	}
	
	/**
	 * Returns null when there is no section; otherwise returns a Vector, possibly empty, of the
	 * item data that passes isValidCoordinate.
	 */
	public final Vector collectDownloads () {
		if (null != this.search && null != this.search.sections && this.search.sections.size() > 0) {
			return collectDownloads(this.search);
		}
		
		return null;
	}

	private static Vector collectDownloads (final SearchSynch synch) {
		Vector v = new Vector();

		for (int i = 0; i < synch.sections.size(); i++) {
			Document doc = (Document)synch.sections.elementAt(i);

			for (int j = 0; j < doc.pages.size(); j++) {
				Page page = (Page)doc.pages.elementAt(j);

				// Pages whose items vector is null are skipped by the null check in the loop
				// condition.
				for (int k = 0; null != page.items && k < page.items.size(); k++) {
					Item item = (Item)page.items.elementAt(k);
					
					if (null != item.data && item.data.isValidCoordinate()) {
						v.addElement(item.data);
					}
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 4096, because read may return fewer bytes
	 * than asked. A stream that ends early throws EOFException. For example, a length of 10000
	 * needs at least three reads: 4096, 4096 and 1808.
	 */
	private static byte[] readData (final DataInputStream din, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid data length: " + length);
		}
		byte[] buf = new byte[4096];
		// Capping the initial capacity at the buffer size keeps a large declared length from
		// allocating everything up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
		int remaining = length;
		while (remaining > 0) {
			int n = din.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Returns null for a null or empty table, the same way the stream constructor stores empty
	 * tables. Keys and values are shared, not copied.
	 */
	private static Hashtable copyTable (final Hashtable toCopy) {
		Hashtable copy;
		
		if (null != toCopy && toCopy.size() > 0) {
			copy = new Hashtable(toCopy.size());
			Object o;
			for (Enumeration e = toCopy.keys(); e.hasMoreElements(); ) {
				o = e.nextElement();
				copy.put(o, toCopy.get(o));
			}
		} else {
			copy = null;
		}
		
		return copy;
	}
}
