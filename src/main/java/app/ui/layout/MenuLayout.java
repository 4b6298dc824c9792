/*
 * Positions the children of an options-menu panel from the host screen's sizes and margins,
 * writing each child's bounds back. layoutContainer takes the bits set in both currentLayer and
 * defaultLayer of the panel and treats each set bit as a child still to place. It lays the
 * children out in a fixed order, clearing each bit as it goes, and repeats while bits remain. One
 * private helper places each kind of child and calls host.expandBounds when that child moves or
 * resizes. dispatchEvent reruns only the helpers that depend on a moving animated child and
 * returns host.dirtyBounds. Order matters because later children read bounds set by earlier ones,
 * such as the content pane's bottom edge.
 */
package app.ui.layout;

import app.carousel.Carousel;
import app.curtain.Curtain;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.Style;

public final class MenuLayout extends StackLayout {

	private OptionsMenuScreen host;

	private LayersContainer resources;

	/**
	 * Read by position as top [0], left [1], bottom [2] and right [3]: [1] is used as a left x,
	 * and [3] and [2] are subtracted from the right and bottom edges.
	 */
	private int[] margins;

	public MenuLayout(OptionsMenuScreen screen, LayersContainer res) {
		host = screen;
		resources = res;
		// The reference is shared with the host's array, so later edits to host.floatingMargins
		// show up here without re-reading.
		margins = host.floatingMargins;
	}

