package inca.parking.model;

/**
 * One method interface to be implemented by classes which requires results asynchronously.
 */
public interface ResultCallback
{
  /**
   * Method invoked when result is received.  
   * @param resultCode
   */
  public void onResult(int resultCode);
}
