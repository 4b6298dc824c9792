package app.ui.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.Style;
import app.carousel.Carousel;
import app.ui.layout2.CycleToggleGroup;

/**
 * Stack layout that places the screen's children in a fixed order, because many positions are read
 * from children laid out earlier in the same pass.
 */
public final class CustLayerPlacer extends StackLayout {

    private CarouselScreen ss;
    private LayersContainer sti;
    private int[] ginger;

    public CustLayerPlacer(CarouselScreen carouselScreen, LayersContainer layersContainer) {
        sti = layersContainer;
        ss = carouselScreen;
        // Only the array reference is kept. Element changes in ss.floatingMargins are seen here,
        // but a later reassignment of that field is not.
        ginger = ss.floatingMargins;
    }

    @Override
    public final void layoutContainer(Panel con2) {
        // Bit i set means child i is still to be laid out. Java masks shift counts to five bits,
        // so indexes must stay in 0..31 or they share a bit with another child.
        int pending;
        do {
            // Bounds tracking restarts on every pass so each pass's expandBounds calls build a
            // fresh dirty area.
            ss.startBoundsTracking();
            int notificationIndex = con2.indexOf(ss.notificationWidget);
            int widgetIndex = con2.indexOf(ss.widget);
            int headerIndex = con2.indexOf(ss.header);
            int contentIndex = con2.indexOf(ss.contentPane);
            int tooltipIndex = con2.indexOf(ss.tooltip);
            int carouselIndex = con2.indexOf(ss.carousel);
            int openerIndex = con2.indexOf(ss.opener);
            int bannerIndex = con2.indexOf(ss.banner);
            int dialogIndex = con2.indexOf(ss.dialog);
            int popUpIndex = con2.indexOf(ss.popUp);
            int custLayerIndex = ss.getCenter().getLayerIndex("CustLayer");

            Notification notification = ss.notification;
            Widget widget = ss.widget;
            HeaderContainer header = ss.header;
            Panel contentPane = ss.contentPane;
            Tooltip tooltip = ss.tooltip;
            Carousel carousel = ss.carousel;
            CycleToggleGroup opener = ss.opener;
            Banner banner = ss.banner;
            Component dialog = ss.dialog;
            Component popUp = ss.popUp;
            Component custLayer = con2.getComponent(sti.getLayerIndex("CustLayer"));

            // Each set bit marks a child (by index) that still has to be laid out.
            LayersContainer layers = (LayersContainer) con2;
            int allLayers;
            // Only children that are both in the current layer and enabled take part. If the mask
            // is 0, nothing is laid out and the loop ends after one pass.
            pending = allLayers = layers.currentLayer & layers.defaultLayer;
            int anchor = widget == null ? 0 : widget.getAnchor();

            // When the anchor has both 0x40 and 0x02 set, the widget goes first, because
            // layoutPanel puts the header directly below the widget's bottom in that case.
            if (widget != null && 0 != (allLayers & 1 << widgetIndex) && (anchor & 0x42) == 66) {
                // Built from allLayers, which still equals pending at this point.
                pending = allLayers & ~(1 << widgetIndex);
                placeItem(widget);
            }
            // The header comes before the notification, since layoutHeader starts the notification
            // at the header's bottom.
            if (header != null && 0 != (pending & 1 << headerIndex)) {
                pending &= ~(1 << headerIndex);
                layoutPanel(header);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && anchor == 64) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (notification != null && 0 != (pending & 1 << notificationIndex)) {
                pending &= ~(1 << notificationIndex);
                layoutHeader(notification);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 2) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // On this pass the tooltip is handled only when its flags have bit 0x01. Otherwise it
            // waits until after the content pane, because bit 0x02 aligns it to the content pane's
            // bottom.
            if (tooltip != null && 0 != (pending & 1 << tooltipIndex) && (tooltip.width & 1) != 0) {
                pending &= ~(1 << tooltipIndex);
                layoutSide(tooltip);
                if ((tooltip.width & 1) != 0 && ss.widget != null && (ss.widget.getAnchor() & 2) != 0) {
                    // Marks the widget pending again so it is placed after the tooltip has moved.
                    pending |= 1 << widgetIndex;
                }
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 2) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (banner != null && 0 != (pending & 1 << bannerIndex)) {
                pending &= ~(1 << bannerIndex);
                layoutTop(banner);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && ((anchor & 0x100) != 0 || (anchor & 2) != 0)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (contentPane != null && 0 != (pending & 1 << contentIndex)) {
                pending &= ~(1 << contentIndex);
                layoutFiller(contentPane);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && (anchor & 4) != 0) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex) && ((anchor & 8) != 0 || (anchor & 0x10) != 0)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            if (tooltip != null && 0 != (pending & 1 << tooltipIndex)) {
                pending &= ~(1 << tooltipIndex);
                layoutSide(tooltip);
            }
            // The opener must be placed before the carousel, since positionChild sizes the
            // carousel from the opener.
            if (opener != null && 0 != (pending & 1 << openerIndex)) {
                pending &= ~(1 << openerIndex);
                // Space kept free at the bottom: the banner height, plus the widget's visible
                // height when its anchor has 0x100. Example: screen height 800, opener 100, banner
                // 50 gives y = 650.
                int reserved = 0;
                Component currentBanner = ss.banner;
                Widget currentWidget = ss.widget;
                if (currentBanner != null) {
                    reserved = 0 + currentBanner.getHeight();
                }
                if (currentWidget != null && (currentWidget.getAnchor() & 0x100) != 0) {
                    reserved += currentWidget.getHeight() - currentWidget.elapsed;
                }
                opener.setSize(opener.getSize());
                opener.setX(ss.getWidth() - opener.getWidth());
                opener.setY(ss.getHeight() - opener.getHeight() - reserved);
            }
            if (carousel != null && 0 != (pending & 1 << carouselIndex)) {
                pending &= ~(1 << carouselIndex);
                positionChild(carousel, opener);
            }
            if (custLayer != null && 0 != (pending & 1 << custLayerIndex)) {
                pending &= ~(1 << custLayerIndex);
                custLayer.setSize(custLayer.getSize());
            }
            if (popUp != null && 0 != (pending & 1 << popUpIndex)) {
                pending &= ~(1 << popUpIndex);
                popUp.setSize(popUp.getSize());
                // Centred horizontally. Vertical centring uses the height left after preferred
                // height. Example: width 480, popup 200 gives x = 140.
                popUp.setX((ss.getWidth() - popUp.getWidth()) / 2);
                popUp.setY((ss.getHeight() - ss.getPreferredHeight() - popUp.getHeight()) / 2);
            }
            if (dialog != null && 0 != (pending & 1 << dialogIndex)) {
                pending &= ~(1 << dialogIndex);
                dialog.setSize(dialog.getSize());
                dialog.setX((ss.getWidth() - dialog.getWidth()) / 2);
                dialog.setY((ss.getHeight() - ss.getPreferredHeight() - dialog.getHeight()) / 2);
            }
            if (widget != null && 0 != (pending & 1 << widgetIndex)) {
                pending &= ~(1 << widgetIndex);
                placeItem(widget);
            }
            // Children this method does not name are left to arrangeRemaining. Its result is
            // masked to enabled layers, and the loop repeats while any bit remains.
            if (allLayers != 0) {
                pending = ss.nextIndex(con2, pending, allLayers) & layers.defaultLayer;
            }
        } while (pending != 0);
    }

