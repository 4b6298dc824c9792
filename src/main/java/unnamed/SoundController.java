package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The close-turn view of the guidance screen: when the next turn comes within reach (and
 * sound is on) it takes the whole screen (state 1) and shows the distance counting down in big
 * digits; the user can pause it (state 2) and resume it; state 0 is the normal view.
 */
public final class SoundController {
  /** Distance in metres below which the close-turn view opens. */
  private static final int NEAR_DISTANCE = 100;

  public int state;
  private final RouteInfo session;
  private final Widget screen;
  private final int width;
  private int distance = 65535;
  private boolean dark;

  public SoundController(RouteInfo session, Widget screen, int width) {
    this.session = session;
    this.screen = screen;
    this.width = width;
  }

  /** Takes the distance to the next turn; opens or closes the close-turn view. */
  public final void update(int distance) {
    this.distance = distance;
    if (this.state == 2) {
      if (distance >= NEAR_DISTANCE) {
        this.state = 0;
      }
      return;
    }
    this.state = StoredSettings.soundOn && distance < NEAR_DISTANCE ? 1 : 0;
  }

  public final void pause() {
    if (this.state == 1) {
      this.state = 2;
    }
  }

  public final void resume() {
    if (this.state == 2) {
      this.state = this.distance < NEAR_DISTANCE ? 1 : 0;
    }
  }

  public final void stop() {
    this.state = 0;
    this.distance = 65535;
  }

  /** Dark (night) colours on or off. */
  public final void setSoundEnabled(boolean darkColours) {
    this.dark = darkColours;
  }

  /** The close-turn view (state 1) only: in the normal view the guidance screen shows through. */
  public final void paint(Graphics g) {
    if (this.state != 1) {
      return;
    }
    g.setColor(this.dark ? 0x05284E : 0xF9F5EF);
    g.fillRect(0, 0, this.width, this.screen.height);
    g.setColor(this.dark ? 0xFFFFFF : 0x000000);
    char[] text = TextUtil.formatDistance(StoredSettings.isMetric(), this.distance, (byte) 1, ' ', false);
    TextFont f = AppSettings.primaryIcon != null ? AppSettings.primaryIcon : AppSettings.quinaryIcon;
    if (f != null && text != null) {
      f.drawChars(text, g, this.width >> 1, this.screen.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
  }
}
