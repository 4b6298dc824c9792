/*
 * Shows a modal dialog panel over the current screen and routes the chosen button back to a
 * listener. show saves the screen's command listener and takes it over, pauses the screen and
 * hands it the dialog. deactivate restores the listener, removes the dialog and resumes the
 * screen. A command reaching onCommand closes the dialog first and then goes on to the dialog's
 * listener, by default the screen current at show time. Dialogs without buttons also schedule
 * themselves on IncaTimer, and deactivate cancels that timer.
 */
package app.ui.layout;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.StringTable;
import app.screen.SkinRenderer;
import app.text.callback.Repaintable;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import java.util.Enumeration;
import java.util.Vector;

public class DialogScreen extends Panel implements Filter, CommandListener {

	    public static final Command cancelButton = new Command(StringTable.getString(2));
	    public static final Command okButton = new Command(StringTable.getString(0));
	    public static final Command upButton = new Command(StringTable.getString(25));
	    public static final Command downButton = new Command(StringTable.getString(24));

	    protected Component content;
	    protected Command primaryButton;
	    protected Command secondaryButton;
	    private CommandListener commandListener;
	    private boolean enabled = true;
	    private BaseScreen screen;
	    private Command pendingButton;
	    private CommandListener savedListener;
	    private Vector listeners;
	    public String buttonsStyle = "TMDialogButtons";
	    private int timeout;
	    private TimerNode timer;
	    private boolean nightMode = false;

	    public static DialogScreen create(String title, Command primaryButton, Command secondaryButton) {
	        DialogScreen dialog = new DialogScreen(title, primaryButton, secondaryButton);
	        DialogScreen result = dialog;
	        dialog.show();
	        return result;
	    }

	    public static DialogScreen createSimple(String text, boolean cancelable) {
	        DialogScreen dialog = new DialogScreen(text, cancelable);
	        dialog.show();
	        return dialog;
	    }

	    public DialogScreen(String text, Command primaryButton, Command secondaryButton) {
	        // Passing both buttons as null tells the renderer the text stands alone, and show
	        // later starts the close timer for such a dialog.
	        boolean noButtons = primaryButton == null && secondaryButton == null;
	        boolean textFlag = true;
	        init(SkinRenderer.getInstance().createDialogText(text, textFlag, noButtons), primaryButton, secondaryButton);
	    }

	    public DialogScreen(String text, boolean showOk) {
	        // In this constructor the cancel command is always the primary button, and the OK
	        // command becomes the secondary one only when showOk is true.
	        Command secondary = showOk ? okButton : null;
	        init(SkinRenderer.getInstance().createDialogText(text, true, false), cancelButton, secondary);
	    }

	    public DialogScreen(Component content, Command primaryButton, Command secondaryButton) {
	        init(content, primaryButton, secondaryButton);
	    }

	    private void init(Component content, Command primaryButton, Command secondaryButton) {
	    	// nightMode is still false from its field initializer here, so a newly built dialog
	    	// starts with the day style TMDialogContainer.
	    	applyDayNightStyle(!nightMode);
	        this.content = content;
	        this.primaryButton = primaryButton;
	        this.secondaryButton = secondaryButton;
	        // Default timeout, used only by dialogs without buttons; setTimeout with zero or less
	        // stops the automatic close.
	        timeout = 2000;
	    }

	    public final void show() {
	        ScreenStack.hideOverlay();
	        DialogScreen dialog = this;
	        screen = dialog.getScreen();
	        // The screen's current listener is kept so deactivate can put it back; until then the
	        // screen's commands come to this dialog.
	        savedListener = screen.getCommandListener();
	        screen.setActionListener((CommandListener) dialog);
	        // Without an explicit listener, the screen current at show time receives the forwarded
	        // commands; an earlier setCommandListener call takes precedence.
	        if (commandListener == null && ScreenStack.getCurrent() != null) {
	            BaseScreen current = ScreenStack.getCurrent();
	            DialogScreen sameDialog = dialog;
	            dialog.commandListener = current;
	        }
	        SkinRenderer.getInstance().decorateDialog(dialog, content, primaryButton, secondaryButton);
	        BaseScreen shownScreen = screen;
	        DialogScreen self = this;
	        // A night-style dialog leaves the covered screen non-interactive; a day-style one
	        // keeps it interactive.
	        screen.setInteractive(!nightMode);
	        screen.onPause();
	        screen.setDialog(this);
	        // dialogs without buttons close themselves after the timeout
	        if (primaryButton == null && secondaryButton == null && timeout > 0) {
	            timer = IncaTimer.schedule(1, this, timeout);
	        }
	    }

	    public final void refresh() {
	        show();
	    }