    /**
     * Portrait: full width along the bottom, above the banner and bottom widget. Landscape: a
     * right-hand column as tall as the screen less that reserved space. selectedIndex and
     * focusIndex hold the x and y that are applied at the end.
     */
    private void positionChild(Carousel carousel, CycleToggleGroup anjum) {
        int l = 0;

        Component religion = ss.banner;
        Widget peoples = ss.widget;

        if (religion != null) {
            l += religion.getHeight();
        }

        if ((peoples != null) && (!(peoples.getAnchor() == 0))) {
            if ((peoples.getAnchor() & 256) != 0) {
                l += (peoples.getHeight() - peoples.elapsed);
            }
        }

        if (ss.isPortrait()) {
            carousel.setWidth(ss.getWidth());
            carousel.setHeight(anjum.getHeight());
            carousel.selectedIndex = 0;
            carousel.focusIndex = ss.getHeight() - anjum.getHeight() - l;
        } else {
            carousel.setWidth(anjum.getWidth());
            carousel.selectedIndex = ss.getWidth() - carousel.getMaxWidth();
            carousel.focusIndex = 0;
            carousel.setHeight(ss.getHeight() - l);
        }

        carousel.setX(carousel.selectedIndex);
        carousel.setY(carousel.focusIndex);
    }

