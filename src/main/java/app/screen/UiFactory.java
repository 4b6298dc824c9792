/*
 * Builds and paints the skin's widgets: dialog screens with a draggable content area and a button
 * row, top-bar back and options buttons, headers, carousel background names and the carousel close
 * icon, the title bar with its tab group, package lists, switch bars and tooltips. Most builders
 * keep no state and choose skin style names from day/night and portrait/landscape flags, and the
 * widgets take their look from those names. The one shared instance comes from getInstance2, which
 * also registers it as SkinRenderer.instance. The title bar is the stateful part: createTitleBar
 * builds it once and keeps its panels, separators and tab group in fields, which setSelectedTab
 * and updateTitleBar then change in place.
 */
package app.screen;

import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.FontBase;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.Border;
import app.ui.widget.style.Style;
import app.ui.widget.style.ConfigStore;
import app.ui.layout.CenterLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.SizedLayout;
import app.ui.layout.Widget;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.carousel.Carousel;
import app.carousel.CarouselBase;
import app.carousel.CarouselCenterView;
import app.carousel.CarouselFlat;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.SingleSelectionGroup;
import ui.touch.TouchContainer;

import java.util.Vector;

public final class UiFactory extends SkinRenderer {
    /**
     * The single instance, created on the first getInstance2 call and not replaced afterwards.
     */
    private static UiFactory factory;
    /**
     * Root of the title bar. It is non-null once createTitleBar has run, and from then on
     * createTitleBar reuses it through updateTitleBar instead of building a new one.
     */
    private Panel rootContainer;
    /**
     * After createTitleBar this holds the separator that follows the tools button in
     * eastContainer. updateTitleBar detaches it and re-inserts it, and uses whether it has a
     * parent to know the current state.
     */
    private Component separator;
    /**
     * Tab group of the title bar, in the order map, search, places, tools at positions 0 to 3.
     */
    private SingleSelectionGroup segmentGroup;
    /**
     * Leading separator at index 0 of titleCenter, removed and re-added together with separator.
     */
    private Component mapSeparator;
    private Panel titleCenter;
    private Panel eastContainer;
    private Panel centerContainer;
    /**
     * Closing icon bitmap, loaded on the first paintCloseWidget call. While loading fails it stays
     * null and the load is retried on each paint.
     */
    private ToolkitImage closingIcon;

    static {
        factory = null;
    }

    /**
     * Lazily creates the factory and also stores it as SkinRenderer.instance, so code that reaches
     * the renderer through the base class gets this same object.
     */
    public static UiFactory getInstance2() {
        if (factory == null) {
            factory = new UiFactory();
            SkinRenderer.instance = factory;
        }
        return factory;
    }

    /**
     * The factory, as getInstance2() returns it.
     */
    public static UiFactory getInstance() {
        return getInstance2();
    }

    /**
     * Gives the screen a BorderLayout. Content goes to the center inside a draggable
     * TouchContainer. The commands become buttons styled by screen.buttonsStyle, with the screen
     * as listener, in a south row. Any of the three arguments may be null.
     */
    public final void buildScreen(DialogScreen screen, Component content, Command firstCommand, Command secondCommand) {
        screen.setLayout(new BorderLayout());

        if (content != null) {
            TouchContainer tc;
            // The content is made non-focusable before it is wrapped; the screen holds and drags
            // the TouchContainer, not the content itself.
            content.setFocusable(false);
            tc = new TouchContainer(content);
            tc.setDraggable(true);
            screen.addToCenter("Center", tc);
        }

        DirectionalItem firstButton = null;
        DirectionalItem secondButton = null;

        if (firstCommand != null) {
            firstButton = new DirectionalItem(firstCommand, screen, screen.buttonsStyle);
            // The label goes in slot 2 of the item, and the second button uses the same slot
            // layout.
            firstButton.addItem(2, firstCommand.getLabel(), 1);
        }

        if (secondCommand != null) {
            secondButton = new DirectionalItem(secondCommand, screen, screen.buttonsStyle);
            secondButton.addItem(2, secondCommand.getLabel(), 1);
        }

        // Two buttons share a grid of one row and two columns, with the first command on the left.
        if (firstButton != null && secondButton != null) {
            Panel btnCont = new Panel(new GridLayout(1, 2));
            btnCont.addComponent(firstButton);
            btnCont.addComponent(secondButton);
            screen.addToCenter("South", btnCont);

            return;
        }

        // With one command the row is a single-cell grid. With neither command, nothing is added
        // to the south region.
        Panel btnCont = new Panel(new GridLayout(1, 1));
        if (firstButton != null) {
            btnCont.addComponent(firstButton);
            screen.addToCenter("South", btnCont);
            return;
        }

        if (secondButton != null) {
            btnCont.addComponent(secondButton);
            screen.addToCenter("South", btnCont);
        }
    }

