package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Vibration feedback of the handset: a pulse of a given strength (units of 50 ms), only when
 * vibration is enabled in the settings.
 */
public final class Feedback {
  private final MIDlet midlet;

  public Feedback(MIDlet midlet) {
    this.midlet = midlet;
  }

  public final void vibrate(int units) {
    if (AppSettings.vibrate && this.midlet != null) {
      Display.getDisplay(this.midlet).vibrate(units * 50);
    }
  }

  public final void pulse(int units) {
    this.vibrate(units);
  }
}
