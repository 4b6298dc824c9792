package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A country entry of the address form, read from "/countries.bin" (CountryList): the country
 * group it belongs to, its name (also its id, such as "GB--"), the server URL and info URL,
 * and its flag image (PNG bytes, decoded on first use).
 */
public final class MenuEntry {
  private final CountryList owner;
  private final String country;
  private final String name;
  private final String url;
  private final String infoUrl;
  private final byte[] imageData;
  private Image image;

  public MenuEntry(CountryList owner, String country, String name, String url, String infoUrl, byte[] image) {
    this.owner = owner;
    this.country = country;
    this.name = name;
    this.url = url;
    this.infoUrl = infoUrl;
    this.imageData = image;
  }

  public final String getId() {
    return this.name;
  }

  public final String getName() {
    return this.name;
  }

  /** The country group the entry is listed under. */
  public final String getMenuName() {
    return this.country;
  }

  public final String getServerName() {
    return this.url;
  }

  public final String getInfoUrl() {
    return this.infoUrl;
  }

  /** The flag image; null when there is none (or, with fail, when it cannot be decoded). */
  public final Image getIcon(boolean fail) {
    if (this.image == null && this.imageData != null) {
      try {
        this.image = Image.createImage(this.imageData, 0, this.imageData.length);
      } catch (IllegalArgumentException e) {
        if (fail) {
          throw e;
        }
      }
    }
    return this.image;
  }

  public static String getCountry(MenuEntry e) {
    return e.country;
  }

  public static String getName(MenuEntry e) {
    return e.name;
  }
}
