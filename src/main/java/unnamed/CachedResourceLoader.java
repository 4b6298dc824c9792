package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * ResourceLoader that serves resources from the "cdeck" store,
 * with fallback to direct resource loading if no stored entry is found.
 */
public final class CachedResourceLoader extends ResourceLoader
{
    private Hashtable cacheIndex;

    /**
     * Constructor - creates a CachedResourceLoader with default settings.
     * @param recordStore Record store access
     */
    public CachedResourceLoader( RecordStoreAccess recordStore ) {
        super( recordStore );
        // The store name is also the key prefix used in openStream.
        this.description = "cdeck";
        this.resourceName = null;
    }

    /**
     * Loads the cache index from persistent storage and initializes the image cache.
     * @return Always returns true
     */
    public final boolean load() {
        // A missing index becomes an empty table, so openStream always falls back to bundled
        // resources.
        this.cacheIndex = ResourceStoreManager.readIndex( this.description );

        if ( null == this.cacheIndex ) {
            this.cacheIndex = new Hashtable( 0 );
        }

        PageResources.setLoader( this );

        return true;
    }

    /**
     * Opens an input stream for the given resource name.
     * Attempts to load from cache first, then falls back to direct resource loading.
     * @param resourcePath Path to the resource
     * @return InputStream for the resource, or null if not found
     */
    public final InputStream openStream( String resourcePath ) {
        if ( null == this.cacheIndex ) {
            this.load();
        }

        InputStream inputStream = null;
        byte[] cachedData = null;

        // Relative paths gain a leading slash and backslashes become slashes; already absolute
        // paths are used as given.
        if ( !resourcePath.startsWith( "/" ) ) {
            resourcePath = new StringBuffer().append( "/" ).append( resourcePath.replace( '\\', '/' ) ).toString();
        }

        // Index keys carry a "/cdeck" prefix before the normalized path.
        Integer cacheEntryId = (Integer)this.cacheIndex.get( new StringBuffer().append( "/cdeck" ).append( resourcePath ).toString() );

        if ( null != cacheEntryId ) {
            cachedData = ResourceStoreManager.readEntryAt( this.description, cacheEntryId.intValue() );
        }

        if ( null != cachedData ) {
            inputStream = new ByteArrayInputStream( cachedData );
        }
        else {
            inputStream = this.getClass().getResourceAsStream( resourcePath );
            try {
                // A bundled stream reporting no available bytes is treated as missing and null is
                // returned.
                if ( null != inputStream && inputStream.available() <= 0 ) {
                    InputStream emptyStream = inputStream;
                    inputStream = null;
                    emptyStream.close();
                }
            }
            catch ( IOException ioException ) {
                // Ignore IO exceptions during availability check
            }
        }

        return inputStream;
    }

    /**
     * Reads data from input stream (stub implementation).
     * @param inputStream InputStream to read from
     */
    protected final void readData( DataInputStream inputStream ) { }

    /**
     * Opens input stream by resource ID (not implemented).
     * @param resourceId Resource identifier
     * @return Always returns null
     */
    public final InputStream openStreamById( int resourceId ) {
        return null;
    }

    /**
     * Clears the cache index and image cache.
     */
    public final void clearCache() {
        // A null index makes the next openStream reload it.
        this.cacheIndex = null;
        PageResources.clearCache();
    }

}
