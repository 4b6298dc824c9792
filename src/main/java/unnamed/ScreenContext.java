/*
 * Base for screen handlers, carrying an id and an owning action target. onActivate does nothing
 * unless a subclass overrides it.
 */
package unnamed;

public abstract class ScreenContext {
  public int screenId;
  protected ActionTarget owner;

  public ScreenContext(int screenId, ActionTarget owner) {
    this.screenId = screenId;
    this.owner = owner;
  }

  public void onActivate() {
  }
}
