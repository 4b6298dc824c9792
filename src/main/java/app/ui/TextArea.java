/*
 * Shows wrapped multi-line text and sizes itself by the number of wrapped lines in its TextLayout
 * buffer. setText, setTextAndFont, onStateChanged(true) and a change of inner width in setWidth
 * all set textChanged. updateLayout re-wraps only while that flag is set, then clears it.
 * computeHeight supplies the wrap width, and getPreferredHeight and refreshSize pass it to
 * updateLayout. Focus stays disabled.
 */
package app.ui;

import app.lookup.DistanceFormat;
import app.lookup.TextLayout;
import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.Toolkit;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;

public final class TextArea extends TextValue {
	private boolean unusedFlag = false;
	private TextLayout buffer;
	/**
	 * Set by any text, font, state or inner-width change. updateLayout wraps again only while it
	 * is true.
	 */
	private boolean textChanged;
	/**
	 * Holds the constructor's value at first, and later the inner width stored by setWidth and
	 * updateLayout. computeHeight returns it whenever it is positive.
	 */
	private int fixedHeight;
	private boolean autoGrow;
	private int columns;

	private boolean wrapEnabled;

	private int maxHeight;
	private int minHeight;

	private boolean frozen;
	private boolean updating;

	public TextArea(String text, int rows, int maxChars) {
		this(text, rows, 0, maxChars);
	}

	public TextArea(String text, int rows) {
		this(text, rows, 0, 0);
	}

	public TextArea(String text) {
		this(text, 1, 0);
	}

	public TextArea() {
		this("");
	}

	/**
	 * The shorter constructors pass fixedHeight 0. Rows are checked only after the text and
	 * maxChars are applied: zero or fewer rows throw IllegalArgumentException, and exactly one row
	 * makes the widget single-line.
	 */
	public TextArea(String text, int rows, int fixedHeight, int maxChars) {
		frozen = false;
		updating = false;
		maxHeight = 500;
		minHeight = 0;
		wrapEnabled = true;
		this.fixedHeight = -1;
		autoGrow = true;
		setName("TMTextArea");
		setDirty(false);
		super.setFocusEnabled(false);
		invalidate();
		buffer = new TextLayout();
		buffer.setText(text);
		setText(text);
		setMaxChars(maxChars);
		if (rows <= 0) {
			throw new IllegalArgumentException("rows must be positive");
		} else {
			this.fixedHeight = fixedHeight;
			super.setMaxLines(rows);
			setStyle(ConfigStore.getInstance().getDefaultStyle(""));
			super.setSingleLine(rows == 1);
		}
	}

	public final void rejectColumns(int count) {
		try {
			throw new Exception("Colums are not used in TMTextArea");
		} catch (Exception e) {
			Exception error = e;
			e.printStackTrace();
		}
	}

	public final void setAutoGrow(boolean autoGrow) {
		this.autoGrow = autoGrow;
	}

	public final boolean isAutoGrow() {
		return autoGrow;
	}

	/**
	 * Null or unchanged text is ignored, so setting the same string twice never forces a re-wrap.
	 */
	public final void setText(String text) {
		if (text != null && !text.equals(super.getText())) {
			textChanged = true;
			super.setText(text);
		}

	}

	/**
	 * With autoGrow the wrap limit is maxHeight (default 500); otherwise it is the larger of
	 * minHeight and getMinimumHeight(). If autoGrow is on and the line count differs from the
	 * minimum, maxLines is clamped: with 7 lines, maxHeight 5 and minHeight 2 it becomes 5, and
	 * with 1 line it becomes 2.
	 */
	public final void updateLayout(int width) {
		if (textChanged) {
			textChanged = false;
			buffer.setText(getText());
			int limit = autoGrow ? maxHeight : Math.max(minHeight, getMinimumHeight());
			int lines = DistanceFormat.wrapText(buffer, getPadding().getFont(), limit, width,
					!wrapEnabled || !isLocked() && !isReadOnly());
			if (autoGrow && lines != getMinimumHeight()) {
				int capped = lines < maxHeight ? lines : maxHeight;
				super.setMaxLines(Math.max(minHeight, capped));
			}

			fixedHeight = width;
		}
	}

