/*
 * Caches decoded images by name in a shared Hashtable and returns them, optionally flipped, to
 * callers. A miss first tries a package file derived from the name, whose frames all enter the
 * table, then a direct image stream. Names that fail both map to a 1x1 placeholder, so later
 * lookups skip the I/O and return null. Loaded images sit in a doubly linked recency list with an
 * estimated byte total. When that total passes the limit, entries idle longer than the timeout
 * lose their pixel data, starting from the least recently used end. init should run before any
 * load, since misses store the placeholder and a Hashtable rejects null values.
 */
package app.lookup;

import app.core.io.Filter;
import app.core.io.ResourceLoader;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.ui.widget.ToolkitImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class BitmapCache implements Filter {
    /**
     * Maps a name to an ImageReference, a frame read from a package, or the placeholder; most
     * access synchronizes on this table, which is also the lock for the recency list and the byte
     * total.
     */
    private static Hashtable cache = new Hashtable(200);
    /**
     * Most recently inserted or touched entry; entries link toward older ones through nextRef.
     */
    private static ImageReference mruHead;
    /**
     * Least recently used entry, where sweeps start and walk back through prevRef.
     */
    private static ImageReference lruTail;
    /**
     * 1x1 image stored for names that could not be loaded; loadBitmap returns null when it finds
     * it.
     */
    public static ToolkitImage placeholder;
    private static ResourceLoader source = null;
    /**
     * When true, an 'r' flag in a name prefix toggles mirroring; set through setReversed.
     */
    private static boolean reversed = false;

    /**
     * Estimated pixel bytes held by linked entries: four per pixel on insert, getByteSize on
     * reload, reduced after sweeps.
     */
    private static long cacheBytes = 0L;
    /**
     * Refreshed only by the timer callback isAccepted, so every entry stamped between two
     * callbacks gets the same lastUsed value.
     */
    private static long lastAccessTime;

    private static TimerNode sweepTask;
    private static long lastSweepTime = 0L;

    /**
     * Milliseconds used both as the idle age that makes an entry evictable and as the minimum gap
     * between size-triggered sweeps.
     */
    private static final long IDLE_TIMEOUT = 20000L;
    private static final int MAX_CACHE_BYTES = 6000000;

    /**
     * Each call replaces the loader, while the placeholder and the sweep timer are created only on
     * the first call.
     */
    public static void init(ResourceLoader loader) {
        source = loader;
        if (placeholder == null) {
            placeholder = ToolkitImage.create(1, 1, -1);
        }
        if (sweepTask == null) {
            lastAccessTime = System.currentTimeMillis();
            sweepTask = new TimerNode(0);
            IncaTimer.schedule(sweepTask, new BitmapCache(), 10000);
        }
    }

    public static ToolkitImage getBitmap(String name) {
        return loadBitmap(name);
    }

    /** Same as loadBitmap (Widget's name). */
    public static ToolkitImage getImage(String name) {
        return loadBitmap(name);
    }

    /** Same as loadBitmap (SearchScreen's name). */
    public static ToolkitImage load(String name) {
        return loadBitmap(name);
    }

    /**
     * Returns the cached or newly loaded image for name, or null for an empty name or one that
     * failed to load; a flip prefix yields a fresh transformed copy on every call, while the cache
     * keeps the untransformed image.
     */
    public static ToolkitImage loadBitmap(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        ToolkitImage image;
        String flipSpec = null;

        // A leading ":flags/" prefix selects transforms: f = vertical flip, m = mirror, r = mirror when reversed
        if (name.charAt(0) == ':') {
            // The prefix must contain a slash, and the slash stays in the remaining name, so
            // ':fm/ui/a.png' gives flipSpec 'fm' and name '/ui/a.png'.
            int slash = name.indexOf('/');
            flipSpec = name.substring(1, slash);
            name = name.substring(slash);
        }

        // Checked before the lookup so that a load over the byte limit can first evict idle
        // entries; sweepExpired itself rate-limits these calls.
        if (cacheBytes > (long) MAX_CACHE_BYTES) {
            sweepExpired(IDLE_TIMEOUT);
        }

        // Cleared when a package load has already added the entry, so the caching step below does
        // not wrap it again.
        boolean needsCaching = true;
        Object cached = null;

        synchronized (cache) {
            cached = cache.get(name);
        }
        if (cached == null) {
            try {
                String path = name;
                // Derives the package path from the last two path segments: for '/ui/icons/a.png',
                // dot is 9 and prev is 3, giving '/ui/icons' + '/icons' + '.pkg' =
                // '/ui/icons/icons.pkg'.
                int dot = name.lastIndexOf('/');
                // With no slash, the split point falls before the last character and prev becomes
                // 0.
                if (dot < 0) {
                    dot = path.length() - 1;
                }
                int prev = path.lastIndexOf('/', dot - 1);
                if (prev < 0) {
                    prev = 0;
                }
                String pkgName = new StringBuffer().append(path.substring(0, dot)).append(path.substring(prev, dot)).append(".pkg").toString();
                InputStream pkgStream = openStream(pkgName);
                if (pkgStream != null) {
                    try {
                        // Every frame in the package is cached under its own name, but only the
                        // first frame's source is linked into the recency list and counted in the
                        // byte total.
                        FrameImage[] frames = FrameImage.readFrames(pkgStream, name, pkgName);
                        if (frames != null && frames.length > 0) {
                            synchronized (cache) {
                                for (int i = 0; i < frames.length; i++) {
                                    ToolkitImage frame = frames[i];
                                    cache.put(frames[i].getName(), frame);
                                }
                                insertEntry((ImageReference) frames[0].source);
                                // The requested name may not be among the frames; then cached
                                // stays null and the direct stream below is tried.
                                cached = cache.get(name);
                                needsCaching = false;
                            }
                        }
                    } finally {
                        pkgStream.close();
                    }
                }
                if (cached == null) {
                    // Fallback that reads the name itself as a single image file.
                    InputStream imageStream = openStream(name);
                    if (imageStream != null) {
                        try {
                            image = ToolkitImage.read(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        cached = image;
                    }
                }
            } catch (Exception e) {
            }

            // Any failure, whether thrown or no stream found, leaves cached null, and the name is
            // then recorded as a miss.
            if (cached == null) {
                cached = placeholder;
                needsCaching = true;
            }
            if (needsCaching) {
                // The placeholder is stored bare and never linked, so it adds nothing to the byte
                // total and sweeps never visit it.
                if (cached == placeholder) {
                    cache.put(name, cached);
                } else {
                    synchronized (cache) {
                        // Directly loaded images are wrapped so they can join the recency list and
                        // be reloaded after eviction.
                        ImageReference ref = new ImageReference((ToolkitImage) cached, name);
                        cache.put(name, ref);
                        insertEntry(ref);
                        cached = ref;
                    }
                }
            }
        }

        if (cached == placeholder) {
            image = null;
        } else {
            image = (ToolkitImage) cached;

            // Flags are processed left to right: each 'f' flips vertically at once, while 'm' and
            // 'r' only toggle flipH, so ':mm/', or ':mr/' with reversed set, leaves the image
            // unmirrored.
            if (flipSpec != null) {
                boolean flipH = false;
                for (int i = 0; i < flipSpec.length(); i++) {
                    char flag = flipSpec.charAt(i);
                    switch (flag) {
                        case 'f':
                            image = flipVertical(image);
                            break;
                        case 'm':
                            flipH = !flipH;
                            break;
                        case 'r':
                            if (reversed) {
                                flipH = !flipH;
                            }
                            break;
                    }
                }
                if (flipH) {
                    image = flipHorizontal(image);
                }
            }
        }

        return image;
    }

    /**
     * Pushes a new entry at the head and adds width * height * 4 bytes, so a 100x50 image adds
     * 20000; both callers hold the table lock.
     */
    private static void insertEntry(ImageReference ref) {
        ref.lastUsed = lastAccessTime;
        cacheBytes += (long) (ref.getWidth() * ref.getHeight() << 2);
        if (mruHead == null) {
            mruHead = ref;
            lruTail = ref;
            return;
        }
        ref.nextRef = mruHead;
        mruHead.prevRef = ref;
        mruHead = ref;
    }

    /**
     * Tries the loader given to init first, and falls back to the default widget loader when that
     * is unset or returns no stream.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (source != null) {
            stream = source.openStream(name);
        }
        if (stream == null) {
            stream = app.ui.widget.ResourceLoader.defaultLoader.openStream(name);
        }
        return stream;
    }

    /**
     * Restores pixel data for an entry whose image a sweep dropped, and does nothing if it still
     * has one. A name containing '.pkg' is first read as a package image, then any name is read as
     * a plain image. Success moves the entry to the head and adds its size back.
     */
    static void loadEntry(ImageReference ref, String name) {
        if (ref.image == null) {
            ToolkitImage image = null;
            InputStream stream;

            if (name.indexOf(".pkg") >= 0 && (stream = openStream(name)) != null) {
                image = FrameImage.readImage(stream);
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if (image == null && (stream = openStream(name)) != null) {
                try {
                    try {
                        image = ToolkitImage.read(stream);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                }
            }

            if (image != null) {
                synchronized (cache) {
                    ref.image = image;
                    touchEntry(ref);
                    cacheBytes += (long) ref.getByteSize();
                }
            }
        }
    }

    /**
     * Moves a linked entry to the head and stamps it with lastAccessTime. An entry with both links
     * null is treated as unlinked and left alone, which includes a sole entry that is both head
     * and tail.
     */
    private static void touchEntry(ImageReference ref) {
        if (ref == null || (ref.nextRef == null && ref.prevRef == null)) return;
        synchronized (cache) {
            ref.lastUsed = lastAccessTime;
            if (ref == mruHead) {
                return;
            }
            // Removing the tail promotes its predecessor; the head case has already returned, so
            // prevRef is not null here.
            if (ref == lruTail) {
                lruTail = ref.prevRef;
                lruTail.nextRef = null;
            } else {
                // A middle entry is spliced out by joining its neighbours.
                ref.nextRef.prevRef = ref.prevRef;
                if (ref.prevRef != null) {
                    ref.prevRef.nextRef = ref.nextRef;
                }
            }
            ref.prevRef = null;
            ref.nextRef = mruHead;
            mruHead.prevRef = ref;
            mruHead = ref;
        }
    }

    /**
     * Builds a new image whose row y is source row height - 1 - y, leaving the source untouched.
     */
    private static ToolkitImage flipVertical(ToolkitImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = source.getPixels();
        int[] flipped = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            int srcOffset = (height - y - 1) * width;
            int dstOffset = y * width;
            for (int x = 0; x < width; x++) {
                flipped[x + dstOffset] = pixels[srcOffset + x];
            }
        }
        return ToolkitImage.fromPixels(flipped, width, height);
    }

    /**
     * Builds a new image whose column x is source column width - 1 - x in every row.
     */
    public static ToolkitImage flipHorizontal(ToolkitImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = source.getPixels();
        int[] flipped = new int[pixels.length];
        for (int x = 0; x < width; x++) {
            int srcCol = x;
            int dstCol = width - x - 1;
            for (int y = 0; y < height; y++) {
                flipped[dstCol + y * width] = pixels[srcCol + y * width];
            }
        }
        return ToolkitImage.fromPixels(flipped, width, height);
    }

    /**
     * Sweeps with age 0 and a target of zero bytes, freeing linked entries from the tail; names
     * stay in the table and their entries can be reloaded through loadEntry.
     */
    public static void clear() {
        sweepExpired(0L);
    }

    /**
     * Timer callback that records the current time as the stamp used by insert and touch, and
     * returns true on every call.
     */
    public final boolean isAccepted(int i) {
        lastAccessTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Same full sweep as clear.
     */
    public static void flush() {
        sweepExpired(0L);
    }

    public static void setReversed(boolean flag) {
        reversed = flag;
    }

    /**
     * Marks the entry as just used by moving it to the head of the recency list.
     */
    public static void release(ImageReference ref) {
        BitmapCache.touchEntry(ref);
    }

    /**
     * With a positive maxAge it returns unless the total is at or over the limit and the last
     * sweep is older than maxAge; with 0 it always proceeds and aims for zero bytes.
     */
    private static void sweepExpired(long maxAge) {
        if (cache == null || (maxAge != 0L && cacheBytes < MAX_CACHE_BYTES)) return;

        long now = System.currentTimeMillis();
        if (maxAge != 0L && lastSweepTime > now - maxAge) return;

        lastSweepTime = now;
        int targetBytes = maxAge > 0L ? MAX_CACHE_BYTES : 0;
        long freed = 0L;

        synchronized (cache) {
            int size = cache.size();
            // Walks from least to most recently used, bounded by the table size, and clears images
            // but keeps entries linked so they can be reloaded.
            ImageReference current = lruTail;

            for (int i = 0; i < size && current != null; i++) {
                // The byte check sees the total as it stood when the sweep began, since freed
                // bytes are subtracted only after the loop; the age check stops at the first entry
                // used within maxAge.
                if (cacheBytes <= (long) targetBytes || now - current.lastUsed <= maxAge) break;
                // Skips entries already emptied, so their bytes are not subtracted twice.
                if (current.image != null && current.image != placeholder) {
                    freed += (long) current.getByteSize();
                    current.image = null;
                }
                current = current.prevRef;
            }
        }

        if (freed > 0L) {
            synchronized (cache) {
                cacheBytes -= freed;
            }
        }
    }
}