    public final void loadButtonImages() {
    }

    /**
     * Builds non-focusable dialog body text that grows with its content up to 6 lines. The
     * settings flag picks the NB variant of the style name.
     */
    public final TextArea createDialogText(String text, boolean day, boolean settings) {
        TextArea ta = new TextArea(text, 4);
        ta.setLineCount(6);
        ta.setAutoGrow(true);
        ta.setFocusEnabled(false);
        if (settings) {
            ta.setName("TMDialogMainTextNB");
        } else {
            ta.setName("TMDialogMainText");
        }
        return ta;
    }

    public final DirectionalItem createBackButton(int commandId, CommandListener listener, boolean day) {
        // A Command with no label that carries only the id the listener receives.
        Command cmd = new Command(null, commandId);
        return createBackButtonFor(cmd, listener, day);
    }

    /**
     * The style name follows day or night. The item is never mirrored and shows named item 3.
     */
    public static DirectionalItem createBackButtonFor(Command cmd, CommandListener listener, boolean day) {
        DirectionalItem di = new DirectionalItem(cmd, listener, (day) ? "TopBarBackBtn" : "TopBarBackBtnNight");
        di.setMirrored(false);
        di.addNamedItem(3);
        return di;
    }

    public static DirectionalItem createBubbleBackButton(int commandId, CommandListener listener) {
        Command cmd = new Command(null, commandId);
        DirectionalItem di = new DirectionalItem(cmd, listener, "TopBubbleBackBtn");
        di.addNamedItem(3);
        return di;
    }

    public static DirectionalItem createOptionsButton(Command optionsCommand, CommandListener listener, boolean day) {
        DirectionalItem di = new DirectionalItem(optionsCommand, listener, (day) ? "TopBarOptionsBtn" : "TopBarOptionsBtnNight");
        di.addNamedItem(3);
        return di;
    }

    /**
     * The image goes in slot 0 and the command label in slot 1.
     */
    public final DirectionalItem createOptionsMenuItem(Command c, CommandListener listener, ToolkitImage image) {
        String label = c.getLabel();
        DirectionalItem di = new DirectionalItem(c, listener, "NavScreenChocolateOptionsMenuItem");
        di.addImage(0, image);
        di.addItem(1, label, 2);
        return di;
    }

    /**
     * Sets the center item's style name from the day flag and the orientation. For example, night
     * landscape gives CarouselBgNight.land and day portrait gives CarouselBg.port.
     */
    public final void prepareCarousel(Carousel carousel, Component centerItem, boolean isDay, boolean isPortrait) {
        if (isDay) {
            StringBuffer name = new StringBuffer().append("CarouselBg");
            String suffix = "";
            if (isPortrait) {
                suffix = ".port";
            } else {
                suffix = ".land";
            }
            centerItem.setName(name.append(suffix).toString());
        } else {
            StringBuffer name = new StringBuffer().append("CarouselBgNight");
            String suffix = "";
            if (isPortrait) {
                suffix = ".port";
            } else {
                suffix = ".land";
            }
            centerItem.setName(name.append(suffix).toString());
        }
    }

    public final CarouselBase createCarouselRenderer(Carousel carousel) {
        // Every carousel gets the flat renderer.
        return new CarouselFlat(carousel);
    }

    public final Component createCarouselItem(Carousel carousel, Widget w, ToolkitImage bgImage, ToolkitImage bgImageSolid, int flags, boolean isDay) {
        CarouselCenterView carouselItem = new CarouselCenterView(carousel, w, bgImage, flags, isDay);
        return carouselItem;
    }

