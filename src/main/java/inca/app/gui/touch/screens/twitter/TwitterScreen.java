package inca.app.gui.touch.screens.twitter;

import app.route.RouteItem;
import app.lookup.StringTable;
import app.net.RequestDispatcher;

import app.ui.widget.Panel;
import app.ui.widget.Drawable;
import app.ui.TextArea;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.list.widget.VirtualListPanel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.model.ItemModel;
import app.ui.layout2.DirectionalItem;
import inca.app.gui.touch.screens.TouchScreen;
import ui.touch.TouchContainer;

import inca.app.flow.TwitterProfileHandler;
import inca.app.resources.AppConfigProvider;

import java.util.Vector;

/**
 * The tweets shown here arrive through parseReply and showTweets; while shown, the screen is
 * registered on its list model (see S and R).
 */
public class TwitterScreen extends TouchScreen implements ActionHandler, inca.app.gui.view.Container {
	public VirtualListPanel tweetList;
	
	// attributes
	private Vector tweets;
	private TextArea noTweetsLabel;
	private TextArea addressLabel;
	private ItemModel listModel;
	private TouchContainer body;
	private TwitterProfileHandler controller = new TwitterProfileHandler(this);
	private Drawable beTheFirstLabel;
	private int maxResults;

	// actions
	private static final int CMD_BACK = 1007;
	private static final int CMD_SHOW_TWEETS = 1008; // show tweets

	/**
	 * Constructor
	 */
	public TwitterScreen() 
	{
		super(inca.app.PolarisApp.instance, 568);
		
		// Only the back command is registered. The show-tweets command comes from the button added
		// by showTweets when there are no tweets.
		addBackButton(StringTable.get(695),new Command(null,CMD_BACK));
		
		addComponents();
	}
	
	/**
	 * Adds the components that will
	 * be used to display this screen
	 */
	private void addComponents() 
	{
		body = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
		addComponent(body);
		setName("TwitterScreen");
		body.setName("TwitterBodyContainer");
		body.setTouchable(true);
		body.setCyclic(true);
		body.setScrollable(true);
		body.setAutoScroll(false);	
		
		Panel tacField;
		tacField = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
		String address = "";
		// addressLabel is only non-null when the screen is rebuilt after an orientation change, so
		// the address text already shown carries over to the new label.
		if(addressLabel != null)
			address = addressLabel.getText();
		addressLabel = new TextArea(StringTable.expand(address));
		addressLabel.setName("TwitterLocTweetsAddressTextLabel");
		addressLabel.setAlignment(6);
		tacField.addComponent(addressLabel);
		Drawable u1;
		u1 = new Drawable(StringTable.get(733));
		u1.setName("TwitterListRangeText");
		u1.setAlignment(Drawable.CENTER);
		tacField.addComponent(u1);
		body.addComponent(tacField);
		
		// Each rebuild starts with a new, empty list model; the tweets already read stay.
		if(tweets == null) tweets = new Vector();
		listModel = new ItemModel();
		tweetList = new VirtualListPanel();
		tweetList.setSelectedIndex(0);
		tweetList.setName("TwitterTweetList");
		tweetList.setModel(listModel);
		
		noTweetsLabel = new TextArea(StringTable.get(688));
		noTweetsLabel.setFocusEnabled(false); 
		noTweetsLabel.setLines(4);
		noTweetsLabel.setName("TwitterNoTweetsFound");
		noTweetsLabel.setAlignment(6);
		
		beTheFirstLabel = new Drawable(StringTable.get(735));
		beTheFirstLabel.setAlignment(Drawable.CENTER);
		beTheFirstLabel.setName("TwitterBeTheFirstLabel");
		
		// Caps how many tweets go into the list model; it is read again on every rebuild.
		maxResults = AppConfigProvider.getInstance().getConfig().getInt("TWITTER_TOUCH_MAX_RESULTS");
	}
	
	/**
	* Passes the tweet details to the controller.
	* 
	* @param date date string
	* @param user twitter user name
	*/
	public final void setTweetInfo(String date, String user) {
		controller.setCredentials(date,user);
	}	
	
	/**
	* Sets the address of the screen
	* 
	* @param address is the address
	*/
	public final void setAddress(String address) {
		addressLabel.setText(address);
	}
	
	/**
	 * Registers this screen on the
	 * tweet list model when it is shown
	 */
	public final void onShow() {
		// Paired with R so that the screen listens to the list model only while it is shown.
		listModel.addListener(this);
		super.onShow();
	}
	
	/**
	 * Unregisters this screen from the
	 * tweet list model when it is hidden
	 */
	public final void onHide() {
		listModel.removeListener(this);
		super.onHide();
	}
	
	/**
	 * Reads the tweets from the reply of the server
	 * 
	 * @param rep is the reply from the server
	 */
	public final void parseReply(inca.parking.request.ResponseParser rep) 
	{
		tweets.removeAllElements();
		// Entries come in groups of four: username, date, text, url. The list length is expected
		// to be a multiple of four.
		String[] tweet_list = rep.getArray("tweet_list");
		
		// each tweet takes four entries of the list
		for(int i=0; i<tweet_list.length; i++) {
			// The loop header's i++ plus the three here advance i by four per tweet, e.g. entries
			// 0-3 make the first tweet and 4-7 the second.
			String username = tweet_list[i++];
			String date = tweet_list[i++];
			String tweet = tweet_list[i++];
			String url = tweet_list[i];
			tweets.addElement(new inca.request.info.RequestInfo(date, username, RouteItem.formatTime(tweet), null, url));
		}
	}
	