	    public final Dimension getPreferredSize() {
	        BaseScreen currentScreen = screen;
	        int preferredHeight = currentScreen.getPreferredHeight();
	        ConfigStore maxConfig = ConfigStore.getInstance();
	        String styleName = "TMDialog";
	        String maxKey = "marginMax";
	        int[] marginMax = maxConfig.getIntArrayProperty(styleName, maxKey);
	        ConfigStore minConfig = ConfigStore.getInstance();
	        String minStyleName = "TMDialog";
	        String minKey = "marginMin";
	        int[] marginMin = minConfig.getIntArrayProperty(minStyleName, minKey);
	        Dimension size = super.getPreferredSize();
	        // Width left after subtracting marginMin entries 2 and 3 from the screen width. With a
	        // screen width of 240 and both entries at 10, content wider than 220 gets a maximum
	        // width of 220 and is measured again after revalidation.
	        int maxWidth = screen.getScreenWidth() - marginMin[2] - marginMin[3];
	        if (size.getWidth() > maxWidth) {
	            setMaxWidth(maxWidth);
	            revalidate();
	            size = super.getPreferredSize();
	        }
	        // The renderer then fits the measured size into the screen using both margin arrays
	        // and the screen's preferred height.
	        return SkinRenderer.getInstance().clampBounds(screen.getScreenWidth(), screen.getScreenHeight(), size, preferredHeight, marginMax, marginMin);
	    }

	    public final void setCommandListener(CommandListener listener) {
	        commandListener = listener;
	    }

	    public void activate() {
	        // Only one dialog is the overlay at a time; the previous one runs its full deactivate
	        // before this one takes its place.
	        if (ScreenStack.overlay != null) {
	            ScreenStack.overlay.deactivate();
	        }
	        ScreenStack.overlay = this;
	        int eventType = 0;
	        fireEvent(eventType);
	    }

	    public void deactivate() {
	        IncaTimer.cancel(timer);
	        timer = null;
	        screen.setActionListener(savedListener);
	        ScreenStack.overlay = null;
	        screen.removeFromCenter(this);
	        screen.repaint();
	        screen.onResume();
	        int eventType = 1;
	        fireEvent(eventType);
	    }

	    public final void addDialogListener(Repaintable listener) {
	        if (listeners == null) {
	            listeners = new Vector();
	        }
	        listeners.addElement(listener);
	    }

	    /**
	     * Listeners are refreshed only for event type 1, sent by deactivate; the type 0 sent by
	     * activate reaches none of them, and with no listener added nothing runs.
	     */
	    private void fireEvent(int eventType) {
	        if (listeners == null) {
	            return;
	        }
	        Enumeration enumeration = listeners.elements();
	        while (enumeration.hasMoreElements()) {
	            Repaintable repaintable = (Repaintable) enumeration.nextElement();
	            if (eventType != 0 && eventType == 1) {
	                repaintable.refresh();
	            }
	        }
	    }

	    public void onCommand(CommandEvent commandEvent) {
	        if (commandEvent.isConsumed() || commandEvent.getCommand() == null) {
	            return;
	        }
	        pendingButton = commandEvent.getCommand();
	        // Deactivating before forwarding restores and resumes the screen, so the forwarded
	        // handler runs with the dialog already gone. Consumed events and events without a
	        // command leave the dialog open.
	        deactivate();
	        if (commandListener != null) {
	            commandListener.onCommand(commandEvent);
	        }
	    }

	    public final boolean isEnabled() {
	        return enabled;
	    }

	    public final void setTimeout(int timeout) {
	        this.timeout = timeout;
	    }

	    /** The dialog's day (true) or night style, that of the screen it covers (show hands it on). */
	    public final void setCancelable(boolean dayMode) {
	        applyDayNightStyle(dayMode);
	    }

	    public final boolean isAccepted(int keyCode) {
	        // Any key accepted through this filter closes the dialog, and false is returned for
	        // every key.
	        deactivate();
	        return false;
	    }

	    public final boolean onPointer(int x, int y) {
	        return true;
	    }

	    public final void setButton(Command button) {
	        screen.removeCommand(button);
	    }

	    public final BaseScreen getScreen() {
	        if (screen == null) {
	            // Bound lazily to the current screen; when none is current, a new CarouselScreen
	            // styled PopUpScreen is created to hold the dialog.
	            screen = ScreenStack.getCurrent();
	            if (screen == null) {
	                screen = new CarouselScreen(8);
	                screen.setStyleName("PopUpScreen");
	            }
	        }
	        return screen;
	    }

	    protected final void onVisible(boolean visible) {
	        if (visible) {
	            screen.updateComponent(this);
	        }

	        super.onVisible(visible);
	    }

	    public final void applyDayNightStyle(boolean dayMode) {
	        nightMode = !dayMode;
	        String styleName = "TMDialogContainer";
	        DialogScreen dialog = this;
	        if (nightMode) {
	        	setStyleName(new StringBuffer().append(styleName).append("Night").toString());
	        } else {
	        	setStyleName(styleName);
	        }
	    }

	    public final boolean isNightMode() {
	        return nightMode;
	    }

}
