/*
 * Builds a screen whose center holds a transparent grid content pane, with a menu bar along the
 * bottom and two options menus (a regular one and a centered one) that carry the screen's
 * commands. Key presses are held back while a dismissable curtain is present; up/down keys step
 * through the content pane's leaf components and page through any component taller than the
 * visible area. The leaf list in items is built lazily by ensureItemList, from handleKey and
 * onLayoutChanged, and dropped by onUnload, which keeps the selected component in pendingItem so
 * the next rebuild can restore it. switchToMenu saves the menu bar's actions in savedButtons, and
 * restoreButtons reads them back, so it needs a prior switchToMenu.
 */
package app.ui.layout;

import app.curtain.Curtain;
import app.ui.ModeTextField;
import app.ui.widget.Button;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.KeyCodes;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Bounds;
import app.ui.widget.layout.GridLayout;

import java.util.Vector;

public class OptionsMenuScreen extends BaseScreen{
	/**
	 * Leaf components of the content pane in depth-first order, or null until ensureItemList
	 * rebuilds it after construction or onUnload.
	 */
	private Vector items = null;

	/**
	 * Index into items of the keyboard selection, or -1 when there is none, as after a key of
	 * category 2 or 5.
	 */
	private int selectedIndex = -1;

	/**
	 * Component that was selected when onUnload ran; ensureItemList looks it up once in the
	 * rebuilt list and then clears it.
	 */
	private Component pendingItem = null;

	/**
	 * Scroll position inside a tall selected item: -1 means no paging has started, -2 means the
	 * item was already selected when the list was built, and a value of 0 or more is the offset
	 * from the item's top.
	 */
	private int scrollOffset = -1;

	/**
	 * True when paging inside the tall item has reached its first page, so a backward key leaves
	 * the item instead of scrolling.
	 */
	private boolean atStart = false;

	/**
	 * True when paging has reached the last page (scrollOffset equals the overflow), so a forward
	 * key moves on to the next item.
	 */
	private boolean atEnd = false;

	Curtain curtain = null;

	public OptionsMenu optionsMenu;


	public OptionsMenu optionsCenterMenu;
	private boolean nightMode = true;

	/**
	 * Cached menu bar height from getPreferredHeight; -1 means it has not been measured yet.
	 */
	private int stubHeight = -1;

	private boolean menuDirty = false;

	private MenuBar toolbar;

	/**
	 * Copy of the menu bar's buttonActions taken by switchToMenu: index 0 is restored as left, 1
	 * as middle and 2 as right.
	 */
	private Command savedButtons[];

	private boolean busy = false;

	private MenuLayout touchHandler;

	/**
	 * The MenuLayout becomes the center's layout before anything is added, so the content pane and
	 * later widgets are placed by it.
	 */
	public OptionsMenuScreen(int anchorMode){
		super(anchorMode);
		touchHandler = new MenuLayout(this, getCenter());
		getCenter().setLayout(this.touchHandler);
		Panel panel;
		(panel = new Panel(new GridLayout())).setTransparent(true);
		
		Panel optionBody = panel;
		BaseScreen screen = this;
		// Any previous content pane is taken out of the center before the new grid panel is added
		// and recorded, then the gap is reset for the new pane.
		if (screen.contentPane != null) {
			screen.removeFromCenter(screen.contentPane);
		}
		if (optionBody != null) {
			screen.addToCenter("Center", optionBody);
		}
		screen.contentPane = optionBody;
		screen.updateComponent(screen.contentPane);
		screen.resetGap();
		
		// The menu bar is attached at the south edge; both options menus start with an empty
		// title, and only the second is flagged as centered and gets its own style name.
		this.toolbar = new MenuBar(this);
		setToolbar(this.toolbar);
		this.optionsMenu = new OptionsMenu(this, "", (byte) 0);
		this.optionsCenterMenu = new OptionsMenu(this, "", (byte) 0);
		this.optionsCenterMenu.centerMenu = true;
		this.optionsCenterMenu.setName("OptionsCenterMenu");
	}
	
