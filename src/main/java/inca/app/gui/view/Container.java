package inca.app.gui.view;

import inca.app.PolarisApp;

import java.util.Vector;

/**
 * Minimal interface for views like screens and dialogs.
 */
public interface Container {
	/** All contents of the container */
	public Vector getItems();
	
	/** The parent midlet instance */
	public PolarisApp getMidlet();
	
	/** Called after each item image arrived (ImageFetcher), to bring the view up to date */
	public void scrollToTop();
	
	/**
	 * Activates the container.
	 */
	public void activate();

	/**
	 * Deactivates the container.
	 */
	public void deactivate();	
}