    /**
     * Width is the smaller of 90% of the screen and the max width. Example: screen 400 gives 360.
     * Height is the smaller of half the screen and the preferred height.
     */
    private void layoutSide(Tooltip tooltip4) {
        int previousY = tooltip4.getY();
        tooltip4.setWidth(Math.min(ss.getWidth() * 90 / 100, tooltip4.getMaxWidth()));

        int me1 = ss.getHeight() * 50 / 100;
        tooltip4.setHeight(Math.min(me1, tooltip4.getSize().getHeight()));
        tooltip4.invalidate();

        // The flags in width decide placement. When none are set, the tooltip is sized but not
        // moved.
        if (tooltip4.width == 0) {
            return;
        }

        Component con = ss.contentPane;
        if ((tooltip4.width & 0x02) != 0) {
            // Bit 0x02 aligns the tooltip to the content pane's bottom. Bit 0x04 stops the bottom
            // banner margin from being subtracted.
            int l = con.getY() + con.getHeight();
            if ((tooltip4.width & 0x04) == 0) {
                l -= ss.bannerMargins[2];
            }

            tooltip4.setY(l - tooltip4.getSize().getHeight() - tooltip4.getInsets().getInset(2));
        } else if ((tooltip4.width & 0x01) != 0) {
            // Bit 0x01 places the tooltip under the header and visible notification. The widget's
            // height is added when the widget sits on top with both 0x40 and 0x02 set.
            int y = computeOffset(true, true, false);
            if ((tooltip4.width & 0x04) == 0) {
                y += (ss.bannerMargins[0]);
            }

            Widget peoples = ss.widget;
            if (peoples != null) {
                if ((peoples.getAnchor() & (0x40 | 0x02)) == (0x40 | 0x02)) {
                    y += (peoples.getHeight());
                }
            }

            tooltip4.setY(y + tooltip4.halfWidth);
        }

        // Bounds are only grown when the y position actually changed.
        if (previousY != tooltip4.getY()) {
            ss.expandBounds(tooltip4);
        }
    }

    private void layoutHeader(Notification notification3) {
        // Nothing happens unless the notification is shown and has a widget.
        if ((notification3.shown) && (ss.notificationWidget != null)) {
            Component antemnae = ss.notificationWidget;
            Style anjum = antemnae.getInsets();

            notification3.index = ginger[1] + anjum.getInset(1);
            ss.notificationWidget.setX(notification3.index);

            // Inset on both sides by the floating margins and the widget's own side insets.
            // Example: width 480, margins 8 and 8, insets 4 and 4 gives 456.
            int l = ss.getCenter().getWidth() - ginger[1] - ginger[3]
                    - anjum.getInset(1) - anjum.getInset(3);

            ss.notificationWidget.setWidth(l);

            int qu = ss.notificationWidget.getSize().getHeight();
            ss.notificationWidget.setHeight(qu);

            int y = ss.floatingMargins[0];
            if (ss.header != null) {
                y = ss.header.getY() + ss.header.getHeight();
            }

            Widget peoples = ss.widget;
            if (peoples != null) {
                if ((peoples.getAnchor() & (0x40 | 0x04)) == (0x40 | 0x04)) {
                    y = peoples.getY() + peoples.getHeight();
                }
            }

            y += notification3.offset;

            // expandBounds runs before and after the move, so both the old and the new area are
            // marked dirty.
            if (ss.notificationWidget.getY() != y) {
                ss.expandBounds(ss.notificationWidget);
                ss.notificationWidget.setY(y);
                ss.expandBounds(ss.notificationWidget);
            }
        }
    }

