/*
 * Gives static access to images and raw streams by path, both read through one ResourceLoader.
 * setLoader must be called before use: until then getImage returns null, and openStream fails.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/* 
 * Loads Image objects by path through the configured loader,
 * looking them up in a hashtable first.
 */
public final class PageResources {

	public static void setLoader(ResourceLoader r) {
		loader = r;
	}

	public static Image getImage(String s) {
		return loadImage(s, false);
	}
        
        /**
         * Unlike getImage, this has no null guard, so it throws a NullPointerException if
         * setLoader has not been called.
         */
        public static InputStream openStream(String s)
        {
           return loader.openStream(s);
        }

	/**
	 * Returns null for a null path or a missing loader. Any exception while opening or decoding is
	 * swallowed, which also yields null. The stream is closed in finally whether decoding
	 * succeeded or not.
	 */
	private static Image loadImage(String s, boolean flag) {
		if (s == null || loader == null) {
			return null;
		}

		Object obj;
		if ((obj = imageCache.get(s)) == null) {
			InputStream stream = null;
			try {
				obj = Image.createImage(stream = loader.openStream(s));
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return (Image) obj;	
	}

    public static void clearCache()
    {
        imageCache = new Hashtable();
    }
    
    // Images referenced by path.
    private static Hashtable imageCache = new Hashtable();

    private static ResourceLoader loader = null;

}
