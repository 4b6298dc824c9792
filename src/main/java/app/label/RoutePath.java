package app.label;

import app.route.RouteBlock;
import app.route.RouteState;

/**
 * Point list of a route, used to place labels along it.
 */
final class RoutePath extends RouteBlock {
  /** Walk direction: negative walks the points from last to first. */
  int direction;

  /**
   * Create an empty, reusable path.
   */
  RoutePath() {
    super();
    new RouteState();
    direction = 0;
  }

  /**
   * Rotate all points about ({@code cx, cy}) with fixed-point cosine and sine
   * and shift them by ({@code cx - width, cy - height}). The math runs in longs
   * so the products do not overflow.
   */
  final void transform(int cx, int cy, int cosA, int sinA,
      int width, int height) {
    if (count <= 0)
      return;
    long s = sinA, c = cosA;
    // Shift binds looser than minus, so this is (cx - width) << 10. The later >> 9 applies to the
    // whole sum.
    long dx0 = (cx - width << 10) + 512;
    long dy0 = (cy - height << 10) + 512;

    for (int i = 0; i < count; i++) {
      long dx = keys[i] - cx;
      long dy = values[i] - cy;
      // The long result is cut to int after the shift.
      keys[i] = (int) (dx0 + dx * c - dy * s >> 9);
      values[i] = (int) (dy0 + dx * s + dy * c >> 9);
    }
  }

  /**
   * Feed the points to the walker in path order and draw the segments it does
   * not clip; returns the walker's result.
   */
  final int walkPath(PathWalker scanner, PathPainter painter) {
    // Fewer than two points form no segment, so the walker is never visited and the result is 0.
    if (count <= 1) {
      return 0;
    }

    // Compute scan direction
    int n = count, startIdx, step, endIdx;
    if (direction < 0) {
      startIdx = n - 1;
      step = -1;
      endIdx = 0;
    } else {
      startIdx = 0;
      step = 1;
      endIdx = n - 1;
    }

    // Process first point
    scanner.visit(keys[startIdx], values[startIdx], false);

    // Process remaining points
    while (--n > 0) {
      // Runs count - 1 times, so the last index visited is endIdx, the only one that passes true.
      startIdx += step;
      scanner.visit(keys[startIdx], values[startIdx], true);
      if (scanner.isClipped()) continue;
      // A needed break flushes the current run and starts a new one at the walker's point before
      // drawing to px, py.
      if (painter.needsBreak(scanner.x, scanner.y)) {
        painter.flush();
        painter.line(scanner.x, scanner.y, false);
      }
      painter.line(scanner.px, scanner.py, startIdx == endIdx);
    }
    return scanner.finish();
  }
}
