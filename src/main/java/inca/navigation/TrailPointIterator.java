/*
 * Walks a BreadcrumbTrail's points backwards from its size at creation, moving by 2 to the power
 * level each time. It stops when the index drops below 0 or after limit points. For example, with
 * size 10 and level 1 it visits indexes 8, 6, 4, 2 and 0. Points added after the iterator is
 * created are never visited.
 */
package inca.navigation;

public final class TrailPointIterator {
    private int index;
    private int step;
    private int limit;
    private int position;
    private BreadcrumbTrail owner;

    TrailPointIterator(BreadcrumbTrail trail, int level, int limit) {
        this.owner = trail;
        if (level < 0) {
            level = 0;
        }

        // A negative level is clamped to 0, which gives a stride of 1.
        this.step = 1 << level;
        this.position = -1;
        this.index = this.owner.size;
        this.limit = limit;
        // Moves from size to the first readable index and sets position to 0.
        this.advance();
    }

    /**
     * The number of points advanced past, counted from the first point.
     */
    public final int getCount() {
        return this.position;
    }

    public final void advance() {
        this.index -= this.step;
        ++this.position;
    }

    public final boolean isFinished() {
        return this.index < 0 || this.position >= this.limit;
    }

    public final int getX() {
        // Masks off the break-point bit to recover the plain x value.
        return ((int[])this.owner.xs.elementAt(this.index >> 7))[this.index & 127] & 2147483647;
    }

    public final int getY() {
        return ((int[])this.owner.ys.elementAt(this.index >> 7))[this.index & 127];
    }

    public final boolean isBreakPoint() {
        return (((int[])this.owner.xs.elementAt(this.index >> 7))[this.index & 127] & -2147483648) != 0;
    }
}
