package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represents the state of a list item including icon, title, subtitle, layout properties,
 * and various attributes. Tracks changes via flags for efficient updates.
 */
public final class ListItemState
{
    // Flag bits for tracking field changes
    private static final int FLAG_TEXT = 2;
    private static final int FLAG_SUBTITLE = 4;
    private static final int FLAG_LEFT_EDGE = 16;
    private static final int FLAG_LINE_SPACING = 32;
    private static final int FLAG_TOP_EDGE = 8;
    private static final int FLAG_RIGHT_EDGE = 64;
    /**
     * Bits 1 is unused; every other bit from 2 to 8192 names one field.
     */
    private static final int FLAG_POINT_SET = 2048;
    private static final int FLAG_ICON = 4096;
    private static final int FLAG_PROGRESS = 256;
    private static final int FLAG_PRIORITY = 512;
    private static final int FLAG_VALUE = 128;
    private static final int FLAG_DESCRIPTION = 1024;
    private static final int FLAG_STATE_INDEX = 8192;

    // Core fields
    private int flags;
    private byte type;
    private Image icon;
    private String title;
    private String subtitle;
    private int lineSpacing;
    private int leftEdge;
    private int rightEdge;
    private int topEdge;
    private int progress;
    private int value;
    private int priority;
    private String description;
    private int pointX;
    private int pointY;
    private int stateIndex;

    // Public state fields
    public boolean selected;
    public boolean enabled;

    /**
     * Constructor - initializes default state.
     */
    public ListItemState() {
        this.flags = 0;
    }

    /**
     * Resets all fields to their default values.
     */
    public final void reset() {
        this.type = 0;
        this.icon = null;
        this.title = null;
        this.subtitle = null;
        this.lineSpacing = -1;
        this.leftEdge = -1;
        this.rightEdge = -1;
        this.topEdge = -1;
        this.value = -1;
        this.priority = -1;
        this.progress = -1;
        this.description = null;
        this.pointX = -1;
        this.pointY = -1;
        this.stateIndex = -1;
        this.flags = 0;
    }

    /**
     * Clears all change flags.
     */
    public final void clearFlags() {
        this.flags = 0;
    }

    /**
     * Sets the item type.
     */
    public final void setType( byte itemType ) {
        this.type = itemType;
    }

    /**
     * Sets the icon image. Marks as changed if different from current.
     */
    public final void setIcon( Image newIcon ) {
        // Same-reference check first covers null replaced by null; equals then catches distinct
        // but equal objects.
        if ( this.icon == newIcon ) {
            return;
        }
        // Replacing a non-null icon with null, or null with a value, always counts as a change.
        if ( null != this.icon && this.icon.equals( newIcon ) ) {
            return;
        }
        this.icon = newIcon;
        this.flags |= FLAG_ICON;
    }

    /**
     * Sets the title text. Marks as changed if different from current.
     */
    public final void setTitle( String newTitle ) {
        if ( this.title == newTitle ) {
            return;
        }
        if ( null != this.title && this.title.equals( newTitle ) ) {
            return;
        }
        this.title = newTitle;
        this.flags |= FLAG_TEXT;
    }

    /**
     * Sets the progress indicator value.
     */
    public final void setProgress( int newProgress ) {
        if ( this.progress == newProgress ) {
            return;
        }
        this.progress = newProgress;
        this.flags |= FLAG_PROGRESS;
    }

    /**
     * Sets the subtitle text. Marks as changed if different from current.
     */
    public final void setSubtitle( String newSubtitle ) {
        if ( this.subtitle == newSubtitle ) {
            return;
        }
        if ( null != this.subtitle && this.subtitle.equals( newSubtitle ) ) {
            return;
        }
        this.subtitle = newSubtitle;
        this.flags |= FLAG_SUBTITLE;
    }

    /**
     * Sets the left edge position.
     */
    public final void setLeftEdge( int newLeftEdge ) {
        if ( this.leftEdge == newLeftEdge ) {
            return;
        }
        this.leftEdge = newLeftEdge;
        this.flags |= FLAG_LEFT_EDGE;
    }

    /**
     * Sets the line spacing.
     */
    public final void setLineSpacing( int newLineSpacing ) {
        if ( this.lineSpacing == newLineSpacing ) {
            return;
        }
        this.lineSpacing = newLineSpacing;
        this.flags |= FLAG_LINE_SPACING;
    }

    /**
     * Sets the right edge position.
     */
    public final void setRightEdge( int newRightEdge ) {
        if ( this.rightEdge == newRightEdge ) {
            return;
        }
        this.rightEdge = newRightEdge;
        this.flags |= FLAG_RIGHT_EDGE;
    }

    /**
     * Sets the top edge position.
     */
    public final void setTopEdge( int newTopEdge ) {
        if ( this.topEdge == newTopEdge ) {
            return;
        }
        this.topEdge = newTopEdge;
        this.flags |= FLAG_TOP_EDGE;
    }

