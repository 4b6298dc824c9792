/*
 * A singleton, made once by init, owning six loaders built from the same RecordStoreAccess, each
 * paired with a loaded flag. loadAll retries every part whose flag is still false, so it can be
 * called repeatedly until it returns true. The getters return null until their part has loaded,
 * and releaseAll frees only parts marked loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceManager {
    
    private ResourceManager(RecordStoreAccess r, String s)
    {
        settings = new CountryList(r);
        routes = new PoiDatabase(r);
        map = new MapStore(r);
        text = new TextLoader(r, s);
        audio = new AudioManager(r);
        images = new CachedResourceLoader(r);
        textLoaded = false;
        settingsLoaded = false;
        routesLoaded = false;
        mapLoaded = false;
        audioLoaded = false;
        imagesLoaded = false;
    }

    // Prefers the stored entry; falls back to the bundled resource.
    final InputStream openStream(String s, String s1)
    {
        // The stored entry from ResourceStoreManager wins; the bundled class resource is read only when
        // readEntry returns null.
        Object first = null;
        Object second = null;
        byte data[];
        Object stream;
        if((data = ResourceStoreManager.readEntry(s, s1)) != null)
	        stream = new ByteArrayInputStream(data);
        else
	        stream = getClass().getResourceAsStream(s1);
        
        return ((InputStream) (stream));
    }
    
    public static void init(RecordStoreAccess r, String s)
    {
        // Later calls are ignored, so the arguments of the first call are kept.
        if(instance == null)
            instance = new ResourceManager(r, s);
    }

    /**
     * Returns null if init has not run yet.
     */
    public static ResourceManager getInstance()
    {
        return instance;
    }
    
    /**
     * Each call retries only the unloaded parts. imagesLoaded is attempted but left out of the
     * result, so true can come back even when images failed.
     */
    public final boolean loadAll()
    {
        if(!textLoaded)
            loadText();
        if(!settingsLoaded)
            settingsLoaded = settings.load();
        if(!routesLoaded)
	        routesLoaded = routes.load();
        if(!audioLoaded)
	        loadAudio();
        if(!mapLoaded)
	        loadMap();
        if(!imagesLoaded)
	        loadImages();
        if(textLoaded && settingsLoaded && routesLoaded && audioLoaded && mapLoaded)
	        return true;
        
        return false;
    }
    
    /**
     * Unlike loadText, calls load on every invocation, even after success.
     */
    public final boolean loadAudio()
    {
        audioLoaded = audio.load();
        return audioLoaded;
    }
    
    public final boolean loadMap()
    {
        mapLoaded = map.load();
        return mapLoaded;
    }
    
    public final boolean loadText()
    {
        // Skips text.load once it has succeeded, so repeated calls cost nothing after that.
        if(!textLoaded)
	        textLoaded = text.load();
    	
        return textLoaded;
    }
    
    public final boolean loadImages()
    {
        imagesLoaded = images.load();
        return imagesLoaded;
    }
    
    /**
     * Returns null until settings.load() has succeeded; callers need a null check or a prior
     * successful loadAll.
     */
    public final CountryList getSettings()
    {
        if(settingsLoaded)
	        return settings;
        else
	        return null;
    }
    
    public final PoiDatabase getRoutes()
    {
        if(routesLoaded)
	        return routes;
        else
	        return null;
    }
    
    public final MapStore getMap()
    {
        if(mapLoaded)
	        return map;
        else
	        return null;
    }
    
    /**
     * Text and map are not released, and no flag is cleared, so a later loadAll will not reload
     * the released parts.
     */
    public final void releaseAll()
    {
        if(settingsLoaded && settings != null)
	        settings.unload();
        
        if(routesLoaded && routes != null)
	        routes.unload();
        
        if(audioLoaded && audio != null)
	        audio.release();

        if(imagesLoaded && images != null)
	        images.clearCache();
    }
    
    private CountryList settings;
    private boolean settingsLoaded;
    
    private PoiDatabase routes;
    private boolean routesLoaded;
    
    private MapStore map;
    private boolean mapLoaded;
    
    // Text Loader.   
    private TextLoader text;
    private boolean textLoaded;
    private AudioManager audio;
    private boolean audioLoaded;
    
    private CachedResourceLoader images;
    private boolean imagesLoaded;
    
    // Single shared instance, created by init().
    private static ResourceManager instance = null;
}
