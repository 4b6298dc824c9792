/*
 * Loads the text string table. readData reads the stream to its end and passes the bytes to
 * StringTable.load, and openStream serves text resources through AppConfigProvider under the name
 * "text".
 */
package inca.app.resources;

import app.core.io.Bundle;
import app.core.io.ResourceLoader;
import app.lookup.StringTable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResources extends ResourceLoader
{

	public TextResources( Bundle bundle )
	{
		super( bundle );
		this.name = "text";
		this.path = "/text.bin";
	}

	final protected void readData( DataInputStream in ) throws IOException
	{
		ByteArrayOutputStream bo;
		byte[] buffer;
		int ret;

		bo = new ByteArrayOutputStream();
		buffer = new byte[1024];
		ret = 0;

		// Reading stops at the first call that returns 0 or -1.
		while ( ( ret = in.read( buffer ) ) > 0 )
		{
			bo.write( buffer, 0, ret );
		}

		bo.close();
		StringTable.load( bo.toByteArray() );
	}

	public final InputStream openStream( String url )
	{
		return AppConfigProvider.openResource( this.name, url );
	}
}
