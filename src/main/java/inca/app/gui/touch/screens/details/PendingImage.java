/*
 * Pairs an image URL with the Drawable that shows it and the decoded image.
 */
package inca.app.gui.touch.screens.details;

import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;

final class PendingImage
{
	String url;
	Drawable target;
	ToolkitImage image;
	public PendingImage(String imgURL, Drawable widget)
	{
		url = imgURL;
		target = widget;
	}
}
