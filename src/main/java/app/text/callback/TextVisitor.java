/*
 * Callbacks for visiting one widget and for entering and leaving a parent widget.
 */
package app.text.callback;

import app.ui.layout.Widget;

public interface TextVisitor {

	public void visit(Widget child);

	public void enter(Widget parent);

	public void exit(Widget parent);
	}
