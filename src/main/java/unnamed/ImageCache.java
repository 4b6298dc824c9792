package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds a cache of images that do not change or are singletons and need no memory management.
 */
public final class ImageCache
{
   private static Hashtable cache = new Hashtable();

   private static ResourceLoader loader = null;

   /**
    * Sets the loader to be used when loading the cached images.
    */
   public static void setLoader(ResourceLoader loader)
   {
      ImageCache.loader = loader;
   }

   /**
    * Gets an image from the cache.
    *
    * @see #getImage(String, boolean)
    */
   public static Image getImage(String path)
   {
      Image image;
      image = getImage(path, false);
      return image;
   }

   /**
    * Gets an image from the cache.
    *
    * @param path The name of the file (relative to the resource loader) to be loaded; a trailing '*' loads it mirrored.
    * @param fail Set to true to keep the loaded image in the cache; failed loads are always kept.
    */
   public static Image getImage(String path, boolean fail)
   {
      // With no loader set yet, every lookup returns null and nothing is cached.
      if (path == null || loader == null) return null;

      Object val;

      if ((val = cache.get(path)) == null) // not found in cache
      {
         // The cache key keeps the trailing '*', so mirrored and plain images are stored
         // separately.
         String key = path;
         InputStream is = null;
         try
         {
            boolean mirrored = false;
            // load the image.
            if (path.charAt(path.length() - 1) == '*')
            {
               mirrored = true;
               path = path.substring(0, path.length() - 1);
            }
            Image image = Image.createImage(is = loader.openStream(path));

            if (mirrored)
            {
               // create a mirrored version of the image.
               val = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            }
            else
            {
                val = image;
            }

         } catch (Exception e)
         {
         } finally
         {
            if (is != null)
            {
               try
               {
                  is.close();
               } catch (Exception e)
               {
               }
            }
         }
         if (val == null) // the image didn't exist or couldn't be loaded.
         {
            // cache the string so we don't futiley re-load the image multiple times.
            val = path;
            fail = true;
         }

         // Successful loads are cached only when requested, so without fail each call reloads the
         // image.
         if (fail) // store the result
         {
            cache.put(key, val);
         }
      }

      // A cached path string marks a failed load and is returned as null.
      if (val instanceof String) // we cached an error
      {
         val = null;
      }
      return (Image)val;
   }

    /**
    * Empties the cache.
    */
   public static void clear()
   {
      // Replaces the table instead of clearing it, so failed-load markers are dropped too.
      cache = new Hashtable();
   }
}
