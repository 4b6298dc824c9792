package unnamed;

/**
 * Images of the keypad UI by path or id, loaded once and cached.
 */
public final class ImageFactory {

    /**
     * Icon of a place category (POI and result rows), loaded through ImageCache from
     * "/i/poi/<id>.png"; an id below 0 has no icon.
     */
    public javax.microedition.lcdui.Image getImage(int categoryId, boolean keep) {
        if (categoryId < 0) {
            return null;
        }
        return ImageCache.getImage("/i/poi/" + categoryId + ".png", keep);
    }
}
