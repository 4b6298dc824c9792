/*
 * Sizes and positions the fixed parts of a carousel screen inside a layered panel: header,
 * notification, floating widget, tooltip, banner, content pane, opener, carousel, a custom layer,
 * pop-up and dialog. layoutContainer works through a bitmask of pending child indices in a fixed
 * order, because later parts read the final bounds of earlier ones. The widget is placed at
 * whichever step its anchor bits call for. Each helper sizes one part, places it from the screen's
 * margins and the bounds already set, and reports moved areas through screen.expandBounds.
 * onChildChanged reruns only the helpers affected by one animated part and returns the screen's
 * dirtyBounds flag.
 */
package app.ui.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.Style;
import app.carousel.Carousel;
import app.ui.layout2.CycleToggleGroup;

/**
 * Layout manager bound to one CarouselScreen. It reads that screen's parts and margins on every
 * call instead of caching geometry.
 */
public final class CustLayerPlacer extends StackLayout {

    /**
     * Source of every laid-out part and of the bounds-tracking calls; every helper reads it.
     */
    private CarouselScreen screen;
    /**
     * Used only in layoutContainer, to find the child index of the "CustLayer" component.
     */
    private LayersContainer screenLayers;
    /**
     * Read by the helpers as top [0], left [1], bottom [2] and right [3] margins.
     */
    private int[] floatingMargins;

    public CustLayerPlacer(CarouselScreen carouselScreen, LayersContainer layersContainer) {
        screenLayers = layersContainer;
        screen = carouselScreen;
        // Only the array reference is kept. Element changes in screen.floatingMargins are seen here,
        // but a later reassignment of that field is not.
        floatingMargins = screen.floatingMargins;
    }

