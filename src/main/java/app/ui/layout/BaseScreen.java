package app.ui.layout;

import app.core.io.Context;
import app.core.io.Filter;
import app.lookup.StringTable;
import app.carousel.Carousel;
import app.curtain.Curtain;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animated;
import app.ui.widget.anim.Animation;
import app.ui.widget.action.Transition;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Bounds;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.LayoutManager;

import java.util.Enumeration;
import java.util.Vector;

/** Base class for all application screens. */
public abstract class BaseScreen extends Dispatcher implements Filter, CommandListener {


	// Negative values -1..-5, used for the ORIENT_* constants
	private static int[] negativeCodes = new int[5];

	static {
		for (int i = 1; i <= negativeCodes.length; i++) {
			negativeCodes[i - 1] = -i;
		}
	}

	protected static Command exitCommand;
	public static Command okCommand;
	public static Command cancelCommand;
	public static Command blankCommand = new Command(" ", 1001);
	private static boolean enabled = true;

	protected static int defaultGap = 7;

	public static final int SOFT_LEFT = Dispatcher.SOFT_KEY_LEFT;
	public static final int SOFT_RIGHT = Dispatcher.SOFT_KEY_RIGHT;

	public static final int ORIENT_TOP = negativeCodes[0];
	public static final int ORIENT_BOTTOM = negativeCodes[1];
	public static final int ORIENT_LEFT = negativeCodes[2];
	public static final int ORIENT_RIGHT = negativeCodes[3];
	public static final int ORIENT_CENTER = negativeCodes[4];
	protected boolean interactive = true;

	Panel contentPane;
	private MainMenu centerPane = null;
	Component notificationWidget = null;
	Notification notification = null;
	HeaderContainer header;
	Carousel carousel;
	Widget widget;
	Banner banner;
	Tooltip tooltip;
	DialogScreen dialog;
	Component popUp;
	private Vector keyListeners;
	public int screenId = -1;
	Command titleLabel;
	protected Command menuCommand;
	boolean keysBlocked;
	protected boolean initialized;
	protected int[] bannerMargins;
	protected int[] widgetMargins;
	public int[] floatingMargins;
	protected int gap;
	protected boolean dirtyBounds;
	private int boundsX;
	private int boundsY;
	private int boundsWidth;
	private int boundsHeight;
	private boolean portrait;

	public abstract void onShow();

	public abstract void onHide();

	public abstract Animation layout(Component min, Animation waitForLayout, int flags);

	protected abstract String[] getKeyLabels();

	abstract boolean handleKey(int keyCode);

	public abstract void addCommand(Command menuItem);

	public abstract void removeCommand(Command menuItem);

	public abstract int getPreferredHeight();

	public abstract boolean onEvent(Animated animated);


	public BaseScreen(int sid) {
		super(false);
		setName("Screen");
		centerPane = null;
		notificationWidget = null;
		notification = null;
		header = null;
		carousel = null;
		widget = null;
		banner = null;
		tooltip = null;
		dialog = null;
		popUp = null;
		screenId = -1;
		contentPane = null;
		keysBlocked = false;
		initialized = false;
		titleLabel = new Command(StringTable.get(0));
		menuCommand = new Command(StringTable.get(6));
		bannerMargins = new int[4];
		widgetMargins = new int[4];
		floatingMargins = new int[4];
		// The gap copies defaultGap at construction, so later changes to defaultGap affect only
		// new screens.
		gap = defaultGap;
		// A square screen counts as not portrait.
		portrait = Toolkit.getInstance().getWidth() < Toolkit.getInstance().getHeight();
		// A screen is built at the display's size, so its first show is no size change (updateSize).
		setBounds(0, 0, Toolkit.getInstance().getWidth(), Toolkit.getInstance().getHeight());
		screenId = sid;
		Toolkit.getInstance().setRepaintEnabled(false);
		centerPane = new MainMenu(this);
		super.setLayout(new BorderLayout());
		super.add("Center", centerPane);
		super.getContentPane().setFocusable(false);
		super.setTitle((String) null);
		setScrollable(false);
		setActionListener((CommandListener) this);

	}