    /**
     * Sets the priority value.
     */
    public final void setPriority( int newPriority ) {
        if ( this.priority == newPriority ) {
            return;
        }
        this.priority = newPriority;
        this.flags |= FLAG_PRIORITY;
    }

    /**
     * Sets the value field.
     */
    public final void setValue( int newValue ) {
        if ( this.value == newValue ) {
            return;
        }
        this.value = newValue;
        this.flags |= FLAG_VALUE;
    }

    /**
     * Sets the description text. Marks as changed if different from current.
     */
    public final void setDescription( String newDescription ) {
        if ( this.description == newDescription ) {
            return;
        }
        if ( null != this.description && this.description.equals( newDescription ) ) {
            return;
        }
        this.description = newDescription;
        this.flags |= FLAG_DESCRIPTION;
    }

    /**
     * Checks whether priority does not exceed 222.
     */
    public final boolean isBelowLimit() {
        if ( this.priority > 222 ) {
            return false;
        }
        return true;
    }

    /**
     * Copies all fields to another ListItemState instance.
     */
    public final void copyTo( ListItemState target ) {
        // The change flags are copied too, so the target reports the same pending changes.
        target.flags = this.flags;
        target.type = this.type;
        target.icon = this.icon;
        target.title = this.title;
        target.subtitle = this.subtitle;
        target.lineSpacing = this.lineSpacing;
        target.leftEdge = this.leftEdge;
        target.rightEdge = this.rightEdge;
        target.topEdge = this.topEdge;
        target.value = this.value;
        target.priority = this.priority;
        target.progress = this.progress;
        target.description = this.description;
        target.pointX = this.pointX;
        target.pointY = this.pointY;
        target.stateIndex = this.stateIndex;
        target.selected = this.selected;
        target.enabled = this.enabled;
    }

    /**
     * Gets the point X coordinate. Clears the point-set flag.
     */
    public final int getPointX() {
        this.flags &= ~FLAG_POINT_SET;
        return this.pointX;
    }

    /**
     * Gets the point Y coordinate.
     */
    public final int getPointY() {
        return this.pointY;
    }

    /**
     * Sets the point coordinates and marks as point-set.
     */
    public final void setPoint( int x, int y ) {
        this.pointX = x;
        this.flags |= FLAG_POINT_SET;
        this.pointY = y;
        // Setting a point resets stateIndex to -1, which marks it changed unless it already was
        // -1.
        this.setStateIndex( -1 );
    }

    /**
     * Gets the state index. Clears the state-index flag.
     */
    public final int getStateIndex() {
        this.flags &= ~FLAG_STATE_INDEX;
        return this.stateIndex;
    }

    /**
     * Sets the state index. Marks as changed if different from current.
     */
    public final void setStateIndex( int newStateIndex ) {
        if ( newStateIndex == this.stateIndex ) {
            return;
        }
        this.stateIndex = newStateIndex;
        this.flags |= FLAG_STATE_INDEX;
    }

    /**
     * Gets the current change flags.
     */
    public final int getFlags() {
        return this.flags;
    }

    /**
     * Gets the left edge. Clears the left-edge flag.
     */
    public final int getLeftEdge() {
        this.flags &= ~FLAG_LEFT_EDGE;
        return this.leftEdge;
    }

    /**
     * Gets the line spacing. Clears the line-spacing flag.
     */
    public final int getLineSpacing() {
        this.flags &= ~FLAG_LINE_SPACING;
        return this.lineSpacing;
    }

    /**
     * Gets the icon. Clears the icon flag.
     */
    public final Image getIcon() {
        this.flags &= ~FLAG_ICON;
        return this.icon;
    }

    /**
     * Gets the title. Clears the text flag.
     */
    public final String getTitle() {
        this.flags &= ~FLAG_TEXT;
        return this.title;
    }

    /**
     * Gets the description. Clears the description flag.
     */
    public final String getDescription() {
        this.flags &= ~FLAG_DESCRIPTION;
        return this.description;
    }

    /**
     * Gets the item type.
     */
    public final byte getType() {
        return this.type;
    }

    /**
     * Gets the progress value. Clears the progress flag.
     */
    public final int getProgress() {
        this.flags &= ~FLAG_PROGRESS;
        return this.progress;
    }

    /**
     * Gets the subtitle. Clears the subtitle flag.
     */
    public final String getSubtitle() {
        this.flags &= ~FLAG_SUBTITLE;
        return this.subtitle;
    }

    /**
     * Gets the right edge. Clears the right-edge flag.
     */
    public final int getRightEdge() {
        this.flags &= ~FLAG_RIGHT_EDGE;
        return this.rightEdge;
    }

    /**
     * Gets the top edge. Clears the top-edge flag.
     */
    public final int getTopEdge() {
        this.flags &= ~FLAG_TOP_EDGE;
        return this.topEdge;
    }

}