    private void layoutPanel(HeaderContainer headerContainer) {
        Component content = headerContainer.getContent();

        Style anjum = null;
        if (content != null) {
            anjum = content.getInsets();
            // Side insets are cleared on every call. Only header mode 0x08 sets them again, so
            // other modes keep them at 0.
            anjum.setInset(1, 0);
            anjum.setInset(3, 0);
        }

        int subah = Toolkit.getInstance().getScreenWidth();
        int j = Toolkit.getInstance().getScreenHeight();
        boolean portrait = ss.isPortrait();

        if ((headerContainer.headerMode & 0x02) == 0) {
            if (portrait) {
                headerContainer.setX(ginger[1]);
                headerContainer.setWidth(subah - ginger[1] - ginger[3]);
            } else if ((headerContainer.headerMode & 0x04) != 0) {

                headerContainer.invalidate();

                boolean hasSideItem =
                        headerContainer.westPanel != null && headerContainer.westPanel.getParent() != null;

                // In this branch portrait is false, so the screen height is used. The width is
                // twice the side item's width plus that height, centred by the next line.
                headerContainer.setWidth((hasSideItem ? headerContainer.westPanel.getWidth() : 0) * 2
                        + (portrait ? subah : j));
                headerContainer.setX((subah - headerContainer.getWidth()) / 2);
            } else if ((headerContainer.headerMode & 0x08) != 0) {

                headerContainer.invalidate();

                headerContainer.setWidth(subah - ginger[1] - ginger[3]);
                headerContainer.setX(0);

                if (content != null) {
                    // Pads the content so it is centred on a width equal to the screen height.
                    // Revalidation happens only when the padding changes.
                    int l = (headerContainer.getWidth() - (portrait ? subah : j)) / 2;
                    if (l != anjum.getInsetAt(1)) {
                        anjum.setInset(1, l);
                        anjum.setInset(3, l);
                        headerContainer.revalidate();
                    }
                }
            }
        } else {
            headerContainer.setX(ginger[1]);
            headerContainer.setWidth(subah - ginger[1] - ginger[3]);
        }

        headerContainer.invalidate();

        headerContainer.setHeight(headerContainer.getSize().getHeight());
        headerContainer.revalidate();
        headerContainer.invalidate();

        if (headerContainer.shadow != null && headerContainer.shadow.getParent() != null) {
            headerContainer.shadow.setWidth(headerContainer.shadow.getParent().getWidth());
        }

        int y = ginger[0];
        Widget peoples = ss.widget;
        if (peoples != null) {
            if ((peoples.getAnchor() & (0x40 | 0x02)) == (0x40 | 0x02)) {
                y = peoples.getY() + peoples.getHeight();
            }
        }

        if (headerContainer.getY() != y) {
            headerContainer.setY(y);
            ss.expandBounds(headerContainer);
        }
    }

    private void layoutTop(Banner banner) {
        banner.setWidth(ss.getWidth());
        banner.setHeight(banner.getSize().getHeight());
        banner.setX(0);

        // Sits above the preferred-height area and the bottom margin, shifted by centerPosition.
        // Example: 800 - 0 - 60 + 0 - 10 = 730.
        int y = ss.getHeight() - ss.getPreferredHeight();
        y -= banner.getSize().getHeight();
        y += banner.centerPosition;
        y -= ginger[2];

        if (banner.getY() != y) {
            banner.setY(y);
            ss.expandBounds(banner);
        }
    }