	protected void applyMargins() {
		if (isFloating()) {
			String key = getName() + ".floatingFrame";
			Style floatingFrame;
			// A screen-specific floatingFrame wins; otherwise the shared Screen.floatingFrame is
			// used.
			if (ConfigStore.getInstance().lookup(key, 0, 4) != null) {
				floatingFrame = ConfigStore.getInstance().getInsets(key);
			} else {
				floatingFrame = ConfigStore.getInstance().getInsets("Screen.floatingFrame");
			}
			// Side indices are copied one to one, so floatingMargins uses the same side order as
			// Style.
			floatingMargins[0] = floatingFrame.getSide(0);
			floatingMargins[1] = floatingFrame.getSide(1);
			floatingMargins[3] = floatingFrame.getSide(3);
			floatingMargins[2] = floatingFrame.getSide(2);
		}

		int[] marginDef;
		// Widget margins fall back to the shared "Screen" entry. Arrays that are missing or not of
		// length 4 leave the current margins unchanged.
		if ((marginDef = ConfigStore.getInstance().getIntArray(getName(), "paneMarginWidget")) == null) {
			marginDef = ConfigStore.getInstance().getIntArray("Screen", "paneMarginWidget");
		}
		if (marginDef != null && marginDef.length == 4) {
			int t = marginDef[0];
			int r = marginDef[1];
			int b = marginDef[2];
			int l = marginDef[3];

			// Config lists top, right, bottom, left, but the margin arrays hold top at 0, bottom
			// at 1, right at 2 and left at 3. For example, {1, 2, 3, 4} is stored as {1, 3, 2, 4}.
			widgetMargins[0] = t;
			widgetMargins[2] = r;
			widgetMargins[1] = b;
			widgetMargins[3] = l;
			if (widget != null) {
				updateComponent(widget);
			}
		}

		// Banner margins have no "Screen" fallback; only a per-screen entry of length 4 changes
		// them.
		if ((marginDef = ConfigStore.getInstance().getIntArray(getName(), "paneMarginBanner")) != null) {
			if (marginDef.length == 4) {
				int t = marginDef[0];
				int r = marginDef[1];
				int b = marginDef[2];
				int l = marginDef[3];

				bannerMargins[0] = t;
				bannerMargins[2] = r;
				bannerMargins[1] = b;
				bannerMargins[3] = l;
				if (banner != null) {
					updateComponent(banner);
				}
			}
		}
	}


	/**
	 * Returns the <code>MainMenu.</code>
	 *
	 * @return the <code>MainMenu</code>
	 */
	public final MainMenu getCenter() {
		return centerPane;
	}


	/**
	 * Updates a component that is inside the <tt>MainMenu</tt>
	 * and causes it to be laid out.
	 *
	 * @param component The component
	 */
	public final void updateComponent(Component component) {
		// The content pane is laid out at once. Other components only get a dirty bit for their
		// slot, and a component that is not in the center pane is ignored.
		if (contentPane == component) {
			contentPane.relayout();
			centerPane.onLayoutChanged();
		} else {
			int index;
			if ((index = centerPane.findIndex(component)) != -1) {
				// Java masks int shift counts to 5 bits, so slot indices must stay below 32 to get
				// distinct bits.
				centerPane.currentLayer |= 1 << index;
			}
		}
	}

	protected Style createStyle() {
		// Screens are fully opaque (255), which the header alignment test in setHeaderComponent
		// relies on.
		Style rc;
		(rc = super.createStyle()).setTransparency(255);
		return rc;
	}


	/**
	 * Adds a <code>Component</code> to the <code>MainMenu.</code> and invalidates the <code>MainMenu</code>.
	 *
	 * @param recipient The constraint <code>Object</code>.
	 * @param component {@link Component} to add to the center
	 */
	public final void addToCenter(String recipient, Component component) {
		// The slot index is read before the component is added, so the mask bit matches the slot
		// named by the constraint.
		int index = centerPane.getLayerIndex((Object) recipient);
		centerPane.addComponent(recipient, component);
		centerPane.defaultLayer |= 1 << index;
		updateComponent(component);
	}


	/**
	 * Removes the <code>Component</code> from the <code>MainMenu.</code>
	 *
	 * @param component to remove
	 */
	public final void removeFromCenter(Component component) {
		// The index is read before removal so the bit of the slot the component occupied can be
		// cleared.
		int index = centerPane.findIndex(component);
		centerPane.defaultLayer &= ~(1 << index);
		centerPane.removeComponent(component);
	}


