package inca.app.gui.view;

/**
 * Any container that can output text
 */
public interface TextOutput {
	/**
	 * Appends text to the container
	 * @param text the text to add.
	 */
	public void appendText(String text);
	
	/**
	 * One may set the title of the view
	 * @param title the title to set.
	 */
	public void setTitle(String title);
	
	/**
	 * Flushes all text into the view
	 */
	public void flush();
}
