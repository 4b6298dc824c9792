package unnamed;

/**
 * A small ARGB picture drawn on the software map canvas (PixelCanvas.drawSprite), centred at
 * (x, y). The inherited record (Buffer.readBounds) holds its map position (distance = x,
 * count = y) and its image id (index); size and pixels (row by row) come from the image.
 */
public final class Sprite extends RouteState {
  public int x;
  public int y;
  public int width;
  public int height;
  public int[] pixels;
}
