package unnamed;

/**
 * Clips the segments of a polyline against a rectangle (Cohen-Sutherland). Points are added
 * one after the other; when a point is added with draw set, the segment from the previous
 * point is clipped and, unless it lies wholly outside (isOutside), its clipped ends are left in
 * x1,y1 - x2,y2. getResult tells how many segments were (partly) inside.
 */
public final class LineDrawer {
  public int x1;
  public int y1;
  public int x2;
  public int y2;
  private int minX;
  private int minY;
  private int maxX = Integer.MAX_VALUE;
  private int maxY = Integer.MAX_VALUE;
  private int lastX;
  private int lastY;
  private boolean outside = true;
  private int inside;

  public final void setClip(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
    this.inside = 0;
  }

  public final void addPoint(int x, int y, boolean draw) {
    if (draw) {
      this.clip(this.lastX, this.lastY, x, y);
    } else {
      this.outside = true;
    }
    this.lastX = x;
    this.lastY = y;
  }

  public final boolean isOutside() {
    return this.outside;
  }

  public final int getResult() {
    return this.inside;
  }

  private int code(int x, int y) {
    int c = 0;
    if (x < this.minX) {
      c |= 1;
    } else if (x > this.maxX) {
      c |= 2;
    }
    if (y < this.minY) {
      c |= 4;
    } else if (y > this.maxY) {
      c |= 8;
    }
    return c;
  }

  private void clip(int ax, int ay, int bx, int by) {
    int ca = this.code(ax, ay);
    int cb = this.code(bx, by);
    while (true) {
      if ((ca | cb) == 0) {
        this.x1 = ax;
        this.y1 = ay;
        this.x2 = bx;
        this.y2 = by;
        this.outside = false;
        this.inside++;
        return;
      }
      if ((ca & cb) != 0) {
        this.outside = true;
        return;
      }
      int c = ca != 0 ? ca : cb;
      long x;
      long y;
      if ((c & 8) != 0) {
        x = ax + (long) (bx - ax) * (this.maxY - ay) / (by - ay);
        y = this.maxY;
      } else if ((c & 4) != 0) {
        x = ax + (long) (bx - ax) * (this.minY - ay) / (by - ay);
        y = this.minY;
      } else if ((c & 2) != 0) {
        y = ay + (long) (by - ay) * (this.maxX - ax) / (bx - ax);
        x = this.maxX;
      } else {
        y = ay + (long) (by - ay) * (this.minX - ax) / (bx - ax);
        x = this.minX;
      }
      if (c == ca) {
        ax = (int) x;
        ay = (int) y;
        ca = this.code(ax, ay);
      } else {
        bx = (int) x;
        by = (int) y;
        cb = this.code(bx, by);
      }
    }
  }
}
