/*
 * Holds the cell and network identifiers of a location fix as plain strings, formats them for
 * display, and offers a static check for whether one such string carries a real value. All fields
 * are public and are written directly by callers, and nothing here validates or parses them.
 */
package app.location;

public final class LocationInfo {

    public String homeMobileCountryCode;
    public String homeMobileNetworkCode;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public String locationAreaCode;
    public String cellId;
    public String uniqueCellId;
    public String cellSignalStrength;
    public String wifiMacAddress;
    public String wifiSsid;
    public String wifiSignalStrength;

    /**
     * Starts false, and no code shown here ever sets it.
     */
    public boolean valid = false;

    public LocationInfo()  {};

    @Override
    public String toString() {
        // signal strength, WiFi and position values are always reported as null
        return "  GPS / Cell / WiFi data:: \n" +
                "  Location Area Code: " + locationAreaCode + "\n" +
                "  Cell ID: " + cellId + "\n" +
                "  Current Mobile Country Code: " + mobileCountryCode + "\n" +
                "  Current Mobile Network Code: " + mobileNetworkCode + "\n" +
                "  Home Mobile Country Code: " + homeMobileCountryCode + "\n" +
                "  Home Mobile Network Code: " + homeMobileNetworkCode + "\n" +
                "  Unique Cell ID: " + uniqueCellId + "\n" +
                "  Cell Signal Stregth: " + null + "\n" +
                "  WiFi MAC: " + null + "\n" +
                "  WiFi SSID: " + null + "\n" +
                "  WiFi Signal Strength: " + null + "\n" +
                "  Latitude: " + null + "\n" +
                "  Longitude: " + null;
    }


    /**
     * Returns false for null, for a string that is empty after trimming, and for the literal text
     * null in any letter case, so " NULL " is rejected while "0" is accepted.
     */
    static public boolean isUsable( String value )  {
        if( value == null ||
                value.trim().length() == 0 ||
                value.trim().toLowerCase().equals( "null" ) ) {
            return false;
        }

        return true;
    }
}
