package unnamed;

/**
 * Handler 211: the content update / registration step. It keeps the name the user gives the
 * application and whether an update is running (busy), which the splash and search screens
 * show.
 */
public final class ContentUpdater extends ScreenContext {
  /** True while an update is running. */
  public static boolean busy;

  public String appName;

  public ContentUpdater(int id, ActionTarget owner) {
    super(211, owner);
  }

  public final void setAppName(String name) {
    this.appName = name;
  }

  public final String getAppName() {
    return this.appName;
  }

  public static void setBusy(boolean on) {
    busy = on;
  }

  /** Starts the update: marks it busy and shows the update screen (206). */
  public final void startUpdate() {
    busy = true;
    this.owner.showScreen(206, this);
  }

  /** Called when the update screen comes back to the front; a finished update ends busy. */
  public final void onResume(boolean done) {
    if (done) {
      busy = false;
    }
  }
}