	/**
	 * Returns true if this screen is configured to be floating.
	 *
	 * @return true if this screen is floating.
	 */
	public final boolean isFloating() {
		Object value;
		boolean result = false;
		// A missing property means not floating. The value is cast to Boolean, so any other type
		// throws ClassCastException.
		if ((value = ConfigStore.getInstance().getProperty(getName(), "floating")) != null) {
			result = ((Boolean) value).booleanValue();
		}
		return result;
	}


	/**
	 * Returns true if there is a shown Notification for this Screen
	 *
	 * @return <code>boolean</code>
	 */
	public final boolean hasNotification() {
		if (notification != null && notification.isShown()) {
			return true;
		}
		return false;
	}


	/**
	 * Sets a notification on this screen.
	 *
	 * @param note The <code>Notification</code>
	 */
	public final void setNotification(Notification note) {
		// A null notification is ignored and leaves the current one in place.
		if (note == null) {
			return;
		}
		notification = note;
		notificationWidget = note.createView();
		addToCenter("Notification", notificationWidget);
		updateComponent(notificationWidget);
		// A note that is already shown resumes at its own offset; otherwise it starts at 0.
		note.transitionTo(note.isShown() ? note.offset : 0);
	}


	/**
	 * Returns The <code>Component</code> used to display the <code>Notification</code>
	 *
	 * @return <code>Component</code> or <code>null</code>-->if no <code>Notification</code> exist
	 */
	public final Component getNotificationWidget() {
		return this.notificationWidget;
	}

	/**
	 * Returns The <code>Notification</code> currently set.
	 *
	 * @return <code>Notification</code> or <code>null</code>-->if no <code>Notification</code> exist
	 */
	public final Notification getNotification() {
		return this.notification;
	}


	/**
	 * Removes the notification and its view from this screen.
	 */
	public final void clearNotification() {
		// The view leaves the center pane and bounds are recomputed before the notification is
		// detached. Both references end null, so a second call does nothing.
		if (notificationWidget != null) {
			removeFromCenter(notificationWidget);
			updateBoundsHeight();
			notificationWidget = null;
		}

		if (notification != null) {
			removeNotification(notification);
			notification.detach();
			NotificationManager.getInstance().removeNotification(notification, true);
			notification = null;
		}
	}


	/**
	 * returns the gap between items
	 */
	public final int getGap() {
		return gap;
	}


	/**
	 * The shared commands stay null until this runs, so it must be called before any screen uses
	 * okCommand, cancelCommand or exitCommand.
	 */
	public static void initCommands() {
		okCommand = new SelectAction(StringTable.get(21));
		exitCommand = new DeselectAction(StringTable.get(0));

		cancelCommand = new Command(StringTable.get(2), -101);
		Command closeCommand = new Command(StringTable.get(0), -102);
	}


	/**
	 * Used to set a <code>DialogScreen</code> for the current screen and activates it.
	 *
	 * @param dialog the <code>DialogScreen</code> to add
	 */
	public void setDialog(DialogScreen dialog) {
		addToCenter("Dialog", dialog);
		this.dialog = dialog;
		updateComponent(dialog);
		dialog.activate();
	}


	public final void setPopUp(Component cmp) {
		addToCenter("PopUp", cmp);
		this.popUp = cmp;
		updateComponent(popUp);
		updateBoundsHeight();
	}


	/**
	 * Removes the pop-up <code>Component</code> currently set on this screen.
	 */
	public void clearPopUp() {
		if (popUp != null) {
			removeFromCenter(popUp);
			repaint(popUp.getAbsoluteX(), popUp.getAbsoluteY(), popUp.getWidth(), popUp.getHeight());
			popUp = null;
		}
	}

	public final void setFloatingOffset(int side, int margin) {
		// The side indexes bannerMargins directly with no range check; valid sides are 0 to 3.
		bannerMargins[side] = margin;
		if (banner != null) {
			updateComponent(banner);
			updateBoundsHeight();
		}
	}

	public final void setEmptySpaceAfter(int side, int margin) {
		if (side < 0 || side >= widgetMargins.length) {
			throw new IllegalArgumentException("Orientation must be one of Component.TOP,BOTTOM,LEFT,RIGHT");
		}
		widgetMargins[side] = margin;
		if (widget != null) {
			updateComponent(widget);
			updateBoundsHeight();
		}
	}

	public byte getAlignment() {
		return -1;
	}

