package inca.app.gui.touch.screens.twitter;

import app.lookup.StringTable;

import app.ui.widget.h_2;
import app.ui.layout.aa;
import app.ui.h;
import app.ui.i;
import app.ui.layout.v;

import inca.app.logic.TwitterSignInController;
import inca.app.gui.touch.screens.navigation.SettingsLauncher;

/**
 * Screen for signing in to Twitter.
 */
 
public class TwitterSignInScreen extends app.ui.layout.BaseScreen
		implements b.b.a.d.a_2, inca.app.gui.common.validation.ValidationListener, inca.app.gui.common.twitter.TwitterSignInListener
{

	// attributes
	private b.b.a.h.b.b_2 body;
	private i usernameField;
	private i passwordField;
	private b.b.a.h.a.a_2 rememberBox;
	private TwitterSignInController controller;
	
	private String tweetDate;
	private String tweetUser;
	private String address;
	private String tweetText;
	private int action;
	private WaitIndication indication; // validate indication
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
		super(inca.app.MobileApp.instance, 569);
		
		addComponents();
	}
	
	/**
	* Add components to the screen
	*/
	private void addComponents() {
		
		// The orientation is read on every build and decides which of the two layouts below is
		// built.
		portrait = D();
		
		a(StringTable.get(677),new b.a.a.e_2(null,CMD_BACK));
		
		body = new b.b.a.h.b.b_2(new b.a.a.f.b_2(2), true);
		b(body);
		a_("TwitterScreen");
		body.a_("TwitterBodyContainer");
		body.t(true);
		body.n(true);
		body.b(true);
		body.r(false);
		
		h disclaimer;
		disclaimer = new h(StringTable.get(694));
		disclaimer.q(false);
		disclaimer.a_("TwitterSignInDisclaimerTextArea");
		disclaimer.d(6);
		body.h(disclaimer);
		
		// A new controller is made on every rebuild, including after orientation changes.
		controller = new TwitterSignInController(this);
		
		String usernameText = "";
		String passwordText ="";
		
		// On a rebuild the old fields still exist, so their entered text is copied into the new
		// fields and survives the orientation change.
		if(usernameField != null)
			usernameText = usernameField.c_8();
		if(passwordField != null)
			passwordText = passwordField.c_8();
		
		if(portrait) {
			// PORTRAIT mode
			
			h_2 userField;
			userField = new h_2(new b.a.a.f.b_2(2));
			userField.a_("TwitterSignInUsernameContainer");
			
			b.b.a.b.e_2 usernameLbl;
			usernameLbl = new b.b.a.b.e_2();
			usernameLbl.d(StringTable.get(665));
			usernameLbl.a_("TwitterBoldTextLabel");
			userField.h(usernameLbl);
			
			usernameField = new i(usernameText);
			usernameField.z(true);
			usernameField.w();
			userField.h(usernameField);				
			
			body.h(userField);
			
			h_2 passwField;
			passwField = new h_2(new b.a.a.f.b_2(2));
			passwField.a_("TwitterSignInPasswdContainer");
			
			b.b.a.b.e_2 passwordLbl;
			passwordLbl = new b.b.a.b.e_2();
			passwordLbl.d(StringTable.get(666));
			passwordLbl.a_("TwitterBoldTextLabel");
			passwField.h(passwordLbl);

			passwordField = new i(passwordText);
			passwordField.z(true);
			passwordField.w();
			passwField.h(passwordField);
								
			body.h(passwField);
			
			h_2 chckBoxContainer;
			chckBoxContainer = new h_2(new b.a.a.f.b_2(2));
			chckBoxContainer.a_("TwitterChckBoxContainer");
			
			rememberBox = new b.b.a.h.a.a_2("TwitterChkBox", 3);
			rememberBox.a(2,StringTable.get(667),1,1);
			rememberBox.v(true);
			chckBoxContainer.h(rememberBox);
			body.h(chckBoxContainer);

			h_2 signInBtnContainer;
			signInBtnContainer = new h_2(new b.a.a.f.b_2(1));
			signInBtnContainer.a_("TwitterBtnContainer");

			b.b.a.h.c_2 signInBtn;
			signInBtn = new b.b.a.h.c_2(new b.a.a.e_2(null, CMD_AUTHENTICATE), this, "TwitterSignInBtn");
			signInBtn.a(2, StringTable.get(675), 1, 4);
			signInBtnContainer.h(signInBtn);
			body.h(signInBtnContainer);
		}
		else {
			// LANDSCAPE mode
			
			h_2 userField;
			// Landscape puts each label and its field on one row (label west, field east), while
			// portrait stacks them.
			userField = new h_2(new b.a.a.f.a_2());
			userField.a_("TwitterSignInUsernameContainerLandscape");
			
			b.b.a.b.e_2 usernameLbl;
			usernameLbl = new b.b.a.b.e_2();
			usernameLbl.d(StringTable.get(665));
			usernameLbl.a_("TwitterBoldTextLabel");
			userField.a("West", usernameLbl);
			
			usernameField = new i(usernameText);
			usernameField.z(true);
			usernameField.w();
			usernameField.n(12);
			userField.a("East", usernameField);				
			
			body.h(userField);
			
			h_2 passwField;
			passwField = new h_2(new b.a.a.f.a_2());
			passwField.a_("TwitterSignInPasswdContainerLandscape");
			
			b.b.a.b.e_2 passwordLbl;
			passwordLbl = new b.b.a.b.e_2();
			passwordLbl.d(StringTable.get(666));
			passwordLbl.a_("TwitterBoldTextLabel");
			passwField.a("West", passwordLbl);

			passwordField = new i(passwordText);
			passwordField.z(true);
			passwordField.w();
			passwordField.n(12);
			passwField.a("East", passwordField);
								
			body.h(passwField);
			
			h_2 chckBoxContainer;
			chckBoxContainer = new h_2(new b.a.a.f.b_2(2));
			chckBoxContainer.a_("TwitterChckBoxContainer");
			
			rememberBox = new b.b.a.h.a.a_2("TwitterChkBox", 3);
			rememberBox.a(2,StringTable.get(667),1,1);
			rememberBox.v(true);
			chckBoxContainer.h(rememberBox);
			body.h(chckBoxContainer);

			h_2 signInBtnContainer;
			signInBtnContainer = new h_2(new b.a.a.f.b_2(1));
			signInBtnContainer.a_("TwitterBtnContainer");
			
			b.b.a.h.c_2 signInBtn;
			signInBtn = new b.b.a.h.c_2(new b.a.a.e_2(null, CMD_AUTHENTICATE), this, "TwitterSignInBtnLandscape");
			signInBtn.a(2, StringTable.get(675), 1, 4);
			signInBtnContainer.h(signInBtn);
			body.h(signInBtnContainer);
		}
		
}
	
	/**
	* Handles action performed events and 
	* acts based on the command send to 
	* this Screen
	*
	* @param ce is the CommandEvent sent 
	* to this screen
	*/
	public final void a(b.a.a.c.a_2 ce) 
	{
		if (ce.a_7()) 
			return;

		b.a.a.e_2 cmd = ce.a_5();
		int cmdCode = cmd.a_6();
		String username = "";
		String password = "";

		switch (cmdCode) 
		{
			case CMD_BACK:
				v.a(true);
				break;
				
			case CMD_AUTHENTICATE: // authenticate
				
				boolean saveData = false;
				
				username = usernameField.c_8();
				password = passwordField.c_8();		
				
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
				saveData = rememberBox.t_3();
				v.c_3();
				indication = new WaitIndication(application,StringTable.get(700));
				// The indication stays up until hideIndication is called. Each new indication
				// replaces the stored reference.
				indication.d_8();
				
				controller.signIn(username,password,saveData);
				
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
	 * that reports back to this screen
	 * 
	 * @param userName is the text of the dialog
	 * 
	 */
	public final void onRegistered(String userName)
	{
		aa regNotificationDialog;
		regNotificationDialog = new aa(userName,false);
		regNotificationDialog.d_8();
		regNotificationDialog.a((b.b.a.d.a_2)this);
	}
	
	/**
	* Shows a notification to the user
	* 
	* @param textId is the id of the notification text to be displayed.
	*/
	private static void showNotification(int textId)
	{
		inca.app.gui.common.twitter.NotificationDialog dialog;
		dialog = new inca.app.gui.common.twitter.NotificationDialog(textId,false,true);
		dialog.d_8();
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
		b.b.a.a_2 di = v.a(570);
		// Twitter is only selected when the screen with id 570 is a SettingsScreen.
		if(di instanceof inca.app.gui.touch.screens.settings.SettingsScreen)
			((inca.app.gui.touch.screens.settings.SettingsScreen)di).selectApplication(appId);
	}
	
	/**
	 * Called when the sign in was validated
	 */
	public final void onValidated() {
		
		v.c_3();
		// A second wait indication covers continueSignIn, after validation has succeeded.
		indication = new WaitIndication(application,StringTable.get(738));
		indication.d_8();
		controller.continueSignIn();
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
	public final void b_4() 
	{
		/** throw any old pending event(s) */
		v.a(true);
		
		// Action 1 opens the post screen with the date, user and address. Action 2 also passes the
		// stored tweet text. Any other value only clears pending events and opens nothing.
		if(action == 1) {
			TwitterPostScreen libtwitterscreen;
			libtwitterscreen = (TwitterPostScreen)application.getScreen(567);
			libtwitterscreen.setAction(1);
			// String.valueOf turns a null date or user into the text "null".
			libtwitterscreen.setTweetInfo(String.valueOf(tweetDate),String.valueOf(tweetUser));
			libtwitterscreen.setAddress(address);
			libtwitterscreen.f_();
		} else if(action == 2) {
			TwitterPostScreen libtwitterscreen;
			libtwitterscreen = (TwitterPostScreen)application.getScreen(567);
			libtwitterscreen.setAction(2);
			libtwitterscreen.setTweetInfo(String.valueOf(tweetDate),String.valueOf(tweetUser));
			libtwitterscreen.setTweetText(tweetText);
			libtwitterscreen.setAddress(address);
			libtwitterscreen.f_();
		}
	}
	
	/**
	 * Hides the wait indication, if shown.
	 */
	public final void hideIndication() {
		// Safe to call repeatedly; the reference is cleared so a second call does nothing.
		if(indication != null) {
			indication.z();
			indication = null;
		}
	}
	
	/**
	 * Handles all the tasks
	 * required when the
	 * orientation of the
	 * device is changed
	 */
	public final void h(int orientation, int width) 
	{
		super.h(orientation, width);
				
		// Portrait is updated before addComponents, which also reads it again.
		portrait = D();
        
		i(body);
		body.u();
		addComponents();
    }
}
