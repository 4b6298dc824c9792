/*
 * A focusable three-column text field named ShareLocationTextField, showing a hint from the string
 * table.
 */
package app.ui.layout2;

import app.lookup.TextLayout;
import app.lookup.StringTable;
import app.ui.ModeTextField;

final class LocationTextField extends ModeTextField {

    private TextLayout cachedLayout = null;

    public LocationTextField() {
        resetCursor(true);
        clearPendingReset();
        setColumns(3);
        setFocusEnabled(true);
        setName("ShareLocationTextField");
        setHint(StringTable.get(189));
    }

    public final void setText(String text) {
        super.setText(text);
        // Any new text drops the cached layout.
        cachedLayout = null;
    }
}
