/*
 * Draws one options-menu row as a label that may paint an extra bitmap beside its text, swapping
 * to a second bitmap while the row is focused. Separate constructors build command rows, separator
 * rows and sub-menu rows. Each of them ends in setupItem, which fixes the icon's horizontal shift
 * and picks the style by menu level.
 */
package app.ui.layout;

import app.lookup.BitmapCache;
import app.screen.SkinRenderer;
import app.ui.widget.geom.Dimension;
import app.ui.AnimatedLabel;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.style.ConfigStore;

final class OptionsMenuEntry extends AnimatedLabel {

	OptionsMenu menu;
	private int menuLevel;
	Command command;
	private ToolkitImage icon;
	private ToolkitImage altIcon;
	private int leftOffset;

	/**
	 * Default items
	 */
	public OptionsMenuEntry(Command command, int menuLevel) {
		this(command.getLabel(), menuLevel);
		this.command = command;
		// The icon field stays null for command rows, so paint draws only the label; the command's
		// style goes to setIcon instead.
		if (this.command != null) {
			setIcon(this.command.getStyle());
			setTextAlignment(1);
		}

	}

	private OptionsMenuEntry(String name, int menuLevel) {
		super(name);
		setupItem(menuLevel, 0);
	}

	public OptionsMenuEntry(ToolkitImage separator, int menuLevel) {
		setupItem(menuLevel, getTheme().getMargin(1));
		icon = separator;
		setUIID("OptionsMenuSeperator");
		// Height adds theme margins 0 and 2 around the separator bitmap; margin 1 becomes the
		// row's left shift.
		int height = separator.getHeight() + getTheme().getMargin(0) + getTheme().getMargin(2);
		setPreferredSize(new Dimension(separator.getWidth(), height));
	}

	/**
	 * Sub Menus
	 */
	public OptionsMenuEntry(OptionsMenu om, ToolkitImage icon, ToolkitImage altIcon, int menuLevel, boolean hasSubMenu) {
		this(om.name, icon, altIcon, menuLevel, hasSubMenu);
		menu = om;
	}

	private OptionsMenuEntry(String name, ToolkitImage icon, ToolkitImage altIcon, int menuLevel, boolean hasSubMenu) {
		super(name);
		if (isRtl()) {
			this.icon = BitmapCache.flipHorizontal(icon);
			this.altIcon = BitmapCache.flipHorizontal(altIcon);
		} else {
			this.icon = icon;
			this.altIcon = altIcon;
		}
		int bias = 15;
		// The negative shift makes room left of the text: a 20-pixel icon gives -35, and the
		// skin's popup width is added when a sub-menu follows.
		int width = this.icon.getWidth() + bias;
		if (hasSubMenu) {
			width += ((SkinRenderer) ConfigStore.getInstance().getSkin()).getPopupWidth();
		}
		setupItem(menuLevel, -width);
	}

	private void setupItem(int menuLevel, int leftShift) {
		this.leftOffset = leftShift;
		this.menuLevel = menuLevel;
		setFocusable(true);
		setOpaque(false);
		// Level 0 rows use the top menu style; any deeper level uses the sub-menu style.
		if (this.menuLevel > 0) {
			setUIID("OptionsSubMenuItem");
		} else {
			setUIID("OptionsMenuItem");
		}
	}

	public final void paint(Surface g) {
		if (icon != null) {
			int yPosition = getY();
			yPosition += (getHeight() - icon.getHeight()) / 2;
			int xPosition = getX() + leftOffset;
			if (getText().length() > 0) {
				if (this.isRtl()) {
					// Mirrors the shift, so x ends up at getX() minus leftOffset; for example, a
					// shift of -35 puts the icon 35 pixels right of the left edge.
					xPosition += (-leftOffset) << 1;
				} else {
					// Left to right, the icon is pushed past the text by the preferred width, on
					// top of the negative shift.
					xPosition += getPreferredWidth();
				}
			}
			if(!isFocused()){
				g.drawImage(icon, xPosition, yPosition);
			} else {
				g.drawImage(altIcon, xPosition, yPosition);
			}
		}
		// The label content is painted after the icon, so it lands on top of it.
		super.paint(g);
	}
}