	/**
	 * A positive cached value wins. A cached 0 with null or empty text gives 0. Otherwise the
	 * parent is laid out so getWidth() is current, and edges 1 and 3 are subtracted: width 200
	 * with edges 4 and 6 gives 190.
	 */
	public final int computeHeight() {
		if (fixedHeight > 0) {
			return fixedHeight;
		} else {
			boolean empty = true;
			String text;
			if ((text = getText()) != null) {
				empty = text.length() == 0 ? true : false;
			}

			if (fixedHeight == 0 && empty) {
				return fixedHeight;
			} else {
				app.ui.widget.style.Style padding = getPadding();
				int width = 0;
				int horizontalEdges = padding.getEdge(3) + padding.getEdge(1);
				Panel parent;
				// Guard against re-entering while the parent lays out its children.
				if ((parent = getParent()) != null && !updating) {
					updating = true;
					parent.layout();
					updating = false;
					width = getWidth();
				}

				// Width stays 0 with no parent or during a nested layout. In that case, or when
				// the width is narrower than the padding, the toolkit default for this dispatcher
				// is used.
				if (width <= 0 || width < horizontalEdges) {
					width = Toolkit.getInstance().getDefaultHeight(getDispatcher());
				}

				return width - horizontalEdges;
			}
		}
	}

	/**
	 * Inner width is the new width minus edges 1 and 3, floored at 0, so 120 with edges 5 and 5
	 * gives 110. Only a change from the cached value fires onStateChanged and forces a re-wrap.
	 */
	public final void setWidth(int width) {
		super.setWidth(width);
		app.ui.widget.style.Style padding = getPadding();
		int innerWidth = width - padding.getEdge(1) - padding.getEdge(3);
		if (innerWidth < 0) {
			innerWidth = 0;
		}

		if (innerWidth != fixedHeight) {
			onStateChanged(true);
			fixedHeight = innerWidth;
			textChanged = true;
		}

	}

	public final void setHighlight(boolean highlight) {
	}

	public final void paint(Surface canvas) {
		SkinRenderer.getInstance().paintListItems(canvas, null, 0, this);
	}

	/**
	 * Lays out first, so the run count always reflects the current text and width.
	 */
	public final int getPreferredHeight() {
		this.updateLayout(this.computeHeight());
		return buffer.runCount;
	}

	protected final Dimension getContentBounds() {
		SkinRenderer.getInstance();
		return SkinRenderer.measureListCell(this, true);
	}

	protected final Dimension getViewBounds() {
		SkinRenderer.getInstance();
		return SkinRenderer.measureListCell(this, false);
	}

	protected final void refreshSize() {
		this.updateLayout(this.computeHeight());
	}

	public final int getColumnCount() {
		if (!wrapEnabled) {
			return 0;
		} else {
			return columns;
		}
	}

	public final void setColumns(int columns) {
		this.columns = columns;
	}

	public final void setWrapEnabled(boolean wrapEnabled) {
		this.wrapEnabled = wrapEnabled;
	}

	public final int getRemainingSpace() {
		app.ui.widget.style.Style padding = getPadding();
		int used = buffer.measureRun(buffer.runLengths.length - 1, padding.getFont());
		return this.getWidth() - used - padding.getEdge(1) - padding.getEdge(3);
	}

	/**
	 * With autoGrow the preferred count is clamped between the minimum and maxHeight: minimum 2,
	 * preferred 8 and maxHeight 5 give 5. Without autoGrow only the minimum is returned.
	 */
	public final int getBoundedHeight() {
		int minimum = this.getMinimumHeight();
		return autoGrow ? Math.min(Math.max(minimum, this.getPreferredHeight()), maxHeight) : minimum;
	}

	public final int getMinimumHeight() {
		return Math.max(minHeight, super.getMinimumHeight());
	}

	public final void setMaxHeight(int maxHeight) {
		if (maxHeight > 0) {
			this.maxHeight = maxHeight;
		}

	}

	public final void setMinimumRows(int rows) {
		minHeight = rows;
	}

	public final void setTextAndFont(String text, app.ui.widget.style.Style padding) {
		super.setTextAndFont(text, padding);
		textChanged = true;
	}

	protected final void onStateChanged(boolean changed) {
		if (changed) {
			textChanged = true;
		}

		super.onStateChanged(changed);
	}

	public final void relayout() {
		super.relayout();
	}

	public final void onPointerDown(int x, int y) {
		if (this.hasFocus()) {
			this.activate();
		}

	}

	public final void onPointerUp(int x, int y) {
		if (this.containsPoint(x, y)) {
			super.onPointerUp(x, y);
		}

	}

	/**
	 * Whatever is requested, focus stays disabled.
	 */
	public final void setFocusEnabled(boolean enabled) {
		super.setFocusEnabled(false);
	}

	public final TextLayout getBuffer() {
		return buffer;
	}

	/** The width of the widest wrapped row (the look-and-feel's measure of the area). */
	public final int getLength() {
		int widest = 0;
		for (int i = 0; i < buffer.runCount; i++) {
			widest = Math.max(widest, buffer.runWidths[i]);
		}
		return widest;
	}

	/** The width the text wraps to (the look-and-feel lays the text out at it before measuring). */
	public final int getCaretPosition() {
		return computeHeight();
	}

	protected final void onLayoutDone() {
	}

	protected final String describe() {
		return new StringBuffer().append(super.describe()).append("\nText:\n").append(this.getText()).toString();
	}

}