	/**
	 * Sets the <code>Banner</code> of this screen; does nothing if one is already set.
	 *
	 * @param edgeBanner <code>Banner</code> to add to the center area.
	 */
	protected final void setBanner(Banner edgeBanner) {
		// The first banner wins; it must be hidden before another can be set.
		if (banner != null) {
			return;
		}
		banner = edgeBanner;
		banner.manager = this;
		addToCenter("Banner", banner);
		updateComponent(banner);
		// A banner whose size is known is shown immediately. Otherwise only the bounds height is
		// recomputed.
		if (edgeBanner.sizeKnown) {
			banner.slide(0);
		} else {
			updateBoundsHeight();
		}
	}


	/**
	 * Can return null if no banner is set.
	 *
	 * @return Banner
	 */
	public final Banner getBanner() {
		return banner;
	}


	/**
	 * Removes this <code>Screen</code>'s <code>Banner</code>.
	 */
	public final void hideBanner(boolean b) {
		if (banner == null) {
			return;
		}
		// The banner's content stops receiving keys before the banner leaves the center pane.
		banner.started = true;
		Component content = banner.content;
		if (keyListeners != null) {
			keyListeners.removeElement(content);
		}
		banner.content = null;
		removeNotification((Animated) banner);
		removeFromCenter(banner);
		banner = null;
		// Bounds height is recomputed only when the pending banner queue exists and is empty.
		if (Banner.pendingBanners != null && Banner.pendingBanners.size() == 0) {
			updateBoundsHeight();
		}
	}


	/**
	 * Returns the screen's <code>contentPane</code>.
	 *
	 * @return Root <code>Panel</code>
	 */
	public final Panel getContentPane() {
		return contentPane;
	}

	/**
	 * The header gets alignment 1 only when the content's primary style has a low byte of 255.
	 * Null content or any lower transparency gives 0.
	 */
	public final void setHeaderComponent(Component contents) {
		setHeader(contents, contents != null
				&& (contents.getStyle().getTransparency() & 255) == 255
				? (byte) 1
				: (byte) 0);
	}

	public final void setHeader(Component header, byte alignment) {
		// The container is created once; later calls only swap its content.
		if (this.header == null) {
			this.header = new HeaderContainer(this, header, alignment);
			addToCenter("Header", this.header);
		} else {
			this.header.setContent(header, alignment);
			updateBoundsHeight();
		}
	}

	public final Carousel getCarousel() {
		return carousel;
	}


	/**
	 * Replaces the <code>Carousel</code> of this screen.
	 *
	 * @param carousel <code>Carousel</code> to set, or <code>null</code> to only remove the current one
	 */
	public void setCarousel(Carousel carousel) {
		if (this.carousel != null) {
			removeFromCenter(this.carousel);
		}
		this.carousel = carousel;
		if (carousel != null) {
			addToCenter("Carousel", this.carousel);
		}
	}

	public final HeaderContainer getHeader(boolean create) {
		if (header == null && create) {
			setHeaderComponent(null);
		}
		return header;
	}


	/**
	 * Creates the header container, which map screens call before they set their own bar
	 * (results pager, back button) into it; that bar is shown, so visible hides nothing. Their
	 * constructors call it: the screen is laid out when shown (a layout here ran the subclass's
	 * layout hook before its fields were set).
	 */
	public final void setHeaderVisible(boolean visible) {
		getHeader(true);
	}

	/**
	 * Returns <code>true</code> if the key code is one which this screen handles.
	 *
	 * @param keyCode The key to test
	 * @return boolean
	 */
	public boolean consumesKey(int keyCode) {
		return false;
	}


	/**
	 * Returns true if the key is handled.
	 *
	 * @param keyCode The key to test
	 * @return boolean Returns true if the key is handled.
	 */
	public boolean consumesKeyRelease(int keyCode) {
		return false;
	}

	public final Widget getWidget() {
		return widget;
	}


	/**
	 * Sets the <code>Widget</code> of this screen, replacing any existing one.
	 *
	 * @param widget the <code>Widget</code> to set on the this <code>Screen</code>.
	 */
	public void setWidget(Widget widget) {
		replaceWidget(widget, false);
	}


