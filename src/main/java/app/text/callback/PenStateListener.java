/*
 * Extends the widget visitor callbacks with a depth setter and begin and finish calls.
 */
package app.text.callback;

public interface PenStateListener extends TextVisitor {
	public void setDepth(int level);

	public void finish();

	public void begin();
}