	protected final void applyMargins()
	  {
	    super.applyMargins();
	    if (isFloating())
	    {
	    	 // A floating screen uses a body style named after the screen when the config store
	    	 // defines floatingBody for it, and otherwise falls back to the shared
	    	 // Screen.floatingBody style.
	    	 if (ConfigStore.get().getString(getName(), "floatingBody") != null) {
	    		 contentPane.setName(getName()+".floatingBody");
		    } else {
		    	 contentPane.setName("Screen.floatingBody");
		    }
      contentPane.invalidate();
	    }
	  }


	protected final String[] getKeyLabels() {
		String[] keyLabels = { 

				"Center", "Header", "Notification",
				"Tooltip", "Widget", "Carousel", "Curtain", "Banner", "Dialog",
				"OptonsMenu","OptionsSubMenu", "PopUp" ,"CustLayer"};
		return keyLabels;
	}


	public final int getPreferredHeight() {
		// Measured once: a throwaway command is put into the options menu and the menu bar is
		// shown, its height is read, then the command is taken out again.
		if (this.stubHeight == -1) {
			Command stubCmd = new Command("stub");
			
			// removeCommand appends the command to the options menu items unless it is already
			// there, then shows the menu bar, so the measured height includes that menu entry.
			removeCommand(stubCmd);

			this.stubHeight = this.toolbar.getPreferredSize().getHeight();

			// addCommand removes the stub from both options menus, so measuring leaves the menus
			// as they were.
			addCommand(stubCmd);
		}
		return this.stubHeight;
	}

	public final Curtain getStyleOverride(boolean forCurtain) {
		return this.curtain;
	}

	public final boolean hasPendingRedraw() {
		if ((this.curtain != null) && (this.curtain.isShowing())) {
			return true;
		}
		return false;
	}

	public void onPause() {
		super.onPause();
		// The curtain is prepared before it is registered as current; setCurrent is called even
		// when the curtain is null.
		if (this.curtain != null) {
			this.curtain.initLayers();
		}
		Curtain.setCurrent(this.curtain);
	}

	public final boolean canClose() {
		// True only when the base screen allows it, the curtain is showing, and that curtain
		// cannot be dismissed.
		if ((super.canClose()) && (hasPendingRedraw()) && (!this.curtain.canDismiss())) {
			return true;
		}
		return false;
	}

	public void onResumed() {
		super.onResumed();
		if (this.curtain != null) {
			this.curtain.focusInternal();
		}
	}

	public final boolean hasFocus() {
		return super.hasFocus();
	}

	public final void dispatchKeyReleased(int keyCode) {
		// While a dismissable curtain exists the key is dropped entirely, and neither
		// onSizeChanged nor the base class sees it; the first argument 0, 1 or 2 tells release,
		// timer cancel and repeat apart.
		if ((this.curtain != null) && (this.curtain.canDismiss())) {
			return;
		}
		onSizeChanged(0, keyCode);
		this.keysBlocked = false;
		int gkey = Toolkit.get().getKeyCategory(keyCode);

		// Navigation, fire and soft keys set keysBlocked, but a key of category 8 leaves it false
		// even when its code is one of those keys.
		if ((keyCode == KeyCodes.KEY_UP) || (keyCode == KeyCodes.KEY_DOWN) || (keyCode == KeyCodes.KEY_LEFT) || (keyCode == KeyCodes.KEY_RIGHT) || (keyCode == KeyCodes.KEY_FIRE) || (keyCode == KeyCodes.KEY_SOFT) || (gkey == 8)) {
			if (gkey != 8) {
				this.keysBlocked = true;
			}
		}
		super.dispatchKeyReleased(keyCode);
	}

