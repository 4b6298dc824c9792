/*
 * Holds one shared, writable static level that starts at 1.
 */
package app.audio;

public final class PlayerDefaults
  {
  public static int defaultLevel;

  public PlayerDefaults()
    {
    }

  static
    {
    defaultLevel = 1;
    }
  }
