package inca.parking.cities;

/**
 * Receives the result of a city request.
 */
public interface CityListener
{
  /**
   * Receives every record of a type 40 answer; the array may be empty.
   */
  public void onCitiesReceived(CityRecord[] cities);
  public void onError();
}
