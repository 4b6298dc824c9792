/*
 * Draws an image whose y slides toward the selected menu row. animateTo computes the target row's
 * y with the menu's layoutBounds and starts a tween from the last drawn y. update copies the tween
 * position into startY until the tween finishes. paint draws at startY plus the top offset, using
 * a different x when mirrored.
 */
package app.curtain;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.ToolkitImage;
import app.ui.widget.ListComponent;
import app.ui.widget.anim.Animation;
import app.ui.widget.geom.Bounds;

/**
 * Draws an image that slides to the selected row of a curtain menu.
 */
public final class CurtainScroller extends Component {

    private static float zeroOffset = 0;
    private Animation tween;
    private int startY;

    /**
     * onSelectionChanged passes (oldIndex, newIndex), so distance receives the new index. A move
     * from 2 to 5 gives 3, which is positive and uses the reverse curve.
     */
    public final void animateTo(int start, int distance) {

        Bounds bounds = new Bounds();
        ((CurtainMenu) null).layoutBounds(distance, ((Component) null).getPreferredHeight(), bounds, ((ListComponent) null).getInsets(false), ((ListComponent) null).getInsets(true), true);

        int target = bounds.getY();

        if (distance - start > 0) {
            this.tween = Animation.createReverse(this.startY, target, 0);
            this.tween.start();
            ((Dispatcher) null).register(this);
        } else {
            this.tween = Animation.create(this.startY, target, 0);
            this.tween.start();
            ((Dispatcher) null).register(this);
        }
    }

    public final boolean update() {
        boolean stopped = this.tween.isFinished();
        // startY follows the tween, so the next animateTo starts from where the image currently
        // is.
        startY = this.tween.getPosition();
        if (stopped) {
            ((Dispatcher) null).unregister(this);
            this.tween = null;
            ((Component) null).relayout();
        }
        // Always asks for further updates.
        return true;
    }

    public final void paint(Surface g) {

        int i = ((Component) null).getTop();
        int y = startY + i;

        if (isMirrored()) {
            g.drawImage((ToolkitImage) null, ((Component) null).getPreferredHeight() - ((ToolkitImage) null).getId(), y);
        } else {
            g.drawImage((ToolkitImage) null, ((Component) null).getX(), y);
        }
    }
}
