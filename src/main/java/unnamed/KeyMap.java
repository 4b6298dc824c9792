package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Turns the action codes of the traffic screen (1 up, 2 down, 3 left, 4 right, 5 fire) into the
 * keypad key codes the canvas handles (2, 8, 4, 6, 5); other codes are passed on unchanged.
 */
public final class KeyMap {
  private KeyMap() {
  }

  public static int toKeyCode(int action) {
    switch (action) {
      case 1:
        return Canvas.KEY_NUM2;
      case 2:
        return Canvas.KEY_NUM8;
      case 3:
        return Canvas.KEY_NUM4;
      case 4:
        return Canvas.KEY_NUM6;
      case 5:
        return Canvas.KEY_NUM5;
      default:
        return action;
    }
  }
}
