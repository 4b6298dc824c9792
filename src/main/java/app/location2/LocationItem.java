/*
 * Holds one place: integer latitude and longitude, a packed coordinate pair, a bounding box, and a
 * Hashtable that maps short string keys to string values, through which almost every getter and
 * setter works. Items are created empty, from cell info, or from a DataInputStream via readFrom.
 * The write method serialises them back, first storing the resolved flag as "RS" so that readFrom
 * can restore it; the proxied flag travels as the "PP" attribute. Unlabelled items draw a label
 * from the shared static counter nextLocalId, and that label decides equals. getDisplayName and
 * getIcon choose their result by falling through a fixed order of attributes and type codes, and
 * the static sortMode sets how compareTo orders items.
 */
package app.location2;

import app.callback.Ordered;
import app.core.cell.CellInfo;
import app.core.io.Session;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.lookup.StringTable;
import app.route.RouteWalker;
import app.ui.widget.ToolkitImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a geographic location with coordinates, a bounding box
 * and string-keyed metadata.
 *
 * The attributes Hashtable stores the metadata (e.g., "N" for name,
 * "FD", "RT" for route type, etc.).
 */
public final class LocationItem implements Ordered {

	/**
	 * Kind code of the item; readFrom maps a stored -1 to 1, and getIcon and getDisplayName branch
	 * on it (15 selects a category icon, 18 allows the "Des" name fallback).
	 */
	public byte type;
	/**
	 * Written as the first byte by write; a new item writes 0, while readFrom replaces whatever it
	 * read with 10.
	 */
	private byte formatVersion;
	public int longitude;
	public int latitude;
	/**
	 * Second coordinate form, built by updatePacked from latitude and longitude or turned back by
	 * updateLatLon; write stores its high word and its low 32 bits, or two zeros when
	 * RouteWalker.isValidPacked rejects it.
	 */
	public long packedCoords;
	/**
	 * Label assigned at construction; copy passes the copy's own locationId to setLabel, so a copy
	 * carries a fresh label and does not equal its source.
	 */
	private String locationId;
	/**
	 * Bounding box edges, all Integer.MIN_VALUE until set; they are copied and serialised as they
	 * stand.
	 */
	public int topLat;
	public int bottomLat;
	public int leftLon;
	public int rightLon;
	/**
	 * Serialised through the "RS" attribute: write puts '1' or '0' there, and readFrom reads it
	 * back, defaulting to false.
	 */
	public boolean resolved;
        /**
         * Decoded form of the "Icon" byte array, built lazily by getIcon for size 1 and dropped by
         * setIcon when new bytes arrive.
         */
        private ToolkitImage cachedIcon = null;

	/**
	 * Shared across all items: each item that needs a label takes the current value and increments
	 * it, so starting from 1 the first two default items are labelled "1" and "2".
	 */
	public static long nextLocalId = 1;

	/**
	 * Needed by getIcon for type 15 items, so it has to be set through setIconProvider before such
	 * icons are requested.
	 */
	private static Session iconProvider = null;


	public Hashtable attributes;

	/**
	 * Shared by every instance; maps each attribute key read by readFrom to itself, so equal keys
	 * from many items use one String object.
	 */
	private static Hashtable keyPool = new Hashtable();
	/**
	 * Static, so one call to setSortMode changes the ordering for every compareTo call: 0 sorts by
	 * display name, 1 by updated time.
	 */
	private static byte sortMode;
	/**
	 * Mirrors the "PP" attribute through setProxied; while true, updatePacked and updateLatLon do
	 * nothing unless forced.
	 */
	private boolean proxied = false;


	public LocationItem() {
		this(false);
	}

	/**
	 * Builds a labelled item of type 12; with a null cellInfo the coordinates stay at
	 * Integer.MIN_VALUE, which isValidCoordinate rejects.
	 */
	public LocationItem(CellInfo cellInfo) {
		this(false);
		type = 12;
                if(cellInfo != null) {
                    latitude = cellInfo.latitude;
                    longitude = cellInfo.longitude;
                }
	}