	public final void layoutContainer(Panel manager) {
		int layers;
		do {
			// Starts a bounds-tracking pass before any helper below calls host.expandBounds.
			host.startBoundsTracking();
			// Each child's position in the panel is also its bit number in the layer mask below.
			int notiIndx = manager.indexOf(
					host.notificationWidget);
			int widgetIndx = manager.indexOf(host.widget);
			int headerIndx = manager.indexOf(host.header);
			int contentIndx = manager.indexOf(host.contentPane);

			int tooltipIndx = manager.indexOf(host.tooltip);

			int carouselIndx = manager.indexOf(
					host.carousel);
			int bannerIndx = manager.indexOf(host.banner);
			int overlayIndx = manager.indexOf(host.curtain);
			int dialogIndx = manager.indexOf(host.dialog);
			int popupIndx = manager.indexOf(host.popUp);
			// The three named layers are found by name through resources rather than through host
			// fields, and their indices act both as child positions and as mask bits.
			int menuIndx = resources.getLayerIndex(
					(Object) "OptonsMenu");
			int subMenuIndx = resources
					.getLayerIndex((Object) "OptionsSubMenu");
			int custLayerIndx = resources
					.getLayerIndex((Object) "CustLayer");

			Notification noti = host.notification;
			Widget widget = host.widget;
			HeaderContainer header = host.header;
			Panel content = host.contentPane;
			Tooltip tooltip = host.tooltip;
			Carousel carousel = host.carousel;
			Banner banner = host.banner;
			Curtain overlay = host.curtain;
			Component dialog = host.dialog;
			Component popup = host.popUp;

			Component menu;

			// An index at or past the child count means there is no such child, so the layer is
			// skipped below.
			if (manager.getChildCount() <= menuIndx) {
				menu = null;
			} else {
				menu = manager.getChild(menuIndx);
			}

			Component subMenu;
			if (manager.getChildCount() <= subMenuIndx) {
				subMenu = null;
			} else {
				subMenu = manager.getChild(subMenuIndx);
			}

			Component custLayer;
			if (manager.getChildCount() <= custLayerIndx) {
				custLayer = null;
			} else {
				custLayer = manager.getChild(custLayerIndx);
			}

			// The panel passed in must be a MainMenu, or this cast throws ClassCastException.
			LayersContainer menuManager = (MainMenu) manager;
			// Only children pending in both masks are placed. For example, currentLayer 0b1011
			// with defaultLayer 0b0011 gives 0b0011, so children 0 and 1 are placed in this pass.
			// layers keeps the starting value to decide whether to loop again.
			int mask = layers = menuManager.currentLayer
					& menuManager.defaultLayer;

			if (noti != null) {
				// Each block follows the same pattern: test the child's bit, clear it so the child
				// is placed once per pass, then lay it out.
				if (0 != (mask & (1 << notiIndx))) {
					mask &= ~(1 << notiIndx);
					layoutHeader(noti);
				}
			}

			int widgetAnchor = (widget == null ? 0 : widget.getAnchor());

			// The widget is tried in several blocks, each gated by a different anchor flag, and
			// the first match places it. Flag 0x40 places it before the header, 2 after the
			// header, 0x100 after the banner, 4 after the content, and 8 or 0x10 later still. Any
			// other anchor is handled by the last block.
			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx))
						&& (widgetAnchor & 0x40) != 0) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			if (header != null) {
				if (0 != (mask & (1 << headerIndx))) {
					mask &= ~(1 << headerIndx);
					layoutScrollBar(header);

					// a tooltip with flag 1 follows the header, so lay it out again
					if (tooltip != null
							&& (tooltip.width & 1) != 0) {
						mask |= (1 << tooltipIndx);
					}
				}
			}

			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx))
						&& (widgetAnchor & 2) != 0) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			if (tooltip != null) {
				// Tooltips with bit 1 of width set are placed here, ahead of the banner; other
				// tooltips wait until after the content and the widget.
				if (0 != (mask & (1 << tooltipIndx))
						&& (tooltip.width & 1) != 0) {
					mask &= ~(1 << tooltipIndx);
					layoutWidget(tooltip);
				}
			}

			if (banner != null) {
				if (0 != (mask & (1 << bannerIndx))) {
					mask &= ~(1 << bannerIndx);
					layoutPanel(banner);
				}
			}

			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx)) && (widgetAnchor & 0x100)
						!= 0) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			if (content != null) {
				if (0 != (mask & (1 << contentIndx))) {
					mask &= ~(1 << contentIndx);
					layoutFooter(content);
				}
			}

			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx))
						&& (widgetAnchor & 4) != 0) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx))
						&& ((widgetAnchor & 8) != 0
						|| (widgetAnchor & 0x10) != 0)) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			if (tooltip != null) {
				if (0 != (mask & (1 << tooltipIndx))) {
					mask &= ~(1 << tooltipIndx);
					layoutWidget(tooltip);
				}
			}

			if (carousel != null) {
				if (0 != (mask & (1 << carouselIndx))) {
					mask &= ~(1 << carouselIndx);

					// The carousel is pinned at the origin at its preferred size, and its selected
					// and focus indices are reset to 0 whenever its bit is pending.
					carousel.setSize(carousel.getPreferredSize());
					carousel.focusIndex = carousel.selectedIndex = 0;
					carousel.setY(0);
					carousel.setX(0);
				}
			}

			if (overlay != null) {
				if (0 != (mask & (1 << overlayIndx))) {
					mask &= ~(1 << overlayIndx);
					layoutCurtain(overlay);
				}
			}

			// Named layers only receive their preferred size; their position is left unchanged.
			if (menu != null) {
				if (0 != (mask & (1 << menuIndx))) {
					mask &= ~(1 << menuIndx);
					menu.setSize(menu.getPreferredSize());
				}
			}

			if (subMenu != null) {
				if (0 != (mask & (1 << subMenuIndx))) {
					mask &= ~(1 << subMenuIndx);
					subMenu.setSize(subMenu.getPreferredSize());
				}
			}

			if (custLayer != null) {
				if (0 != (mask & (1 << custLayerIndx))) {
					mask &= ~(1 << custLayerIndx);
					custLayer.setSize(custLayer.getPreferredSize());
				}
			}

			if (popup != null) {
				if (0 != (mask & (1 << popupIndx))) {
					mask &= ~(1 << popupIndx);

					popup.setSize(popup.getPreferredSize());

					// Centred in the area above the bottom bar. For example, host 480x800, bottom
					// bar 100 and popup 200x300 give x = 140 and y = (800-100-300)/2 = 200.
					popup.setX(
							(host.getWidth() - popup
									.getWidth())
									/ 2);

					popup.setY(
							(host.getHeight()
									- host.getBottomBarHeight()
									- popup.getHeight())
									/ 2);
				}
			}

			if (dialog != null) {
				if (0 != (mask & (1 << dialogIndx))) {
					mask &= ~(1 << dialogIndx);

					// Placed the same way as the popup, and after it.
					dialog.setSize(dialog.getPreferredSize());

					dialog.setX((host.getWidth() - dialog.getWidth()) / 2);

					dialog.setY((host.getHeight() - host.getBottomBarHeight() - dialog
							.getHeight()) / 2);
				}
			}

			if (widget != null) {
				if (0 != (mask & (1 << widgetIndx))) {
					mask &= ~(1 << widgetIndx);
					layoutItem(widget);
				}
			}

			// A pass that started with no bits ends the loop. Otherwise the leftover bits that are
			// still in defaultLayer carry over; a pass clears only the bits of children it
			// actually placed.
			if (layers != 0) {
				layers = mask & menuManager.defaultLayer;
			}
			menuManager.currentLayer = layers;
		} while (layers != 0);
	}

	/**
	 * Bits of tooltip.width act as flags here. Bit 2 places the tooltip against the content pane's
	 * bottom, otherwise it goes below the content top. Bit 4 drops the banner margins. A zero
	 * value leaves only the size set.
	 */
	private void layoutWidget(Tooltip tooltip) {
		// Holds the y before layout; host.expandBounds runs only if the y changes.
		int oldWidth = tooltip.getY();

		// Caps the width at 90% of the host. For example, host width 480 gives a cap of 432, so a
		// preferred width of 500 becomes 432.
		int maxW = Math.min(host.getWidth() * 90 / 100, tooltip.getPreferredWidth());
		tooltip.setWidth(maxW);

		int maxH = Math.min(host.getHeight() * 50 / 100, tooltip.getPreferredSize().getHeight());
		tooltip.setHeight(maxH);

		if (tooltip.width == 0) {
			return;
		}

		Panel content = host.contentPane;

		if ((tooltip.width & 2) != 0) {
			int w = content.getY() + content.getHeight();
			int margin = 0;

			if ((tooltip.width & 4) == 0) {
				margin = host.bannerMargins[2];
			}

			// While a redraw is pending, the margin grows to at least the curtain's overlap with
			// the content bottom, which keeps the tooltip above the curtain.
			if (host.hasPendingRedraw()) {
				margin = Math.max(margin,
						content.getY() + content.getHeight() -
								host.curtain.getY());
			}

			Style insets = tooltip.getInsets();
			// Example: content y 100 and height 600 give 700. Subtracting margin 20, preferred
			// height 80 and inset 10 gives y = 590.
			w -= margin;
			w -= tooltip.getPreferredSize().getHeight();
			w -= insets.getInset(2);
			tooltip.setY(w);

			w = content.getWidth() - insets
					.resolveInset(
							false, 1);
			w -= insets.resolveInset(false,
					3);
			tooltip.setWidth(w);
		} else {
			int y = content.getY();

			if ((tooltip.width & 4) == 0) {
				y += host.bannerMargins[0];
			}

			// When the header and its content are both visible, the tooltip never starts above the
			// header's bottom.
			if (host.header != null && host.header.isVisible()
					&& host.header.getContent() != null
					&& host.header.getContent().isVisible()) {
				int top = host.header.getY() +
						host.getHeaderHeight(true);
				y = Math.max(y, top);
			}

			y += tooltip.halfWidth;
			tooltip.setY(y);
		}

		tooltip.setX((host.getWidth() - tooltip.getWidth()) / 2);

		if (oldWidth != tooltip.getY()) {
			host.expandBounds(tooltip);
		}
	}

	/**
	 * Does nothing unless the notification is shown and host.notificationWidget exists. Both
	 * branches set the same x and width; only the non-floating branch adds margins[0] to the top.
	 */
	private void layoutHeader(Notification noti) {
		if (!noti.shown) {
			return;
		}

		if (host.notificationWidget == null) {
			return;
		}

		Style insets = host.notificationWidget.getInsets();

		int top = noti.offset + insets.getInset(0);

		if (host.isFloating()) {
			int margin = margins[1];
			int left = margin + insets.getInset(1);
			int right = margins[3] + insets
					.getInset(3);

			host.notificationWidget.setX(left);
			host.notificationWidget.setWidth(
					host.getWidth() - left - right);
		} else {
			int left = margins[1] + insets.getInset(1);
			int right = margins[3] + insets.getInset(3);

			host.notificationWidget.setX(left);

			host.notificationWidget.setWidth(
					host.getWidth() - left - right);

			top += margins[0];
		}

		host.notificationWidget.setHeight(
				host.notificationWidget.getPreferredSize().getHeight());

		if (host.notificationWidget.getY() != top) {
			host.notificationWidget.setY(top);
			host.expandBounds(host.notificationWidget);
		}
	}

	/**
	 * The header is laid out, given its preferred height, invalidated and laid out again, so the
	 * second layout runs with the final height. When the host is not floating, its top sits below
	 * the notification and the widget.
	 */
	private void layoutScrollBar(HeaderContainer header) {
		header.setX(margins[1]);
		header.setWidth(host.getWidth() - margins[1] - margins[3]);
		header.layout();
		header.setHeight(header.getPreferredSize().getHeight());
		header.invalidate();
		header.layout();

		int top = margins[0];
		top += (host.isFloating() ? 0
				: host.getNotificationHeight(true) +
				host.getWidgetHeight(false));
		if (header.getY() != top) {
			header.setY(top);
			host.expandBounds(header);
		}
	}

	/**
	 * The content pane fills the space between the header stack and the bottom decorations.
	 * Example: host height 800, bottom bar 100, top 150 and bottom 60 give height 490.
	 */
	private void layoutFooter(Panel content) {
		Widget widget = host.widget;
		Banner banner = host.banner;

		int top = margins[0];
		top += host.getWidgetHeight(true) +
				host.getHeaderHeight(false);

		int bottom = margins[2];

		if (widget != null) {
			// Only an anchor of exactly 0x100 reserves space here, matching the bottom placement
			// in layoutItem.
			if (widget.getAnchor() == 0x100) {
				bottom += widget.getPreferredSize()
						.getHeight();
			}
		}

		if (banner != null) {
			// Only the part of the banner above its centerPosition shift takes up room, matching
			// layoutPanel.
			bottom += banner.getHeight() - banner.centerPosition;
		}

		int width = host.getWidth() - margins[1] -
				margins[3];
		int height = host.getHeight() - top - host.getBottomBarHeight() - bottom;
		content.setX(margins[1]);
		content.setWidth(width);

		// Invalidation and bounds expansion happen only when y or height changes; x and width are
		// set on every call.
		if (content.getHeight() != height || content.getY() != top) {
			content.invalidate();
			content.setY(top);
			content.setHeight(height);
			host.expandBounds(content);
		}

	}

	/**
	 * Full-width banner above the bottom bar and margins[2], pushed down by centerPosition.
	 * Example: 800-100-120+20-10 gives y = 590.
	 */
	private void layoutPanel(Banner banner) {
		banner.setWidth(host.getWidth());
		banner.setHeight(banner.getPreferredSize().getHeight());
		banner.setX(0);

		int top = (host.getHeight() - host.getBottomBarHeight()) -
				banner.getPreferredSize().getHeight() + banner.centerPosition;
		top -= margins[2];

		if (banner.getY() != top) {
			banner.setY(top);
			host.expandBounds(banner);
		}
	}

	/**
	 * Aligns the curtain's bottom with the content pane's bottom, so it needs the content pane
	 * placed first. That is why it follows layoutFooter in both layoutContainer and dispatchEvent.
	 */
	private void layoutCurtain(final Curtain curtain) {
		curtain.setSize(curtain.getPreferredSize());
		curtain.setX(0);

		final int cty = (host.contentPane.getY() + host.contentPane
				.getHeight()) - curtain.getPreferredSize().getHeight();

		if (curtain.getY() != cty) {
			curtain.setY(cty);
			host.expandBounds(curtain);
		}
	}

	/**
	 * widget.layout() runs before the anchor is read, so the widget must be non-null. With anchor
	 * 0 the widget only receives its preferred size and keeps its position.
	 */
	public final void layoutItem(Widget widget) {
		widget.layout();

		int top;
		int anchor = 0;

		if ((anchor = (widget == null ? 0 : widget.getAnchor())) == 0) {
			widget.setSize(widget.getPreferredSize());
			return;
		}

		int insetTop = widget.getInsets().getInset(0);
		int insetLeft = widget.getInsets().getInset(2);
		int insetBottom = widget.getInsets().getInset(1);
		int insetRight = widget.getInsets().getInset(3);

		Panel contentPane = host.contentPane;

		// availW caps the height and availH caps the width. Each is a content pane dimension minus
		// inset and widgetMargins sums.
		int hMargin = Math.max(insetTop + insetLeft,
				host.widgetMargins[0] + host.widgetMargins[2]);
		int availW = contentPane.getHeight() - hMargin;

		int vMargin = insetBottom + insetRight +
				host.widgetMargins[1] + host.widgetMargins[3];
		int availH = contentPane.getWidth() - vMargin;

		int flags = widget.getAnchor();

		// Anchors 0x40 and 0x100 span the host width between the side margins. Other anchors take
		// the preferred width, capped by availH.
		if ((flags & 0x40) != 0 || (flags & 0x100) != 0) {
			widget.setWidth(host.getWidth() -
					margins[1] - margins[3]);
		} else {
			int minw = Math.min(availH, widget.getPreferredWidth());
			widget.setWidth(minw);
		}

		if ((flags & 0x40) != 0 || (flags & 0x100) != 0) {
			int maxh = widget.getPreferredSize().getHeight() - margins[0] -
					margins[2];
			widget.setHeight(maxh);
		} else {
			int maxh = Math.min(availW, widget.getPreferredSize().getHeight());
			widget.setHeight(maxh);
		}

		// Read again after resizing so the positions below use the insets as they are now.
		insetTop = widget.getInsets().getInset(0);
		insetLeft = widget.getInsets().getInset(2);
		insetBottom = widget.getInsets().getInset(1);
		insetRight = widget.getInsets().getInset(3);

		// the y of widget
		int pos = computeLeadingOffset(true) + host.widgetMargins[0];
		// Anchor 0x40 goes to the leading offset without the header. 0x100 sits on the bottom bar.
		// 4 sits above the content bottom minus a gap. 2 keeps the default. Otherwise the widget
		// is centred when it got its full preferred height, e.g. (100+600-200)/2 = 250.
		if ((anchor & 0x40) != 0) {
			pos = computeLeadingOffset(false);
		} else if ((anchor & 0x100) != 0) {
			pos = host.getHeight() - host.getBottomBarHeight() - widget.getHeight() - insetLeft;
		} else if ((anchor & 4) != 0) {
			final int w = host.contentPane.getY() +
					host.contentPane.getHeight();

			int gap = host.widgetMargins[2];
			if (host.widget.getAnchor() == 0) {
				gap = 0;
			}
			// While a redraw is pending, the gap is at least the curtain's height, so the widget
			// clears the curtain.
			if (host.hasPendingRedraw()) {
				gap = Math.max(gap, host.curtain.getHeight());
			}

			pos = w - gap - widget.getHeight() - insetTop;
		} else if ((anchor & 2) != 0) {
			// keeps the leading offset
		} else if (widget.getHeight() >= widget.getPreferredSize().getHeight()) {
			pos = (host.contentPane.getY() + host.contentPane
					.getHeight() - widget.getHeight()) / 2;
		}

		// the x of widget
		if ((anchor & 0x40) != 0) {
			top = margins[1];
		} else if ((anchor & 0x100) != 0) {
			top = contentPane.getX() + insetBottom;
		} else if ((anchor & 8) != 0) {
			top = host.widgetMargins[1] + insetBottom;
		} else if ((anchor & 0x10) != 0) {
			top = host.getWidth() - widget.getWidth() -
					insetRight;
		} else if ((anchor & 0x20) != 0) {
			top = (host.getWidth() - widget.getWidth() - insetRight -
					insetBottom) / 2;
		} else {
			// Default: centred horizontally in the content pane between widgetMargins[1] and
			// widgetMargins[3] and the insets.
			int screenH = contentPane.getWidth() -
					host.widgetMargins[1] - host.widgetMargins[3] - insetBottom - insetRight;
			top = host.widgetMargins[1] + contentPane.getX() +
					insetBottom + (screenH - widget.getWidth()) / 2;
		}

		// Base positions are stored so dispatchEvent can re-apply the animation offset without
		// recomputing the layout.
		widget.startPosition = top;
		widget.displayIndex = pos;

		// A finished widget gets elapsed added along x if anchorRelative, otherwise along y. For
		// example, a base y of 250 plus elapsed 30 gives 280.
		if (widget.isFinished()) {
			if (widget.anchorRelative) {
				top += widget.elapsed;
			} else {
				pos += widget.elapsed;
			}
		}

		widget.setX(top);
		widget.setY(pos);

		host.expandBounds(widget);

		// A bottom widget shrinks the content pane through layoutFooter, so the content is
		// invalidated.
		if (widget.getAnchor() == 0x100) {
			host.contentPane.invalidate();
		}
	}

	/**
	 * Returns margins[0] plus the notification height, plus the header height when the argument is
	 * true.
	 */
	private int computeLeadingOffset(boolean headerB0xMargined) {
		int valueY = 0;
		valueY = margins[0];
		valueY += host.getNotificationHeight(true);

		if (headerB0xMargined) {
			Component headerB0x = host.getHeader(false);
			valueY += (headerB0x == null ? 0 : headerB0x.getHeight());
		}
		return valueY;
	}

	/**
	 * Reruns the layouts that depend on the animated component; any other component only starts a
	 * tracking pass. Returns host.dirtyBounds.
	 */
	public final boolean dispatchEvent(Animated component) {
		host.startBoundsTracking();

		int anchor = host.widget != null ?
				host.widget.getAnchor() : 0;

		if (component == host.banner) {
			layoutPanel(host.banner);

			if (host.widget != null && anchor == 0x100) {
				layoutItem(host.widget);
			}

			// Runs after the banner because the content height depends on the banner's visible
			// height.
			layoutFooter(host.contentPane);

			if (host.hasPendingRedraw()) {
				layoutCurtain(host.curtain);
			}

			if (host.tooltip != null
					&& (host.tooltip.width & 2) != 0) {
				layoutWidget(host.tooltip);
			}
		} else if (component == host.notification) {
			layoutHeader(host.notification);

			if (host.widget != null) {
				layoutItem(host.widget);
			}

			if (host.header != null) {
				layoutScrollBar(host.header);
			}
		} else if (component == host.curtain) {
			if (host.widget != null &&
					(anchor & 4) != 0) {
				layoutItem(host.widget);
			}
		} else if (component == host.widget) {
			Widget item = host.widget;

			if (item.anchorRelative) {
				// Applies the offset to the stored base instead of re-running layoutItem.
				item.setX(item.startPosition + item.elapsed);
			} else {
				item.setY(item.displayIndex + item.elapsed);
			}

			host.expandBounds(item);

			// The header is positioned below a 0x40 widget, so it follows that widget's movement.
			if ((anchor & 0x40) != 0
					&& (host.header != null && host.header
					.isVisible())) {

				layoutScrollBar(host.header);
			}
		}

		return host.dirtyBounds;
	}
}
