package unnamed;

/**
 * Handler (controller) base of the keypad program: a ScreenContext owned by the ActionTarget,
 * for handlers that run jobs of their own (NavController, SmsListScreen, CDeckController,
 * LocationShare).
 */
public abstract class BaseComponent extends ScreenContext {
  public BaseComponent(int id, ActionTarget owner) {
    super(id, owner);
  }
}
