package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One page of route options offered by the server (reply 31 of ItemListScreen): the request item
 * of the page, the headers of its entries, and per entry the layer received for it (reply 9)
 * and its load state (0 not requested, 1 in flight, 2 loaded). Like SaveHeader, the per-page
 * state is reached through static accessors.
 */
final class ItemData {
  /** The item sent back to the server to request the page's entries (RouteRequest) or route. */
  public DataItem items;
  public SaveHeader[] headers;
  /** The number of entries (headers) of the page. */
  public int count;
  /** The entry shown. */
  public short index;
  /** The row selected in the entry list (screen 503). */
  public int selectedIndex;
  public String description;
  /** Bits 1, 2, 4 and 8 select the page's icons (PageDescriptionPanel). */
  public byte flags;
  public int pageWidth;
  public int pageHeight;
  private ObjectEntry[] layers;
  private byte[] states;
  private final ItemListScreen owner;

  ItemData(final ItemListScreen owner) {
    super();
    this.owner = owner;
  }

  /**
   * Reads one page of a reply 31. The tree shows no writer of this record; the order used here
   * (item, description, flags, page size, header count and headers) is inferred from what the
   * screens read and reuses the readers of the item (AddressItem.readFrom) and of a header
   * (SaveHeader.readFields). A header count of -1 in a header leaves it out of the entry list.
   */
  static void read(final ItemData page, final DataInputStream in) throws IOException {
    page.items = AddressItem.readFrom(in);
    page.description = in.readUTF();
    page.flags = in.readByte();
    page.pageWidth = in.readInt();
    page.pageHeight = in.readInt();
    final int count = in.readByte();
    page.headers = new SaveHeader[count < 0 ? 0 : count];
    page.count = page.headers.length;
    for (int i = 0; i < page.headers.length; i++) {
      page.headers[i] = new SaveHeader(page.owner);
      SaveHeader.readFields(page.headers[i], in);
    }
  }

  /** Prepares the page for use: no entry loaded, the first one shown. */
  static void init(final ItemData page) {
    final int count = count(page);
    page.layers = new ObjectEntry[count];
    page.states = new byte[count];
    page.index = 0;
    page.selectedIndex = 0;
  }

  /** The number of entries (headers) of the page. */
  static int count(final ItemData page) {
    return page.headers == null ? 0 : page.headers.length;
  }

  static ObjectEntry[] layers(final ItemData page) {
    return page.layers;
  }

  static byte[] states(final ItemData page) {
    return page.states;
  }
}