	/**
	 * Switches the <code>Widget</code> of this screen.
	 * If there is already a <code>Widget</code> on the <code>Screen</code> then it will be removed.
	 *
	 * @param widget the <code>Widget</code> to set, may be <code>null</code>.
	 * @param animate unused
	 */
	public final void replaceWidget(Widget widget, boolean animate) {
		// onSlideComplete is called on the old widget even when it is no longer attached.
		if (this.widget != null) {
			this.widget.onSlideComplete();
		}
		if (this.widget != null && this.widget.getParent() != null) {
			removeFromCenter(this.widget);
			// The old widget's bounds are repainted after removal so the area it covered is
			// redrawn.
			repaint(this.widget.getX(), this.widget.getY(), this.widget.getWidth(), this.widget.getHeight());
		}
		this.widget = widget;
		if (this.widget != null) {
			addToCenter("Widget", this.widget);
			this.widget.setReversible(false);
			if (carousel != null) {
				carousel.setSelected(this.widget);
			}
		}
		updateBoundsHeight();
	}

	public final int getScreenId() {
		return screenId;
	}


	public void onCommand(CommandEvent event) {
	}


	public boolean canClose() {
		// The screen may close only when none of the four conditions holds. Each operand guards
		// its own null check, so the non-short-circuit | is null-safe.
		return !((carousel != null && carousel.isFloating())
				| (widget != null && widget.isBusy())
				| (banner != null && banner.animation != null)
				| (notification != null && notification.isSticky()));
	}


	/**
	 * Shows this screen through the <code>ScreenStack</code>.
	 */
	public void onAttach() {
		ScreenStack.show(this);
	}

	final void callSuperOnAttach() {
		super.onAttach();
	}

	// Inside the toolkit's show the stack makes the screen current again (it is disabled before it
	// resumes); its onAttach ran once, when it asked for the show.
	protected final void onActivated() {
		ScreenStack.show(this);
	}

	public void show() {
		boolean shown = isCurrent();
		super.show();
		if (!shown) {
			onAfterShow();
		}
	}


	protected final void onResume() {
		// While an overlay is shown, resumption is not forwarded to onResumed.
		if (!ScreenStack.overlayShown) {
			onResumed();
		}
	}

	public void onResumed() {
		if (carousel != null) {
			carousel.onRefresh();
		}
		if (tooltip != null && tooltip.owner != null) {
			tooltip.owner.setVisible(true);
		}
	}

	public void onDetach() {
		onPrepare();
		if (header != null) {
			header.screen.removeNotification((Animated) header);
		}
		if (notification != null) {
			clearNotification();
		}
		if (carousel != null && carousel.isFloating()) {
			carousel.hide();
		}
	}


	public void onDisable() {
		// This clears the static flag, which is shared by every screen.
		enabled = false;
	}


	public void onUnload() {
		if (carousel != null) {
			carousel.resetItems(carousel.getItems());
		}
	}


	public void onBeforeShow() {

	}

	public void onAfterShow() {
	}


	/**
	 * Re-applies the currently focused component.
	 */
	public void resetMenu() {
		setFocusComponent(getFocusedComponent());
	}


	public final void setFocus(Component item) {
		setFocused(item);
	}

	/** The screen's own children go to its content pane, as its layout does. */
	public void addComponent(Component component) {
		contentPane.addComponent(component);
	}


	public void add(Object constraint, Component component) {
		contentPane.add(constraint, component);
	}


	/** A screen is visible while it is current (the search screen shows itself when it is not). */
	public boolean isVisible() {
		return super.isVisible() && isCurrent();
	}


	public final void addComponentAt(int index, Component component) {
		contentPane.addComponentAt(index, component);
	}


	public final void addComponentToLayer(Object layer, Component component) {
		contentPane.addComponentToLayer(layer, component);
		contentPane.relayout();
	}


	public final void validateContent() {
		contentPane.validateContent();
	}


	public final void removeComponent(Component component) {
		contentPane.removeComponent(component);
	}


	public final void addContentLayout(Component before, Component after, Transition transition) {
		contentPane.addContentLayout(before, after, transition);
	}

	public final void setLayout(LayoutManager layout) {
		contentPane.setLayout(layout);
	}

	public final void setCustomLayer(Component c) {
		addToCenter("CustLayer", c);
	}


	/**
	 * Sets the focus component.
	 *
	 * @param min the component to focus
	 */
	public final void setFocusComponent(Component min) {
		Component old = getFocusedComponent();
		super.setFocusComponent(min);
		// Bounds height is recomputed only when the new or the previous focus lies under a root
		// panel.
		if (resolveItem(min) != null || resolveItem(old) != null) {
			updateBoundsHeight();
		}
	}


