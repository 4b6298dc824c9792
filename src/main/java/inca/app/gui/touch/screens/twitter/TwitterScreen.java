package inca.app.gui.touch.screens.twitter;

import app.route.g;
import app.lookup.StringTable;

import app.ui.widget.h_2;
import app.ui.widget.u;
import app.ui.h;
import app.ui.layout.v;

import inca.app.logic.TwitterController;
import inca.app.config.AppConfig;

import java.util.Vector;

/**
 * The tweets shown here arrive through parseReply and showTweets; while shown, the screen is
 * registered on its list model (see S and R).
 */
public class TwitterScreen extends app.ui.layout.BaseScreen implements b.a.a.c.c_2, inca.app.gui.common.twitter.TwitterTweetsListener {
	public b.b.a.h.a.b_2 tweetList;
	
	// attributes
	private Vector tweets;
	private h noTweetsLabel;
	private h addressLabel;
	private b.a.a.g.c_2 listModel;
	private b.b.a.h.b.b_2 body;
	private TwitterController controller = new TwitterController(this);
	private b.b.a.b.e_2 beTheFirstLabel;
	private int maxResults;

	// actions
	private static final int CMD_BACK = 1007;
	private static final int CMD_SHOW_TWEETS = 1008; // show tweets

	/**
	 * Constructor
	 */
	public TwitterScreen() 
	{
		super(inca.app.MobileApp.instance, 568);
		
		// Only the back command is registered. The show-tweets command comes from the button added
		// by showTweets when there are no tweets.
		a(StringTable.get(695),new b.a.a.e_2(null,CMD_BACK));
		
		addComponents();
	}
	
	/**
	 * Adds the components that will
	 * be used to display this screen
	 */
	private void addComponents() 
	{
		body = new b.b.a.h.b.b_2(new b.a.a.f.b_2(2), true);
		b(body);
		a_("TwitterScreen");
		body.a_("TwitterBodyContainer");
		body.t(true);
		body.n(true);
		body.b(true);
		body.r(false);	
		
		h_2 tacField;
		tacField = new h_2(new b.a.a.f.b_2(2));
		String address = "";
		// addressLabel is only non-null when the screen is rebuilt after an orientation change, so
		// the address text already shown carries over to the new label.
		if(addressLabel != null)
			address = addressLabel.c_8();
		addressLabel = new h(StringTable.expand(address));
		addressLabel.a_("TwitterLocTweetsAddressTextLabel");
		addressLabel.d(6);
		tacField.h(addressLabel);
		u u1;
		u1 = new b.b.a.b.e_2(StringTable.get(733));
		u1.a_("TwitterListRangeText");
		u1.d(4);
		tacField.h(u1);
		body.h(tacField);
		
		// Each rebuild starts with a new, empty tweet vector and list model.
		tweets = new Vector();
		listModel = new b.a.a.g.c_2();
		tweetList = new b.b.a.h.a.b_2();
		tweetList.d(0);
		tweetList.a_("TwitterTweetList");
		tweetList.a(listModel);
		
		noTweetsLabel = new h(StringTable.get(688));
		noTweetsLabel.q(false); 
		noTweetsLabel.q(4);
		noTweetsLabel.a_("TwitterNoTweetsFound");
		noTweetsLabel.d(6);
		
		beTheFirstLabel = new b.b.a.b.e_2(StringTable.get(735));
		beTheFirstLabel.d(4);
		beTheFirstLabel.a_("TwitterBeTheFirstLabel");
		
		// Caps how many tweets go into the list model; it is read again on every rebuild.
		maxResults = AppConfig.getInstance().getSettings().getInt("TWITTER_TOUCH_MAX_RESULTS");
	}
	
	/**
	* Passes the tweet details to the controller.
	* 
	* @param date date string
	* @param user twitter user name
	*/
	public final void setTweetInfo(String date, String user) {
		controller.setTweetInfo(date,user);
	}	
	
	/**
	* Sets the address of the screen
	* 
	* @param address is the address
	*/
	public final void setAddress(String address) {
		addressLabel.d(address);
	}
	
	/**
	 * Registers this screen on the
	 * tweet list model when it is shown
	 */
	public final void S() {
		// Paired with R so that the screen listens to the list model only while it is shown.
		listModel.a(this);
		super.S();
	}
	
	/**
	 * Unregisters this screen from the
	 * tweet list model when it is hidden
	 */
	public final void R() {
		listModel.b(this);
		super.R();
	}
	