    /**
     * Lets the widget lay itself out first, then draws the close icon over the item when the item
     * is focused or its widget is touchable. With a null widget, the icon is drawn only when the
     * item is focused.
     */
    public final void paintCarouselItem(Surface g, Carousel carousel, Component parent, Widget widget, AnimatedLabel label, boolean isFocused, Bounds reusedBounds) {
        if (widget != null) {
            widget.onLayoutChanged(g, isFocused, reusedBounds);
        }

        if (isFocused || (widget != null && widget.isTouchable())) {
            paintCloseWidget(g, parent);
        }
    }

    /**
     * Requires parent to be a Panel whose first child is an AnimatedLabel with an image; the casts
     * fail otherwise.
     */
    protected final void paintCloseWidget(Surface g, Component parent) {
        if (closingIcon == null) {
            closingIcon = BitmapCache.getBitmap("/i/carousel/carousel_portrait_day/carousel_closing_icon.png");
        }
        if (closingIcon != null) {
            int x = parent.getX();
            int width = parent.getWidth();
            // The icon's left edge is the parent's x plus half its inner width. For example, x 10,
            // width 120 and horizontal insets 20 give 10 + 50 = 60.
            int halfWidth = (width - parent.getInsets().getHorizontal()) / 2;
            Panel panel = (Panel) parent;
            ToolkitImage icon = ((AnimatedLabel) panel.getChildAt(0)).getImage();
            // Places the icon's bottom at the bottom of the child image when that image is
            // centered in the parent. For example, y 100, height 80, image height 40 and icon
            // height 16 give 140 + 20 - 16 = 144.
            int y = (parent.getY() + parent.getHeight() / 2) + (icon.getHeight() / 2) - closingIcon.getHeight();
            g.drawImage(closingIcon, x + halfWidth, y);
        }
    }

    public final void paintCarouselLabel(Surface g, Component parent) {
    }

    /**
     * A null title gives a header with no center label.
     */
    public final Panel createHeader(String title, DirectionalItem backButton, boolean addBorder, boolean useSmallHeader, boolean isDay) {
        AnimatedLabel lTitle = null;
        if (title != null) {
            lTitle = new AnimatedLabel(title);
            lTitle.setAlignment(AnimatedLabel.CENTER);
        }
        return buildHeader(lTitle, backButton, addBorder, useSmallHeader, isDay);
    }

    /**
     * At night the short night style is always used, whatever the small flag says.
     */
    public static Panel buildHeader(Component component, DirectionalItem directionalItem, boolean containerBG, boolean small, boolean day) {
        String name;
        if (day) {
            name = small ? "HeaderContainerShort" : "HeaderContainer";
        } else {
            name = "HeaderContainerShortNight";
        }
        Panel header = new Panel(new CenterLayout());
        header.setName(name);
        Style insets = header.getLayoutInsets();
        // The border is read before it may be cleared below. So the minimum height still comes
        // from the style's border even when containerBG is false.
        Border border = insets.getBorder();
        if (!containerBG) {
            insets.setBorder((Border) null);
            insets.setOpacity(0);
        }
        // The minimum height is the slot of border cell 8, when the border has that cell.
        if (border != null && border.cells != null && border.cells[8] != null) {
            header.setMinHeight(border.cells[8].getSlot());
        }
        if (component != null) {
            // Renames the passed component, so it takes the header title style.
            component.setName("HeaderTitleLabel");
            header.addToRegion("CenterToDisplay", component);
        }
        if (directionalItem != null) {
            header.addToRegion("West", directionalItem);
        }
        return header;
    }

    /**
     * Always switches to the short header style and recomputes the minimum height from the new
     * style's border cell 8. When that cell is absent, the current minimum height is kept.
     */
    public static void updateHeader(Component header, boolean day) {
        String name;
        if (day) {
            name = "HeaderContainerShort";
        } else {
            name = "HeaderContainerShortNight";
        }
        header.setName(name);
        Border border = header.getLayoutInsets().getBorder();
        if (border != null && border.cells != null && border.cells[8] != null) {
            header.setMinHeight(border.cells[8].getSlot());
        }
    }