	public final void onTimerCancelled(int keyCode) {
		if ((this.curtain != null) && (this.curtain.canDismiss())) {
			return;
		}
		onSizeChanged(1, keyCode);
		this.keysBlocked = false;
		int gkey = Toolkit.get().getKeyCategory(keyCode);

		// Unlike a release, fire and soft keys only set keysBlocked here when a listener is
		// registered.
		if ((keyCode == KeyCodes.KEY_UP) || (keyCode == KeyCodes.KEY_DOWN) || (keyCode == KeyCodes.KEY_LEFT) || (keyCode == KeyCodes.KEY_RIGHT) || ((keyCode == KeyCodes.KEY_FIRE) && (listener != null)) || ((keyCode == KeyCodes.KEY_SOFT) && (listener != null)) || (gkey == 8)) {
			if (gkey != 8) {
				this.keysBlocked = true;
			}
		}
		super.onTimerCancelled(keyCode);
	}

	public final void dispatchKeyRepeat(int keyCode) {
		if ((this.curtain != null) && (this.curtain.canDismiss())) {
			return;
		}
		onSizeChanged(2, keyCode);
		super.dispatchKeyRepeat(keyCode);
	}

	protected final Command onMenuKey(CommandEvent prev) {
		return switchToMenu(this.optionsMenu);
	}

	protected final Command switchToMenu(OptionsMenu menu) {
		BaseScreen screen = this;
		// A showing banner is hidden at its current animated position: the position is copied to
		// centerPosition before the animation is dropped and started is forced true.
		if ((screen.banner != null) && (screen.banner.isShowing())) {
			Banner banner = screen.banner;
			if (banner.animation != null) {
				banner.centerPosition = banner.animation.getPosition();
			}
			banner.animation = null;
			banner.started = true;
			banner.hide();
		}
		if ((this.carousel != null) && (this.carousel.isShowing())) {
			this.carousel.setVisible(true);
		}
		if (this.tooltip != null) {
			this.tooltip.setEnabled(false);
		}

		// The focused component is kept on the menu; a ModeTextField loses its insert command
		// while a transition-in is set.
		menu.savedItem = getFocusedComponent();
		if ((menu.savedItem != null) && ((menu.savedItem instanceof ModeTextField)) && (getTransitionIn() != null)) {
			((ModeTextField) menu.savedItem).setInsertCommand(null);
		}
		OptionsMenu.active = true;

		// remember the toolbar actions so they can be restored when the menu closes
		OptionsMenuScreen self = this;
		// The current actions are copied element by element into a new array, so later changes to
		// the menu bar do not alter what restoreButtons puts back.
		self.savedButtons = new Command[self.toolbar.buttonActions.length];
		for (int i = 0; i < self.savedButtons.length; i++) {
			self.savedButtons[i] = self.toolbar.buttonActions[i];
		}

		// While the menu is open the left action is cleared, the middle shows menuCommand and the
		// right shows titleLabel.
		this.toolbar.setLeftAction((Command)null);
		this.toolbar.setMiddleAction(this.menuCommand);
		this.toolbar.setRightAction(this.titleLabel);

		menu.buildMenu();
		
		setFocus(menu);

		// Returns a fresh command with an empty label and id -100 rather than any command from the
		// menu.
		return new Command("", -100);
	}

	public final void enableOverlay() {
		if (this.tooltip != null) {
			this.tooltip.setEnabled(true);
		}
	}

	public final void removeCommand(Command cmd) {
		if (cmd == null) {
			return;
		}
		// A command with id 1001 is appended even when it is already in the list, so it can appear
		// more than once.
		if ((!this.optionsMenu.items.contains(cmd)) || (cmd.getId() == 1001)) {
			this.optionsMenu.items.addElement(cmd);
		}
		this.toolbar.show();
	}

	/**
	 * Relies on switchToMenu having filled savedButtons with at least three entries; before that
	 * savedButtons is null.
	 */
	final void restoreButtons() {
		this.toolbar.setMiddleAction(this.savedButtons[1]);
		this.toolbar.setRightAction(this.savedButtons[2]);
		this.toolbar.setLeftAction(this.savedButtons[0]);
	}

	public final void addItem(Command item) {
		this.toolbar.setRightAction(item);
		addCommand(item);
	}

