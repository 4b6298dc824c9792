package inca.app.feature;

import inca.app.resources.AppConfigProvider;
import inca.app.resources.ItineraryListAdapter;

/**
 * Tells whether a feature named in a layout description may be shown. A name is a key of the
 * application configuration ("customization"); a key the configuration sets to a false value
 * switches the feature off. Names the configuration does not list are available.
 */
public final class FeatureCheck
{
    private FeatureCheck()
    {
    }

    public static boolean isAvailable(String name)
    {
        if ((name == null) || (name.length() == 0))
        {
            return true;
        }
        ItineraryListAdapter config = AppConfigProvider.getInstance().getConfig();
        if (config.getString(name).length() == 0)
        {
            return true;
        }
        return config.getBoolean(name);
    }
}
