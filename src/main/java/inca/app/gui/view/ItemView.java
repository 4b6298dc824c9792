/*
 * Interface for a view that shows one indexed item out of a counted set, filled from a parsed
 * response.
 */
package inca.app.gui.view;

import inca.parking.request.ResponseParser;

/**
 * View showing an indexed item.
 */
public interface ItemView {
	public void setIndex(int index);
	public void setCount(int count);
	public int getIndex();
	public void refresh();
	public void setItem(ResponseParser item);
	public boolean isVisible();
	public void show();
}