	/**
	 * If isEmpty parameter set to true avoids automatic generating
	 * of location CID and adding it to attributes hash table
	 * @param isEmpty indicates if location attributes hash table
	 *  should contain some predefined values.
	 */
	public LocationItem(boolean isEmpty) {
		// Defaults must come first so that the attribute table exists before setRouteType and
		// setLabel write into it.
		initDefaults();

		if (!isEmpty) {
			locationId = "" + nextLocalId;
			// Route type -1 is also what getRouteType returns when "RT" is absent, so this stores
			// the no-type value explicitly.
			setRouteType((byte) -1);
			setLabel(locationId);
			nextLocalId++;
		}
	}

	/**
	 * Reads the full record, then keeps the stored "CL" label, falling back to a new counter value
	 * when that label is missing or empty.
	 */
	public LocationItem(DataInputStream dis) throws IOException {
		initDefaults();
		readFrom(dis);
		
		locationId = getLabel();
		
		if (locationId == null || locationId.length() == 0) {
			locationId = "" + nextLocalId;
			setLabel(locationId);
			nextLocalId++;
		}
                // Rewrites "RT" through a byte parse: a missing value becomes "-1", and a
                // non-numeric one makes the constructor throw NumberFormatException.
                setRouteType(getRouteType());
	}

	/**
	 * Calls the no-argument constructor, so the item is labelled and uses up a counter value
	 * before its type is overridden.
	 */
	public LocationItem(byte t) {
		this();
		type = t;
	}

	public static void setIconProvider(Session ip) {
		iconProvider = ip;
	}
	
	/**
	 * Copies both coordinate forms and the proxied flag, and with it the "PP" attribute; the
	 * bounding box, type and other attributes are left as they are.
	 */
	public final void setCoordinates(LocationItem location) {
		packedCoords = location.packedCoords;
		latitude = location.latitude;
		longitude = location.longitude;
                setProxied(location.proxied);
	}

	/**
	 * Copies the fields and builds a new Hashtable holding the same key and value objects, so
	 * values such as an "Icon" byte array are shared; cachedIcon is not copied, so the copy
	 * decodes its icon again.
	 */
	public final LocationItem copy() {
            final LocationItem result = new LocationItem();
            LocationItem oldLocation = this;
            result.type = oldLocation.type;
            result.longitude = oldLocation.longitude;
            result.latitude = oldLocation.latitude;
            result.packedCoords = oldLocation.packedCoords;
            result.proxied = oldLocation.proxied;

            result.topLat = oldLocation.topLat;
            result.bottomLat = oldLocation.bottomLat;
            result.leftLon = oldLocation.leftLon;
            result.rightLon = oldLocation.rightLon;
            result.resolved = oldLocation.resolved;
            if (oldLocation.attributes != null) {
                result.attributes = new Hashtable();
                final Enumeration keys = oldLocation.attributes.keys();
                while (keys.hasMoreElements()) {
                    final Object key = keys.nextElement();
                    final Object value = oldLocation.attributes.get(key);
                    result.attributes.put(key, value);
                }
            }
            // The copied attributes include the source's "CL"; this overwrites it with the label
            // the new item received in its constructor.
            result.setLabel(result.locationId);
            return result;
	}

	/**
	 * Stored as a decimal string, which getCreationTime parses back.
	 */
	public final void setCreationTime(long time) {
		String s = "" + time;
		attributes.put("CTIME", s);
	}

