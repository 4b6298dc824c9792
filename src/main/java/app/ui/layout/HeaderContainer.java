/*
 * Lays out a screen's header: a content component framed by bar type, with optional transparent
 * end pieces and a bottom shadow, inside a border layout. setContent tears down the previous
 * arrangement, rebuilds it and records the bar height. getBarHeight, getWestWidth and
 * getRightWidth then report the resulting geometry. Each resizing layout change is passed to the
 * owning screen through updateComponent before the panel's own handling runs.
 */
package app.ui.layout;

import app.lookup.BitmapCache;
import app.screen.UiFactory;
import app.ui.widget.geom.Dimension;
import app.ui.AnimatedLabel;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.layout.BorderLayout;

public final class HeaderContainer extends Panel {

	BaseScreen screen;
	private Component content;
	/**
	 * Built on the first bar type 2 call, together with eastPanel, and reused by later calls; its
	 * width counts only while it is attached.
	 */
	Panel westPanel;
	private Panel eastPanel;
	/*
	 * Header mode, changed through setHeaderMode.
	 */
	int headerMode = 2;
	/**
	 * The height of the titlebar in the viewport.
	 */
	private int barHeight;

	/**
	 * Bar type 2 creates this once and keeps it across calls; bar type 1 replaces it with a fresh
	 * label on every call.
	 */
	AnimatedLabel shadow;

	HeaderContainer(BaseScreen screen, Component content, byte barType) {
		this.screen = screen;
		setUIID("Header");
		setLayout(new BorderLayout());
		setScrollable(false);
		setContent(content, barType);
	}
	
	public final int getBarHeight() {
		// -1 marks bar types with no shadow, so the whole panel height is returned instead.
		if (barHeight == -1) {
			return getHeight();
		}
		return barHeight;
	}
	
	public final int getWestWidth() {
		if (westPanel != null && westPanel.getParent() != null) {
			return westPanel.getPreferredWidth();
		}
		return 0;
	}
	
	/**
	 * Zero unless the east end piece exists and is currently attached to a parent.
	 */
	public final int getRightWidth() {
		if (eastPanel != null && eastPanel.getParent() != null) {
			return eastPanel.getPreferredWidth();
		}
		return 0;
	}

	public final void setHeaderMode(int mode) {
		this.headerMode = mode;
	}

	public final void setContent(Component content, byte barType) {
		// removeAll also drops the end pieces and the shadow, so every call rebuilds the layout
		// from scratch.
		if (this.content != null) {
			detachContent();
		}
		// Reset first so that null content leaves -1 and getBarHeight falls back to the panel
		// height; the early return below also skips onLayoutChanged.
		barHeight = -1;
		this.content = content;
		if (content == null) {
			return;
		}
		// 2: content between end pieces with a bottom shadow, 1: content above a shadow
		if (barType == 2) {
			if (westPanel == null) {
				westPanel = new Panel(new BorderLayout());
				eastPanel = new Panel(new BorderLayout());
								
				AnimatedLabel westEndEmpty = new AnimatedLabel(BitmapCache.loadBitmap(":rm/i/titlebar/title_bar_landscape/title_end.png"));
				AnimatedLabel eastEndEmpty = new AnimatedLabel(BitmapCache.loadBitmap(":r/i/titlebar/title_bar_landscape/title_end.png"));
				// Fully transparent: the end bitmaps only reserve width at the outer edges, while
				// the separators next to the content stay visible.
				westEndEmpty.setOpacity(0x00);
				eastEndEmpty.setOpacity(0x00);
				
				Component westSep = UiFactory.getInstance().createSeparator(true);
				Component eastSep = UiFactory.getInstance().createSeparator(true);
				westPanel.addToLayout("West", westEndEmpty);
				westPanel.addToLayout("East", westSep);
				
				eastPanel.addToLayout("East", eastEndEmpty);
				eastPanel.addToLayout("West", eastSep);
			}
			if (shadow == null) {
				shadow = new AnimatedLabel();
				shadow.setUIID("TitleBarBottomShaddow");
				// Zero width, and a height equal to the style's bottom padding, so the shadow's
				// thickness comes only from the theme.
				shadow.setPreferredSize(new Dimension(0, shadow.getStyle().getPadding().getBottom()));
			}
			barHeight = shadow.getStyle().getPadding().getBottom();
			Panel strip = new Panel(new BorderLayout());
			strip.addToLayout("North", content);
			strip.addToLayout("Center", shadow);
			addToLayout("West", westPanel);
			addToLayout("East", eastPanel);
			addToLayout("Center", strip);
		} else if (barType == 1) {
			shadow = new AnimatedLabel();
			shadow.setUIID("TitleBarBottomShaddow");
			barHeight = shadow.getStyle().getPadding().getBottom();
			shadow.setPreferredSize(new Dimension(0, barHeight));
			// Read back from the preferred size: for example, a bottom padding of 6 gives a 0-by-6
			// shadow and a barHeight of 6.
			barHeight = shadow.getPreferredSize().getHeight();
			addToLayout("Center", content);
			addToLayout("South", shadow);
		} else {
			addToLayout("Center", content);
			barHeight = -1;
		}
		// Floating screens use a per-screen floatingHeader style when ConfigStore holds one under
		// the screen's name, and otherwise the shared Screen.floatingHeader style.
		if (screen.isFloating() && this.content != null) {
			Object styleObj = null;
			styleObj = ConfigStore.getInstance().getProperty(screen.getName(), "floatingHeader");
			if (styleObj != null) {
				this.content.setUIID(screen.getName() + ".floatingHeader");
			} else {
				this.content.setUIID("Screen.floatingHeader");
			}
		}
		onLayoutChanged(true);
	}

	/**
	 * Takes the current content, and the end pieces and shadow around it, out of this header.
	 */
	private void detachContent() {
		removeAll();
		if (content.getParent() != null) {
			content.getParent().removeComponent(content);
		}
	}

	public final Component getContent() {
		return content;
	}

	/**
	 * Stops a scrolling title: a label content drops its pending scroll timer and starts again
	 * from the beginning.
	 */
	public final void clearTimers() {
		if (content instanceof AnimatedLabel) {
			((AnimatedLabel) content).reset();
		}
	}

	protected final void onLayoutChanged(boolean resized) {
		if (resized) {
			// Only resizes are reported, so the screen updates this header before the panel's own
			// handling runs.
			screen.updateComponent(this);
		}
		super.onLayoutChanged(resized);
	}

}
