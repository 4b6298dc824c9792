package app.location;

public final class LocationInfo {

    public String home_mobile_country_code;
    public String home_mobile_network_code;
    public String current_mobile_country_code;
    public String current_mobile_network_code;
    public String location_area_code;
    public String cell_identity;
    public String unique_cell_id;
    public String cell_signal_strength;
    public String wifi_mac;
    public String wifi_ssid;
    public String wifi_signal_strength;

    /**
     * Starts false for every new instance.
     */
    public boolean valid = false;

    public LocationInfo()  {};

    @Override
    public String toString() {
        // signal strength, WiFi and position values are always reported as null
        return "  GPS / Cell / WiFi data:: \n" +
                "  Location Area Code: " + location_area_code + "\n" +
                "  Cell ID: " + cell_identity + "\n" +
                "  Current Mobile Country Code: " + current_mobile_country_code + "\n" +
                "  Current Mobile Network Code: " + current_mobile_network_code + "\n" +
                "  Home Mobile Country Code: " + home_mobile_country_code + "\n" +
                "  Home Mobile Network Code: " + home_mobile_network_code + "\n" +
                "  Unique Cell ID: " + unique_cell_id + "\n" +
                "  Cell Signal Stregth: " + null + "\n" +
                "  WiFi MAC: " + null + "\n" +
                "  WiFi SSID: " + null + "\n" +
                "  WiFi Signal Strength: " + null + "\n" +
                "  Latitude: " + null + "\n" +
                "  Longitude: " + null;
    }


    /**
     * Null, blank and the literal text "null" in any case or padding (e.g. " NULL ") are unusable;
     * anything else is usable.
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
