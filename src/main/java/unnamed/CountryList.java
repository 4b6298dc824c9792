/*
 * Loads a binary country resource into entries grouped by country, once and only when first
 * needed, and answers lookups by country, by item name or as one flat list. Each public query goes
 * through ensureLoaded, which keeps the result of the inherited load(); readData fills the groups
 * from the stream. unload drops the data so the next query loads it again. Streams for entry
 * resources are opened through the shared ResourceManager under this loader's description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Countries list menu resource
 */
public final class CountryList extends ResourceLoader {
    private MenuEntry[][] entries;
    private boolean loaded;
    
    public CountryList(RecordStoreAccess rms) {
        super(rms);
        description = "countries";
        resourceName = "/countries.bin";
        loaded = false;
    }

    /**
     * Returns array of country names
     * @return array of country names
     */
    public final String[] getNames() {
        String[] ret = null;
        if (ensureLoaded()) {
            ret = new String[entries.length];
            for (int i = 0; i < ret.length; i++) {
                // A group's country is read from its first entry, because readData gives every
                // entry of a group the country read just before it.
                ret[i] = MenuEntry.getCountry(entries[i][0]);
            }
        }
        return ret;
    }
    public final MenuEntry[] getEntries() {
        MenuEntry[] ret = null;
        if (ensureLoaded()) {
            // The first pass only sizes the flat array; for groups of 3 and 2 entries it gives 5,
            // and the second pass copies them in group order.
            int cntAll = 0;
            for (int i = 0; i < entries.length; i++) {
                cntAll += entries[i].length;
            }
            ret = new MenuEntry[cntAll];
            int k = 0;
            for (int i = 0; i < entries.length; i++) {
                for (int j = 0; j < entries[i].length; j++) {
                    ret[k++] = entries[i][j];
                }
            }
        }
        return ret;
    }

    private boolean ensureLoaded() {
        if (!loaded) {
            loaded = load();
        }
        return loaded;
    }
    
    /**
     * Returns list of items with supplied country name
     * @param country country name
     * @return array of items with supplied country name
     */
    public final MenuEntry[] getEntriesFor(String country) {
        MenuEntry[] ret = null;
        
        if (ensureLoaded()) {
            for (int i = 0; i < entries.length; i++) {
                // The first matching group is copied into a new array; the result is null if no
                // group matches or loading failed.
                if (MenuEntry.getCountry(entries[i][0]).equals(country)) {
                    ret = new MenuEntry[entries[i].length];
                    for (int j = 0; j < entries[i].length; j++) {
                        ret[j] = entries[i][j];
                    }
                    break;
                }
            }
        }
        
        return ret;
    }

    public final MenuEntry findEntry(String itemName) {
        MenuEntry ret = null;
        
        if (ensureLoaded()) {
            for (int i = 0; i < entries.length; i++) {
                for (int j = 0; j < entries[i].length; j++) {
                    // Returns the first match in group order, then entry order; null when no name
                    // matches.
                    if (MenuEntry.getName(entries[i][j]).equals(itemName)) {
                            return entries[i][j];
                    }
                }
            }
        }
        return ret;
    }
        
    protected final void readData(DataInputStream dis) throws IOException {
        // The stream starts with an image table: a short count, then each image as a short length
        // and its bytes.
        byte[][] imgRaw = new byte[dis.readShort()][];
        for (int i = 0; i < imgRaw.length; i++) {
            (imgRaw[i]) = new byte[dis.readShort()];
            dis.readFully(imgRaw[i]);
        }
        // Then a byte group count; each group has a UTF country, a short entry count, and for each
        // entry three UTF strings plus a short index into the image table.
        entries = new MenuEntry[dis.readByte()][];
        for (int i = 0; i < entries.length; i++) {
            String country = dis.readUTF();
            entries[i] = new MenuEntry[dis.readShort()];
            for (int j = 0; j < entries[i].length; j++) {
                String name = dis.readUTF();
                String url = dis.readUTF();
                String infoUrl = dis.readUTF();
                // Entries with the same index share one byte array from the table.
                byte[] img = imgRaw[dis.readShort()];
                entries[i][j] = new MenuEntry(this, country, name, url, infoUrl, img);
            }
        }
        loaded = true;
    }

    public final InputStream openStream(String resName) {
        return ResourceManager.getInstance().openStream(description, resName);
    }

    public final InputStream openStreamById(int piId) {
        return null;
    }

    /**
     * Clearing loaded makes the next ensureLoaded call load the resource again.
     */
    public final void unload() {
        entries = null;
        loaded = false;
    }
}