	/**
	 * Returns the creation time, or -1 if missing or unparsable
	 */
	public final long getCreationTime() {
		final String s = (String) attributes.get("CTIME");

		if (s == null) {
			return -1;
		}

		long res = -1;
		try {
			res = Long.parseLong(s);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns arp, or 0 if missing or unparsable
	 */
	public final long getArp() {
		final String s = (String) attributes.get("ARP");

		if (s == null) {
			return 0;
		}

		long res = 0;
		try {
			res = Long.parseLong(s);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Initializes the fields with some predefined values
	 */
	private void initDefaults() {
		// Integer.MIN_VALUE and Long.MIN_VALUE serve as the unset marker; an item never given
		// coordinates fails isValidCoordinate.
		longitude = Integer.MIN_VALUE;
		latitude = Integer.MIN_VALUE;
		packedCoords = Long.MIN_VALUE;

		topLat = Integer.MIN_VALUE;
		bottomLat = Integer.MIN_VALUE;
		leftLon = Integer.MIN_VALUE;
		rightLon = Integer.MIN_VALUE;
		resolved = false;
                proxied = false;
		attributes = new Hashtable();
	}

	/**
	 * Returns -1 for a missing or non-numeric "SFID", because a parse failure keeps the default.
	 */
	public final int getSfid() {
		String s = (String) attributes.get("SFID");

		if (s == null) {
			return -1;
		}

		int res = -1;
		try {
			res = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return res;
	}

	/** Stores the id of the user who shares this place, read back by getSfid. */
	public final void setSfid(int sfid) {
		attributes.put("SFID", Integer.toString(sfid));
	}

	/**
	 * Same parsing rule as getSfid, applied to "CMPID": missing or non-numeric gives -1.
	 */
	public final int getCmpId() {
		String s = (String) attributes.get("CMPID");

		if (s == null) {
			return -1;
		}

		int res = -1;
		try {
			res = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Tries sources in order until one is non-empty: "SN" (skipped for route type 64), then "SD",
	 * "N", "FN", "DT", "FD" and "FT".
	 */
	public final String getDisplayName() {
		String name = null;
		final byte routeType = getRouteType();
		if(routeType != 64) {
		  name = getShortName();
		}
		if (name == null || name.length() == 0) {
			name = getDescription();
		}

		if (name == null || name.length() == 0) {
			name = (String) attributes.get("N");
		}

		if (name == null || name.length() == 0) {
			String dt;
			String fd;
			String firstText;
			// This chain ends in "" rather than null, so from here on name is null only if
			// getFdText below returns null.
			name
			    = getFirstName() != null && getFirstName().length() > 0
			    ? getFirstName()
			    : (dt = (String) attributes.get("DT")) != null && dt.length() > 0
			    ? dt
			    : (fd = getFd()) != null && fd.length() > 0
			    ? fd
			    : (firstText = getFirstText()) != null && firstText.length() > 0
			    ? firstText
			    : "";
		}
		if (name == null || name.length() == 0) {
			// Reached only with name empty, so it replaces "" with the "FD" value, which may be
			// null.
			name = getFdText();
		}
		// Type 18 items may fall back to "Des" when every earlier source is empty or missing.
		if((name == null || name.length() == 0) && type == 18) {
		    name = (String) attributes.get("Des");
		}

		// The string table entry is used only when name is still null here, which needs "FD" to be
		// missing, and only for route type 64.
		if (name == null && routeType == 64) {
			name = StringTable.getString(534);
		}

		if(name == null) {
			name= "";
		}

		return name;
	}

	public final String getFdText() {
		String fdText = (String) attributes.get("FD");
		return fdText;
	}
	
	/**
	 * Unlike the getters with a try block, a non-numeric "NOR" throws NumberFormatException; a
	 * missing or empty value gives 0.
	 */
	public final int getNumberOfRoutes() {
		int numberOfRoutes = 0;
		String numberOfRoutesStr = (String) attributes.get("NOR");
		if (numberOfRoutesStr != null && numberOfRoutesStr.length() > 0) {
			numberOfRoutes = Integer.valueOf(numberOfRoutesStr).intValue();
		}
		return numberOfRoutes;
	}

	/**
	 * Prefers "SD"; otherwise joins "FN" and "FT" with a comma only when both are non-empty, so
	 * "Cafe" and "Main St" give "Cafe, Main St", and falls back to Object.toString when all are
	 * empty.
	 */
	public final String toString() {
		StringBuffer str = null;
		
		LocationItem self = this;
		String desc = self.getDescription();

		if (desc == null || desc.length() <= 0) {
			str = new StringBuffer();
			desc = self.getFirstName();
			boolean isCommaNeeded = false;

			if (desc != null && desc.length() > 0) {
				str.append(desc);
				isCommaNeeded = true;
			}

			desc = self.getFirstText();
			if (desc != null && desc.length() > 0) {
				if (isCommaNeeded) {
					str.append(", ");
				}

				str.append(desc);
			}

			desc = str.toString();
		}

		if (desc == null || desc.length() <= 0) {
			desc = super.toString();
		}

		return desc;
	}

	/*
	 * For debug purposes
	 */
	public final String describe() {
	    LocationItem self = this;
            
            
		StringBuffer buf = new StringBuffer();
		buf.append("\n===LOCATION===");
		buf.append("\tid = ");
		buf.append(locationId);
		buf.append(" cid = ");
		buf.append(getLabel());
		buf.append("\ntype = ");
		buf.append(type);
		buf.append("\t isResolved = ");
		buf.append(self.resolved);
		buf.append("\t repType = ");
		buf.append(getRouteType());
		buf.append("\t isFreshInRep ");
		buf.append(self.attributes != null && self.attributes.get ("_FH") != null);
		buf.append("\nlat = ");
		buf.append(self.latitude);
		buf.append("\tlon = ");
		buf.append(self.longitude);
		buf.append("\tmixels x = ");
		// The packed value is shown as its RouteWalker high word and its low 32 bits from the int
		// cast, the same split that write uses.
		buf.append(RouteWalker.highWord(self.packedCoords));
		buf.append("\tmixels y = ");
		buf.append((int) self.packedCoords);
		buf.append("\nhash: ");
		buf.append(self.attributes.toString());
		buf.append("\n");
		buf.append("bounding box (latlon):\n");
		buf.append("m_topLat=");
		buf.append(self.topLat);
		buf.append("\t m_bottomLat=");
		buf.append(self.bottomLat);
		buf.append("\t m_leftLon=");
		buf.append(self.leftLon);
		buf.append("\t m_rightLon=");
		buf.append(self.rightLon);
		

		return buf.toString();
	}



	public final void write(DataOutputStream dos) throws IOException {
		write(dos, false);
	}

	/**
	 * Layout: version byte, type byte, latitude, longitude, two packed-coordinate ints, four
	 * bounding-box ints, an entry count, then key and value UTF pairs.
	 */
	public final void write(DataOutputStream dos, boolean removeSessionState) throws IOException {
		// Done before writing so the resolved flag reaches the stream as an ordinary attribute;
		// the item's own table is changed as a side effect.
		attributes.put("RS", "" + (resolved ? '1' : '0'));

		dos.writeByte(formatVersion);
		dos.writeByte(type);
		dos.writeInt(latitude);
		dos.writeInt(longitude);
		if (RouteWalker.isValidPacked(packedCoords)){
			dos.writeInt(RouteWalker.highWord(packedCoords));
			dos.writeInt((int) packedCoords);
		} else {
			dos.writeInt(0);
			dos.writeInt(0);
		}
		dos.writeInt(topLat);
		dos.writeInt(bottomLat);
		dos.writeInt(leftLon);
		dos.writeInt(rightLon);

		if (attributes != null) {
			// The count is written before the entries, so a first pass counts the keys that will
			// be written; with removeSessionState, every key starting with '_' (such as "_BBL",
			// "_FH", "_PF") is skipped.
			int hashtableSize = 0;
			boolean skipAny;

			final Enumeration e = attributes.keys();
			while (e.hasMoreElements()) {
				final String key = (String) e.nextElement();
				skipAny = removeSessionState && key.charAt(0) == '_';
				if (!skipAny) {
					hashtableSize++;
				}
			}

			// the icon bytes are not written
			boolean icon = false;
			// The "Icon" value is a byte array, not a String, so it is left out of both the count
			// and the entries; five keys including "Icon" give a count of 4.
			if (attributes.containsKey("Icon")) {
				hashtableSize--;
			}

			dos.writeInt(hashtableSize);

			final Enumeration keys = attributes.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				skipAny = removeSessionState && key.charAt(0) == '_';

				if (skipAny) {
					continue;
				}

				// Skipping "Icon" here keeps the cast to String below from ever meeting the byte
				// array.
				if (!icon && key.equals("Icon")) {
					icon = true;
					continue;
				}

				dos.writeUTF(key);
				dos.writeUTF((String) attributes.get(key));
			}
		} else {
			dos.writeInt(0);
		}
	}

	public final void updatePacked() {
		updatePacked(false);
	}
	/**
	 * With force false the encoding runs only once: afterwards proxied is true, and later calls
	 * leave packedCoords alone until setProxied(false).
	 */
	public final void updatePacked(boolean force) {
		if (force || !proxied) {
			packedCoords = RouteWalker.encodeGeo(latitude, longitude);
			setProxied(true);
		}
	}

	public final void updateLatLon() {
		updateLatLon(false);
	}
	/**
	 * Converts the packed value through RouteWalker.reprojectPacked, taking latitude from the low
	 * 32 bits and longitude from the high word of the result.
	 */
	public final void updateLatLon(boolean force) {
		if (force || !proxied) {
			final long tempCoords = RouteWalker.reprojectPacked(packedCoords);

			latitude = (int) tempCoords;
			longitude = RouteWalker.highWord(tempCoords);

			setProxied(true);
		}
	}

	public final void setCountryCode(String code) {
		attributes.put("CC", code);
	}

	public final void setShortName(String name) {
		attributes.put("SN", name);
	}

	public final void setExtendedText(String name) {
		attributes.put("xdt", name);
	}

	public final void setFd(String name) {
		attributes.put("FD", name);
	}

	public final String getFd() {
		String res = (String) attributes.get("FD");
		return res;
	}
	
	public final String getSlssd(){
		return (String) attributes.get("SLSSD");
	}
	
	public final String getDescription() {
	        String res = (String) attributes.get("SD");
		return res;
	}

	public final void setDescription(String s) {
		attributes.put("SD", s);
	}

	/**
	 * A missing "Dist" gives -1; a non-numeric one throws NumberFormatException, since there is no
	 * try block.
	 */
	public final int getDistance() {
		String s = (String) attributes.get("Dist");

		if (s == null) {
			return -1;
		}

		int res = Integer.parseInt(s);

		return res;
	}

	public final String getShortName() {
            String res = (String) attributes.get("SN");
            return res;
	}
	public final void setId(long id) {
		attributes.put("ID", "" + id);
	}
	/**
	 * Returns 0 when "ID" is missing; a stored non-numeric value throws NumberFormatException.
	 */
	public final long getId() {
		long id = 0;
		if (null != attributes && null != attributes.get("ID")) {
			id = Long.parseLong((String)attributes.get("ID"));
		}
		return id;
	}
	public final String getAreaName() {
		String st = (String) attributes.get("AA");
		
		return st;
	}

	private String getFirstName() {
		final String res = (String) attributes.get("FN");

		return res;
	}

	private String getFirstText() {
		final String res = (String) attributes.get("FT");
		return res;
	}

	private void setLabel(String label) {
		attributes.put("CL", label);
	}

	public final void setAsn(byte country) {
		attributes.put("ASN", "" + country);
	}

	/**
	 * Returns 0 when "ASN" is missing; the stored value must fit a byte, or Byte.parseByte throws.
	 */
	public final byte getAsn() {
		String s = (String) attributes.get("ASN");

		if (s == null) {
			return 0;
		}

		byte res = Byte.parseByte(s);

		return res;
	}

	public final void setRouteType(byte t) {
		attributes.put("RT", "" + t);
	}

	/**
	 * -1 clears "RNT", matching the -1 that getRouteNextType returns for a missing key; with "RNT"
	 * at 80, setRouteNextType(83) leaves 80, while setRouteNextType(81) replaces it.
	 */
	public final void setRouteNextType(byte t) {
		if (t == -1) {
			attributes.remove("RNT");
		} else if (t == 83) {
			if (getRouteNextType() != 80
					&& getRouteNextType() != 81) {
			// an existing next type 80 or 81 is not replaced by 83
				attributes.put("RNT", "" + t);
			}
		} else {
			attributes.put("RNT", "" + t);
		}
	}

	/**
	 * Stores System.currentTimeMillis as a decimal string; compareTo in sort mode 1 compares these
	 * strings.
	 */
	public final void setUpdatedTime() {
		final String s = "" + System.currentTimeMillis();
		attributes.put("UD", s);

	}

	public final String getUpdatedTime() {
            final String res = (String) attributes.get("UD");
		return res;
	}

	public final byte getRouteType() {
		String s = (String) attributes.get("RT");

		if (s == null) {
			return -1;
		}

		byte res = Byte.parseByte(s);

		return res;
	}

	public final byte getRouteNextType() {
		String s = (String) attributes.get("RNT");

		if (s == null) {
			return -1;
		}

		byte res = Byte.parseByte(s);

		return res;
	}

	public final void setPhoneNumber(String phoneNumber) {
		attributes.put("PN", phoneNumber);
	}

	public final String getPhoneNumber() {
		final String res = (String) attributes.get("PN");

		return res;
	}

	public final void setSecondaryName(String name) {
		attributes.put("SPN", name);
	}

	public final String getSecondaryName() {
		final String res = (String) attributes.get("SPN");
		return res;
	}

	public final void markSmsSent() {
		attributes.put("SMSN", "1");
	}

	public final void resetFlag() {
		attributes.remove("SMSN");
	}

	/**
	 * Any value under "SMSN" counts; markSmsSent sets it and resetFlag removes it.
	 */
	public final boolean isFlagged() {
		String s = (String) attributes.get("SMSN");

		if (s != null) {
			return true;
		}

		return false;
	}

	public final void setCategoryId(int id) {
		attributes.put("CID", "" + id);
	}

	public final String getLabel() {
		String s = (String) attributes.get("CL");
		return s;
	}

	/**
	 * Two locations are equal when both have the same non-null label.
	 */
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		final LocationItem item = (LocationItem) obj;
		final String s = getLabel();
		final String s2 = item.getLabel();

		if (s == null || s2 == null) {
			return false;
		}

		return s.equals(s2);
	}

	/**
	 * Checks for equal coordinates and equal display names.
	 * @param item
	 * @return
	 */
	public final boolean isSameLocation(LocationItem item) {
		// Stricter than isSameCoords: once the coordinates match, both display names must also be
		// equal, and getDisplayName never returns null.
		if (item == null) {
			return false;
		}

		if (!(item.latitude == latitude && item.longitude == longitude)) {
			return false;
		}

		if (! getDisplayName().equals(item.getDisplayName())) {
			return false;
		}

		return true;
	}

	/**
	 * The leading '_' marks this as session state, so write(dos, true) drops it; getIcon uses its
	 * presence to choose the highlight pin.
	 */
	public final void setBlacklisted(boolean isBlacklisted) {
		if (isBlacklisted) {
			attributes.put("_BBL", "1");
		} else {
                    attributes.remove("_BBL");
		}
	}

	/**
	 * Keeps the field and the "PP" attribute in step, which is how readFrom restores proxied after
	 * a round trip.
	 */
	public final void setProxied(boolean isProxied) {
		proxied = isProxied;
		if (isProxied) {
			attributes.put("PP", "1");
		} else {
                    attributes.remove("PP");
		}
	}


	/**
	 * Underscore key, so write(dos, true) drops it; describe reports its presence as isFreshInRep.
	 */
	public final void setFromHistory(boolean isFresh) {
		if (isFresh) {
			attributes.put("_FH", "1");
		} else {
                   attributes.remove("_FH");
		}
	}

	/**
	 * Marks the item as queued for the next store flush (AddressBook.deferEntry); the flush and a
	 * shutdown clear the mark.
	 */
	public final void setPendingFlush(boolean pending) {
		if (pending) {
			attributes.put("_PF", "1");
		} else {
			attributes.remove("_PF");
		}
	}

	/**
	 * Returns -1 when "ZL" is missing or empty; a non-numeric value throws NumberFormatException.
	 */
	public final int getZoomLevel() {
		if (null != attributes) {
			final String zoom = (String) attributes.get("ZL");
			if (null != zoom && 0 != zoom.length()) {
				return Integer.parseInt(zoom);
			}
		}
		return -1;
	}
	
	public final void setZoomLevel(int zoom) {
		attributes.put("ZL", "" + zoom);
	}
	/**
	 * Must read fields in exactly the order write uses; the two packed-coordinate ints go to
	 * RouteWalker.packClamped, which returns the packed value.
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		formatVersion = dis.readByte();
		// the stored version is always replaced by the current one
		formatVersion = 10;
                type = dis.readByte();
                
		if (type == -1) {
			type = 1;
		}
		else if(type == 11 || type == 12 || type == 16) {
		    resolved = false;
		}

		latitude = dis.readInt();
		longitude = dis.readInt();
		packedCoords = RouteWalker.packClamped(dis.readInt(), dis.readInt());

		topLat = dis.readInt();
		bottomLat = dis.readInt();

		leftLon = dis.readInt();
		rightLon = dis.readInt();

		String key, val;

		// A zero or negative count reads no entries.
		final int count = dis.readInt();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				// A failing pair is printed and the loop moves on to the next index, so the stream
				// position after a failure depends on where the read stopped.
				try {
                                    key = dis.readUTF();
                                    // share one String instance per key
                                    if (!keyPool.contains(key)) {
                                            keyPool.put(key, key);
                                    }

                                    key = (String) keyPool.get(key);
                                    val = dis.readUTF();
                                    attributes.put(key, val);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
                }
                final String rs;
                // Set from "RS" after all entries are read; a missing "RS" gives false.
                if (attributes != null && (rs = (String) attributes.get("RS")) != null) {
                    resolved = rs.equals("1");
                } else {
                    resolved = false;
                }
		// Restores the flag from the "PP" attribute that setProxied writes.
		proxied = (attributes!=null && attributes.get("PP") !=null);
	}

	/**
	 * A null buffer is ignored and leaves any earlier icon and its cache in place.
	 */
	public final void setIcon(byte[] iconBuf) {
		if (iconBuf != null) {
			attributes.put("Icon", iconBuf);
			cachedIcon = null;
		}
	}

	/**
	 * Returns the icon for the given size mode (1, 2 or 3), or null.
	 * @param iconSize size mode
	 * @return image to display as poi item
	 */
	public final ToolkitImage getIcon(final byte iconSize) {
            // Size 1 first tries the cached or attached "Icon" bytes, decoding them once and
            // keeping the result in cachedIcon.
            ToolkitImage image = null;
            if (iconSize == 1) {
                if (cachedIcon != null) {
                    image = cachedIcon;
                } else if (attributes.containsKey("Icon")) {
                    final byte[] bytes = (byte[]) attributes.get("Icon");
                    cachedIcon = ToolkitImage.createImage(bytes, 0, bytes.length);
                    image = cachedIcon;
                }
            }
            // For pin sizes 2 and 3, a blacklisted item ("_BBL" present) gets the highlight pin
            // before any other choice.
            if(image == null && (iconSize == 2 || iconSize == 3)) {
                if(attributes != null && attributes.get("_BBL") != null ) {
                    image = BitmapCache.loadBitmap("/i/location_pin/pin_highlight.png");
                }
            }

            byte nextRtype = 0;
            byte rtype = 0;
            if (image == null) {
                nextRtype = getRouteNextType();
                rtype = getRouteType();

                String possibleImageName;
                // A "BPOI" base name gets a suffix by size: "cafe" becomes "cafe_pin.png" for
                // sizes 2 and 3 and "cafe.png" for size 1; for route types 60 and 64, or size 3
                // with next type 80 or 81, the name is passed on without a suffix.
                if (((possibleImageName) = (String)attributes.get("BPOI")) != null) {
                    if ((rtype == 60) || (rtype == 64)) {
                    } else {
                        if ((iconSize == 3) && ((nextRtype == 81) || (nextRtype == 80))) {
                        } else {
                            if ((iconSize == 2) || (iconSize == 3)) {
                                possibleImageName = possibleImageName + "_pin" + ".png";
                            } else if (iconSize == 1) {
                                possibleImageName = possibleImageName + ".png";
                            }
                        }
                    }
                }

                // Only size 1 falls back to the "POI_ICON" name when no "BPOI" is stored.
                if (possibleImageName == null && iconSize == 1) {
                    possibleImageName = (String) attributes.get("POI_ICON");

                }

                if (possibleImageName != null) {
                    image = ImageCache.getImage(possibleImageName,true);
                }
            }

            // Pin sizes then fall back by next route type (80 or 81) and, failing that, by route
            // type (60, 64 or 66).
            if (image == null && (iconSize == 2 || iconSize == 3)) {
                switch (nextRtype) {
                case 80:
                    if (iconSize == 2) {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_highlight.png");
                    } else {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_destination.png");
                    }
                    break;
                case 81:
                    if (iconSize == 2) {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
                    } else {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
                    }
                    break;
                default:
                    break;
                }
                if (image == null) {
                    switch (rtype) {
                    case 60:
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_saved.png");
                        break;
                    case 64:
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_received.png");
                        break;
                    case 66:
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
                        break;
                    default:
                        break;
                    }
                }
            }

            // Last resort by item type: type 15 asks iconProvider for the category named by "CID",
            // defaulting to category 1, and passes whether a pin size was requested; other types
            // give the location pin for sizes 2 and 3 and nothing for size 1.
            if (image == null) {
                switch (type) {
                case 11:
                    if (iconSize == 2 || iconSize == 3) {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
                    }
                    break;
                case 15:
                    String cId = (String) attributes.get("CID");
                    final int sfCategoryId = (cId == null)?1:Integer.parseInt(cId);

                    image = iconProvider.getCategoryIcon( sfCategoryId, iconSize != 1, false);
                    break;
                case 17:
                    if (iconSize == 2 || iconSize == 3) {
                        image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
                    }
                    break;
				default:
					if (iconSize != 1 && (iconSize == 2 || iconSize == 3)) {
						image = BitmapCache.loadBitmap("/i/location_pin/pin_location.png");
					}
					break;
				}
			}

		return image;
	}

	public static void setSortMode(byte sortMode) {
		LocationItem.sortMode = sortMode;
	}

	/**
	 * The argument is cast to LocationItem, so both sides must be items; any sortMode other than 0
	 * or 1 makes every pair compare equal.
	 */
	public final int compareTo(Ordered otherObject) {
		final LocationItem location = (LocationItem) otherObject;

		int result = 0;

		switch (sortMode) {
		case 0: // alphabetically by display name
			result = getDisplayName().toLowerCase().compareTo(
				location.getDisplayName().toLowerCase());
			break;

		case 1: // most recently updated first
			// The operands are reversed so larger "UD" strings sort first; the strings are
			// compared as text, not parsed as numbers.
			result = location.getUpdatedTime().compareTo(getUpdatedTime());
			break;
		}

		return result;
	}

	/**
	 * Determines if any of the attributes which are specified match
	 * search text.
	 */
	public final boolean containsText(String text, String[] competitors) {
            // Case-insensitive substring search over only the attribute keys named in competitors;
            // an empty text matches any item that has one of those keys, since indexOf of "" is 0.
            if(this.attributes == null) {
            	return false;
            }
		final String text0 = text.toLowerCase();

		for (int i = 0; i < competitors.length; i++) {
			final String comp = (String) attributes.get(competitors[i]);
			if(comp != null) {
				final String text1 = comp.toLowerCase();
				if(text1.indexOf(text0) >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Verifies that the latitude and longitude are within their valid ranges.
	 */
	public final boolean isValidCoordinate() {
		// Bounds are ±90 and ±180 scaled by 1,000,000, inclusive: latitude 90000000 passes and
		// 90000001 fails.
		if (latitude < -90000000
				|| latitude > 90000000
				|| longitude < -180000000
				|| longitude > 180000000) {
			return false;
		}
		return true;
	}
         public final boolean isSameCoords(LocationItem loc) {
             if(loc == null) {
                return false;
             }
             if(loc.latitude == latitude && loc.longitude == longitude){
                return true;
            }
           return false;
        }
    
	/**
	 * True only when "MINF" holds "true" in any letter case; a missing key or any other value
	 * gives false.
	 */
	public final boolean isMinimal(){
		if(null == attributes) {
			return false;
		}
		final String val = (String) attributes.get("MINF");
		if(null != val && val.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

}
