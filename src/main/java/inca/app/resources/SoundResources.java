/*
 * Loads the sound dictionary and serves sound data, preferring records in the "sounds" store and
 * falling back to bundled files named by PackedDictionary. load also prepares per-sound durations.
 * It reads them from record 1 of a "timing" store, or computes them from stored record sizes or
 * bundled file sizes, writes them there and reads them back. readData must fill the availability
 * flags before openSoundStream is used.
 */
package inca.app.resources;

import app.core.io.Buffer;
import app.core.io.Bundle;
import app.core.io.ResourceLoader;
import app.lookup.PackedDictionary;
import app.lookup.ServerParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundResources extends ResourceLoader
{

	public SoundResources( Bundle bundle )
	{
		super( bundle );
		this.name = "sounds";
		this.path = "/s/sound.bin";
		this.durations = null;
		this.available = null;
	}

	public final int getDuration( int id )
	{
		int length = 2000;
		// Ids outside the loaded durations get 2000.
		if ( id >= 0 && id < this.durations.length ) length = this.durations[id];
		return length;
	}

	public final InputStream openStream( String url )
	{
		return AppConfigProvider.openResource( this.name, url );
	}

	public final boolean load()
	{
		boolean loaded = super.load();

		if ( !this.loadTimings() )
		{
			try
			{
				int[] computed = null;
				Buffer dgsStore;

				if ( ResourceManager.hasContent( "sounds" ) )
				{
					// Stored sounds are measured when the "sounds" store has a non-empty header
					// name; otherwise the bundled files are read.
					computed = this.computeDurations();
				}
				else
				{
					computed = SoundResources.buildDurations();
				}

				dgsStore = this.source.openStore( "timing", true );
				try
				{
					// A new timing store gets record 1 here so setRecord can overwrite it.
					if ( dgsStore.size() <= 0 ) dgsStore.addRecord( null, 0, 0 );

					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream( bo );

					for ( int i = 0; i < computed.length; i++ )
					{
						dos.writeInt( computed[i] );
					}

					dos.close();
					byte[] ret = bo.toByteArray();
					dgsStore.setRecord( 1, ret, 0, ret.length );
				}
				finally
				{
					dgsStore.close();
				}
			}
			catch ( Exception ex )
			{
			}
			// Any failure while computing or storing timings is swallowed; this second read then
			// leaves every duration at 2000 if record 1 is still unusable.
			this.loadTimings();
		}

		// Stays null while "sounds" is marked failed in ResourceManager, and openSoundStream then
		// uses the bundled files.
		this.store = ResourceManager.openRecordStore( this.name );

		return loaded;
	}

	public final InputStream openSoundStream( int index )
	{
		InputStream ret = null;
		// Index 0 maps to record 4: slot 1, after the dictionary slot, plus the three reserved
		// records.
		int recordIndex = index + 3 + 1;

		if ( this.available[index] )
		{
			byte[] data;
			data = ResourceManager.readRecord( this.store, recordIndex );
			if ( data != null )
			{
				ret = new ByteArrayInputStream( data );
			}
			else
			{
				// A missing record turns the flag off, so later calls skip the store.
				this.available[index] = false;
			}
		}

		if ( ret == null )
		{
			String name = PackedDictionary.getString( index );
			ret = app.ui.widget.ResourceLoader.defaultLoader.openStream( name );
		}

		return ret;
	}

	private boolean loadTimings()
	{
		int ids = PackedDictionary.size();
		this.durations = new int[ids];

		try
		{
			Buffer store = this.source.openStore( "timing", false );
			if ( store != null )
			{
				byte[] raw = store.read( 1 );
				store.close();
				ByteArrayInputStream bais = new ByteArrayInputStream( raw );
				DataInputStream dis = new DataInputStream( bais );

				for ( int i = 0; i < ids; i++ )
				{
					this.durations[i] = dis.readInt();
				}

				dis.close();
				return true;
			}
		}
		catch ( Exception e )
		{
		}

		// Reached when no timing store exists or its record is short or unreadable.
		for ( int i = 0; i < this.durations.length; i++ )
		{
			this.durations[i] = 2000;
		}

		return false;
	}

	final protected void readData( DataInputStream in ) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int ret = 0;

		while ( ( ret = in.read( buffer ) ) > 0 )
		{
			bo.write( buffer, 0, ret );
		}

		bo.close();
		PackedDictionary.load( bo.toByteArray() );

		int size = PackedDictionary.size();
		this.available = new boolean[size];
		for ( int i = 0; i < size; i++ )
		{
			this.available[i] = true;
		}
	}

	private int[] computeDurations()
	{
		int size = PackedDictionary.size();
		int[] computed = new int[size];

		try
		{
			Buffer sndStore = this.source.openStore( "sounds", false );
			for ( int i = 0; i < computed.length; i++ )
			{
				int recordIndex = i + 3 + 1;
				// Integer division rounds down; a failure partway leaves the remaining durations
				// at 0.
				computed[i] = ( sndStore.getRecordSize( recordIndex ) * ServerParams.paramCount + ServerParams.retryCount )
						/ 1000;
			}
			sndStore.close();
		}
		catch ( Exception ex )
		{
		}
		return computed;
	}

	private static int[] buildDurations()
	{
		int[] computed = null;
		try
		{
			ByteArrayOutputStream bo;
			InputStream is;
			byte[] buffer;
			int ret;
			byte[] raw;

			is = app.ui.widget.ResourceLoader.defaultLoader.openStream( "/s/sound.bin" );
			if ( is != null )
			{
				bo = new ByteArrayOutputStream();

				buffer = new byte[1024];
				ret = 0;

				while ( ( ret = is.read( buffer ) ) >= 0 )
				{
					bo.write( buffer, 0, ret );
				}

				is.close();
				bo.close();
				raw = bo.toByteArray();

				PackedDictionary.load( raw );
				computed = new int[PackedDictionary.size()];
				for ( int i = 0; i < computed.length; i++ )
				{
					String name = PackedDictionary.getString( i );
					is = app.ui.widget.ResourceLoader.defaultLoader.openStream( name );
					if ( is != null )
					{
						bo = new ByteArrayOutputStream();

						while ( ( ret = is.read( buffer ) ) >= 0 )
						{
							bo.write( buffer, 0, ret );
						}

						bo.close();
						raw = bo.toByteArray();
						// Same formula as computeDurations, applied to the bundled file's byte
						// count; a sound with no bundled file keeps 0.
						computed[i] = ( raw.length * ServerParams.paramCount + ServerParams.retryCount )
								/ 1000;
						is.close();
					}
				}
			}
		}
		catch ( IOException ex )
		{
			// A read failure returns null, so load writes no timing data and durations fall back
			// to 2000.
			computed = null;
		}

		return computed;
	}

	public final void unload()
	{
		this.store.close();
	}

	public final boolean isOpen()
	{
		if ( this.store != null )
		{
			return true;
		}
		return false;
	}

	private Buffer store;
	private int[] durations;
	private boolean[] available;

}
