/*
 * Callback that receives the TextValue whose model changed.
 */
package app.ui;

import app.ui.widget.TextValue;

public interface ModelListener {

    public void onModelChanged(TextValue text);
}