	public final void insertButton(Command item, int index) {
		this.optionsMenu.items.insertElementAt(item, index);
		this.toolbar.show();
	}

	public final void clearButtons() {
		this.toolbar.setLeftAction((Command)null);
		this.toolbar.setRightAction((Command)null);
		this.optionsMenu.items.removeAllElements();
		this.optionsCenterMenu.items.removeAllElements();
		this.toolbar.show();
	}

	/**
	 * Removes the command from both the regular and centered options menus, then refreshes the
	 * menu bar.
	 */
	public final void addCommand(Command button) {
		this.optionsMenu.removeItem(button);
		this.optionsCenterMenu.removeItem(button);
		this.toolbar.show();
	}

	public final Button getToolbarButton(int id) {
		return this.toolbar.buttons[0];
	}

	public final int getToolbarCount() {
		return this.toolbar.buttons.length;
	}

	public final void refreshStyle() {
		if ((this.toolbar != null) && (this.toolbar.getParent() == null)) {
			this.toolbar.refreshStyle();
		}
		super.refreshStyle();
	}

	protected final void ensureAttached() {
		if (this.toolbar.getParent() == null) {
			setToolbar(this.toolbar);
		}
	}

	public final int getExtraHeight() {
		return this.optionsMenu.items.size();
	}

	public final Command getOptionsButton(int id) {
		// Indexes the regular options menu only; an id at or past the item count yields null.
		if (id < getExtraHeight()) {
			return (Command)this.optionsMenu.items.elementAt(id);
		}
		return null;
	}

	public final void onPrepare() {
		// Each menu is closed back to its root only if it is currently attached.
		if (this.optionsMenu.getParent() != null) {
			this.optionsMenu.closeToRoot();
		}
		if (this.optionsCenterMenu.getParent() != null) {
			this.optionsCenterMenu.closeToRoot();
		}

	}

	// flattens nested panels into the list of leaf components
	public void collectLeaves(Panel panel){
		// Recurses depth-first, so panels never appear in items, only their non-panel descendants;
		// items must already exist, as ensureItemList creates it first.
		for (int i = 0; i < panel.getChildCount(); i++) {
			Component child = panel.getChild(i);
			if ((child instanceof Panel))
				collectLeaves((Panel)child);
			else {
				items.addElement(child);
			}
		}
	}

