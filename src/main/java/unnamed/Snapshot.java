/*
 * A plain holder of seventeen numeric fields with no logic of its own. copyFrom copies every field
 * from another instance and reset sets every field to zero, so an instance can be reused without
 * allocating.
 */
package unnamed;

public final class Snapshot {
  public byte type;
  public int score;
  public int left;
  public int top;
  public int right;
  public int bottom;
  public int width;

  /**
   * Private, so it changes only through copyFrom and reset.
   */
  private int timer;

  public int frame;
  public int delay;
  public int speed;
  public int jumpHeight;
  public int gravity;
  public int lives;
  /** Offset into the segment (score) in map units. */
  public int segmentOffset;
  /** Map matching (TrackPursuit): bearing of the matched road and distance left on it. */
  public int energy;
  public int gap;

  /**
   * Copies field by field, so later changes to other do not affect this instance.
   */
  public final void copyFrom(Snapshot other) {
    type = other.type;
    score = other.score;
    left = other.left;
    top = other.top;
    right = other.right;
    bottom = other.bottom;
    width = other.width;
    timer = other.timer;
    frame = other.frame;
    delay = other.delay;
    speed = other.speed;
    jumpHeight = other.jumpHeight;
    gravity = other.gravity;
    lives = other.lives;
    segmentOffset = other.segmentOffset;
    energy = other.energy;
    gap = other.gap;
  }

  public final void reset() {
    type = 0;
    score = 0;
    left = 0;
    top = 0;
    right = 0;
    bottom = 0;
    width = 0;
    timer = 0;
    frame = 0;
    delay = 0;
    speed = 0;
    jumpHeight = 0;
    gravity = 0;
    lives = 0;
    segmentOffset = 0;
    energy = 0;
    gap = 0;
  }
}