    /**
     * Stacks an optional one-line title and the given components vertically, then wraps them in a
     * padded PackagesGroup panel added to center. Every element of content must be a Component.
     */
    public final void addPackagesList(Panel center, String listTitle, String style, Vector content) {
        Panel cont = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        if (listTitle != null && listTitle.length() > 0) {
            TextArea title = new TextArea(listTitle);
            title.setName(style);
            title.setLines(1);
            cont.addComponent(title);
        }
        if (content != null) {
            int size = content.size();
            for (int i = 0; i < size; i++) {
                cont.addComponent((Component) content.elementAt(i));
            }
        }
        Panel pg = wrapCentered(cont, "PackagesGroup");
        center.addComponent(pg);
    }

    public final void onItemSelected(Carousel carousel, Component centerItem, int selectedIndex, int maxIndex) {
        // An index past maxIndex switches to the landscape name and revalidates; otherwise the
        // portrait name is set without revalidation. For example, selectedIndex 5 with maxIndex 4
        // gives the .land name.
        if (selectedIndex > maxIndex) {
            prepareCarousel(carousel, centerItem, carousel.isDay, false);
            carousel.revalidate();
            return;
        }
        prepareCarousel(carousel, centerItem, carousel.isDay, true);
    }

    /**
     * Places two items side by side, labelled from string table entries 61 and 651. Only the item
     * chosen for preselection gets the group as selection listener: the second by day, the first
     * by night. The group is then told to select that item.
     */
    public static Panel createSwitchBar(Command first, Command second, String mapStyle, String personalizeStyle, CommandListener commandListener, boolean isDay) {
        SingleSelectionGroup group = new SingleSelectionGroup();
        DirectionalItem diFirst = new DirectionalItem(first, commandListener, mapStyle);
        diFirst.addItem(2, StringTable.getString(61), 1);
        if (!isDay) {
            diFirst.setSelectionListener(group);
        }
        DirectionalItem diSecond = new DirectionalItem(second, commandListener, personalizeStyle);
        diSecond.addItem(2, StringTable.getString(651), 1);
        if (isDay) {
            diSecond.setSelectionListener(group);
        }
        group.select(isDay ? diSecond : diFirst);
        Panel controlCont = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        controlCont.setName("SwitchBarCont");
        controlCont.addComponent(diFirst);
        controlCont.addComponent(diSecond);
        return controlCont;
    }

