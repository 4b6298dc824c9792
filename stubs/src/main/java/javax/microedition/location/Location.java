/*
 * Stand-in for JSR-179 javax.microedition.location on the emulator: one fix as the emulated
 * LocationProvider computed it from the stub.location.* system properties (see LocationProvider).
 * Unknown speed and course are NaN; an invalid location has no coordinates.
 * getExtraInfo("application/X-jsr179-location-nmea") gives a $GPGGA sentence built from this fix.
 */
package javax.microedition.location;

public class Location
{
    private static final String NMEA_MIME = "application/X-jsr179-location-nmea";

    private final boolean valid;
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final int satellites;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, int satellites, long timestamp)
    {
        this.valid = coordinates != null;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.satellites = satellites;
        this.timestamp = timestamp;
    }

    public boolean isValid()
    {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates()
    {
        return coordinates;
    }

    public float getSpeed()
    {
        return speed;
    }

    public float getCourse()
    {
        return course;
    }

    /**
     * Only the NMEA type is known; any other MIME type gives null.
     */
    public String getExtraInfo(String mimeType)
    {
        if (!NMEA_MIME.equals(mimeType))
        {
            return null;
        }
        return buildGGA();
    }

    /**
     * $GPGGA,hhmmss.ss,ddmm.mmmm,N|S,dddmm.mmmm,E|W,quality,satellites,hdop,altitude,M,,M,,*checksum
     * with the UTC time of the fix. HDOP is the horizontal accuracy divided by 5 m (a usual user
     * range error); unknown values stay empty. A fix without position has quality 0 and no
     * position fields.
     */
    private String buildGGA()
    {
        StringBuffer s = new StringBuffer("$GPGGA,");

        int ms = (int) (timestamp % 86400000L);
        pad(s, ms / 3600000, 2);
        pad(s, ms / 60000 % 60, 2);
        pad(s, ms / 1000 % 60, 2);
        s.append('.');
        pad(s, ms % 1000 / 10, 2);
        s.append(',');

        if (valid)
        {
            appendAngle(s, coordinates.getLatitude(), 2, 'N', 'S');
            appendAngle(s, coordinates.getLongitude(), 3, 'E', 'W');
            s.append("1,");
            pad(s, satellites, 2);
            s.append(',');
            float accuracy = coordinates.getHorizontalAccuracy();
            if (!Float.isNaN(accuracy))
            {
                appendTenths(s, accuracy / 5);
            }
            s.append(',');
            float altitude = coordinates.getAltitude();
            if (!Float.isNaN(altitude))
            {
                appendTenths(s, altitude);
            }
        }
        else
        {
            s.append(",,,,0,00,,");
        }
        s.append(",M,,M,,");

        int checksum = 0;
        for (int i = 1; i < s.length(); i++)
        {
            checksum ^= s.charAt(i);
        }
        s.append('*');
        s.append(Character.toUpperCase(Character.forDigit(checksum >> 4, 16)));
        s.append(Character.toUpperCase(Character.forDigit(checksum & 15, 16)));
        return s.toString();
    }

    /**
     * Degrees as degrees and minutes to four decimals, then the hemisphere letter.
     */
    private static void appendAngle(StringBuffer s, double degrees, int degreeDigits, char positive, char negative)
    {
        long units = Math.round(Math.abs(degrees) * 600000); // 1/10000 minute
        pad(s, (int) (units / 600000), degreeDigits);
        int minuteUnits = (int) (units % 600000);
        pad(s, minuteUnits / 10000, 2);
        s.append('.');
        pad(s, minuteUnits % 10000, 4);
        s.append(',');
        s.append(degrees < 0 ? negative : positive);
        s.append(',');
    }

    private static void appendTenths(StringBuffer s, float value)
    {
        long tenths = Math.round(value * 10.0);
        if (tenths < 0)
        {
            s.append('-');
            tenths = -tenths;
        }
        s.append(tenths / 10).append('.').append(tenths % 10);
    }

    private static void pad(StringBuffer s, int value, int digits)
    {
        String text = Integer.toString(value);
        for (int i = text.length(); i < digits; i++)
        {
            s.append('0');
        }
        s.append(text);
    }
}