	public final void setNotificationOwner(Tooltip tooltip) {
		if (this.tooltip != null) {
			clearTooltip();
		}
		this.tooltip = tooltip;
		addToCenter("Tooltip", tooltip);
		updateComponent(tooltip);
		updateBoundsHeight();
	}

	public final Tooltip getTooltip() {
		return this.tooltip;
	}


	/**
	 * Removes the tooltip, if one is set.
	 */
	public void clearTooltip() {
		if (tooltip == null) {
			return;
		}

		removeFromCenter(tooltip);
		updateBoundsHeight();
		tooltip = null;
		centerPane.onLayoutChanged();
	}

	protected void onSizeChanged(int oldWidth, int oldHeight) {

	}

	public String describe() {
		return String.valueOf(screenId);
	}


	/**
	 * Returns true if it's the first child component.
	 *
	 * @param componnent <code>Component</code> to test
	 * @return boolean Returns true if it's the first child component.
	 */
	public final boolean isFirstChild(Component componnent) {
		if (indexOfChild(componnent) == 0) {
			return true;
		}

		return false;
	}


	/**
	 * Returns true if it's the last child component.
	 *
	 * @param componnent <code>Component</code> to test
	 * @return boolean Returns true it's the last child component.
	 */
	protected final boolean isLastChild(Component componnent) {
		if (indexOfChild(componnent) == (childList.size() - 1)) {
			return true;
		}

		return false;
	}


	public final void forwardToChild(Component comp) {
		Component panel = resolveItem(comp);
		if (panel != null) {
			panel.addKeyListener(new Bounds(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight()), comp);
		}
	}


	/**
	 * Returns the nearest ancestor of the component that is a root, or <code>null</code>.
	 *
	 * @param comp The component to check
	 */
	private static Panel resolveItem(Component comp) {
		// The search starts at the parent, so a root component passed in is not returned for
		// itself.
		if (comp != null) {
			Panel p = comp.getParent();
			while (p != null) {
				if (p.isRoot()) {
					return p;
				}

				p = p.getParent();
			}
		}

		return null;
	}

	protected Context getTransitionIn() {
		return null;
	}

	/**
	 * Sets the global enabled flag of the screens.
	 *
	 * @param enabled
	 */
	public static void setInputEnabled(boolean enabled) {
		BaseScreen.enabled = enabled;
	}

	public static boolean isInputEnabled() {
		return enabled;
	}


	public final boolean isTransient() {
		return false;
	}

	public void onPrepare() {
	}

	/**
	 * Hook: the screen is paused (another controller takes over); subclasses override it.
	 */
	public void onPause() {
	}

	/**
	 * Extra height to animate with the notification animation.
	 *
	 * @return
	 */
	public int getExtraHeight() {
		return 0;
	}

	/**
	 * Returns a curtain overriding the configured one, or <code>null</code>.
	 *
	 * @param b
	 * @return
	 */
	public Curtain getStyleOverride(boolean b) {
		return null;
	}

	/**
	 * Flag to see if a redraw for the whole screen should be drawn instead of a
	 * single component.
	 *
	 * @return
	 */
	public boolean hasPendingRedraw() {
		return false;
	}

	public void onTimerCancelled(int keyCode) {
		Command cmd = null;

		// Menu, back and select keys become soft commands. The command sees the event first, and
		// the listener only if it was not consumed. Such keys never reach banners, key listeners
		// or the dispatcher.
		if (keyCode == Dispatcher.KEY_MENU) {
			cmd = getSoftLeftCommand();
		} else if (keyCode == Dispatcher.KEY_BACK) {
			cmd = getSoftRightCommand();
		} else if (keyCode == Dispatcher.KEY_SELECT) {
			cmd = getSelectCommand();
		}

		if (cmd != null) {
			CommandEvent event = new CommandEvent(cmd, keyCode);
			cmd.dispatch(event);
			if (!event.isConsumed() && getListener() != null) {
				getListener().onCommand(event);
			}
			return;
		}

		if (notification != null && notification.isShown()) {
		}

		boolean handled = false;
		// Routing order is focused banner, then key listeners, then the dispatcher unless keys are
		// blocked. A component counts as having handled the key if it still has focus afterwards.
		if (banner != null && banner.hasFocus()) {
			banner.content.onCommand(keyCode);
			handled = banner.content.hasFocus();
		}

		if (!handled && !consumesKeyRelease(keyCode)) {
			if (keyListeners != null) {
				Component comp;
				for (int i = 0; !handled && i < keyListeners.size(); i++) {
					// Listeners that have lost their parent are dropped when they are next
					// reached.
					if ((comp = (Component) keyListeners.elementAt(i)).getParent() == null) {
						keyListeners.removeElementAt(i--);
					} else {
						comp.onCommand(keyCode);
						if (comp.hasFocus()) {
							handled = true;
						}
					}
				}
			}

			if (!handled && !keysBlocked) {
				super.onCommand(keyCode);
			}
		}
	}

