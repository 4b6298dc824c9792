package inca.app.gui.callback;

/**
 * Simple action interface
 */
public interface Action {
	/**
	 * Runs the action; takes no input and returns no result.
	 */
	public void run();
}