    @Override
    public final void layoutContainer(Panel panel) {
        // Holds the bits still set after a pass; the loop repeats while nextIndex reports more
        // work.
        int pending;
        do {
            // Each pass starts a fresh bounds-tracking run, so the expandBounds calls below
            // collect the areas moved in this pass.
            screen.startBoundsTracking();
            int notificationIndex = panel.indexOf(screen.notificationWidget);
            int widgetIndex = panel.indexOf(screen.widget);
            int headerIndex = panel.indexOf(screen.header);
            int contentIndex = panel.indexOf(screen.contentPane);
            int tooltipIndex = panel.indexOf(screen.tooltip);
            int carouselIndex = panel.indexOf(screen.carousel);
            int openerIndex = panel.indexOf(screen.opener);
            int bannerIndex = panel.indexOf(screen.banner);
            int dialogIndex = panel.indexOf(screen.dialog);
            int popUpIndex = panel.indexOf(screen.popUp);
            // The bit tested for the custom layer comes from the screen centre's layer index,
            // while the component itself is fetched with screenLayers' index.
            int custLayerIndex = screen.getCenter().getLayerIndex("CustLayer");

            Notification notification = screen.notification;
            Widget widget = screen.widget;
            HeaderContainer header = screen.header;
            Panel contentPane = screen.contentPane;
            Tooltip tooltip = screen.tooltip;
            Carousel carousel = screen.carousel;
            CycleToggleGroup opener = screen.opener;
            Banner banner = screen.banner;
            Component dialog = screen.dialog;
            Component popUp = screen.popUp;
            Component custLayer = panel.getComponent(screenLayers.getLayerIndex("CustLayer"));

            // Each set bit marks a child (by index) that still has to be laid out.
            LayersContainer layers = (LayersContainer) panel;
            int allLayers;
            // Only children enabled in both masks take part. For example, currentLayer 0b1011 and
            // defaultLayer 0b0111 give 0b0011, so only children 0 and 1 are laid out. If the
            // result is zero, no step runs and the loop ends after this pass.
            pending = allLayers = layers.currentLayer & layers.defaultLayer;
            // Read once per pass; the later checks on this local keep this value even if the
            // widget's anchor changes meanwhile.
            int anchor = widget == null ? 0 : widget.getAnchor();

            // A widget anchored with both 0x40 and 0x02 goes first, because layoutPanel then puts
            // the header just below it. Each step clears its own bit, so a part is laid out once
            // per pass unless a later step sets the bit again. Example with widgetIndex 3 and
            // allLayers 15: pending becomes 15 & ~8 = 7.
            if (widget != null && 0 != (allLayers & 1 << widgetIndex) && (anchor & 0x42) == 66) {
                pending = allLayers & ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The header comes before an exactly-0x40 widget, whose placement adds the header's
            // height through computeOffset.
            if (header != null && 0 != (pending & 1 << headerIndex)) {
                pending &= ~(1 << headerIndex);
                layoutPanel(header);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && anchor == 64) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The notification follows the header, because layoutHeader puts the notification
            // widget below the header's bottom edge.
            if (notification != null && 0 != (pending & 1 << notificationIndex)) {
                pending &= ~(1 << notificationIndex);
                layoutHeader(notification);
            }
            // The 0x02 placement branch adds the visible notification height, so this widget must
            // wait for the notification.
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 2) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The first tooltip pass handles tooltips with bit 0x01. A 0x02 widget's offset can
            // include the tooltip's bottom, so its bit is set again and the next step places it a
            // second time.
            if (tooltip != null && 0 != (pending & 1 << tooltipIndex) && (tooltip.width & 1) != 0) {
                pending &= ~(1 << tooltipIndex);
                layoutSide(tooltip);
                if ((tooltip.width & 1) != 0 && screen.widget != null && (screen.widget.getAnchor() & 2) != 0) {
                    pending |= 1 << widgetIndex;
                }
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 2) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The banner must be placed before a bottom-anchored (0x100) widget, which subtracts
            // the banner height from its y.
            if (banner != null && 0 != (pending & 1 << bannerIndex)) {
                pending &= ~(1 << bannerIndex);
                layoutTop(banner);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && ((anchor & 0x100) != 0 || (anchor & 2) != 0)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The content pane follows the banner and bottom widget, because layoutFiller
            // subtracts the banner height and an exactly-256 widget's height.
            if (contentPane != null && 0 != (pending & 1 << contentIndex)) {
                pending &= ~(1 << contentIndex);
                layoutFiller(contentPane);
            }
            // 0x04 widgets sit against the content pane's bottom edge, so they need its final
            // bounds.
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 4) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && ((anchor & 8) != 0 || (anchor & 0x10) != 0)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The second tooltip pass takes any remaining mode, including bottom mode (0x02),
            // which aligns to the content pane just set.
            if (tooltip != null && 0 != (pending & 1 << tooltipIndex)) {
                pending &= ~(1 << tooltipIndex);
                layoutSide(tooltip);
            }
            if (opener != null && 0 != (pending & 1 << openerIndex)) {
                pending &= ~(1 << openerIndex);
                // The opener goes in the bottom-right corner, raised by the banner height and by
                // the visible part of a 0x100 widget. Example: screen 480x800, opener 100x100,
                // banner 50 and no widget give x 380 and y 650.
                int reserved = 0;
                Component currentBanner = screen.banner;
                Widget currentWidget = screen.widget;
                if (currentBanner != null) {
                    reserved = 0 + currentBanner.getHeight();
                }
                if (currentWidget != null && (currentWidget.getAnchor() & 0x100) != 0) {
                    reserved += currentWidget.getHeight() - currentWidget.elapsed;
                }
                opener.setSize(opener.getSize());
                opener.setX(screen.getWidth() - opener.getWidth());
                opener.setY(screen.getHeight() - opener.getHeight() - reserved);
            }
            // Placed after the opener, because positionChild sizes the carousel from the opener.
            if (carousel != null && 0 != (pending & 1 << carouselIndex)) {
                pending &= ~(1 << carouselIndex);
                positionChild(carousel, opener);
            }
            // The custom layer only gets its preferred size; its position is not touched.
            if (custLayer != null && 0 != (pending & 1 << custLayerIndex)) {
                pending &= ~(1 << custLayerIndex);
                custLayer.setSize(custLayer.getSize());
            }
            // Centred horizontally, and vertically within screen height minus preferred height.
            // Example: (800 - 0 - 200) / 2 = 300.
            if (popUp != null && 0 != (pending & 1 << popUpIndex)) {
                pending &= ~(1 << popUpIndex);
                popUp.setSize(popUp.getSize());
                popUp.setX((screen.getWidth() - popUp.getWidth()) / 2);
                popUp.setY((screen.getHeight() - screen.getPreferredHeight() - popUp.getHeight()) / 2);
            }
            if (dialog != null && 0 != (pending & 1 << dialogIndex)) {
                pending &= ~(1 << dialogIndex);
                dialog.setSize(dialog.getSize());
                dialog.setX((screen.getWidth() - dialog.getWidth()) / 2);
                dialog.setY((screen.getHeight() - screen.getPreferredHeight() - dialog.getHeight()) / 2);
            }
            // Catch-all for a widget whose anchor matched none of the checks above, such as 0x80
            // alone.
            if (widget != null && 0 != (pending & 1 << widgetIndex)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (allLayers != 0) {
                // nextIndex receives the bits still pending and the full set. Its result, limited
                // to defaultLayer, decides whether another pass runs.
                pending = screen.nextIndex(panel, pending, allLayers) & layers.defaultLayer;
            }
        } while (pending != 0);
    }

    /**
     * Sizes the carousel next to the opener and reserves bottom room for the banner and the
     * visible part of a 0x100 widget. selectedIndex and focusIndex hold the computed x and y,
     * which are applied at the end. In portrait it becomes a full-width strip as tall as the
     * opener; for example, screen height 800, opener 100 and reserved 50 give y 650. In landscape
     * it becomes an opener-wide column at x = screen width - getMaxWidth(), with full height less
     * the reserved room.
     */
    private void positionChild(Carousel carousel, CycleToggleGroup opener) {
        int reserved = 0;

        Component banner = screen.banner;
        Widget widget = screen.widget;

        if (banner != null) {
            reserved += banner.getHeight();
        }

        if ((widget != null) && (!(widget.getAnchor() == 0))) {
            if ((widget.getAnchor() & 256) != 0) {
                reserved += (widget.getHeight() - widget.elapsed);
            }
        }

        if (screen.isPortrait()) {
            carousel.setWidth(screen.getWidth());
            carousel.setHeight(opener.getHeight());
            carousel.selectedIndex = 0;
            carousel.focusIndex = screen.getHeight() - opener.getHeight() - reserved;
        } else {
            carousel.setWidth(opener.getWidth());
            carousel.selectedIndex = screen.getWidth() - carousel.getMaxWidth();
            carousel.focusIndex = 0;
            carousel.setHeight(screen.getHeight() - reserved);
        }

        carousel.setX(carousel.selectedIndex);
        carousel.setY(carousel.focusIndex);
    }

    private void layoutSide(Tooltip tooltip) {
        int previousY = tooltip.getY();
        // Width is capped at 90% of the screen width and height at half the screen height, using
        // integer math; for example, 375 * 90 / 100 = 337.
        tooltip.setWidth(Math.min(screen.getWidth() * 90 / 100, tooltip.getMaxWidth()));

        int halfHeight = screen.getHeight() * 50 / 100;
        tooltip.setHeight(Math.min(halfHeight, tooltip.getSize().getHeight()));
        tooltip.invalidate();

        // tooltip.width holds mode bits. Zero means only the size above applies.
        if (tooltip.width == 0) {
            return;
        }

        Component contentPane = screen.contentPane;
        // Bottom mode aligns the tooltip's bottom edge, less its bottom inset, with the content
        // pane's bottom. Bit 0x04 skips the banner margin.
        if ((tooltip.width & 0x02) != 0) {
            int bottom = contentPane.getY() + contentPane.getHeight();
            if ((tooltip.width & 0x04) == 0) {
                bottom -= screen.bannerMargins[2];
            }

            tooltip.setY(bottom - tooltip.getSize().getHeight() - tooltip.getInsets().getInset(2));
        } else if ((tooltip.width & 0x01) != 0) {
            // Top mode starts below the header and the visible notification, plus the banner
            // margin unless 0x04 is set.
            int y = computeOffset(true, true, false);
            if ((tooltip.width & 0x04) == 0) {
                y += (screen.bannerMargins[0]);
            }

            Widget widget = screen.widget;
            if (widget != null) {
                // A 0x42 widget sits at the top, so the tooltip also moves down by its height.
                if ((widget.getAnchor() & (0x40 | 0x02)) == (0x40 | 0x02)) {
                    y += (widget.getHeight());
                }
            }

            tooltip.setY(y + tooltip.halfWidth);
        }

        // Only a change of y reports bounds; a size change at the same y does not call
        // expandBounds.
        if (previousY != tooltip.getY()) {
            screen.expandBounds(tooltip);
        }
    }

    private void layoutHeader(Notification notification) {
        // Does nothing unless the notification is shown and a notification widget exists.
        if ((notification.shown) && (screen.notificationWidget != null)) {
            Component notificationWidget = screen.notificationWidget;
            Style insets = notificationWidget.getInsets();

            // The x is the left margin plus the left inset and is also stored in
            // notification.index. Example for the width: centre 480, margins 8/8 and insets 4/4
            // give 456.
            notification.index = floatingMargins[1] + insets.getInset(1);
            screen.notificationWidget.setX(notification.index);

            int width = screen.getCenter().getWidth() - floatingMargins[1] - floatingMargins[3]
                    - insets.getInset(1) - insets.getInset(3);

            screen.notificationWidget.setWidth(width);

            int height = screen.notificationWidget.getSize().getHeight();
            screen.notificationWidget.setHeight(height);

            // The top margin is the default. The header's bottom replaces it, and a widget with
            // 0x44 replaces both, because its check comes last.
            int y = screen.floatingMargins[0];
            if (screen.header != null) {
                y = screen.header.getY() + screen.header.getHeight();
            }

            Widget widget = screen.widget;
            if (widget != null) {
                if ((widget.getAnchor() & (0x40 | 0x04)) == (0x40 | 0x04)) {
                    y = widget.getY() + widget.getHeight();
                }
            }

            y += notification.offset;

            // expandBounds runs before and after the move, so both the old and the new areas are
            // tracked.
            if (screen.notificationWidget.getY() != y) {
                screen.expandBounds(screen.notificationWidget);
                screen.notificationWidget.setY(y);
                screen.expandBounds(screen.notificationWidget);
            }
        }
    }

    private void layoutPanel(HeaderContainer headerContainer) {
        Component content = headerContainer.getContent();

        Style insets = null;
        // The content's horizontal insets are reset on every call, so earlier padding only stays
        // if the 0x08 mode computes it again below.
        if (content != null) {
            insets = content.getInsets();
            insets.setInset(1, 0);
            insets.setInset(3, 0);
        }

        int screenWidth = Toolkit.getInstance().getScreenWidth();
        int screenHeight = Toolkit.getInstance().getScreenHeight();
        boolean portrait = screen.isPortrait();

        // With header mode 0x02 clear, portrait uses the side margins. Landscape depends on 0x04
        // or 0x08; with neither, the horizontal geometry is left as it was.
        if ((headerContainer.headerMode & 0x02) == 0) {
            if (portrait) {
                headerContainer.setX(floatingMargins[1]);
                headerContainer.setWidth(screenWidth - floatingMargins[1] - floatingMargins[3]);
            } else if ((headerContainer.headerMode & 0x04) != 0) {

                headerContainer.invalidate();

                boolean hasSideItem =
                        headerContainer.westPanel != null && headerContainer.westPanel.getParent() != null;

                // portrait is false in this branch, so the screen height is used. Example: west
                // panel 40 on an 800x480 screen gives width 560 and x (800 - 560) / 2 = 120.
                headerContainer.setWidth((hasSideItem ? headerContainer.westPanel.getWidth() : 0) * 2
                        + (portrait ? screenWidth : screenHeight));
                headerContainer.setX((screenWidth - headerContainer.getWidth()) / 2);
            } else if ((headerContainer.headerMode & 0x08) != 0) {

                headerContainer.invalidate();

                headerContainer.setWidth(screenWidth - floatingMargins[1] - floatingMargins[3]);
                headerContainer.setX(0);

                if (content != null) {
                    // Pads the content symmetrically; for example, width 784 on a 480-high screen
                    // gives 152 on each side. It revalidates only when the value changes.
                    int padding = (headerContainer.getWidth() - (portrait ? screenWidth : screenHeight)) / 2;
                    if (padding != insets.getInsetAt(1)) {
                        insets.setInset(1, padding);
                        insets.setInset(3, padding);
                        headerContainer.revalidate();
                    }
                }
            }
        } else {
            // Mode 0x02 uses the same margin-inset span as portrait.
            headerContainer.setX(floatingMargins[1]);
            headerContainer.setWidth(screenWidth - floatingMargins[1] - floatingMargins[3]);
        }

        headerContainer.invalidate();

        headerContainer.setHeight(headerContainer.getSize().getHeight());
        headerContainer.revalidate();
        headerContainer.invalidate();

        // The shadow is stretched to its parent's width whenever it is attached.
        if (headerContainer.shadow != null && headerContainer.shadow.getParent() != null) {
            headerContainer.shadow.setWidth(headerContainer.shadow.getParent().getWidth());
        }

        // The top margin applies, or the header goes just below a 0x42 widget.
        int y = floatingMargins[0];
        Widget widget = screen.widget;
        if (widget != null) {
            if ((widget.getAnchor() & (0x40 | 0x02)) == (0x40 | 0x02)) {
                y = widget.getY() + widget.getHeight();
            }
        }

        // Unlike layoutHeader, bounds are expanded only after the move.
        if (headerContainer.getY() != y) {
            headerContainer.setY(y);
            screen.expandBounds(headerContainer);
        }
    }

    private void layoutTop(Banner banner) {
        banner.setWidth(screen.getWidth());
        banner.setHeight(banner.getSize().getHeight());
        banner.setX(0);

        // Example: screen height 800, preferred height 0, banner 60, centerPosition 0 and bottom
        // margin 10 give y 730. A positive centerPosition moves the banner down.
        int y = screen.getHeight() - screen.getPreferredHeight();
        y -= banner.getSize().getHeight();
        y += banner.centerPosition;
        y -= floatingMargins[2];

        if (banner.getY() != y) {
            banner.setY(y);
            screen.expandBounds(banner);
        }
    }

    public final void placeItem(Widget widget) {
        if (widget == null) {
            return;
        }

        int anchor = widget.getAnchor();
        // Anchor 0 only applies the preferred size: no position and no expandBounds.
        if (anchor == 0) {
            widget.setSize(widget.getSize());
            return;
        }

        // Size the item to the space left by the content pane and the screen centre.
        Style sizeInsets = widget.getInsets();
        int sizeTop = sizeInsets.getInset(0);
        int sizeBottom = sizeInsets.getInset(2);
        int sizeLeft = sizeInsets.getInset(1);
        int sizeRight = sizeInsets.getInset(3);
        int sizeAnchor = widget.getAnchor();
        // Example: content height 600, insets 5/5 and widget margins 10/10 give maxHeight 570.
        int maxHeight = screen.contentPane.getHeight() - sizeTop - sizeBottom
                - screen.widgetMargins[0] - screen.widgetMargins[2];
        int maxWidth = screen.getCenter().getWidth() - sizeLeft - sizeRight
                - screen.widgetMargins[1] - screen.widgetMargins[3];

        // Without 0x40 or 0x100 the width is also capped by getMaxWidth; with either, it fills
        // maxWidth.
        if ((sizeAnchor & 0x40) == 0 && (sizeAnchor & 0x100) == 0) {
            widget.setWidth(Math.min(maxWidth, widget.getMaxWidth()));
        } else {
            widget.setWidth(maxWidth);
        }

        // Exactly 0x42, or any anchor with 0x100, uses the preferred height less the top and
        // bottom floating margins, without the maxHeight cap.
        if (sizeAnchor != (0x40 | 0x02) && (sizeAnchor & 0x100) == 0) {
            widget.setHeight(Math.min(maxHeight, widget.getSize().getHeight()));
        } else {
            widget.setHeight(widget.getSize().getHeight() - floatingMargins[0] - floatingMargins[2]);
        }

        Component contentPane = screen.contentPane;
        Style insets = widget.getInsets();
        int top = insets.getInset(0);
        int bottom = insets.getInset(2);
        int left = insets.getInset(1);
        int right = insets.getInset(3);

        int y;
        // The vertical branches are checked in priority 0x40, 0x100, 0x04, 0x02, then default.
        if ((anchor & 0x40) != 0) {
            // 0x40 is set in this branch, so the second argument is false and the notification is
            // not counted. The header counts unless 0x02 is also set.
            y = computeOffset((anchor & 0x02) == 0, (anchor & (0x40 | 0x02)) == 0, false) + top;
        } else if ((anchor & 0x100) != 0) {
            y = screen.getHeight() - screen.getPreferredHeight() - widget.getHeight() - bottom;
            Component banner = screen.banner;
            if (banner != null) {
                y -= banner.getHeight();
            }
        } else if ((anchor & 0x04) != 0) {
            Component pane = screen.contentPane;
            int contentBottom = pane.getY() + pane.getHeight();
            int margin = screen.widgetMargins[2];
            // The bottom margin is dropped when the screen's own widget has anchor 0.
            if (screen.widget.getAnchor() == 0) {
                margin = 0;
            }
            y = contentBottom - margin - widget.getHeight() - bottom;
        } else if ((anchor & 0x02) != 0) {
            HeaderContainer header = screen.getHeader(true);
            // When the header is in mode 0x02 or the screen is portrait, both the header height
            // and the tooltip bottom count.
            boolean belowHeader = (header.headerMode & 0x02) != 0 || screen.isPortrait();
            y = computeOffset(belowHeader, true, belowHeader) + screen.widgetMargins[0];
        } else {
            // A height capped below its preferred value puts the widget at the top. Otherwise it
            // is centred; for example, content y 100 and height 600 with a widget of 200 give (700
            // - 200) / 2 = 250.
            if (widget.getHeight() < widget.getSize().getHeight()) {
                y = computeOffset((screen.getHeader(true).headerMode & 0x02) != 0 || screen.isPortrait(), true, false)
                        + screen.widgetMargins[0];
            } else {
                y = (screen.contentPane.getY() + screen.contentPane.getHeight() - widget.getHeight()) / 2;
            }
        }

        int x;
        // Horizontal priority is 0x40, 0x100, 0x08, 0x10, then centred.
        if ((anchor & 0x40) != 0) {
            x = floatingMargins[1] + left;
        } else if ((anchor & 0x100) != 0) {
            x = contentPane.getTop() + left;
        } else if ((anchor & 0x08) != 0) {
            x = screen.widgetMargins[1] + left;
        } else if ((anchor & 0x10) != 0) {
            x = screen.getWidth() - widget.getWidth() - right;
        } else {
            // Example: content width 400, margins 10/10, zero insets and widget 200 give available
            // 380 and x = 10 + getTop() + 90.
            int available = contentPane.getWidth() - screen.widgetMargins[1] - screen.widgetMargins[3] - left - right;
            x = screen.widgetMargins[1] + contentPane.getTop() + left + (available - widget.getWidth()) / 2;
        }

        // Base position before the animation offset; onChildChanged adds elapsed to these values.
        widget.startPosition = x;
        widget.displayIndex = y;
        // A finished animation keeps its elapsed offset, on x when anchorRelative and on y
        // otherwise.
        if (widget.isFinished()) {
            if (widget.anchorRelative) {
                x += widget.elapsed;
            } else {
                y += widget.elapsed;
            }
        }

        widget.setX(x);
        widget.setY(y);
        screen.expandBounds(widget);

        // Only an anchor of exactly 0x100 revalidates the content pane.
        if (widget.getAnchor() == 0x100) {
            screen.contentPane.revalidate();
        }
    }

    private int computeOffset(boolean withHeader, boolean withNotification, boolean withTooltip) {
        int offset = 0;
        offset += floatingMargins[0];
        if (withHeader) {
            HeaderContainer header = screen.getHeader(false);
            // The header adds its height minus its bar height, or nothing when getHeader(false)
            // returns null.
            offset += (header == null ? 0 : header.getHeight() - header.getBarHeight());
        }

        if (withNotification) {
            if (screen.notificationWidget != null) {
                if (screen.notificationWidget.isVisible()) {
                    offset += screen.notificationWidget.getHeight();
                }
            }
        }

        if (withTooltip) {
            if (screen.tooltip != null && screen.tooltip.isVisible()) {
                int stackedBottom = (offset + (screen.tooltip.getHeight()
                        + screen.tooltip.getInsets().getInset(0)));
                int tooltipBottom = (screen.tooltip.getY() + screen.tooltip.getHeight());
                // Takes the larger of the stacked bottom and the tooltip's real bottom. Example:
                // offset 50, tooltip 40 and inset 5 give 95; a tooltip at y 120 gives 160, so 160
                // wins.
                offset = stackedBottom > tooltipBottom ? stackedBottom : tooltipBottom;
            }
        }

        return offset;
    }

    private void layoutFiller(Panel contentPane) {
        Widget widget = screen.widget;
        Component banner = screen.banner;
        int y = floatingMargins[0];
        if (screen.header != null) {
            y += screen.header.getHeight() - screen.header.getBarHeight();
        }

        // A 0x80 widget's height takes precedence. Otherwise the notification height counts when
        // its insets report height -1.
        if (screen.widget != null && (screen.widget.getAnchor() & 0x80) == 0x80) {
            y += screen.widget.getHeight();
        } else if (screen.notification != null && screen.notificationWidget != null
                && screen.notificationWidget.getInsets().getHeight() == -1) {
            y += screen.notificationWidget.getHeight();
        }

        int bottomSpace = floatingMargins[2];
        if (widget != null && widget.getAnchor() == 256) {
            bottomSpace += widget.getSize().getHeight();
        }

        if (banner != null) {
            bottomSpace += banner.getHeight();
        }

        int width = screen.getWidth() - floatingMargins[1] - floatingMargins[3];
        // Example: screen 800, y 50, preferred height 0 and bottomSpace 70 give height 680.
        int height = screen.getHeight() - y - screen.getPreferredHeight() - bottomSpace;

        // x and width are always set. y and height change only when they differ, with a revalidate
        // and expandBounds.
        contentPane.setX(floatingMargins[1]);
        contentPane.setWidth(width);

        if ((contentPane.getHeight() != height) || (contentPane.getY() != y)) {
            contentPane.revalidate();
            contentPane.setY(y);
            contentPane.setHeight(height);

            screen.expandBounds(contentPane);
        }
    }

    public final boolean onChildChanged(Animated child) {
        // Starts a fresh tracking run, and the flag returned at the end is read after the calls
        // below.
        screen.startBoundsTracking();

        // A banner change reruns everything that depends on the banner: an exactly-256 widget, the
        // content pane, a bottom-mode tooltip and the carousel.
        if (child == screen.banner) {
            layoutTop(screen.banner);
            if (screen.widget != null && screen.widget.getAnchor() == 256) {
                placeItem(screen.widget);
            }

            layoutFiller(screen.contentPane);

            Tooltip tooltip = screen.tooltip;
            if (tooltip != null && (tooltip.width & 0x02) != 0) {
                layoutSide(tooltip);
            }

            if (screen.carousel != null) {
                positionChild(screen.carousel, screen.opener);
            }
        } else if (child == screen.notification) {
            layoutHeader(screen.notification);

            if (screen.widget != null && (screen.widget.getAnchor() & 0x40) != 0) {
                placeItem(screen.widget);
            }

            if (screen.header != null) {
                layoutPanel(screen.header);
            }
        } else if (child == screen.widget) {
            Widget widget = screen.widget;

            // Only reapplies the elapsed offset to the stored base position, without resizing.
            if (widget.anchorRelative) {
                widget.setX(widget.startPosition + widget.elapsed);
            } else {
                widget.setY(widget.displayIndex + widget.elapsed);
            }

            screen.expandBounds(widget);

            // The header follows a 0x40 widget while the header is visible.
            if ((screen.widget.getAnchor() & 0x40) != 0 && screen.header != null && screen.header.isVisible()) {
                layoutPanel(screen.header);
            }
        }

        return screen.dirtyBounds;
    }
}
