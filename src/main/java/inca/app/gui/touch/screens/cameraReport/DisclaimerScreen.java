/*
 * Touch screen 571 that show fills with a title, a text area that cannot take focus inside a
 * scroll container in the centre, and a row of two buttons for the given commands at the bottom.
 * The buttons share the width evenly and are resized on every updateSize. Commands the base screen
 * leaves unconsumed are passed on to the screen's command listener.
 */
package inca.app.gui.touch.screens.cameraReport;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BaseScreen;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;

/** Screen showing a scrollable text with two command buttons. */
public class DisclaimerScreen extends TouchScreen {

  private Panel buttonsPane = null;
  /** The scroll view around the text; it takes the up and down keys. */
  private TouchContainer keyHandler;

  public DisclaimerScreen() {
    super(PolarisApp.instance, 571);
    setName("DisclaimerScreen");
  }

  /**
   * show must run before updateSize or consumesKey, since it creates the button pane and the key
   * handler they use.
   */
  public final void show(String title, String text, Command okCommand,
                                              Command cancelCommand, 
                                              boolean isTorchy) {

    setTitle(title, false);
    // Clears any focused command before the new content is built.
    setFocusComponent((Command) null);
    Panel contentPane;
    TextArea textArea;

    contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    textArea = new TextArea(text);
    textArea.setName("DisclaimerTextArea");
    textArea.setFocusEnabled(false);

    // Both focus links point back to the text area itself, so focus moves do not leave it.
    textArea.setNextFocus( textArea );
    textArea.setPreviousFocus( textArea );

    TouchContainer container = new TouchContainer(textArea, true);

    contentPane.add("Center", container);
    keyHandler = container;

    createButtons(okCommand , cancelCommand);

    textArea.setHighlight(true);
    contentPane.invalidate();
    setFocus(container);
    super.onAttach();
  }

  /**
   * Each command gets one button labelled with its command label. setName here renames the screen
   * itself, not the pane.
   */
  private void createButtons(Command okCommand, Command cancelCommand) {
    Command cmd1 = okCommand;
    DirectionalItem button1 = null, button2 = null;

    buttonsPane = new Panel( new FlowLayout(FlowLayout.X_AXIS) );
    buttonsPane.setName("DisclaimerButtonsPane");
    setName("DisclaimerScreenBG");

    button1 = new DirectionalItem( cmd1, this,"DisclaimerScreenBtn");
    button1.addItem( 2, cmd1.getLabel(), 1 );
    buttonsPane.add(button1);
    cmd1 = cancelCommand;
    button2 = new DirectionalItem( cmd1, this, "DisclaimerScreenBtn");
    button2.addItem( 2, cmd1.getLabel(), 1 );
    buttonsPane.add(button2);
    layoutButtons( getPreferredWidth() );
    getContentPane().add("South", buttonsPane);
  }

  public final void onCommand(CommandEvent event) {
    super.onCommand(event);
    if (event.isConsumed())
      return;
    CommandListener commandListener = getCommandListener();
    if (commandListener != null)
      commandListener.onCommand(event);
  }

  private TouchContainer getKeyHandler() {
    return keyHandler;
  }

  /**
   * For the two orientation key codes, focus moves to the scroll container before the base screen
   * handles the key.
   */
  public final boolean consumesKey(int keyCode) {
    if (keyCode == BaseScreen.ORIENT_BOTTOM || keyCode == BaseScreen.ORIENT_TOP) {
      getKeyHandler().setFocus();
    }
    return super.consumesKey(keyCode);
  }

  /**
   * Button widths are recomputed from the new width before the content pane lays out again.
   */
  public final void updateSize( int width, int height ) {
    super.updateSize(width, height);
    layoutButtons(width);
    getContentPane().layout();
  }

  /**
   * Each button gets the width minus the pane's margins 1 and 3 and minus every button's paddings
   * 1 and 3, divided by the button count. For example, width 320, margins of 10 and two buttons
   * with paddings of 5: (320 - 20 - 20) / 2 = 140.
   */
  private void layoutButtons( int width ) {
    int numButtons = buttonsPane.getChildCount();
    // first, begin with all width
    int buttonWidth = width - (buttonsPane.getStyle().getMargin(1)
                        + buttonsPane.getStyle().getMargin(3));
    // now subtract the padding of each button
    for( int i = 0 ; i < numButtons ; ++i ) {
      buttonWidth -= ( buttonsPane.getChild(i).getStyle().getPadding(1)
          + buttonsPane.getChild(i).getStyle().getPadding(3) );
    }
    for( int i = 0 ; i < numButtons ; ++i ) {
      buttonsPane.getChild(i).setWidth( buttonWidth/ numButtons );
    }
  }

}