	/**
	 * Reads the tweets from the reply of the server
	 * 
	 * @param rep is the reply from the server
	 */
	public final void parseReply(inca.core.protocol.Reply rep) 
	{
		tweets.removeAllElements();
		// Entries come in groups of four: username, date, text, url. The list length is expected
		// to be a multiple of four.
		String[] tweet_list = rep.getStrings("tweet_list");
		
		// each tweet takes four entries of the list
		for(int i=0; i<tweet_list.length; i++) {
			// The loop header's i++ plus the three here advance i by four per tweet, e.g. entries
			// 0-3 make the first tweet and 4-7 the second.
			String username = tweet_list[i++];
			String date = tweet_list[i++];
			String tweet = tweet_list[i++];
			String url = tweet_list[i];
			tweets.addElement(new inca.core.protocol.items.FeedItem(date, username, g.a(tweet), null, url));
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
				body.h(noTweetsLabel);
				body.h(beTheFirstLabel);
				
				int ucmd_code = CMD_SHOW_TWEETS;
				
				h_2 foot;
				foot = new h_2(new b.a.a.f.b_2(1));
				foot.a_("TwitterBtnContainer");

				b.b.a.h.c_2 b1;
				b1 = new b.b.a.h.c_2(new b.a.a.e_2(null, ucmd_code), this,"TwitterShowTweetsBtn");
				b1.a(2, StringTable.get(736), 1, 4);
				
				foot.h(b1);
				body.h(foot);	
			}
			else
			{
				body.h(tweetList);
				actualResults = tweets.size();
				// Adds at most maxResults tweets to the model, e.g. 25 tweets with maxResults 10
				// adds items 0 to 9. A maxResults of 0 adds none, and a negative one never breaks,
				// so all are added.
				for(int i=0; i<actualResults; i++) {
					if(i==maxResults)
						break;
					listModel.a(tweets.elementAt(i));
				}
				// The adapter is given the whole tweet vector, not just the capped part.
				tweetList.a(new TweetListAdapter(this, tweets));
				controller.onTweetsShown();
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
	public final void a(b.a.a.c.a_2 ce) 
	{
		if (ce.a_7()) 
			return;

		b.a.a.e_2 cmd = ce.a_5();
		int cmdCode = cmd.a_6();

		switch (cmdCode) 
		{
		case CMD_BACK:
			v.a(true);
			break;
						
		case CMD_SHOW_TWEETS: // get tweets
			// A result of 1 without a current user session is treated as 0, so tweets are
			// requested from the server instead.
			int twitterCondition_enabled = inca.app.logic.AlertConditions.check("twitter");
			if(twitterCondition_enabled == 1) {
				if(inca.app.session.UserSession.current == null)
					twitterCondition_enabled = 0;
			}			
			
			switch(twitterCondition_enabled) {
			case 0:
				// request the tweets from the server
				inca.core.protocol.Request request;
				// The controller receives the reply of this request. Results other than 0, 1 and 2
				// do nothing.
				request = new inca.core.protocol.Request("twitter", (byte) 1);
				request.setParam("request_type", Integer.toString(9));
				a.f.a_2.a_3().a(request, controller);
				break;
					
			case 1:
				openTweetScreen();
				break;
					
			case 2:
				openSignInScreen();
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
	public final Vector getTweets()
	{
		return tweets;
	}
	
	/**
	 * Gets the application that created 
	 * this screen
	 *
	 * @return the application
	 */
	public final inca.app.MobileApp getApplication() 
	{
		return application;
	}
	
	/** not used by this screen */
	public final void onStatus(int i, int num) {
	}

	/** 
	 * Sets the view of the screen to the top
	 */
	public final void scrollToTop() 
	{
		j_5();
	}
	
	/**
	 * Opens the screen for the tweets
	 */
	public final void openTweetScreen()
	{
		TwitterPostScreen libtwitterscreen;
		libtwitterscreen = (TwitterPostScreen)application.getScreen(567);
		libtwitterscreen.setAction(1);
		libtwitterscreen.setTweetInfo(controller.getDate(), controller.getUser());
		libtwitterscreen.setAddress(addressLabel.c_8());
		libtwitterscreen.f_();
	}
	
	/**
	 * SignIn to Twitter
	 */
	public final void openSignInScreen()
	{
		TwitterSignInScreen signInScreen;
		signInScreen = (TwitterSignInScreen)application.getScreen(569);
		signInScreen.setTweetInfo(controller.getDate(), controller.getUser());
		signInScreen.setAction(1);
		signInScreen.setAddress(addressLabel.c_8());
		signInScreen.f_();
	}
	
	/**
	 * Handles all the tasks
	 * required when the
	 * Orientation of the 
	 * Device is changed
	 * 
	 */
	public final void h(int orientation, int width) 
	{
		// The body is detached and emptied before addComponents rebuilds it for the new
		// orientation. Then showTweets adds either the list or the empty state again.
		super.h(orientation, width);
		i(body);
		body.u();
		addComponents();
		showTweets();
	}
}
