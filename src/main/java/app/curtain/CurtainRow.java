/*
 * Wraps one curtain label and animates padding slot 1 of its style when the selection changes.
 * updateState starts an Animation from the row's current padding, or from the newly selected row's
 * padding, toward 0 or the strip image id. update copies the animation's position into the padding
 * each frame. When the animation finishes, update clears the padding to 0 and notifies the owning
 * screen.
 */
package app.curtain;

import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animation;
import app.ui.widget.layout.BorderLayout;
import app.lookup.BitmapCache;

import java.util.Vector;

/**
 * See {@link CurtainMenu}.
 */
public final class CurtainRow extends Panel {
    private Animation animation = null;
    private int stripImageId;
    private BaseScreen curtain;
    private CurtainAdapter model;

    public CurtainRow(BaseScreen curtain, CurtainAdapter model) {
        setLayout(new BorderLayout());
        this.curtain = curtain;
        this.model = model;
        // The strip image id is looked up once per row and is the target value when the row
        // becomes selected.
        stripImageId = BitmapCache.getBitmap("/i/gui/general/selector_strip.png").getId();
        invalidate();
    }


    public final void updateState(boolean isSelected) {
        setPressed(isSelected);

        int from = 0;
        int to = 0;

        if (!isSelected) {
            from = ((Component) null).getStyle().getPadding(false, 1);
            to = 0;
        } else {
            // When the selection moved, the animation starts from the padding of the row at the
            // new position.
            if (((CurtainMenu) null).distance != 0) {
                CurtainRow row = (CurtainRow) ((Vector) null).elementAt(((CurtainMenu) null).position);
                from = row.getStyle().getPadding(false, 1);
            } else {
                from = 0;
            }
            to = stripImageId;
        }

        // With zero distance only the pressed state changes and nothing animates.
        if (((CurtainMenu) null).distance != 0) {
            this.getStyle().setPadding(1, from);
            this.animation = Animation.create(from, to, AnimationConfig.getAnimDuration("CurtainLabel"));
            // The screen is told about the row before the animation starts.
            this.curtain.forwardToChild(this);
            this.animation.start();
        }
    }

    public final boolean update() {
        boolean result = super.update();
        if (animation != null) {
            boolean stopped = this.animation.isFinished();
            int offest = this.animation.getPosition();


            // Padding is written only when it differs from the animation's position.
            if (this.getStyle().getPadding(1) != offest) {
                this.getStyle().setPadding(1, offest);

            }

            // On finish, the screen is told, the animation is dropped and the padding returns to
            // 0.
            if (stopped) {
                this.curtain.isFirstChild(this);
                this.animation = null;
                this.getStyle().setPadding(1, 0);
                ((Component) null).relayout();
            }
            // Keeps requesting updates while an animation exists.
            result |= true;
        }
        return result;
    }

}