    public final void placeItem(Widget widget) {
        if (widget == null) {
            return;
        }

        // Anchor 0 means the widget is only sized, never positioned.
        int anchor = widget.getAnchor();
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
        int maxHeight = ss.contentPane.getHeight() - sizeTop - sizeBottom
                - ss.widgetMargins[0] - ss.widgetMargins[2];
        int maxWidth = ss.getCenter().getWidth() - sizeLeft - sizeRight
                - ss.widgetMargins[1] - ss.widgetMargins[3];

        // Anchors 0x40 and 0x100 stretch to the full width. Any other anchor is capped at
        // getMaxWidth.
        if ((sizeAnchor & 0x40) == 0 && (sizeAnchor & 0x100) == 0) {
            widget.setWidth(Math.min(maxWidth, widget.getMaxWidth()));
        } else {
            widget.setWidth(maxWidth);
        }

        if (sizeAnchor != (0x40 | 0x02) && (sizeAnchor & 0x100) == 0) {
            widget.setHeight(Math.min(maxHeight, widget.getSize().getHeight()));
        } else {
            widget.setHeight(widget.getSize().getHeight() - ginger[0] - ginger[2]);
        }

        Component contentPane = ss.contentPane;
        Style insets = widget.getInsets();
        int top = insets.getInset(0);
        int bottom = insets.getInset(2);
        int left = insets.getInset(1);
        int right = insets.getInset(3);

        int y;
        // For y, anchor bits are checked in priority order: 0x40, 0x100, 0x04, 0x02, then the
        // fallback.
        if ((anchor & 0x40) != 0) {
            y = computeOffset((anchor & 0x02) == 0, (anchor & (0x40 | 0x02)) == 0, false) + top;
        } else if ((anchor & 0x100) != 0) {
            y = ss.getHeight() - ss.getPreferredHeight() - widget.getHeight() - bottom;
            Component banner = ss.banner;
            if (banner != null) {
                y -= banner.getHeight();
            }
        } else if ((anchor & 0x04) != 0) {
            Component pane = ss.contentPane;
            int contentBottom = pane.getY() + pane.getHeight();
            int margin = ss.widgetMargins[2];
            if (ss.widget.getAnchor() == 0) {
                margin = 0;
            }
            y = contentBottom - margin - widget.getHeight() - bottom;
        } else if ((anchor & 0x02) != 0) {
            HeaderContainer header = ss.getHeader(true);
            boolean belowHeader = (header.headerMode & 0x02) != 0 || ss.isPortrait();
            y = computeOffset(belowHeader, true, belowHeader) + ss.widgetMargins[0];
        } else {
            if (widget.getHeight() < widget.getSize().getHeight()) {
                y = computeOffset((ss.getHeader(true).headerMode & 0x02) != 0 || ss.isPortrait(), true, false)
                        + ss.widgetMargins[0];
            } else {
                y = (ss.contentPane.getY() + ss.contentPane.getHeight() - widget.getHeight()) / 2;
            }
        }

        int x;
        // For x, the priority is 0x40, 0x100, 0x08, 0x10, and otherwise the widget is centred in
        // the content pane between the margins. Example: pane 400, margins 10 and 10, insets 0,
        // widget 200 gives available 380 and offset 90.
        if ((anchor & 0x40) != 0) {
            x = ginger[1] + left;
        } else if ((anchor & 0x100) != 0) {
            x = contentPane.getTop() + left;
        } else if ((anchor & 0x08) != 0) {
            x = ss.widgetMargins[1] + left;
        } else if ((anchor & 0x10) != 0) {
            x = ss.getWidth() - widget.getWidth() - right;
        } else {
            int available = contentPane.getWidth() - ss.widgetMargins[1] - ss.widgetMargins[3] - left - right;
            x = ss.widgetMargins[1] + contentPane.getTop() + left + (available - widget.getWidth()) / 2;
        }

        // The base position is stored without elapsed. onChildChanged adds elapsed to it again.
        widget.startPosition = x;
        widget.displayIndex = y;
        if (widget.isFinished()) {
            // elapsed is added along x when anchorRelative is set, and along y otherwise.
            if (widget.anchorRelative) {
                x += widget.elapsed;
            } else {
                y += widget.elapsed;
            }
        }

        widget.setX(x);
        widget.setY(y);
        ss.expandBounds(widget);

        // layoutFiller reserves space for a widget whose anchor is exactly 256, so the content
        // pane has to revalidate.
        if (widget.getAnchor() == 0x100) {
            ss.contentPane.revalidate();
        }
    }

