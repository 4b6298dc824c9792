package unnamed;

/**
 * A small ARGB picture drawn on the software map canvas (PixelCanvas.drawSprite), centred at
 * (x, y): id, position, size and pixels (row by row).
 */
public final class Sprite {
  public int id;
  public int x;
  public int y;
  public int width;
  public int height;
  public int[] pixels;

  public Sprite(int id, int width, int height, int[] pixels) {
    this.id = id;
    this.width = width;
    this.height = height;
    this.pixels = pixels;
  }
}