    /**
     * Builds the title bar once. Any later call returns the existing bar after
     * updateTitleBar(true, true, false), which hides it, selects the first tab and removes the
     * toggled separators.
     */
    public final Panel createTitleBar(CommandListener commandListener, boolean landscapeVisible, boolean bFixedTitleBar, int dx, int dy, int size, int ln) {
        if (rootContainer != null) {
            return updateTitleBar(true, true, false);
        }
        segmentGroup = new SingleSelectionGroup();
        rootContainer = new Panel(new BorderLayout());
        Panel topContainer = new Panel(new BorderLayout());
        // The center buttons are laid out left to right by SizedLayout in equal mode.
        titleCenter = new Panel(new SizedLayout(new FlowLayout(FlowLayout.X_AXIS), SizedLayout.MODE_EQUAL));
        topContainer.addToRegion("Center", titleCenter);
        mapSeparator = createSeparator(false);
        titleCenter.addComponent(mapSeparator);
        topContainer.setName("TitleUpperBar");
        // Command ids 100064 to 100067 identify map, search, places and tools to the listener.
        DirectionalItem mapButton = new DirectionalItem(new Command(null, 100064), commandListener, "TitleBarBtn");
        mapButton.setSelectable(true);
        mapButton.addImageItem(2, "MapBtn");
        mapButton.setSelectionListener(segmentGroup);
        titleCenter.addComponent(mapButton);
        titleCenter.addComponent(createSeparator(false));
        DirectionalItem searchButton = new DirectionalItem(new Command(null, 100065), commandListener, "TitleBarBtn");
        searchButton.setSelectable(true);
        searchButton.addImageItem(2, "WhereToBtn");
        searchButton.setSelectionListener(segmentGroup);
        titleCenter.addComponent(searchButton);
        titleCenter.addComponent(createSeparator(false));
        DirectionalItem placesButton = new DirectionalItem(new Command(null, 100066), commandListener, "TitleBarBtn");
        placesButton.setSelectable(true);
        placesButton.addImageItem(2, "MyPlacesBtn");
        placesButton.setSelectionListener(segmentGroup);
        titleCenter.addComponent(placesButton);
        // Group positions 0 to 2 are set here and position 3 for tools below; setSelectedTab
        // indexes this order.
        segmentGroup.insertItem(0, mapButton);
        segmentGroup.insertItem(1, searchButton);
        segmentGroup.insertItem(2, placesButton);
        separator = createSeparator(false);
        titleCenter.addComponent(separator);
        DirectionalItem toolsButton = new DirectionalItem(new Command(null, 100067), commandListener, "TitleBarBtn");
        toolsButton.setSelectable(true);
        // The tools button gets a text label in slot 1 only for a fixed title bar.
        if (bFixedTitleBar) {
            toolsButton.addItem(1, StringTable.getString(789), 1);
        }
        toolsButton.addImageItem(2, "ToolsBtn");
        toolsButton.setSelectionListener(segmentGroup);
        segmentGroup.insertItem(3, toolsButton);

        eastContainer = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        eastContainer.addComponent(toolsButton);
        // Reassigns the field, so from here on separator means the one after the tools button.
        // updateTitleBar re-inserts this one at index 1 of eastContainer.
        separator = createSeparator(false);
        eastContainer.addComponent(separator);
        eastContainer.setScrollable(false);
        topContainer.addToRegion("East", eastContainer);
        String mapMsg = StringTable.getString(61);
        String searchMsg = StringTable.getString(558);
        String placesMsg = StringTable.getString(40);
        // Text labels go in slot 1 and icons in slot 2 of each tab button.
        mapButton.addItem(1, mapMsg, 1);
        searchButton.addItem(1, searchMsg, 1);
        placesButton.addItem(1, placesMsg, 1);
        // Map is the tab selected at first.
        segmentGroup.select(mapButton);
        rootContainer.setName("TitleBar");
        rootContainer.getLayoutInsets().setLayoutMode((byte) 0);
        centerContainer = new Panel(new BorderLayout());
        centerContainer.addToRegion("North", topContainer);
        rootContainer.addToRegion("Center", centerContainer);
        return rootContainer;
    }

    /**
     * With night false, returns the bare separator image. With night true, stacks the image above
     * a shadow label in a BorderLayout panel.
     */
    public static Component createSeparator(boolean night) {
        ToolkitImage img = BitmapCache.loadBitmap("/i/titlebar/title_bar_common/title_btn_sep.png");
        AnimatedLabel label = new AnimatedLabel(img);
        label.setAnchor(0);

        if (!night) {
            return label;
        }

        AnimatedLabel shadow = new AnimatedLabel();
        shadow.setName("TitleBarBottomShaddow");

        Panel cont = new Panel(new BorderLayout());
        cont.addToRegion("North", label);
        cont.addToRegion("Center", shadow);
        return cont;
    }

    /**
     * Does nothing until createTitleBar has run. A negative index selects the first tab.
     */
    public final void setSelectedTab(int index) {
        if (rootContainer == null || segmentGroup == null) {
            return;
        }
        if (index < 0) {
            segmentGroup.selectFirst();
        } else {
            segmentGroup.selectIndex(index);
        }
    }

    /**
     * Returns null before createTitleBar. Otherwise clears the title bar's current parent and
     * toggles the two tracked separators. It then sets visibility: remove gives opacity 0 and
     * layout mode 0, otherwise opacity is 255 and layout mode 4.
     */
    public final Panel updateTitleBar(boolean remove, boolean isMap, boolean isSearch) {
        if (rootContainer == null) {
            return null;
        }
        if (isMap) {
            segmentGroup.selectFirst();
        }
        Panel currentParent = rootContainer.getParent();
        if (currentParent != null) {
            // removeAll on the parent detaches the title bar along with every sibling, so the
            // caller has to add the returned panel again.
            currentParent.removeAll();
        }
        if (isSearch) {
            // Search mode re-adds the separators only while separator is detached, so repeated
            // calls do not insert them twice.
            if (!(titleCenter == null || separator.getParent() != null)) {
                titleCenter.addComponentAt(0, mapSeparator);
                if (eastContainer != null) {
                    eastContainer.addComponentAt(1, separator);
                } else {
                    titleCenter.addComponent(separator);
                }
            }
        } else if (!(separator == null || titleCenter == null || separator.getParent() == null)) {
            // Leaving search mode removes both separators, but only while separator is still
            // attached.
            titleCenter.removeComponent(mapSeparator);
            separator.getParent().removeComponent(separator);
        }
        // titleCenter's parent is the upper bar panel, which fades together with the root.
        titleCenter.getParent().getLayoutInsets().setOpacity(remove ? 0 : 255);
        rootContainer.getLayoutInsets().setOpacity(remove ? 0 : 255);
        rootContainer.getLayoutInsets().setLayoutMode(remove ? (byte) 0 : (byte) 4);
        rootContainer.revalidate();
        return rootContainer;
    }

