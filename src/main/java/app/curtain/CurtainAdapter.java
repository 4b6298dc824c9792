/*
 * Serves as list listener and renderer for a curtain menu. onItemsChanged keeps a vector of
 * elements in step with the model: for each inserted Command it builds an auto-sized, selectable
 * label styled "CurtainLabel" and wraps it in a CurtainRow. renderItem returns the row for an
 * index and sets the gradient on the label font according to whether that row counts as focused.
 * bindValue writes a Command's text into a label and is used by the insert, change and update
 * paths.
 */
package app.curtain;

import app.text.font.BitmapFontBase;
import app.ui.AnimatedLabel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ListComponent;
import app.ui.widget.Panel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.model.Listener;

import java.util.Vector;

public final class CurtainAdapter implements ActionHandler, Listener {
    private BitmapFontBase view;

    public final Component getCellForSize(ListComponent list) {
        return null;
    }

    /**
     * When isUpdate is set, renderItem only rebinds the item's text and returns no row; otherwise
     * it looks up the row stored at index.
     */
    public final Component renderItem(ListComponent list, Object item, int index, boolean isUpdate) {
        // sortKey tracks the lowest index rendered since CurtainMenu.paint reset it to 1000000;
        // for example, rendering rows 3 and then 1 leaves it at 1.
        if (((CurtainMenu) null).sortKey > index) {
            ((CurtainMenu) null).sortKey = index;
        }
        if (isUpdate) {
            bindValue(null, item, true);
            ((Component) null).setPressed(true);
            return null;
        }
        final Component v = (CurtainRow) ((Vector) null).elementAt(index);
        int state = index;
        int selected = ((ListComponent) null).getSelectedIndex();
        // Because sortKey was just lowered to at most index, the first test holds only when index
        // equals the lowest index rendered so far. For example, with sortKey at 1000000, selected
        // index 2 and a non-empty panel, row 2 is focused and sets sortKey to 2; row 3 rendered
        // afterwards is not focused. Row 0 is also focused whenever any later row is selected.
        boolean focused = ((CurtainMenu) null).sortKey >= state && selected >= state && ((Panel) null).getChildCount() > 0
                || state == 0 && selected > 0;
        if (focused) {
            ((CurtainMenu) null).sortKey = state;
            // view is the font of the most recently created label, so the gradient flag lands on
            // that font rather than on each row separately.
            this.view.setGradientEnabled(true);
        } else {
            this.view.setGradientEnabled(false);
        }

        // Every rendered row has its pressed state cleared; CurtainRow.updateState sets it again
        // for the selected row.
        boolean pressed = false;
        v.setPressed(pressed);
        return v;
    }

    // 0: row removed, 1: row inserted, 2: row changed
    public final void onItemsChanged(int mode, int index) {
        // Mode 0 removes two elements at the same index, matching the two inserts made for mode 1.
        switch (mode) {
            case 0: {
                ((Vector) null).removeElementAt(index);
                ((Vector) null).removeElementAt(index);

                break;
            }
            case 1: {
                final Command item = (Command) ((ListComponent) null).getModel().getItem(index);
                // Indices with no item in the model are ignored.
                if (item == null) {
                    return;
                }

                AnimatedLabel jLabel = new AnimatedLabel();
                jLabel.setAutoSize(true);
                jLabel.setStyleName("CurtainLabel");
                // The label's font is kept so renderItem can toggle its gradient.
                this.view = (BitmapFontBase) jLabel.getStyle().getFont();
                jLabel.setSelectable(true);
                Component c = jLabel;
                bindValue(c, item, false);
                ((Vector) null).insertElementAt(c, index);

                // The row is inserted at the same index after the label, which pushes the label
                // one place later. Index therefore holds the row that renderItem casts to
                // CurtainRow.
                Panel parent = new CurtainRow(null, this);
                ((Vector) null).insertElementAt(parent, index);
                parent.addToCenter("Center", c);

                return;
            }
            case 2: {
                final Command item = (Command) ((ListComponent) null).getModel().getItem(index);
                if (item == null) {
                    return;
                }
                // A changed item is rebound into the existing element at index, without building a
                // new one.
                bindValue((Component) ((Vector) null).elementAt(index), item, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Null items are skipped; otherwise the text comes from the Command's toString.
     */
    private void bindValue(Component c, Object item, boolean isUpdate) {
        if (item == null) {
            return;
        }
        Command d = (Command) item;
        ((Drawable) c).setText(d.toString());
    }

}
