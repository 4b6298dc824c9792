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
  /** Start of the last segment as added, and its start after trim (setup/trim). */
  private int startX;
  private int startY;
  private int cutX;
  private int cutY;
  /** Screen units per 1024 map units, for trim offsets. */
  private int scale = 1024;
  private int margin;

  public final void setClip(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
    this.inside = 0;
    this.margin = 0;
  }

  public final void addPoint(int x, int y, boolean draw) {
    this.startX = this.cutX = this.lastX;
    this.startY = this.cutY = this.lastY;
    if (draw) {
      this.clip(this.lastX, this.lastY, x, y);
    } else {
      this.outside = true;
    }
    this.lastX = x;
    this.lastY = y;
  }

  /** Starts a polyline: trim offsets are map units at scale/1024 screen units each, and the clip
   * rectangle is widened by margin on every side. */
  public final void setup(int scale, int margin) {
    this.scale = scale;
    // setClip sets margin back to 0; only the change is applied, so repeated calls do not add up
    int grow = margin - this.margin;
    this.minX -= grow;
    this.minY -= grow;
    this.maxX += grow;
    this.maxY += grow;
    this.margin = margin;
    this.inside = 0;
    this.outside = true;
  }

  /**
   * Cuts the last segment offset (+ extra) map units from its start: keepEnd keeps the part after
   * the cut, otherwise the part before it (trims add up on the same segment). The kept part is
   * clipped again into x1,y1 - x2,y2.
   */
  public final void trim(int offset, int extra, boolean keepEnd) {
    int dx = this.lastX - this.startX;
    int dy = this.lastY - this.startY;
    int len = FixedMath.sqrtInt(dx * dx + dy * dy);
    if (len == 0) {
      return;
    }
    int cut = (int) ((long) (offset + extra) * this.scale >> 10);
    cut = cut < 0 ? 0 : cut > len ? len : cut;
    int x = this.startX + dx * cut / len;
    int y = this.startY + dy * cut / len;
    if (!this.outside) {
      this.inside--;
    }
    if (keepEnd) {
      this.cutX = x;
      this.cutY = y;
      this.clip(x, y, this.lastX, this.lastY);
    } else {
      this.clip(this.cutX, this.cutY, x, y);
    }
  }

  /** Ends the polyline; the next point starts a new one. */
  public final void end() {
    this.outside = true;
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
