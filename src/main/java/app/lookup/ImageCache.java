package app.lookup;

import app.core.io.ResourceLoader;
import app.ui.widget.ToolkitImage;

import java.io.InputStream;

/**
 * Loads and caches images resolved by path through the current resource loader.
 * Paths starting with {@code #} are loaded through BitmapCache.
 */
public final class ImageCache
{


	// Properties and global variables

	private static java.util.Hashtable cache = new java.util.Hashtable();
	private static ResourceLoader source = null;



	// Set the resource loader.

	public static void setSource(ResourceLoader source_input)
	{
		source = source_input;
	}



	// Open a resource stream.

	public static InputStream openStream(String key)
	{
		return source.openStream(key);
	}



	// Whether a resource exists: its stream is opened and closed again.

	public static boolean exists(String key)
	{
		InputStream stream = openStream(key);
		if(stream == null)
			return false;
		try{ stream.close(); }catch(Exception ce){}
		return true;
	}



	// Load image.

	public static ToolkitImage getImage(String key,boolean keep_in_cache)
	{
		// Without a loader nothing is loaded or cached. openStream has no such check, so setSource
		// must run before it.
		if(key == null || key.equals("") || source == null)
			return null;

		ToolkitImage image;
		if((image = (ToolkitImage)cache.get(key)) == null)
		{
			try
			{
				if(key.charAt(0) == '#')
					image = BitmapCache.loadBitmap(key.substring(1));
				else
				{
					InputStream stream;
					if((stream = source.openStream(key)) != null)
					{
						try
						{
							image = ToolkitImage.createImage(stream);
							if(keep_in_cache)
								cache.put(key,image);
						}
						finally
						{
							try{ stream.close(); }catch(Exception ce){}
						}
					}
				}
			}
			catch(Exception e){}

			// Failed loads are remembered with the placeholder.
			if(image == null)
			{
				// Storing the placeholder stops later calls from retrying a failed key. The check
				// below turns it back into null.
				image = BitmapCache.placeholder;
				keep_in_cache = true;
			}

			if(keep_in_cache)
				cache.put(key,image);
		}

		if(image == BitmapCache.placeholder)
			return null;

		return image;
	}



	// Clear cache.

	public static void reset()
	{
		clearCache();
	}
	
	public static void clearCache()
	{
		// This replaces the whole table, so remembered failures are forgotten too and those keys
		// are retried.
		cache = new java.util.Hashtable();
	}


}
