package inca.app.gui.view;

/**
 * Content that can be updated, paused and resumed.
 */
public interface Updatable {
	/** Trigger update behaviour */
	public void onUpdate();
	
	/** Suspend update activity */
	public void pause();
	
	/** Resume update activity */
	public void resume();
}