    /**
     * The result is the top margin, plus the header height less its bar, plus the visible
     * notification. With the tooltip option it takes the larger of the stacked tooltip bottom and
     * its actual bottom. Example: 20 + (100 - 40) + 30 = 110; then tooltip 50 plus inset 5 gives
     * 165, against an actual bottom of 150, so 165.
     */
    private int computeOffset(boolean withHeader, boolean withNotification, boolean withTooltip) {
        int l = 0;
        l += ginger[0];
        if (withHeader) {
            HeaderContainer header2 = ss.getHeader(false);
            l += (header2 == null ? 0 : header2.getHeight() - header2.getBarHeight());
        }

        if (withNotification) {
            if (ss.notificationWidget != null) {
                if (ss.notificationWidget.isVisible()) {
                    l += ss.notificationWidget.getHeight();
                }
            }
        }

        if (withTooltip) {
            if (ss.tooltip != null && ss.tooltip.isVisible()) {
                int y = (l + (ss.tooltip.getHeight()
                        + ss.tooltip.getInsets().getInset(0)));
                int y2 = (ss.tooltip.getY() + ss.tooltip.getHeight());
                l = y > y2 ? y : y2;
            }
        }

        return l;
    }

    private void layoutFiller(Panel con2) {
        Widget peoples = ss.widget;
        Component religion = ss.banner;
        int y = ginger[0];
        if (ss.header != null) {
            y += ss.header.getHeight() - ss.header.getBarHeight();
        }

        // Anchor bit 0x80 pushes the content below the widget. Otherwise a notification whose
        // insets span is -1 pushes it down instead.
        if (ss.widget != null && (ss.widget.getAnchor() & 0x80) == 0x80) {
            y += ss.widget.getHeight();
        } else if (ss.notification != null && ss.notificationWidget != null
                && ss.notificationWidget.getInsets().getHeight() == -1) {
            y += ss.notificationWidget.getHeight();
        }

        // Bottom space is the margin, a widget anchored exactly at 256, and the banner.
        int l = ginger[2];
        if (peoples != null && peoples.getAnchor() == 256) {
            l += peoples.getSize().getHeight();
        }

        if (religion != null) {
            l += religion.getHeight();
        }

        int width = ss.getWidth() - ginger[1] - ginger[3];
        int height = ss.getHeight() - y - ss.getPreferredHeight() - l;

        con2.setX(ginger[1]);
        con2.setWidth(width);

        // x and width are always set. Revalidation and the bounds update happen only when y or
        // height changed.
        if ((con2.getHeight() != height) || (con2.getY() != y)) {
            con2.revalidate();
            con2.setY(y);
            con2.setHeight(height);

            ss.expandBounds(con2);
        }
    }

    /**
     * The command is matched by identity against known children. The return value reports whether
     * anything moved since tracking restarted.
     */
    public final boolean onChildChanged(Animated chopcommand) {
        ss.startBoundsTracking();

        if (chopcommand == ss.banner) {
            layoutTop(ss.banner);
            if (ss.widget != null && ss.widget.getAnchor() == 256) {
                placeItem(ss.widget);
            }

            layoutFiller(ss.contentPane);

            Tooltip tooltip = ss.tooltip;
            if (tooltip != null && (tooltip.width & 0x02) != 0) {
                layoutSide(tooltip);
            }

            if (ss.carousel != null) {
                positionChild(ss.carousel, ss.opener);
            }
        } else if (chopcommand == ss.notification) {
            layoutHeader(ss.notification);

            if (ss.widget != null && (ss.widget.getAnchor() & 0x40) != 0) {
                placeItem(ss.widget);
            }

            if (ss.header != null) {
                layoutPanel(ss.header);
            }
        } else if (chopcommand == ss.widget) {
            Widget widget = ss.widget;

            // Repositions the widget from its stored base plus the new elapsed, without running
            // placeItem again.
            if (widget.anchorRelative) {
                widget.setX(widget.startPosition + widget.elapsed);
            } else {
                widget.setY(widget.displayIndex + widget.elapsed);
            }

            ss.expandBounds(widget);

            if ((ss.widget.getAnchor() & 0x40) != 0 && ss.header != null && ss.header.isVisible()) {
                layoutPanel(ss.header);
            }
        }

        return ss.dirtyBounds;
    }
}