	// moves through the leaf components with up/down keys, scrolling
	// inside components taller than the visible area
	final boolean handleKey(int key){
		// Keys of category 2 or 5 drop the selection and are left for other handlers; only
		// categories 6 (toward higher indices) and 1 (toward lower indices) move the selection.
		int gkey = Toolkit.get().getKeyCategory(key);
		if ((gkey == 2) || (gkey == 5)) {
			selectedIndex = -1;
			return false;
		}
		boolean mode = contentPane.isScrollable();

		boolean handled = false;

		ensureItemList();

		if ((!mode) || (this.contentPane == null) || (this.items.size() <= 0)) {
			return false;
		}

		if ((gkey == 6) || (gkey == 1)) {
			boolean direction = gkey == 6;

			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			int focused_index = selectedIndex;
			Component item = (Component)items.elementAt(focused_index);
			int height = getItemSize(item);
			int extra = height - getVisibleLength();
			// While the current item still has pages left in the pressed direction, the key
			// scrolls inside it; if both ends were reached and the item is not the first, the end
			// flags are reset for the next item.
			if (((direction) && (!atEnd)) || ((!direction) && (!atStart))) {
				handled = scrollItemBy(direction, item, extra);
			} else if (selectedIndex != 0) {
				atStart = false;
				atEnd = false;
			}
			if (!handled) {
				int next_index = focused_index;
				// An edge is a selectable item that is the first child when moving back or the
				// last child when moving forward; such a move reaches a full page further.
				boolean edge = ((item.isSelectable()) && ((((!direction) && (isFirstChild(item))) || ((direction) && (isLastChild(item))))));
				int visible = getVisibleLength();
				int top = item.getTop();
				int centerTop = getCenter().getTop();
				boolean vcont = true;
				// Budget of pixels to travel: forward it is the space below the item, backward the
				// space above it. Example: visible 300, item 100 below the center's top and 80
				// tall, forward gives 300 - 180 = 120, plus 150 for half a page, so 270.
				int remaining = direction?visible - (top - centerTop + getItemSize(item)):top - centerTop;
				remaining += (int) (visible * (edge ? 1.0F:0.5F));
				int nItems = items.size();
				while (true) {
					// Once the budget runs out the walk steps back one item, and steps forward
					// again when that would land on the current selection or the last item checked
					// was fully visible.
					if (remaining < 0) {
						int backIndex = next_index + ((direction)?-1:1);
						if ((selectedIndex == backIndex) || (vcont)) {
							backIndex += (direction)?1:-1;
						}
						next_index = backIndex;
						break;
					}
					if (direction) {
						if (next_index == nItems - 1) {
							break;
						}
						next_index++;
					} else {
						if (next_index == 0) {
							break;
						}
						next_index--;
					}
					int lastTop = item.getTop();
					int lastBottom = lastTop + item.getHeight();
					vcont = (lastTop >= centerTop) && (lastBottom <= centerTop + visible);
					item = (Component)items.elementAt(next_index);
					// skip components on the same row
					for (;;) {
						if (direction) {
							if ((next_index >= nItems - 1) || (top < item.getTop())) break;
							item = (Component)items.elementAt(++next_index);
						} else {
							if ((next_index <= 0) || (top > item.getTop())) break;
							item = (Component)items.elementAt(--next_index);
						}
					}
					int itemSize = getItemSize(item);
					if (item.isSelectable()) {
						// A selectable item ends the walk; if it does not fit in the remaining
						// budget, the selection stops one item short unless that is the current
						// selection.
						if ((itemSize >= remaining) && (next_index + ((direction)?-1:1) != selectedIndex)) {
							next_index += ((direction)?-1:1);
						}
						break;
					}
					// A non-selectable item that fills the budget also ends the walk, stepping
					// back only when the previous item was not fully inside the visible area.
					if (itemSize >= remaining) {
						if ((next_index + ((direction)?-1:1) != selectedIndex) && (vcont == false)) {
							next_index += ((direction)?-1:1);
						}
						break;
					}
					// Only an item on a new row, lower when moving forward or higher when moving
					// back, uses up budget and becomes the reference row.
					boolean canContinue = direction?top >= item.getTop():top <= item.getTop();
					if (canContinue != true) {
						remaining -= itemSize;
						top = item.getTop();
					}
				}

				// On a new selection paging restarts at -1; a tall item is paged, any other is
				// scrolled into view, and focus goes to a selectable item only when nothing else
				// has focus.
				if (selectedIndex != next_index) {
					scrollOffset = -1;
					selectedIndex = next_index;
					item = (Component)items.elementAt(selectedIndex);
					height = getItemSize(item);
					extra = height - getVisibleLength();
					handled = scrollItemBy(direction, item, extra);
					if (!handled) {
						scrollIntoView(item);
						// For a non-selectable target, a focused first or last child keeps focus
						// when the content beyond it fits in one page; otherwise focus is cleared.
						if (!item.isSelectable()) {
							scrollOffset = -1;
							Component focused = getFocusedComponent();
							if ((focused != null) && (((!direction) && (isFirstChild(focused))) || ((direction) && (isLastChild(focused))))) {
								int diff = 0;
								if (contentPane != null) {
									if (direction) {
										diff = contentPane.getPreferredSize().getHeight() - (contentPane.getPadding().getValue(0) + contentPane.getPadding().getValue(2)) - (focused.getY() + getItemSize(focused));
									} else {
										diff = Math.max(focused.getTop() - getCenter().getTop(), focused.getY() - getCenter().getY());
									}
								}
								// Example: 450 pixels beyond the focused child with a visible
								// height of 300 gives 150 > 0, so focus is cleared rather than
								// kept.
								boolean needScroll = diff - getVisibleLength() > 0;

								if (!needScroll) {
									scrollIntoView(focused);
									selectedIndex = items.indexOf(focused);
								} else {
									setFocus(null);
								}
							} else {
								setFocus(null);
							}
							handled = true;
						} else if (getFocusedComponent() == null) {
							handled = true;
							setFocus(item);
						}
					}
				} else {
					handled = true;
				}
			}
		}
		return handled;
	}
	
