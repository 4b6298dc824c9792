package unnamed;

/**
 * The screen context of the option document screen: the document defaults (the option kind
 * used by sections of kind 1) and the way back to the previous screen.
 */
public final class ObjectQueue {
  /** Defaults of the option document. */
  public final Defaults settings = new Defaults();
  private final ActionTarget owner;

  public ObjectQueue(ActionTarget owner) {
    this.owner = owner;
  }

  /** Leaves the option screen (the flag asks to keep the chosen options, unused here). */
  public final void goBack(boolean keep) {
    if (this.owner != null) {
      this.owner.goBack();
    }
  }

  /** Document defaults. */
  public static final class Defaults {
    /** Option kind for sections that ask for the default (2 = check boxes). */
    public byte defaultKind = 2;
  }
}
