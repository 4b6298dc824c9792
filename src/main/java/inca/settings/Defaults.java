/*
 * Two mutable static defaults that any code may reassign.
 */
package inca.settings;

public final class Defaults {
  public static int timeoutSeconds = 7;
  public static int retryCount = 4;
}