	// scrolls within a component taller than the visible area by at most one page
	private boolean scrollItemBy(boolean direction, Component item, int amount) {
		// Amount is the item's overflow past one page; an item that fits returns false so the
		// caller moves to another item.
		if (amount <= 0)
		{
			return false;
		}
		int visible = getVisibleLength();
		// Example with overflow 500 and visible 300: forward goes 0, 300, 500; backward from -1
		// goes 500, 200, 0. A start of -2 skips the first-page step going forward.
		if (direction) {
			if (scrollOffset == -2) {
				scrollOffset = 0;
			}
			if (scrollOffset == -1) {
				scrollOffset = 0;
			}
			else if (scrollOffset < amount) {
				int toScroll = Math.min(amount - scrollOffset, visible);

				scrollOffset += toScroll;
			}
		}
		else if (scrollOffset == -1) {
			scrollOffset = amount;
		}
		else if (scrollOffset < visible) {
			scrollOffset = 0;
		}
		else {
			scrollOffset -= visible;
		}
		// The window is one visible page tall, starting scrollOffset pixels below the item's top,
		// and is handed with the item to the content pane.
		Bounds b = new Bounds(item.getX(), item.getY() + scrollOffset, item.getWidth(), visible);

		// Both flags can be true at once only when the overflow is 0, which cannot reach this
		// point because of the check above.
		atStart = scrollOffset == 0;
		atEnd = scrollOffset == amount;

		contentPane.addKeyListener(b, item);
		Component focused = getFocusedComponent();
		if ((focused != null) && (focused != item)) {
			setFocus(null);
		}
		return true;
	}

	private void ensureItemList() {
		// Rebuilds only when the list was dropped; the selection defaults to 0, then the pending
		// item, then the focused component, with later choices overriding earlier ones.
		if (this.items == null) {
			this.items = new Vector();
			if (this.contentPane != null) {
				collectLeaves(contentPane);
			}
			this.selectedIndex = 0;
			if (this.pendingItem != null) {
				this.selectedIndex = this.items.indexOf(this.pendingItem);
				this.pendingItem = null;
			}
			Component focus = getFocusedComponent();
			if (focus != null) {
				int old = items.indexOf(focus);
				// When the focused component is missing from the fresh list, the list is collected
				// a second time before the focus is looked up again.
				if (old == -1) {
					this.items.removeAllElements();
					if (this.contentPane != null) {
						collectLeaves(contentPane);
					}
				}
				this.selectedIndex = items.indexOf(focus);
			}
			// A selected item taller than one page starts in state -2 so the first forward key
			// begins paging at once.
			if ((this.selectedIndex != -1) && (this.items.size() > 0) && (getItemSize((Component)items.elementAt(this.selectedIndex)) > getVisibleLength()))
			{
				this.scrollOffset = -2;
			}
		}
	}

	public final void onUnload()
	{
		super.onUnload();
		// The selection is kept only when it indexes a real entry; the list is always dropped so
		// the next layout rebuilds it.
		if ((this.items != null) && (this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())) {
			this.pendingItem = ((Component)this.items.elementAt(this.selectedIndex));
		}
		this.items = null;
	}

	private int getVisibleLength() {
		Component panel = getContentPane();
		// Visible length is the content pane's height minus its padding values at indices 0 and 2.
		int visible = panel.getHeight();
		visible -= panel.getPadding().getValue(0) + panel.getPadding().getValue(2);

		return visible;
	}