	public void dispatchKeyReleased(int key) {
		// A shown notification that handles the key swallows the release entirely.
		if (notification == null || !notification.isShown() || !notification.handlesKey(key)) {
			boolean handled = false;

			if (banner != null && banner.hasFocus()) {
				banner.content.dispatchKeyReleased(key);
				handled = banner.content.hasFocus();
			}

			if (!handled && !consumesKey(key)) {
				if (keyListeners != null) {

					// First try the keyListener objects
					Component comp;
					for (int i = 0; !handled && i < keyListeners.size(); i++) {
						if ((comp = (Component) keyListeners.elementAt(i)).getParent() == null) {
							keyListeners.removeElementAt(i--);
						} else {
							comp.dispatchKeyReleased(key);
							if (comp.hasFocus()) {
								handled = true;
							}
						}
					}
				}

				// Then this screen
				if (!handled) {
					handled = handleKey(key);
				}

				// Then the main dispatch
				if (!handled && !keysBlocked) {
					super.dispatchKeyReleased(key);
				}
			}
		}
	}


	public void dispatchKeyRepeat(int key) {
		// Repeats skip consumesKey, handleKey and keysBlocked; only the banner and key listeners
		// come before the dispatcher.
		boolean handled = false;
		if (banner != null && banner.hasFocus()) {
			banner.content.dispatchKeyRepeat(key);
			handled = banner.content.hasFocus();
		}
		if (!handled) {
			if (keyListeners != null) {

				// First try the keyListener objects
				Component comp;
				for (int i = 0; !handled && i < keyListeners.size(); i++) {
					if ((comp = (Component) keyListeners.elementAt(i)).getParent() == null) {
						keyListeners.removeElementAt(i--);
					} else {
						comp.dispatchKeyRepeat(key);
						if (comp.hasFocus()) {
							handled = true;
						}
					}
				}
			}

			// Then this screen
			if (!handled) {
				super.dispatchKeyRepeat(key);
			}
		}
	}

	public final void addKeyListener(Component comp) {
		// Screens are rejected. A non-Widget listener must sit under the content pane or the
		// center pane.
		if (comp instanceof BaseScreen) {
			throw new IllegalArgumentException("Can't add AScreen as a KeyListener, use onKey* methods instead.");
		}
		if (!(comp instanceof Widget)) {
			Component parent = comp.getParent();
			while (parent != null && parent != contentPane && parent != centerPane) {
				parent = parent.getParent();
			}

			if (parent == null) {
				throw new IllegalArgumentException("KeyListeners must be contained within the center component, or be a Widget.");
			}
		}
		if (keyListeners == null) {
			keyListeners = new Vector(1);
		}
		// The newest listener is asked first. Adding the same component twice makes it appear
		// twice.
		keyListeners.insertElementAt(comp, 0);
	}


