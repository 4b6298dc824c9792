package unnamed;

/**
 * Handset traits the keypad screens adapt to.
 */
public final class Platform {
  /** True on handsets whose only way back is the back key (no soft-key "Back" command). */
  public static boolean backKeyOnly;

  private Platform() {
  }
}
