/*
 * Keeps string values under string keys in a Hashtable; put, remove and get each lock the table,
 * and a null key throws NullPointerException.
 */
package app.carousel;

import java.util.Hashtable;

public class SyncStore {
	protected Hashtable map = new Hashtable();

	public void put(String filter,String data) {
		synchronized (map) {

			this.map.put(filter, data);
		}
	}
	public void remove(String filter) {
		synchronized (map) {

			this.map.remove(filter);
		}
	}

	public final String get(String filter) {

		synchronized (map) {

			return (String)map.get(filter);
		}
	}
}
