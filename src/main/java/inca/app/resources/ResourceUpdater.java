/*
 * Runs one resource update round. start builds an entry per requested name, submits a single
 * request and blocks on a lock until onComplete, onError or stop wakes it, then returns the status
 * code. Response callbacks wipe outdated entries and write received records into them. onComplete
 * then saves every entry, committing only those that received data. The callbacks share the status
 * field, the failed flag and the static stopped flag.
 */
package inca.app.resources;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.lookup.PackedDictionary;
import app.net.RequestDispatcher;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.message.ServiceListMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceUpdater implements Writer
{
	private PolarisApp app;
	private String[] names;
	private ResourceEntry[] entries;
	private boolean[] loaded;
	/**
	 * Starts at 2, becomes 3 when saving begins, 1 when stopped and 0 after any failure; start
	 * returns it.
	 */
	private int status;
	private Object lock;
	private RequestDispatcher loader;
	private ServiceListMessage request;

	/**
	 * Set when a record write returns -3; the next record response then sets status 0.
	 */
	public boolean failed;
	public boolean dirty;
	public static boolean stopped = false;

	private static ResourceUpdater instance;

	public static final ResourceUpdater getInstance()
	{
		return ResourceUpdater.instance;
	}

	public ResourceUpdater( PolarisApp app )
	{
		this.app = app;
		this.lock = new Object();
		this.failed = false;
		stopped = false;
		this.dirty = false;
		this.status = 2;
		ResourceUpdater.instance = this;
	}

	public final int start( RequestDispatcher rd, String[] rs, boolean append, String code, String locale )
	{
		if ( !stopped )
		{
			this.loader = rd;

			final int size = rs.length;

			this.names = rs;
			this.entries = new ResourceEntry[size];
			this.loaded = new boolean[size];

			for ( int i = 0; i < size; i++ )
			{
				// Each constructor opens that name's store and reads its info string through
				// ResourceManager.
				this.entries[i] = new ResourceEntry( this.names[i] );
			}

			this.request = new ServiceListMessage( this.entries );
			this.request.title = AppSettings.sessionToken;
			this.request.address = code;
			this.request.email = AppSettings.platformName;
			this.request.phone = this.app.lookupString( "Build-Device" ) == null ? "" : this.app
					.lookupString( "Build-Device" );

			if ( !stopped )
			{
				synchronized ( this.lock )
				{
					final int total = this.loaded.length;
					for ( int i = 0; i < total; i++ )
					{
						this.loaded[i] = false;
					}

					this.loader.submit( this.request, this );
					this.app.showProgress( PolarisApp.STATE_CONNECTING );

					try
					{
						// Blocks until onComplete, onError or stop calls notify on this lock.
						this.lock.wait();
					}
					catch ( InterruptedException ex )
					{
					}
				}
			}
			else
			{
				this.status = 1;
			}
		}

		return this.status;
	}

	private int indexOf( String name )
	{
		int idx = -1;
		final int total = this.entries.length;
		for ( int i = 0; i < total; i++ )
		{
			if ( name.equals( this.names[i] ) )
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	public final boolean onResponse( ServerMessage msg, byte key, byte[] data )
	{
		if ( this.status == 0 ) return true;

		if ( stopped ) return true;

		switch ( key )
		{
			case ( 15 ): {

				DataInputStream dis;
				short ti = 0;
				short t = 0;
				int li = 0;

				try
				{
					dis = new DataInputStream( new ByteArrayInputStream( data ) );

					// First list: each item is an id, an info string and a skipped short; a known
					// id has its store wiped and its info replaced.
					t = dis.readShort();

					String[] oldNames = null;
					if ( t > 0 )
					{
						oldNames = new String[t];
						this.app.locationListener( PolarisApp.STATE_UPDATING );
						this.app.postTaskWithValue( 148 );

						for ( int j = 0; j < t; j++ )
						{
							String id = dis.readUTF();
							String info = dis.readUTF();
							dis.readShort();

							li = indexOf( id );
							if ( li >= 0 )
							{
								this.dirty = true;
								ResourceManager.clearResource( this.entries[li] );
								this.entries[li].setInfo( info );
							}
							oldNames[j] = id;
						}
					}

					// Second list: each item is a string, an int and a string; any item at all
					// sets status 0.
					ti = dis.readShort();

					String[] dirtyRes = null;
					if ( ti > 0 )
					{
						this.status = 0;
						this.dirty = true;
						dirtyRes = new String[ti];

						for ( int k = 0; k < ti; k++ )
						{
							dirtyRes[k] = dis.readUTF();
							dis.readInt();
							dis.readUTF();
						}
					}
				}
				catch ( Exception ex )
				{
					// A malformed body, or a store that cannot be recreated, ends the round with
					// status 0.
					this.status = 0;
				}

				return true;

			}

			case ( 16 ): {

				try
				{
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );

					String id = dis.readUTF();
					String recordName = dis.readUTF();
					byte contentCode = dis.readByte();

					if ( contentCode == 1 || contentCode == 3 )
					{
						dis.readUTF();
						int contentLength = dis.readInt();
						// The declared length must fit the bytes left, so a negative or oversized
						// value ends the round instead of allocating.
						if ( contentLength < 0 || contentLength > dis.available() )
						{
							throw new IOException( "invalid content length" );
						}
						byte[] content = new byte[contentLength];

						dis.readFully( content );

						int li = indexOf( id );
						if ( li >= 0 )
						{
							String fullRecordName = "/" + recordName;

							if ( id.equals( "sounds" ) )
							{
								// The dictionary file goes in slot 0, and the name array is
								// widened to the dictionary size plus one so every sound has a
								// slot after it.
								if ( "/s/sound.bin".equals( fullRecordName ) )
								{
									PackedDictionary.load( content );

									final int oldLength = PackedDictionary.size();
									final int nl = oldLength + 1;

									String[] names = this.entries[li].names;
									if ( nl > this.entries[li].count )
									{
										String[] names2 = new String[nl];
										System.arraycopy( names, 0, names2, 0, this.entries[li].count );
										this.entries[li].names = names2;
									}
									this.entries[li].putAt( fullRecordName, content, 0 );
								}
								else
								{
									int idx = PackedDictionary.indexOf( fullRecordName );
									if ( idx >= 0 )
									{
										// A sound with dictionary index 4 goes to slot 5, which
										// writeRecord stores as record 8, the record
										// openSoundStream reads for index 4.
										this.entries[li].putAt( fullRecordName, content, idx + 1 );
									}
								}
							}
							else
							{
								this.entries[li].put( fullRecordName, content );
							}
							// Only entries marked here are committed by onComplete.
							this.loaded[li] = true;
							ResourceManager.clearFailure( id );
						}
					}
					else if ( contentCode == -1 )
					{
						// Code -1 carries an int and a string and ends the round with status 0.
						dis.readInt();
						dis.readUTF();
						this.status = 0;
					}
				}
				catch ( IOException ex )
				{
					this.status = 0;
				}

				if ( this.failed ) this.status = 0;
				break;
			}

			default:
				this.status = 0;
		}

		return true;
	}

	public final void onComplete( ServerMessage msg )
	{
		if ( this.dirty )
		{
			if ( !stopped )
			{
				this.status = 3;
				this.app.locationListener( PolarisApp.STATE_UPDATING );
				this.app.postTaskWithValue( 149 );

				if ( this.loaded != null && this.entries != null )
				{
					final int size = this.entries.length;
					for ( int i = 0; i < size; i++ )
					{
						if ( stopped )
						{
							this.status = 1;
							break;
						}

						if ( this.entries[i] != null )
						{
							// save closes the store itself, so the reference is dropped; the first
							// failed save stops the loop with status 0.
							boolean saved = this.entries[i].save( this.loaded[i] );
							this.entries[i].store = null;
							if ( !saved )
							{
								this.status = 0;
								break;
							}
						}
					}

					// Closes the stores of entries the first loop did not reach after a break.
					for ( int i = 0; i < size; i++ )
					{
						if ( this.entries[i] != null && this.entries[i].store != null )
						{
							this.entries[i].store.close();
							this.entries[i].store = null;
						}
					}

					this.entries = null;
					this.names = null;
					this.loaded = null;
				}
			}
			else
			{
				this.status = 1;
			}
		}
		// Wakes start whether or not anything was saved; a round that was not dirty keeps its
		// status.
		synchronized ( this.lock )
		{
			this.lock.notify();
		}
	}

	public final void onError( ServerMessage msg, byte errorCode, String errorText )
	{
		this.status = 0;

		synchronized ( this.lock )
		{
			this.lock.notify();
		}
	}

	public final void onAck( ServerMessage msg, boolean confirmed )
	{
		if ( !confirmed && this.entries != null )
		{
			final int size = this.entries.length;
			for ( int i = 0; i < size; i++ )
			{
				if ( this.entries[i] != null && this.entries[i].store != null )
				{
					ResourceEntry e = this.entries[i];
					e.store.close();
					e.store = null;
				}
			}
		}
	}

	public final int stop()
	{
		stopped = true;
		this.status = 1;
		// Without a pending request nothing is cancelled and no waiting thread is woken.
		if ( this.request != null )
		{
			this.loader.cancelRequests( this.request, false );
			this.request = null;

			synchronized ( this.lock )
			{
				this.lock.notify();
			}
		}
		return this.status;
	}

}
