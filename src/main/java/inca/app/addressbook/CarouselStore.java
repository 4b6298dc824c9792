package inca.app.addressbook;

import app.core.io.Buffer;
import app.core.io.Bundle;

import app.carousel.SyncStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

/**
 * Sync store that writes the whole map at once when save() is called
 * and the map has changed since the last save.
 */
public final class CarouselStore extends SyncStore {
	 
	private Bundle store;
	//-- write optimizations: save = no-op if not dirty
	private boolean dirty = false;
	
	/** Keeps the information in the "carousel_store" buffer of the given bundle */
	public CarouselStore(Bundle store) {
		this.store = store;
	}
	
	//-- store this item
	public final void put(String id,String sync)
	{
		super.put(id,sync);
		dirty = true;
	}
	
	//-- remove this item, but only in memory!
	public final void remove(String id) {
		// The change reaches storage only at the next save(), which rewrites the whole map.
		super.remove(id);
		dirty = true;
	}
	
	//-- saves the store to persistent storage
	public final boolean save() {
		// Returns false only when nothing changed since the last save; once a write is attempted
		// it returns true, even if it threw.
		if(!dirty)
			return false;
		//--
		Buffer rms_store = null;
		try {
			rms_store = store.openStore("carousel_store",true);
			//--
			if(rms_store.size() == 0) {
				//-- reserve the version record and the data record
				rms_store.addRecord(null,0,0);
				rms_store.addRecord(null,0,0);
			}
			//--
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Record 1 holds the format version; load() reads record 2 only when this value is 0.
			dos.writeInt(0);
			byte[] ints = baos.toByteArray();
			rms_store.setRecord(1,ints,0,ints.length);
			dos.close();
			//-- just write the whole store
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			//--
			synchronized(map) {
				// Layout is an int count, then key and value as UTF pairs; one entry "a" to "b"
				// takes 4 + 3 + 3 = 10 bytes.
				dos.writeInt(map.size());
				for(Enumeration e=map.keys(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					dos.writeUTF(key);
					dos.writeUTF((String)map.get(key));
				}
				dirty = false; // the map is locked, so everything written so far is saved.
			}
			//--
			byte[] buf = baos.toByteArray();
			rms_store.setRecord(2,buf,0,buf.length);
			dos.close();
		} catch(Exception e) {
			dirty = true;
		} finally {
			if(rms_store != null) {
				try { rms_store.close(); } catch(Exception e) {}
			}
		}
		//--
		return true;
	}
	
	//-- get the store from persistent storage
	public final void load() {
		Buffer rms_store = null;
		try {
			rms_store = store.openStore("carousel_store",false);
			if(rms_store != null) {
				byte[] buf = rms_store.read(1);
				if(buf != null) {
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream(buf) ); 
					int major_verson = dis.readInt();
					dis.close();
					//-- read in the map..
					if( major_verson == 0 ) {
						buf = rms_store.read(2);
						dis = new DataInputStream( new ByteArrayInputStream(buf) );
						//--
						synchronized(map) {
							// Cleared first so only stored pairs remain; a read that fails part
							// way leaves just the pairs read so far.
							map.clear();				
							int num_bytes = dis.readInt();
							for(int i=0; i<num_bytes; i++) {
								String key = dis.readUTF();
								String val = dis.readUTF();
								map.put(key,val);
							}
						}
						dis.close();
					}
				}
			} 
		} catch(Exception e) {
		} finally {
			if(rms_store != null) {
				try { rms_store.close(); } catch(Exception e) {}
			}
		}
	}

}