    /**
     * Padding comes from the named style's border. Top and bottom are the slots of cells 0 and 1,
     * and left and right are the sizes of cells 2 and 3, so any border on this style needs those
     * four cells.
     */
    public static Panel wrapCentered(Panel content, String name) {
        Panel pnl = new Panel(new BorderLayout());
        pnl.setName(name);

        Style insets = pnl.getLayoutInsets();
        Border border = insets.getBorder();

        if (border != null) {
            int topSlot = border.cells[0].getSlot();
            int bottomSlot = border.cells[1].getSlot();
            int leftSize = border.cells[2].getSize();
            int rightSize = border.cells[3].getSize();

            pnl.getLayoutInsets().setPadding(topSlot, bottomSlot, leftSize, rightSize);
        }

        pnl.addToRegion("Center", content);
        content.setFocusable(false);
        return pnl;
    }

    /**
     * Indices 2 and 3 of the span arrays are taken from the width, and 0 and 1 from the height.
     * The maximum is applied last, so it wins when it is below the minimum. For example, width 480
     * with min spans 10+10 and max spans 20+20 gives bounds 460..440 and a result of 440. size is
     * changed in place and returned.
     */
    public final Dimension clampBounds(int screenWidth, int screenHeight, Dimension size, int headerLineHeight, int[] constMinOuterSpan, int[] constMaxOuterSpan) {
        int width = size.getWidth();
        int minW = screenWidth - constMinOuterSpan[2] - constMinOuterSpan[3];
        int maxW = screenWidth - constMaxOuterSpan[2] - constMaxOuterSpan[3];
        if (width < minW) {
            width = minW;
        }
        if (width > maxW) {
            width = maxW;
        }
        size.setWidth(width);
        int height = size.getHeight();
        // The height ceiling removes the header line and the vertical spans at indices 0 and 1.
        // For example, screen height 800, header 60 and spans 20 and 20 give 700.
        int maxH = ((screenHeight - headerLineHeight) - constMaxOuterSpan[0]) - constMaxOuterSpan[1];
        // The height floor comes from the minHeight setting of TMDialogContainer rather than from
        // the span arrays. Here too the ceiling is applied last.
        int minH = ConfigStore.getInstance().getInt("TMDialogContainer", "minHeight");
        if (height < minH) {
            height = minH;
        }
        if (height > maxH) {
            height = maxH;
        }
        size.setHeight(height);
        return size;
    }

    /**
     * Returns null for a null array, and an empty array gives an empty panel. Each non-null line
     * becomes its own read-only text area, stacked vertically and centered; null entries are
     * skipped.
     */
    public final Component createTooltip(String[] lines, FontBase font, boolean isDay) {
        if (lines == null) {
            return null;
        }
        Panel cont = new Panel(new SizedLayout(new FlowLayout(FlowLayout.Y_AXIS), SizedLayout.MODE_CENTER));
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                TextArea ta = new TextArea();
                StringBuffer name = new StringBuffer().append("ScreenTooltipText");
                String suffix = "";
                if (!isDay) {
                    suffix = "Night";
                }
                ta.setName(name.append(suffix).toString());
                // A given font overrides the style's font, while null keeps the style's font.
                if (font != null) {
                    ta.getLayoutInsets().setFont(font);
                }
                ta.setLineCount(6);
                ta.setAutoGrow(true);
                ta.setEditable(false);
                ta.setText(lines[i]);
                cont.addComponent(ta);
            }
        }
        return cont;
    }
}