	/**
	 * Shows the list of tweets, or a button
	 * to get tweets if there are none
	 */
	public final void showTweets() {
		int actualResults;
		
		if(tweets != null) {
			// check if there were tweets from this location
			// if not show the labels and a button to get tweets
			if(tweets.size() == 0) {
				// Empty state: two labels and a button that sends CMD_SHOW_TWEETS.
				body.addComponent(noTweetsLabel);
				body.addComponent(beTheFirstLabel);
				
				int ucmd_code = CMD_SHOW_TWEETS;
				
				Panel foot;
				foot = new Panel(new FlowLayout(FlowLayout.X_AXIS));
				foot.setName("TwitterBtnContainer");

				DirectionalItem b1;
				b1 = new DirectionalItem(new Command(null, ucmd_code), this,"TwitterShowTweetsBtn");
				b1.addSizedItem(2, StringTable.get(736), 1, 4);
				
				foot.addComponent(b1);
				body.addComponent(foot);	
			}
			else
			{
				body.addComponent(tweetList);
				actualResults = tweets.size();
				// Adds at most maxResults tweets to the model, e.g. 25 tweets with maxResults 10
				// adds items 0 to 9. A maxResults of 0 adds none, and a negative one never breaks,
				// so all are added.
				for(int i=0; i<actualResults; i++) {
					if(i==maxResults)
						break;
					listModel.addItem(tweets.elementAt(i));
				}
				// The adapter is given the whole tweet vector, not just the capped part.
				tweetList.setCellFactory(new TweetListAdapter(this, tweets));
				controller.loadImageInBackground();
			}	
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
	public final void onCommand(CommandEvent ce) 
	{
		if (ce.isConsumed()) 
			return;

		Command cmd = ce.getCommand();
		int cmdCode = cmd.getId();

		switch (cmdCode) 
		{
		case CMD_BACK:
			ScreenStack.popScreen(true);
			break;
						
		case CMD_SHOW_TWEETS: // get tweets
			// A result of 1 without a current user session is treated as 0, so tweets are
			// requested from the server instead.
			int twitterCondition_enabled = inca.app.flow.SocialNetsHandler.getNetState("twitter");
			if(twitterCondition_enabled == 1) {
				if(inca.app.addressbook.AppSettings.preferencesStore == null)
					twitterCondition_enabled = 0;
			}			
			
			switch(twitterCondition_enabled) {
			case 0:
				// request the tweets from the server
				inca.parking.request.ParkingRequest request;
				// The controller receives the reply of this request. Results other than 0, 1 and 2
				// do nothing.
				request = new inca.parking.request.ParkingRequest("twitter", (byte) 1);
				request.putParam("request_type", Integer.toString(9));
				RequestDispatcher.getInstance().submit(request, controller);
				break;
					
			case 1:
				activate();
				break;
					
			case 2:
				deactivate();
				break;
			}	
			break;
						
		default:
			break;
		}
	}
	
	/**
	 * Gets the Vector containing the 
	 * tweets read from the server
	 *
	 * @return the Vector
	 */
	public final Vector getItems()
	{
		return tweets;
	}
	
	/**
	 * Gets the application that created 
	 * this screen
	 *
	 * @return the application
	 */
	public final inca.app.PolarisApp getMidlet() 
	{
		return app;
	}
	
	/** not used by this screen */
	public final void onItemsChanged(int i, int num) {
	}

	/** 
	 * Sets the view of the screen to the top
	 */
	public final void scrollToTop() 
	{
		body.resetScroll();
	}
	
	/**
	 * Opens the screen for the tweets
	 */
	public final void activate()
	{
		TwitterPostScreen libtwitterscreen;
		libtwitterscreen = (TwitterPostScreen)app.getScreen(567);
		libtwitterscreen.setMode(1);
		libtwitterscreen.setLocation(controller.getUserName(), controller.getUserToken());
		libtwitterscreen.setAddress(addressLabel.getText());
		libtwitterscreen.show();
	}
	
	/**
	 * SignIn to Twitter
	 */
	public final void deactivate()
	{
		TwitterSignInScreen signInScreen;
		signInScreen = (TwitterSignInScreen)app.getScreen(569);
		signInScreen.setTweetInfo(controller.getUserName(), controller.getUserToken());
		signInScreen.setAction(1);
		signInScreen.setAddress(addressLabel.getText());
		signInScreen.show();
	}
	
	/**
	 * Handles all the tasks
	 * required when the
	 * Orientation of the 
	 * Device is changed
	 * 
	 */
	public final void updateSize(int orientation, int width) 
	{
		// The body is detached and emptied before addComponents rebuilds it for the new
		// orientation. Then showTweets adds either the list or the empty state again.
		super.updateSize(orientation, width);
		removeComponent(body);
		body.removeAll();
		addComponents();
		showTweets();
	}
}
