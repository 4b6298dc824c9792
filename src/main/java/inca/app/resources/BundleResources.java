package inca.app.resources;

import app.core.io.Bundle;
import app.core.io.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Opener of the files of one downloadable resource ("images", "ctemplate"): the copy in the
 * resource's record store first, else the bundled file, its name taken relative to root.
 */
public final class BundleResources extends ResourceLoader
{
	private final String root;

	public BundleResources( Bundle bundle, String name, String root )
	{
		super( bundle );
		this.name = name;
		this.root = root;
	}

	/** The files are read by their users through openStream; there is no table to load. */
	final protected void readData( DataInputStream in )
	{
	}

	public final InputStream openStream( String url )
	{
		return AppConfigProvider.openResource( this.name, this.root + url );
	}
}
