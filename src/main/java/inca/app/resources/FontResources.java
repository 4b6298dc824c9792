package inca.app.resources;

import app.core.io.Bundle;
import app.core.io.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opener of the font files ("fonts" resource): the font classes read each file themselves through
 * openStream (BitmapFontBase.resourceLoader), the downloaded copy first, else the bundled one.
 */
public final class FontResources extends ResourceLoader
{
	public FontResources( Bundle bundle )
	{
		super( bundle );
		this.name = "fonts";
		this.path = "/fonts/font_params.bin";
	}

	/**
	 * The font files are parsed by the font classes, so loading the resource only checks that its
	 * parameter file can be opened.
	 */
	final protected void readData( DataInputStream in ) throws IOException
	{
	}

	public final InputStream openStream( String url )
	{
		return AppConfigProvider.openResource( this.name, url );
	}
}
