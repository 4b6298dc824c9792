package inca.app.gui.touch.screens.twitter;

import app.lookup.StringTable;

import app.ui.widget.Panel;
import app.ui.layout.DialogScreen;
import app.ui.TextArea;
import app.ui.ModeTextField;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.Drawable;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout2.DirectionalItem;
import app.ui.list.widget.ToggleItem;
import inca.app.gui.touch.screens.TouchScreen;
import ui.touch.TouchContainer;

import inca.app.flow.TwitterSignInHandler;
import inca.app.gui.touch.screens.navigation.SettingsLauncher;

/**
 * Screen for signing in to Twitter.
 */
 
public class TwitterSignInScreen extends TouchScreen
		implements CommandListener, inca.app.gui.common.validation.ValidationListener, inca.app.gui.view.TextOutput, inca.app.gui.callback.Action
{

	// attributes
	private TouchContainer body;
	private ModeTextField usernameField;
	private ModeTextField passwordField;
	private ToggleItem rememberBox;
	private TwitterSignInHandler controller;
	
	private String tweetDate;
	private String tweetUser;
	private String address;
	private String tweetText;
	private int action;
	private TwitterWaitDialog indication; // validate indication
	private boolean portrait;
	
	
	// actions
	private static final int CMD_BACK = 1007;
	private static final int CMD_AUTHENTICATE = 1008;  // authenticate
	private static final int CMD_SETTINGS = 1009;  // to Settings screen

	/**
	 * Constructor
	 */
	public TwitterSignInScreen() 
	{
		super(inca.app.PolarisApp.instance, 569);
		
		addComponents();
	}
	
	/**
	* Add components to the screen
	*/
	private void addComponents() {
		
		// The orientation is read on every build and decides which of the two layouts below is
		// built.
		portrait = isPortrait();
		
		addBackButton(StringTable.get(677),new Command(null,CMD_BACK));
		
		body = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
		addComponent(body);
		setName("TwitterScreen");
		body.setName("TwitterBodyContainer");
		body.setTouchable(true);
		body.setCyclic(true);
		body.setScrollable(true);
		body.setAutoScroll(false);
		
		TextArea disclaimer;
		disclaimer = new TextArea(StringTable.get(694));
		disclaimer.setFocusEnabled(false);
		disclaimer.setName("TwitterSignInDisclaimerTextArea");
		disclaimer.setAlignment(6);
		body.addComponent(disclaimer);
		
		// A new controller is made on every rebuild, including after orientation changes.
		controller = new TwitterSignInHandler(this);
		
		String usernameText = "";
		String passwordText ="";
		
		// On a rebuild the old fields still exist, so their entered text is copied into the new
		// fields and survives the orientation change.
		if(usernameField != null)
			usernameText = usernameField.getText();
		if(passwordField != null)
			passwordText = passwordField.getText();
		boolean rememberChecked = rememberBox == null || rememberBox.isSelected();
		
		if(portrait) {
			// PORTRAIT mode
			
			Panel userField;
			userField = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
			userField.setName("TwitterSignInUsernameContainer");
			
			Drawable usernameLbl;
			usernameLbl = new Drawable();
			usernameLbl.setText(StringTable.get(665));
			usernameLbl.setName("TwitterBoldTextLabel");
			userField.addComponent(usernameLbl);
			
			usernameField = new ModeTextField(usernameText);
			usernameField.resetCursor(true);
			usernameField.clearPendingReset();
			userField.addComponent(usernameField);				
			
			body.addComponent(userField);
			
			Panel passwField;
			passwField = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
			passwField.setName("TwitterSignInPasswdContainer");
			
			Drawable passwordLbl;
			passwordLbl = new Drawable();
			passwordLbl.setText(StringTable.get(666));
			passwordLbl.setName("TwitterBoldTextLabel");
			passwField.addComponent(passwordLbl);

			passwordField = new ModeTextField(passwordText);
			passwordField.resetCursor(true);
			passwordField.clearPendingReset();
			passwField.addComponent(passwordField);
								
			body.addComponent(passwField);
			
			Panel chckBoxContainer;
			chckBoxContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
			chckBoxContainer.setName("TwitterChckBoxContainer");
			
			rememberBox = new ToggleItem("TwitterChkBox", 3);
			rememberBox.addSizedItem(2,StringTable.get(667),1,1);
			rememberBox.setChecked(true);
			chckBoxContainer.addComponent(rememberBox);
			body.addComponent(chckBoxContainer);

			Panel signInBtnContainer;
			signInBtnContainer = new Panel(new FlowLayout(FlowLayout.X_AXIS));
			signInBtnContainer.setName("TwitterBtnContainer");

			DirectionalItem signInBtn;
			signInBtn = new DirectionalItem(new Command(null, CMD_AUTHENTICATE), this, "TwitterSignInBtn");
			signInBtn.addSizedItem(2, StringTable.get(675), 1, 4);
			signInBtnContainer.addComponent(signInBtn);
			body.addComponent(signInBtnContainer);
		}
		else {
			// LANDSCAPE mode
			
			Panel userField;
			// Landscape puts each label and its field on one row (label west, field east), while
			// portrait stacks them.
			userField = new Panel(new BorderLayout());
			userField.setName("TwitterSignInUsernameContainerLandscape");
			
			Drawable usernameLbl;
			usernameLbl = new Drawable();
			usernameLbl.setText(StringTable.get(665));
			usernameLbl.setName("TwitterBoldTextLabel");
			userField.add("West", usernameLbl);
			
			usernameField = new ModeTextField(usernameText);
			usernameField.resetCursor(true);
			usernameField.clearPendingReset();
			usernameField.setColumns(12);
			userField.add("East", usernameField);				
			
			body.addComponent(userField);
			
			Panel passwField;
			passwField = new Panel(new BorderLayout());
			passwField.setName("TwitterSignInPasswdContainerLandscape");
			
			Drawable passwordLbl;
			passwordLbl = new Drawable();
			passwordLbl.setText(StringTable.get(666));
			passwordLbl.setName("TwitterBoldTextLabel");
			passwField.add("West", passwordLbl);

			passwordField = new ModeTextField(passwordText);
			passwordField.resetCursor(true);
			passwordField.clearPendingReset();
			passwordField.setColumns(12);
			passwField.add("East", passwordField);
								
			body.addComponent(passwField);
			
			Panel chckBoxContainer;
			chckBoxContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
			chckBoxContainer.setName("TwitterChckBoxContainer");
			
			rememberBox = new ToggleItem("TwitterChkBox", 3);
			rememberBox.addSizedItem(2,StringTable.get(667),1,1);
			rememberBox.setChecked(true);
			chckBoxContainer.addComponent(rememberBox);
			body.addComponent(chckBoxContainer);

			Panel signInBtnContainer;
			signInBtnContainer = new Panel(new FlowLayout(FlowLayout.X_AXIS));
			signInBtnContainer.setName("TwitterBtnContainer");
			
			DirectionalItem signInBtn;
			signInBtn = new DirectionalItem(new Command(null, CMD_AUTHENTICATE), this, "TwitterSignInBtnLandscape");
			signInBtn.addSizedItem(2, StringTable.get(675), 1, 4);
			signInBtnContainer.addComponent(signInBtn);
			body.addComponent(signInBtnContainer);
		}
		rememberBox.setChecked(rememberChecked);
		
}
	
	/**
	* Handles action performed events and 
	* acts based on the command send to 
	* this Screen
	*
	* @param ce is the CommandEvent sent 
	* to this screen
	*/
	public final void onCommand(CommandEvent ce) 
	{
		if (ce.isConsumed()) 
			return;

		Command cmd = ce.getCommand();
		int cmdCode = cmd.getId();
		String username = "";
		String password = "";

		switch (cmdCode) 
		{
			case CMD_BACK:
				ScreenStack.popScreen(true);
				break;
				
			case CMD_AUTHENTICATE: // authenticate
				
				boolean saveData = false;
				
				username = usernameField.getText();
				password = passwordField.getText();		
				
				// Empty input shows a notification and stops before any wait indication or sign-in
				// call. Only the exact empty string counts, so spaces pass.
				if (username.equals("")) {
					showNotification(24);
					break;
				}
				
				if (password.equals("")) {
					showNotification(25);
					break;
				}
					
				// The remember checkbox decides whether the controller is asked to save the
				// entered data.
				saveData = rememberBox.isSelected();
				ScreenStack.hideOverlay();
				indication = new TwitterWaitDialog(app,StringTable.get(700));
				// The indication stays up until hideIndication is called. Each new indication
				// replaces the stored reference.
				indication.show();
				
				controller.login(username,password,saveData);
				
				break;
				
			case CMD_SETTINGS:
				((SettingsLauncher) null).open(this);
				break;
				   
			default:
				break;
		}
	}
		
	/**
	 * Shows the given text in a dialog
	 * that reports back to this screen,
	 * after the profiles screen shows the new state
	 * 
	 * @param userName is the text of the dialog
	 * 
	 */
	public final void appendText(String userName)
	{
		onAlert(userName);
		DialogScreen regNotificationDialog;
		regNotificationDialog = new DialogScreen(userName,false);
		regNotificationDialog.show();
		regNotificationDialog.addDialogListener(this);
	}
	
	/**
	* Shows a notification to the user
	* 
	* @param textId is the id of the notification text to be displayed.
	*/
	private static void showNotification(int textId)
	{
		inca.app.gui.view.MessageItem dialog;
		dialog = new inca.app.gui.view.MessageItem(textId,false,true);
		dialog.show();
	}
	
	/**
	 * Selects Twitter on the settings
	 * screen if that screen is shown
	 * 
	 * @param message is the alert message
	 */
	public final void onAlert(String message) {
		
		String appId = "twitter";
		// Upper-cases the first letter and appends a space, e.g. "twitter" becomes "Twitter ".
		String appName = appId.substring(0, 1).toUpperCase() + appId.substring(1);
		appName = appName + " "; 
		message = appName + message;
		BaseScreen di = ScreenStack.findById(570);
		// Twitter is only selected when the screen with id 570 is a SettingsScreen.
		if(di instanceof inca.app.gui.touch.screens.profiles.MyProfilesScreen)
			((inca.app.gui.touch.screens.profiles.MyProfilesScreen)di).selectApplication(appId);
	}
	
	/**
	 * Signs out: the profile is marked signed out and the profiles screen shows it so.
	 */
	public final void run() {
		inca.app.flow.SocialNetsHandler.setNetEnabled("twitter", false);
		onAlert(StringTable.get(683));
	}

	/**
	 * Called when the sign in was validated
	 */
	public final void onValidated() {
		
		ScreenStack.hideOverlay();
		// A second wait indication covers continueSignIn, after validation has succeeded.
		indication = new TwitterWaitDialog(app,StringTable.get(738));
		indication.show();
		controller.requestProfile();
	}
	
	/**
	 * Sets the tweet details that are passed
	 * on when this screen is left
	 * 
	 * @param date is the date of the Tweet
	 * @param user is the username of the Tweet
	 */
	public final void setTweetInfo(String date, String user) 
	{
		tweetDate = date;
		tweetUser = user;
	}
		
	/**
	 * Sets the address that is passed
	 * on when this screen is left
	 * 
	 * @param time is the address
	 */
	public final void setAddress(String time) 
	{
		address = time;
	}
	
	/**
	 * Sets the tweet text that is passed
	 * on when this screen is left
	 * 
	 * @param tweetText is the text of the Tweet
	 */
	public final void setTweetText(String tweetText) 
	{
		this.tweetText = tweetText;
	}
	
	/**
	 * Sets the action that should be taken 
	 * when this screen is left
	 * 
	 * @param what is the identifier of the action,
	 *        1 or 2
	 */
	public final void setAction(int what) 
	{
		action = what;
	}
	
	/**
	 * Leaves this screen and shows the
	 * tweet screen for the stored action
	 */
	public final void refresh() 
	{
		/** throw any old pending event(s) */
		ScreenStack.popScreen(true);
		
		// Action 1 opens the post screen with the date, user and address. Action 2 also passes the
		// stored tweet text. Any other value only clears pending events and opens nothing.
		if(action == 1) {
			TwitterPostScreen libtwitterscreen;
			libtwitterscreen = (TwitterPostScreen)app.getScreen(567);
			libtwitterscreen.setMode(1);
			// String.valueOf turns a null date or user into the text "null".
			libtwitterscreen.setLocation(String.valueOf(tweetDate),String.valueOf(tweetUser));
			libtwitterscreen.setAddress(address);
			libtwitterscreen.show();
		} else if(action == 2) {
			TwitterPostScreen libtwitterscreen;
			libtwitterscreen = (TwitterPostScreen)app.getScreen(567);
			libtwitterscreen.setMode(2);
			libtwitterscreen.setLocation(String.valueOf(tweetDate),String.valueOf(tweetUser));
			libtwitterscreen.setReplyTarget(tweetText);
			libtwitterscreen.setAddress(address);
			libtwitterscreen.show();
		}
	}
	
	/**
	 * Hides the wait indication, if shown.
	 */
	public final void flush() {
		// Safe to call repeatedly; the reference is cleared so a second call does nothing.
		if(indication != null) {
			indication.deactivate();
			indication = null;
		}
	}
	
	/**
	 * Handles all the tasks
	 * required when the
	 * orientation of the
	 * device is changed
	 */
	public final void updateSize(int orientation, int width) 
	{
		super.updateSize(orientation, width);
				
		// Portrait is updated before addComponents, which also reads it again.
		portrait = isPortrait();
        
		removeComponent(body);
		body.removeAll();
		addComponents();
    }
}
