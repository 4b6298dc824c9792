package app.carousel;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;

import app.lookup.StringTable;

import app.screen.SkinRenderer;

import app.text.callback.PenStateListener;
import app.text.callback.TextVisitor;

import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.CarouselScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.Widget;

import app.ui.layout2.CycleToggleGroup;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animated;
import app.ui.widget.anim.Animation;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.Style;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Carousel of menu widgets.
 * 
 * The id of the selected widget is kept in a storage module under the
 * carousel's storage key, so that the selection can be restored from it.
 */
public final class Carousel extends LayersContainer
  implements Filter, CommandListener, TextVisitor {

  BaseScreen screen;
  // Listeners notified of carousel state changes and widget events.
  private Vector listeners;
  
  /**
   * Widgets shown by this carousel.
   */
  Widget[] items;
  
	/**
	 * The state handling the animation and the scrolling
	 */
	private CarouselBase state;

  private String storageKey;
  // Panels holding the current and the previous item components.
  Panel comps, prevComps;
  public int selectedIndex;
  public int focusIndex; //(not used)
  //The previous focused component of the screen.
  public Component previousFocus;
  public boolean busy;
  //The widget that is currently selected.
  private Widget selectedItem;

  private SyncStore storage;

  private int waitId;
  private TimerNode timer;

	private BorderedWidget keyHandler;
	public boolean isDay = true;

  /**
   * Presses on keyHandler only hide the carousel. Any other source's index goes to the state
   * first, and selectItem then reads state.currentIndex, so the state decides which item is
   * finally selected.
   */
  public void onCommand(CommandEvent event) {
    if (event.getSource() == keyHandler) {
      /**
       * If the bordered widget was pressed, hide the carousel
       */
      this.hideBanner(false);
      event.consume();
      return;
    }

    // An item's command carries its index (the event's source is the command).
    int itemIndex = event.getCommand().getId();
    this.state.setCurrent(itemIndex);
    selectItem(this.state.currentIndex);
    event.consume();
  }

  public Carousel(String storageKey, Hashtable[] config, 
      BaseScreen screen, Object opener, SyncStore storage) {
    super();
    this.storageKey = storageKey;
    this.storage = storage;
    /**
     * Create Widgets
     */
    Widget[] items = Widget.createWidgets(config, screen, opener);
		//Delay of the wait timer
		int waitTime = AnimationConfig.getAnimDuration("CarouselWait");
		// The wait delay comes from the "CarouselWait" animation duration; a duration of 0 means
		// restartWait never schedules the timer.
		this.init(screen, items, waitTime);
  }

  private void init(BaseScreen screen, Widget[] items, int waitTime) {
		setScrollable(false);

		String name = isDay ? "Carousel" : "CarouselNight";
		if (this.screen != null && !this.screen.isPortrait()) {
			this.setName(name + ".land");
		} else {
			this.setName(name + ".port");
		}
    // addListener creates the Vector lazily, so the state registered below is the first listener.
    listeners = null;
		waitId = waitTime;
		this.screen = screen;
		/**
		 * Disable component events of the Screen.
		 */	
		this.setActive(false);
		hide();

    if (items == null) {

      String msg = "The widgets array must contain at least 3 widgets";

      throw new IllegalArgumentException(msg);
    }
    
    setFocusable(true);
    setTouchable(true);
		// The state must exist before setItems, setEnabled and addListener run, because they call
		// createHandler, setItem and applyColorScheme on it.
		state = SkinRenderer.getInstance().createCarouselRenderer(this);
		// Listeners are cast to PenStateListener in notifyListeners and to TextVisitor in
		// dispatchEvent, so every listener must implement both.
		addListener(state);
		state.init();
    /**
     * keyHandler hides the carousel when it is pressed.
     */
    keyHandler = new BorderedWidget(StringTable.get(1));
    keyHandler.setStyleHandler(this);
    this.items = items;
    this.timer = new TimerNode(1);
    // comps is still null here, so setItems leaves prevComps null; addToCenter must follow
    // setItems because comps is only created there.
    setItems(items);
    addToCenter("Comps", this.comps);
  }

  protected String[] getPriorityNames() {
    return new String[]{"BG", "CompsPrev", "Comps"};
  }

  /**
   * Notifies all widgets that the transition has ended.
   */
  public void initLayers() {
    for(int i=0; i< items.length; i++) {
      items[i].onTransitionEnd();
    }
  }
  
  /**
   * Sets the delay of the wait timer.
   * 
   * @param c the delay, 0 disables the timer
   */
  public void setTimeout(int c) {
    this.waitId = c;
  }

  public void activate() {
    /**
     * Enable component events of the Screen.
     */
    this.setActive(true);
    show();
		//Save previous focus component.
		if (screen.getFocusedComponent() != this) {
			this.previousFocus = screen.getFocusedComponent();
		}
		screen.addCommand(this.keyHandler);

    // A null selection keeps the state's current index.
    scrollToItem(this.selectedItem);
    // setEnabled carries the day/night flag; calling it with isDay reapplies the color scheme,
    // item state and name, then relayouts.
    if (this.isDay) {
      this.setEnabled(true);
    } else {
			this.setEnabled(false);
    }
    
		screen.setActionListener((Animated)this);
		// Animation kind 0 is used on activation, 1 when hiding and 2 when replacing items.
		Animation anim = state.createAnim(AnimationConfig.getAnimDuration("CarouselEntry"),
				(byte) 0);
		anim.start();
    state.onDetach();
    onLayoutChanged(true);
    if (isFocused()) {
      screen.setFocus(this);
    }
  }
  
	public void hideBanner(boolean shouldExit) {
		// The wait timer is stopped in both branches.
		restartWait(false);

		if (shouldExit) {
			/** Ensure that prevComps is not displayed anymore */
			prevComps = null;

			canClose(); /** hides immediately */
			screen.updateComponent(this);
		} else {
			screen.setActionListener((Animated)this);
			Animation anim = state.createAnim(AnimationConfig.getAnimDuration("CarouselEntry"),
					(byte) 1);
			anim.start();
		}
	}

  /**
   * Deactivates the carousel and gives the focus back to the selected widget
   * or to the previously focused component.
   */
  public void canClose() {
    // Listeners receive finish() before the carousel deactivates.
    notifyListeners(2);
    
    /**
     * De-activate component events of the screen.
     */
    this.setActive(false);
    hide();
    this.screen.isFirstChild(this);

		// A modal selected widget keeps the focus; otherwise focus goes back only if the carousel
		// holds it, and previousFocus may be null if activate never saved one.
		if (selectedItem != null && selectedItem.isModal()) {
      screen.setFocus(selectedItem);
    } else if (screen.getFocusedComponent() == this) {
      //Restore previous focus component.
      screen.setFocus(this.previousFocus);
    }
    /** Ensure, that all pending animations are cancelled. */
    state.clearAnims();
  }

  /**
   * Enables or disable the wait-for-event timer.
   * 
   * @param restart
   *          true stars the timer, otherwise the timer will be stopped
   */
  final void restartWait(boolean restart) {
    this.screen.isFirstChild(this);

      // Any pending timer is cancelled first, so at most one is ever scheduled; this.timer is
      // always null when it is passed to schedule.
      if (this.timer != null) {
	      IncaTimer.cancel(this.timer);
        this.timer= null;
      }
      if (this.waitId != 0 && restart) {
        this.timer = IncaTimer.schedule(this.timer, this, this.waitId);
      }
  }

  /**
   * Replaces the widgets of the carousel and starts the replace animation.
   */
  public void replaceItems(Widget[] items) {
    // setItems turns the old panel into prevComps, which is re-added under "CompsPrev" so the old
    // and new panels both show during the kind-2 animation.
    setItems(items);
    state.setCurrent(0);
    state.selectIndex(0);
    
    this.removeComponent(this.prevComps);
    this.addToCenter("CompsPrev", this.prevComps);
    this.addToCenter("Comps", this.comps);
    screen.updateComponent(this);
    screen.setActionListener((Animated)this);
    
    Animation anim = state.createAnim(AnimationConfig.getAnimDuration("CarouselReplace"),
        (byte) 2);
    anim.start();
  }

  /**
   * Moves the focus by one step.
   * 
   * @param direction 1 or -1
   */
  private void moveFocus(int direction) {
    //Only disable key listener, if a step will really be executed.
    if (state.startMove(direction)) {
      screen.setActionListener((Animated)this);
    }
  }

  /**
   * Check, if an animation of the state is actually running.
   */
  public boolean update() {
		boolean needsDraw = state.updateAnims();
    return needsDraw;
  }

  public int getSelectedIndex() {
    // The value comes from the state's anchor offset, not from the selectedIndex field.
    return state.getAnchorOffset();
  }

  /** Informiert die Listener ueber die aktuellen Koordinaten der Position */
  final void notifyListeners(int event) {
    // Wenn keine Listener-Methoden, dann Methode verlassen
    if (this.listeners == null) {
      return;
    }

    int y = 0;

    // For example, content x 10, content y 20 and scroll offset 5 give 35.
    y = this.getContentX() + this.getContentY() + state.scrollOffset;

    PenStateListener listener;
    // The loop runs backwards so that a listener removing itself during its callback does not
    // cause another listener to be skipped. Event codes other than 0, 1 and 2 notify nobody.
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      listener = (PenStateListener)this.listeners.elementAt(i);
      // Listen-Methoden ueber das Setzen der Koordinaten benachrichtigen
      if (event == 0) {
        listener.setDepth(y);
      } else if (event == 1) {
        listener.begin();
      } else if (event == 2) {
        listener.finish();
      }
    }
  }

  /**
   * @return the array of widgets of the carousel.
   */
  public Widget[] getItems() {
    return this.items;
  }

  private void setItems(Widget[] items) {
    // The old panel becomes prevComps before the new one is created.
    this.prevComps = this.comps;
    this.comps = state.createHandler();
    //remove listener from old items
    for (int i = 0; this.items != null && i < this.items.length; i++) {
      this.items[i].removeListener(this);
    }
    this.items = items;
    state.setItem(-1, null);
    for (int i = 0; i < this.items.length; i++) {
      this.items[i].addListener((TextVisitor)this);
			this.items[i].setActionHandler(this);
			Component ctr = SkinRenderer.getInstance().createCarouselItem(this, items[i],
					items[i].getNormalImage(), items[i].getSelectedImage(), i, isDay);
			state.setItem(i, ctr);
      this.comps.addComponent(ctr);
    }
    // Reapplies the current day/night scheme to the new items.
    setEnabled(isDay);
    screen.updateComponent(this);
  }

  /**
   * Is called from onCommand or from onTimerCancelled, if the user tries to
   * select a widget. Selecting the already selected widget deselects it.
   * 
   * @param indx
   *          index of the selected item
   */
  private void selectItem(int indx) {
    this.restartWait(false);

    // Selecting the selected widget again deselects it, hides the carousel and clears the stored
    // id.
    if (this.items[indx] == this.selectedItem) {
			/*
			 * The widget is already selected: deselect it and hide the carousel.
			 */
			this.selectedItem = null;
			screen.setWidget((Widget) null);
			this.hideBanner(false);
			this.storage.remove(this.storageKey);
		} else if (!this.items[indx].startSelection(this)) {
			setWidget(this.items[indx]);
		} else {
			/**
			 * The widget handles the selection itself; ignore further input
			 * until then.
			 */
			this.busy= true;
		}
  }

  public void onRefresh() {
    String key = this.storage.get(this.storageKey);
    // A missing or empty stored id leaves the selection unchanged, and so does an id that matches
    // no widget. The first widget with a matching id wins.
    if (key == null || key.length() <= 0) {
      return;
    }
    Widget newValue = null;

    for (int i = 0; newValue == null && i < this.items.length; i++) {
      if (key.equals(this.items[i].getWidgetId())) {
        newValue = this.items[i];
      }
    }
    if (newValue == null) {
      return;
    }

    if (newValue != this.selectedItem) {
			scrollToItem(newValue);
			screen.replaceWidget(newValue, false);
			newValue.onTransitionStart();
		} else {
			newValue.onTransitionStart();
		}
	}

	/*
	 * Sets the given widget as the selected one and stores its id.
	 */
  public void setWidget(Widget w) {
		/**
		 * As soon as another widget is opened, the carousel is hidden.
		 */
    if (w != this.selectedItem && w.visible) {
      this.hideBanner(false);
    }
    if (w.isFocusable()) {
      this.selectedItem = w;
      screen.setWidget(w);

      // A widget without an id leaves the previously stored id in place.
      if (w.getWidgetId() != null) {
        this.storage.put(this.storageKey, w.getWidgetId());
      }
      this.selectedItem.onTransitionStart();
    }
  }

  /**
   * Moves the focus on the left and right keys.
   */
  public void dispatchKeyReleased(int keycode) {
    if (!this.state.isAnimating() && !this.busy) {
      // Left moves by +1 and right by -1. Keys are ignored while animating or busy.
      if (BaseScreen.ORIENT_LEFT == keycode) {
        moveFocus(1);
      } else if (BaseScreen.ORIENT_RIGHT == keycode) {
        moveFocus(-1);
      }
    }
  }

  /**
   * Selects the current item on the center key.
   */
  public void onTimerCancelled(int key) {
    if (!this.state.isAnimating() && !this.busy) {
      if (BaseScreen.ORIENT_CENTER == key) {
        selectItem(this.state.currentIndex);
      }
    }
  }

  protected Dimension calcPreferredSize() {
		return state.preferredLayoutSize(this);
	}
  
  
	// ---------------------------------------------------------------------------
	// Callback and Listener Methods
	// ---------------------------------------------------------------------------
	/**
	 * Add a listener that implements the PenStateListener interface. The methods
	 * will be invoked to propagate state changes within the Carousel
	 * 
	 * @see PenStateListener
	 * @param listener
	 */
	public void addListener(PenStateListener listener) {
    // Duplicates are not checked, so a listener added twice is notified twice; removeElement drops
    // only one occurrence.
    if (this.listeners == null) {
      this.listeners = new Vector();
    }
    this.listeners.addElement(listener);
	}

	/**
	 * Remove a listener that implements the PenStateListener interface
	 * 
	 * @see PenStateListener
	 * @param listener
	 */
	public void removeListener(PenStateListener listener) {
		if (this.listeners == null || listener == null ) {
			return;
		}
		this.listeners.removeElement(listener);
	}

  /**
   * This method is called by the widget.
   * 
   * @param w
   */
	public void visit(Widget w) {
		
		selectedItem = null;
		if (w != selectedItem) {
			this.storage.remove(this.storageKey);
		}
		/** Notify listeners of tap widget event. */
		dispatchEvent(w, 2);
	}

	/** Inform listeners of enter events for the widget. */
  public void enter(Widget w) {
    dispatchEvent(w, 0);
  }

	/** Inform listeners of leave events for the widget. */
  public void exit(Widget w) {
    dispatchEvent(w, 1);
  }

  public boolean isAccepted(int param) {
		// Always returns false. While shown and idle, the call hides the carousel as a side
		// effect.
		if (isShown() && !state.isAnimating()) {
			this.hideBanner(false);
		}
    return false;
  }

  public void setEnabled(boolean v) {
		// The flag means day (true) or night (false). The ".land" suffix is used only when a
		// screen is known and it is in landscape.
		this.isDay = v;
    /**
     * Propagate night / day to carousel components
     */
		state.applyColorScheme(this.isDay);
    for(int i = 0; i < this.items.length; i++) {
      items[i].setPressed(this.isDay);
    }

		String name = this.isDay ? "Carousel" : "CarouselNight";
		if (this.screen != null && !this.screen.isPortrait()) {
			this.setName(name + ".land");
		} else {
			this.setName(name + ".port");
		}
    
		relayout();
  }

  public void refreshWidgets() {
    for (int i = 0; i < this.items.length; i++) {
      items[i].onDetach();
    }
  }

	public void forwardData(Object opener) {
		for (int i = 0; i < items.length; i++) {
			items[i].onData(opener);
		}
	}

  /**
   * Scrolls to the given item.
   * @param item An item that will be scrolled to. May also be null meaning no scrolling)
   */
  private void scrollToItem(Widget item) {
    // Items are matched by identity; with no match, including null, the current index is selected
    // again.
    int newIndex = this.state.currentIndex;
    for(int i = 0, n = this.items.length; i < n; i++) {
      if(item == this.items[i]) {
        newIndex = i;
        break;
      }
    }
    this.state.selectIndex(newIndex);
  }
  
  protected void onLayoutChanged(boolean screenChanged) {
    if(screenChanged) {
      this.screen.updateComponent(this);
    }
    super.onLayoutChanged(screenChanged);
  }

	public void resetItems(Widget[] items) {
		// comps is cleared first, so setItems leaves prevComps null: unlike replaceItems, no old
		// panel is kept and nothing is animated.
		this.removeComponent(this.comps);
		this.comps = null;
		setItems(items);
    state.setCurrent(0);
		this.addToCenter("Comps", this.comps);
	}
  private void dispatchEvent(Widget w, int event) {
    if (listeners == null) {
      return;
    }

    Enumeration e = this.listeners.elements();
    TextVisitor refreshable;
    while (e.hasMoreElements()) {
      refreshable = (TextVisitor)e.nextElement();
      if (event == 0) {
        refreshable.enter(w);
      } else if (event == 1) {
        refreshable.exit(w);
      } else if (event == 2) {
        refreshable.visit(w);
      }
    }
  }

  public void setSelected(Widget widget) {
    this.selectedItem= widget;
  }


  public void draw(Surface g) {
		refreshLayout();
    super.draw(g);
    // The label is painted after super.draw, for the animation's target item.
    Component selComp = this.comps.getComponent(this.state.targetIndex);
		SkinRenderer.getInstance().paintCarouselLabel(g, selComp);
  }
  
  public void resize(int width, int height) {
    int itemsWidth;
    if (screen.isPortrait()) {
      // Width is scaled by height / preferred height, e.g. 300 * 60 / 40 = 450. Integer division
      // truncates, and a zero divisor throws.
      itemsWidth= this.comps.getWidth() * this.comps.getHeight()
                        / this.comps.getPreferredSize().getHeight();
      this.comps.setWidth(itemsWidth);
      this.comps.setHeight(0);
    } else {
      // For example, measured height 100 * preferred 40 / height 50 = 80.
      itemsWidth= this.comps.getMeasuredHeight()
                        * this.comps.getPreferredSize().getHeight() / this.comps.getHeight();
      this.comps.setHeight(itemsWidth);
      this.comps.setWidth(0);
    }
		String name = this.isDay ? "Carousel" : "CarouselNight";
		boolean onPortrait = screen.isPortrait();
		if (this.screen != null && !onPortrait) {
			this.setName(name + ".land");
		} else {
			this.setName(name + ".port");
		}
		
		// screen must be a CarouselScreen, and in landscape its opener must be a CycleToggleGroup.
		Component opener = ((CarouselScreen)screen).opener;
		int columns;
		if (onPortrait) {
			columns = opener.getHeight();
		} else {
			CycleToggleGroup c2g = (CycleToggleGroup)opener;
			columns = c2g.getPreferredSize().getHeight();
		}
		Style style = this.comps.getStyle();
		// In portrait cell 3 gets the size and cell 2 gets 0; in landscape the two are swapped.
		style.setPadding(onPortrait ? 3 : 2, columns);
		style.setPadding(!onPortrait ? 3 : 2, 0);
    
    SkinRenderer.getInstance().onItemSelected(this, state.background,
        width, height);
		state.onAttach();
  }
  
	public void hide() {
		// The timer stops before hiding and starts only after showing.
		restartWait(false); /** deactivate timer */
		super.hide();
	}
	
	public void show() {
		super.show();
		restartWait(true);
	}

  public Component findTarget(int _x, int _y) {
    Component target = super.findTarget(_x, _y);
    // While animating, every hit goes to the carousel itself so children get no input; a miss
    // stays null.
    if (this.state.isAnimating()) {
      return target != null ? this : null;
    }
    return target;
  }
  
  public boolean isFloating() {
    return state.isAnimating();
  }
}