	private static int getItemSize(Component item) {
		// Item size is the preferred height plus the padding margins at indices 0 and 2, so it can
		// exceed the component's laid-out height.
		int height = item.getPreferredSize().getHeight();
		height += item.getPadding().getMargin(0) + item.getPadding().getMargin(2);

		return height;
	}

	public final synchronized void onLayoutChanged()
	{
		super.onLayoutChanged();
		ensureItemList();
	}
	
	public void setInteractive(boolean night) {
		// Names change only on an actual switch; true uses the base style names OptionsMenu and
		// TMMenuBar, false appends Night to each.
		if (this.nightMode != night) {
			this.nightMode = night;
			String menuPrefix = "OptionsMenu";
			String menuSuffix = night ? "" : "Night";
			String menuName = new StringBuffer().append(menuPrefix).append(menuSuffix).toString();
			
			this.optionsMenu.setName(menuName);
			this.optionsMenu.nightMode = night;
			String toolbarPrefix = "TMMenuBar";
			String toolbarSuffix = night ? "" : "Night";

			String toolbarName = new StringBuffer().append(toolbarPrefix).append(toolbarSuffix).toString();
			this.toolbar.setName(toolbarName);
			this.toolbar.setDayMode(night);
			
		}
	}
	 
	public final void onShow() {
		ScreenStack.popScreen(true);
	}

	public final void onHide() {
		if (hasPendingRedraw()) {
			this.curtain.onDismiss();
		}
	}

	public final void setDialog(DialogScreen dialog)
	{
		super.setDialog(dialog);

		// The dialog must be non-null, because its screen is attached right after the base class
		// stores it.
		dialog.getScreen().onAttach();
	}

	public final Animation layout(Component child, Animation diffAnimation, int duration)
	{
		if (child == this.widget)
		{
			this.touchHandler.layoutItem((Widget) child);
			int dx = 0;
			dx = ((Widget)child).anchorMode;
			int dy = 0;
			// anchorMode picks the offset: 0, or any child with anchor bit 0x40, moves by minus
			// its height, 2 by plus its height, 1 by minus its width, 3 by plus its width.
			if ((dx == 0) || ((child.getAnchor() & 0x40) != 0))
			{
				dy = -child.getHeight();
			}
			else if (dx == 2) dy = child.getHeight();
			else if (dx == 1) dy = -child.getWidth();
			else if (dx == 3) dy = child.getWidth();

			// Even modes put the offset in the first slide argument and odd modes in the second;
			// for example mode 3 with width 120 gives slide(0, 120, duration). Components other
			// than the widget keep the animation they were given.
			if ((dx & 1) == 0) diffAnimation = Animation.slide(dy, 0, duration);
			else diffAnimation = Animation.slide(0, dy, duration);
		}

		return diffAnimation;
	}
	public final boolean onEvent(Animated event){
		// Animation events are passed on to the MenuLayout that lays out the center.
		return this.touchHandler.dispatchEvent(event);
	}
	

	/**
	 * Puts the menu bar along the bottom edge of the screen, below the center pane.
	 */
	private void setToolbar(MenuBar bar) {
		super.add("South", bar);
	}

	/**
	 * The soft commands of this screen are shown on its menu bar.
	 */
	public void setLeftCommand(Command c) {
		super.setLeftCommand(c);
		this.toolbar.setLeftAction(c);
	}

	public void setRightCommand(Command c) {
		super.setRightCommand(c);
		this.toolbar.setRightAction(c);
	}

	/**
	 * The side soft keys are swapped when the handset's left soft key is not the screen's left
	 * soft key.
	 */
	final boolean isSwapped() {
		return Toolkit.getInstance().getSoftKeyCode() != Dispatcher.SOFT_KEY_LEFT;
	}

	/**
	 * Height of the menu bar at the bottom of the screen, 0 while it is not attached.
	 */
	final int getBottomBarHeight() {
		// Also returns 0 when the menu bar was never created.
		if (this.toolbar == null || this.toolbar.getParent() == null) {
			return 0;
		}
		return this.toolbar.getHeight();
	}
}
