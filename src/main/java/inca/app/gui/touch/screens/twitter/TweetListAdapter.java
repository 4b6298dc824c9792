package inca.app.gui.touch.screens.twitter;

import app.route.g;
import app.lookup.i;
import app.lookup.StringTable;

import app.ui.widget.h_2;
import app.ui.widget.Image2;
import app.ui.h;
import app.text.font.BitmapFont3;

import java.util.Vector;

/**
 * Is used by the tweet list to create views
 * for the tweets in TwitterScreen
 *
 */ 
public final class TweetListAdapter extends b.b.a.h.e_2 
{

	// attributes
	private h tweetText = new h();
	private b.b.a.b.e_2 avatarLabel = new b.b.a.b.e_2();
	private h_2 avatarContainer;
	private Image2 defaultAvatar;
	
	/**
	 * Constructor
	 *
	 * @param screen is the screen showing this adapter
	 * @param data is the list of tweets
	 */
	public TweetListAdapter(TwitterScreen screen, Vector data) {
		// Both size arguments are -1, and the adapter renders rows of screen.tweetList.
		super(screen, screen.tweetList, -1, -1);
		
			defaultAvatar = i.b(
					"/ctemplate/twitter_avatar_default.png");
	}
	
	/**
	 * Creating tweet item view
	 * 
	 * @param obj Object data
	 * @return resultContainer, the populated result
	 * Container
	 */
	protected final h_2 a(Object obj) {
		// Both a and b build the same empty row container. Content is filled in later by the
		// populate method.
		h_2 resultContainer = createItemView();		
		return resultContainer;
}
	
	/**
	 * Define tweet item view
	 *
	 */
	private h_2 createItemView() {

		// The avatar label is the first child of avatarContainer, and the populate method reads it
		// back with index 0.
		avatarContainer = new h_2(new b.a.a.f.a_2());
		avatarLabel = new b.b.a.b.e_2();
		avatarLabel.a_("TwitterTweetListImage");
		avatarLabel.m(0);
		avatarContainer.a("North",avatarLabel); 

		tweetText = new h();
		tweetText.q(false);
		tweetText.a_("TwitterTweetListText");
		tweetText.n(false);
		tweetText.r(true);
		tweetText.p(0);

		h_2 main = new h_2(new b.a.a.f.a_2());
		return main;
	}

	/**
	 * Creating tweet item view
	 * 
	 * @param obj Object data
	 * @return resultContainer, the populated result
	 * Container
	 */
	protected final h_2 b(Object obj) {
		h_2 resultContainer = createItemView();
		return resultContainer;
	}
	
	/**
	 * Check if tweet item should be focusable
	 *
	 * @param obj Object data
	 * @return focusable, true or false
	 */
	protected final boolean a_8(Object obj) {
		// Tweet rows are never focusable.
		return false;
	}

	/**
	 * Populate tweet item view
	 *
	 */
	protected final void a(b.b.a.h.a.b_2 source, h_2 resultContainer, Object userData, int itemIndex, boolean selected) {

		// The row is emptied first, because containers are filled again each time they are
		// populated.
		resultContainer.u();

		inca.core.protocol.items.FeedItem dataVector = (inca.core.protocol.items.FeedItem)userData;

		// A null item leaves the row empty.
		if (dataVector != null) {
			resultContainer.o(true);
			
			String tweetInfo = StringTable.get(698,"<username>",dataVector.getAuthor());
			tweetInfo = StringTable.replace(tweetInfo,"<tweet_text>",dataVector.getText());
			// A line break is put before the date so that it goes on its own line below the text.
			tweetInfo = StringTable.replace(tweetInfo,"<tweet_date>","\n" + dataVector.getDate());
			tweetText.d(BitmapFont3.a_11(tweetInfo));
			
			if (tweetText.a_10() != null) 
				resultContainer.i(tweetText);
			
			if(!resultContainer.a_23(tweetText))			
				resultContainer.a("Center", tweetText);		

			if (avatarContainer.a_10() != null) 
				resultContainer.i(avatarContainer);
			
			Image2 imageData;
			imageData = dataVector.getImage();
			Image2 data;
			// Tweets without an image show the default avatar loaded in the constructor.
			if (imageData == null) {
				data = defaultAvatar;
			}	
			else
				data = g.a(dataVector.getImage());
			
			((b.b.a.b.e_2)avatarContainer.a_18(0)).a(data);
			resultContainer.a("West", avatarContainer);
		}
	}
}
