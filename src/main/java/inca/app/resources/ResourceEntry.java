/*
 * Holds one named resource's list of record names, its info string and its open Buffer, and
 * persists them in ResourceManager's record layout. put and putAt write each data record at once,
 * at its name slot plus the first data record number. save later writes the name list into the
 * index record and the info into the header record, then closes the store.
 */
package inca.app.resources;

import app.core.io.Buffer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ResourceEntry
{

	private final String name;
	private String info = "";
	/**
	 * Slot i names the data record at i plus the first data record number; save writes only the
	 * first count slots.
	 */
	String[] names;
	int count;
	Buffer store;
	/**
	 * Set by ResourceManager.clearResource, so an entry's store is wiped at most once.
	 */
	boolean cleared = false;

	public ResourceEntry( String name )
	{
		this( name, true );
	}

	private ResourceEntry( String name, boolean fill )
	{
		this.name = name;
		if ( fill )
		{
			this.count = 0;
			this.names = new String[MAX_RECORD];
			// Opens the store, reads the info string and may wipe a store whose header has no
			// name; names start empty whatever the store already holds.
			ResourceManager.loadResource( this, false );
		}
	}

	public final boolean save( boolean commit )
	{
		boolean success = true;

		int err = 0;

		if ( commit )
		{
			AppConfigProvider.getInstance().select( this.name );

			try
			{
				ByteArrayOutputStream bo;
				DataOutputStream dos;
				byte[] raw;

				bo = new ByteArrayOutputStream();
				dos = new DataOutputStream( bo );

				final int total = this.count;
				for ( int i = 0; i < total; i++ )
				{
					dos.writeUTF( this.names[i] );
				}

				dos.close();
				raw = bo.toByteArray();
				// The info header is written only if the index write returned 0; any exception
				// maps to -2, and -3 also flags the updater as failed.
				err = this.store.setRecord( INDEX, raw, 0, raw.length );

				if ( err == 0 )
				{
					bo = new ByteArrayOutputStream();
					dos = new DataOutputStream( bo );
					dos.writeUTF( this.info == null ? "" : this.info );
					dos.close();
					raw = bo.toByteArray();
					err = this.store.setRecord( NAME, raw, 0, raw.length );
				}

			}
			catch ( Exception ex )
			{
				err = -2;
			}

			if ( err != 0 )
			{
				if ( err == -3 )
				{
					ResourceUpdater.getInstance().failed = true;
				}

				success = false;
			}
		}

		if ( this.store != null )
		{
			// The store is closed even without commit, but a failed close fails only a committing
			// save.
			if ( this.store.close() != 0 )
			{
				if ( commit )
				{
					success = false;
				}
			}
		}
		return success;
	}

	public final void put( String name, byte[] data )
	{

		int idx = -1;
		final int s = this.count;
		for ( int i = 0; i < s; i++ )
		{
			if ( name.equals( this.names[i] ) )
			{
				idx = i;
				break;
			}
		}

		if ( idx != -1 )
		{
			ResourceManager.writeRecord( this.store, data, idx );
			return;
		}

		// A full array grows by RECORD_DELTA: with 20 names, a new name lands in slot 20 of a
		// 40-slot array, which writeRecord stores as record 23.
		if ( this.count == this.names.length )
		{
			final int l = this.names.length;
			String[] names = this.names;
			this.names = new String[l + RECORD_DELTA];
			System.arraycopy( names, 0, this.names, 0, l );
		}

		this.names[this.count] = name;
		ResourceManager.writeRecord( this.store, data, this.count );
		this.count++;
	}

	public final void putAt( String name, byte[] data, int idx )
	{
		if ( idx < this.names.length )
		{
			// count rises only when the slot was empty; an index past the array is ignored.
			if ( this.names[idx] == null ) this.count++;

			this.names[idx] = name;
			ResourceManager.writeRecord( this.store, data, idx );
		}
	}

	public final String getInfo()
	{
		if ( this.info == null )
		{
			return "";
		}
		return this.info;
	}

	public final void setInfo( String info )
	{
		this.info = info;
	}

	public final String getName()
	{
		return this.name;
	}

	public final Object copy()
	{
		// The copy skips loading, so its store stays null and cleared stays false.
		ResourceEntry copy = new ResourceEntry( this.name, false );
		copy.info = this.info;

		copy.names = new String[this.names.length];
		System.arraycopy( this.names, 0, copy.names, 0, this.names.length );
		copy.count = this.count;

		return copy;
	}

	private static final int INDEX = 0x2;
	private static final int NAME = 0x1;

	private static final int RECORD_DELTA = 20;
	private static final int MAX_RECORD = 20;
}
