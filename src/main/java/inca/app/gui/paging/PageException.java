/*
 * A Command subclass whose constructors pass on a description and an optional code; the public
 * element field starts null.
 */
package inca.app.gui.paging;

import inca.app.form.model.SharedElement;

import app.ui.widget.Command;

public final class PageException extends Command
{
    public SharedElement element = null;

	public PageException(String desc)
	{
		super(desc);
	}

	public PageException(String desc, int code)
	{
		super(desc,code);
	}
}
