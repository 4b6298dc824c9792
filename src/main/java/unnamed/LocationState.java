package unnamed;

import javax.microedition.location.LocationProvider;

/**
 * The device location source (JSR-179) as the status texts see it: the provider, null while
 * no device GPS is in use.
 */
public final class LocationState {
  public LocationProvider provider;
}