	public boolean isAccepted(int keyCode) {
		// Key code 1 deactivates an active dialog. The method always returns false.
		if (keyCode == 1) {
			if (dialog != null) {
				dialog.deactivate();
			}
		}

		return false;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public final int getCarouselIndex() {
		Carousel carousel;
		// The index is 0 when there is no carousel or it has no floating item.
		if ((carousel = this.carousel) != null && carousel.isFloating()) {
			return carousel.getSelectedIndex();
		}
		return 0;
	}

	/** Height of the shown carousel, 0 when there is none or it is hidden. */
	public final int getCarouselHeight() {
		Carousel carousel = this.carousel;
		return carousel != null && carousel.isVisible() ? carousel.getHeight() : 0;
	}

	public int getHeaderHeight(boolean ignoreWest) {
		HeaderContainer headerContainer;
		int rc = 0;
		if ((headerContainer = getHeader(false)) != null && headerContainer.isVisible()) {
			rc = headerContainer.getHeight();
			// Unless ignoreWest is true, the header's west width is subtracted from its height.
			if (!ignoreWest) {
				rc -= headerContainer.getWestWidth();
			}
		}
		return rc;
	}

	/**
	 * Returns height of the widget.
	 *
	 * @param showVisibleOnly if <code>true</code>, 0 is returned.
	 */
	public final int getWidgetHeight(boolean showVisibleOnly) {
		int rc = 0;
		int flags = widget != null ? widget.getAnchor() : 0;
		// Height counts only with flag 0x40 set, flag 0x80 clear and showVisibleOnly false. A busy
		// widget adds its extraHeight.
		if (widget != null && (flags & 0x40) != 0 && (flags & 0x80) == 0 && !showVisibleOnly) {
			if (widget.isBusy()) {
				rc = widget.getPreferredHeight() + widget.elapsed;
			} else {
				rc = widget.getPreferredHeight();
			}
		}
		return rc;
	}

	/**
	 * Returns height of the shown <code>Notification</code>.
	 *
	 * @param showVisibleOnly if <code>true</code>, the y position of the notification view is included.
	 */
	public int getNotificationHeight(boolean showVisibleOnly) {
		int rc = 0;
		if (notification != null && notification.isShown() && notificationWidget != null) {
			// For example, with view y 10, height 40 and margin 5, the result is 55 when
			// showVisibleOnly is true and 45 when it is false.
			rc += (showVisibleOnly ? notificationWidget.getY() : 0) + notificationWidget.getHeight() + notificationWidget.getStyle().getMargin(false, 2);
		}
		return rc;
	}

	public void onSizeChangedAll(int oldWidth, int oldHeight) {
		super.onSizeChangedAll(oldWidth, oldHeight);
		// This is recomputed after the superclass resize. A square screen counts as not portrait.
		portrait = Toolkit.getInstance().getWidth() < Toolkit.getInstance().getHeight();
		if (notification != null && notification.isShown()) {
			notification.onResize(oldWidth, oldHeight);
		}
	}


	public final boolean isPortrait() {
		return portrait;
	}


	public final void startBoundsTracking() {
		// Tracking starts as an empty box at (width, height), and every union keeps that corner.
		// For example, on a 240x320 screen, adding an item at (10, 20) of size 50x30 gives x 10, y
		// 20, width 230 and height 300.
		dirtyBounds = false;
		boundsX = getWidth();
		boundsY = getHeight();
		boundsWidth = 0;
		boundsHeight = 0;
	}

	/**
	 * Extends the tracked bounds to include the component and marks them dirty.
	 *
	 * @param item
	 */
	protected final void expandBounds(Component item) {
		dirtyBounds = true;
		int x = Math.min(item.getX(), boundsX);
		int y = Math.min(item.getY(), boundsY);
		int w = Math.max(boundsX + boundsWidth, item.getX() + item.getWidth());
		int h = Math.max(boundsY + boundsHeight, item.getY() + item.getHeight());

		boundsX = x;
		boundsY = y;
		boundsWidth = w - x;
		boundsHeight = h - y;
	}

	/**
	 * Applies the tracked bounds.
	 */
	public final void applyBounds() {
		repaint(boundsX, boundsY, boundsWidth, boundsHeight);
	}

	protected void onTimerCancelled() {
		super.onTimerCancelled();
		updateBoundsHeight();
	}

	/**
	 * Key hook of the screens: the toolkit's key entry point forwards here, and subclasses
	 * override onTimerCancelled(int) to see the key before the soft-command mapping.
	 */
	public final void onCommand(int keyCode) {
		onTimerCancelled(keyCode);
	}

	/**
	 * Marks every occupied slot of the center pane for layout, lays the center pane out again and
	 * repaints the area the layout pass touched.
	 */
	final void updateBoundsHeight() {
		centerPane.resetCurrentLayer();
		centerPane.relayout();
		if (dirtyBounds) {
			applyBounds();
		}
	}

	/**
	 * Lays the center pane out again. The gap (the screen's notification categories) stays.
	 */
	public final void resetGap() {
		updateBoundsHeight();
	}
}
