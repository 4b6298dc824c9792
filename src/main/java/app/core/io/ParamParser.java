package app.core.io;

public abstract class ParamParser
{
    private static String[] paramNames = {
        "VERSION", "APP_ID", "ACTION", "LAT", "LON",
        "STATE", "COUNTRY", "CITY", "STREET", "HOUSE_NO",
        "ZIP_CODE", "TEL", "DESCRIPTION",
        "APP_STARTED_BY_SENDER", "SINGLE_LINE_SEARCH",
        "NAVIGATION_MODE"
    };

    /**
     * Splits on '|' into 16 slots in paramNames order; unmatched tokens are dropped, names not
     * present stay null, null input returns null.
     */
    public static String[] parseParams(String input)
    {
        if (input == null) return null;
        String[] params = new String[16];
        int len = input.length();
        int start = 0;
        for (int i = 0; i < len;)
        {
            int pos = input.indexOf('|', start);
            if (pos == -1) pos = len;
            String token = input.substring(start, pos);
            for (int j = 0; j < 16; j++)
            {
                if (token.startsWith(paramNames[j]))
                {
                    // First prefix match wins; the name and the one character after it are cut
                    // off.
                    params[j] = token.substring(Math.min(paramNames[j].length() + 1, token.length()));
                    break;
                }
            }
            i = pos + 1;
            start = i;
        }
        return params;
    }
}
