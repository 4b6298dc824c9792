/*
 * Maps resource entries onto Buffer stores from one shared Bundle, using fixed header, index and
 * data record numbers. loadResource opens an entry's store, wipes it when the header has no name,
 * and reads the info string, falling back to a bundled .ver file. readResource finds a key's data
 * record through the index record. Names whose store failed to open are remembered and get null
 * until loadResource or clearFailure drops them.
 */
package inca.app.resources;

import app.core.io.Buffer;
import app.core.io.Bundle;
import app.ui.widget.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceManager
{

	/**
	 * Must be set through setRecordStore before any other method opens a store.
	 */
	private static Bundle recordStore;

	private static Hashtable failedNames = new Hashtable();

	public static void setRecordStore( Bundle bundle )
	{
		recordStore = bundle;
	}

	public static void loadResource( ResourceEntry entry, boolean indexOnly )
	{
		try
		{
			String name = entry.getName();

			String info = null;
			Buffer store;

			store = recordStore.openStore( name, false );
			entry.store = store;
			failedNames.remove( name );

			if ( store != null )
			{
				if ( !hasHeaderName( store ) ) clearResource( entry );

				// clearing may have reopened the store
				byte[] data = entry.store.read( NAME );
				if ( data != null )
				{
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
					info = dis.readUTF();
					dis.close();
				}
			}

			if ( info == null )
			{
				// Used whenever no info came from the store, for example "sounds" reads
				// "/sounds.ver".
				InputStream is = ResourceLoader.defaultLoader.openStream( "/" + entry.getName() + ".ver" );
				if ( is != null )
				{
					DataInputStream dis = new DataInputStream( is );
					info = dis.readUTF();
					is.close();
				}
			}

			entry.setInfo( info );
		}
		catch ( Exception ex )
		{
			// After any failure the entry has no name slots, so put grows the array on first use
			// and putAt ignores every index.
			entry.names = new String[0];
			entry.count = 0;
		}
	}

	public static Hashtable loadIndex( Buffer store )
	{
		Hashtable index = null;
		try
		{
			if ( store != null )
			{
				index = readIndex( store );
			}

		}
		catch ( Exception ex )
		{
		}
		return index;
	}

	public static Buffer openRecordStore( String name )
	{
		if ( failedNames.containsKey( name ) ) return null;

		Buffer store = null;

		try
		{
			store = recordStore.openStore( name, false );
		}

		catch ( Exception e )
		{
		}
		return ( store );
	}

	public static byte[] readResource( String name, String key )
	{

		if ( failedNames.containsKey( name ) ) return null;
		byte[] data = null;
		Buffer store = null;

		try
		{
			store = recordStore.openStore( name, false );

			if ( store != null )
			{
				Hashtable index = readIndex( store );
				// A key absent from the index yields null; an index record with fewer keys than
				// the store size throws during readIndex, and that is caught below, so data stays
				// null.
				Integer recordIndex = (Integer) index.get( key );
				if ( recordIndex != null ) data = store.read( recordIndex.intValue() );
			}
			else
			{
				// Later readResource and openRecordStore calls for this name return null at once.
				failedNames.put( name, name );
			}
		}
		catch ( Exception ex )
		{

		}

		if ( store != null ) store.close();

		return data;
	}

	public static byte[] readRecord( Buffer store, int index )
	{
		byte[] data = null;
		if ( store != null )
		{
			data = store.read( index );
		}
		return data;
	}

	private static Hashtable readIndex( Buffer store ) throws IOException
	{
		int recordCount = store.size();

		// Keys are read for records 3 up to the store size: a store of size 5 yields three keys
		// mapped to 3, 4 and 5, in a table sized 3*10/7 = 4.
		recordCount -= FIRST_INDEX;
		recordCount++;

		Hashtable index = new Hashtable( ( recordCount * 10 ) / 7 );

		byte[] data = store.read( INDEX );

		if ( data != null )
		{
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );

			for ( int i = 0; i < recordCount; i++ )
			{
				String key = dis.readUTF();
				index.put( key, new Integer( i + FIRST_INDEX ) );
			}

			dis.close();
		}

		return index;
	}

	public static void writeRecord( Buffer store, byte[] data, int recordIndex )
	{
		// Slot 0 maps to record 3. A store with fewer records gets empty ones appended until it
		// reaches the target; for example, slot 2 on a 3-record store adds two. A failed add skips
		// the write, and -3 from either step flags the updater.
		recordIndex += FIRST_INDEX;
		int probe = 0;
		int recordCount = store.size();
		while ( recordCount < recordIndex )
		{
			if ( ( probe = store.addRecord( null, 0, 0 ) ) != 0 ) break;
			recordCount++;
		}

		if ( probe == 0 ) probe = store.setRecord( recordIndex, data, 0, data.length );

		if ( probe != 0 )
		{
			if ( probe == -3 )
			{
				ResourceUpdater.getInstance().failed = true;
			}
		}
	}

	public static boolean hasContent( String name )
	{
		boolean hasContent = false;

		Buffer store = null;
		try
		{
			store = recordStore.openStore( name, false );
			if ( store != null )
			{
				hasContent = hasHeaderName( store );
			}
		}
		catch ( Exception e )
		{
		}

		if ( store != null ) store.close();

		return hasContent;
	}

	private static boolean hasHeaderName( Buffer store )
	{
		boolean hasName = false;

		try
		{
			byte[] data = store.read( NAME );

			if ( data != null )
			{
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
				String nameRecord = dis.readUTF();
				dis.close();
				// An empty name counts as no header, so hasContent and loadResource treat the
				// store as blank.
				if ( nameRecord.length() > 0 ) hasName = true;
			}
		}
		catch ( Exception ex )
		{
		}

		return hasName;
	}

	public static void clearResource( ResourceEntry entry )
	{
		try
		{
			if ( !entry.cleared )
			{
				boolean cleared = false;
				boolean trashed = false;

				if ( entry.store == null )
				{
					// With no open store there is nothing to delete; otherwise close and delete
					// must both return 0 before the store is recreated.
					trashed = true;
				}
				else if ( entry.store.close() == 0 && recordStore.delete( entry.getName() ) == 0 )
				{
					trashed = true;
				}

				if ( trashed )
				{
					entry.store = recordStore.openStore( entry.getName(), true );

					if ( entry.store != null )
					{
						// Three empty records reserve the header, the index and the first data
						// slot, so writeRecord for slot 0 appends nothing.
						entry.store.addRecord( null, 0, 0 );
						entry.store.addRecord( null, 0, 0 );
						entry.store.addRecord( null, 0, 0 );
						entry.cleared = true;
						cleared = true;
					}
				}

				if ( !cleared )
				{
					// Failing to recreate the store reaches the caller as this exception;
					// loadResource and ResourceUpdater both catch it.
					throw new Exception( "ResourceStoreManager.clearResourceRMS: RMS " + entry.getName()
							+ " failed to clear" );
				}
			}
		}
		catch ( Throwable t )
		{
			throw rethrow( t );
		}
	}

	public static void clearFailure( String name )
	{
		failedNames.remove( name );
	}

	// Throws the given throwable unchanged without declaring it.
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

	// Record 1 holds the version string, record 2 the name index; data records start at 3.
	private static final int INDEX = 0x2;
	private static final int FIRST_INDEX = 0x3;
	private static final int NAME = 0x1;

}
