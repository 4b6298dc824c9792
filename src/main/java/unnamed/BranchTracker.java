package unnamed;

/**
 * Collects, while the map draws the route, the roads that branch off it near the position
 * (link, the route link it leaves from, kind: 2 side road, 3 road behind a connector) and the
 * manoeuvre target in view; commit() publishes the set of the finished frame together with
 * the view it was seen in.
 */
final class BranchTracker {
    private int[] links = new int[16];
    private int[] froms = new int[16];
    private int[] kinds = new int[16];
    private int size;
    private final PathWalker target = new PathWalker();
    private int targetKind;
    private ColorScheme theme;
    private int viewX;
    private int viewY;
    private int viewAngle;
    private int viewScale;

    /** The published frame. */
    int[] branchLinks = new int[0];
    int[] branchFroms = new int[0];
    int[] branchKinds = new int[0];
    PathWalker committedTarget;
    int committedX;
    int committedY;
    int committedAngle;
    int committedScale;
    ColorScheme committedTheme;

    final void reset(ColorScheme theme) {
        this.theme = theme;
        size = 0;
        target.reset();
        targetKind = 0;
    }

    final void addTarget(PathWalker walker, int kind) {
        target.copyFrom(walker);
        targetKind = kind;
    }

    final int count() {
        return size;
    }

    /** Adds a branch once; a link already held keeps its first entry. */
    final void add(int link, int from, int kind) {
        for (int i = 0; i < size; i++) {
            if (links[i] == link) {
                return;
            }
        }
        if (size == links.length) {
            links = grow(links);
            froms = grow(froms);
            kinds = grow(kinds);
        }
        links[size] = link;
        froms[size] = from;
        kinds[size] = kind;
        size++;
    }

    final void setView(int x, int y, int angle, int scale) {
        viewX = x;
        viewY = y;
        viewAngle = angle;
        viewScale = scale;
    }

    final void commit() {
        branchLinks = copy(links);
        branchFroms = copy(froms);
        branchKinds = copy(kinds);
        if (targetKind != 0 && target.link != 0) {
            committedTarget = new PathWalker();
            committedTarget.copyFrom(target);
        } else {
            committedTarget = null;
        }
        committedX = viewX;
        committedY = viewY;
        committedAngle = viewAngle;
        committedScale = viewScale;
        committedTheme = theme;
    }

    private int[] copy(int[] a) {
        int[] c = new int[size];
        System.arraycopy(a, 0, c, 0, size);
        return c;
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
