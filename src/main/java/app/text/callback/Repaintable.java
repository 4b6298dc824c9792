/*
 * Declares one callback, refresh, which takes no arguments and returns nothing.
 */
package app.text.callback;

public interface Repaintable {
	public void refresh();

	}
