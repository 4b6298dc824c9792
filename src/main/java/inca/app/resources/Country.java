package inca.app.resources;

/**
 * One entry of the country list ("countries" resource): the country's id and display code, the
 * point and zoom the map moves to when it is picked, its group in the chooser list, its mobile
 * country code and the number of its flag image. An entry without id stands for the separator row
 * of the chooser.
 */
public final class Country
{
    public final String id;
    public final String code;
    public final int latitude;
    public final int longitude;
    public final int zoom;
    public final int group;
    public final int mcc;
    public final int flag;

    public Country(String id, String code, int latitude, int longitude, int zoom, int group,
            int mcc, int flag)
    {
        this.id = id;
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.group = group;
        this.mcc = mcc;
        this.flag = flag;
    }
}
