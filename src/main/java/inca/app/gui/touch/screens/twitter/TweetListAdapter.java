package inca.app.gui.touch.screens.twitter;

import app.route.RouteItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.Panel;
import app.ui.widget.ToolkitImage;
import app.ui.TextArea;
import app.text.font.BitmapFontBase;
import app.ui.widget.Drawable;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;

import java.util.Vector;

/**
 * Is used by the tweet list to create views
 * for the tweets in TwitterScreen
 *
 */ 
public final class TweetListAdapter extends ListRow 
{

	// attributes
	private TextArea tweetText = new TextArea();
	private Drawable avatarLabel = new Drawable();
	private Panel avatarContainer;
	private ToolkitImage defaultAvatar;
	
	/**
	 * Constructor
	 *
	 * @param screen is the screen showing this adapter
	 * @param data is the list of tweets
	 */
	public TweetListAdapter(TwitterScreen screen, Vector data) {
		// Both size arguments are -1, and the adapter renders rows of screen.tweetList.
		super(screen, screen.tweetList, -1, -1);
		
			defaultAvatar = BitmapCache.loadBitmap(
					"/ctemplate/twitter_avatar_default.png");
	}
	
	/**
	 * Creating tweet item view
	 * 
	 * @param obj Object data
	 * @return resultContainer, the populated result
	 * Container
	 */
	protected final Panel createNormalContent(Object obj) {
		// Both a and b build the same empty row container. Content is filled in later by the
		// populate method.
		Panel resultContainer = createItemView();		
		return resultContainer;
}
	
	/**
	 * Define tweet item view
	 *
	 */
	private Panel createItemView() {

		// The avatar label is the first child of avatarContainer, and the populate method reads it
		// back with index 0.
		avatarContainer = new Panel(new BorderLayout());
		avatarLabel = new Drawable();
		avatarLabel.setName("TwitterTweetListImage");
		avatarLabel.setLines(0);
		avatarContainer.add("North",avatarLabel); 

		tweetText = new TextArea();
		tweetText.setFocusEnabled(false);
		tweetText.setName("TwitterTweetListText");
		tweetText.setEditable(false);
		tweetText.setAutoGrow(true);
		tweetText.setMaxHeight(0);

		Panel main = new Panel(new BorderLayout());
		return main;
	}

	/**
	 * Creating tweet item view
	 * 
	 * @param obj Object data
	 * @return resultContainer, the populated result
	 * Container
	 */
	protected final Panel createSelectedContent(Object obj) {
		Panel resultContainer = createItemView();
		return resultContainer;
	}
	
	/**
	 * Check if tweet item should be focusable
	 *
	 * @param obj Object data
	 * @return focusable, true or false
	 */
	protected final boolean hasArrow(Object obj) {
		// Tweet rows are never focusable.
		return false;
	}

	/**
	 * Populate tweet item view
	 *
	 */
	protected final void configureItem(VirtualListPanel source, Panel resultContainer, Object userData, int itemIndex, boolean selected) {

		// The row is emptied first, because containers are filled again each time they are
		// populated.
		resultContainer.removeAll();

		inca.request.info.RequestInfo dataVector = (inca.request.info.RequestInfo)userData;

		// A null item leaves the row empty.
		if (dataVector != null) {
			resultContainer.setNeedsLayout(true);
			
			String tweetInfo = StringTable.get(698,"<username>",dataVector.getAuthor());
			tweetInfo = StringTable.replace(tweetInfo,"<tweet_text>",dataVector.getText());
			// A line break is put before the date so that it goes on its own line below the text.
			tweetInfo = StringTable.replace(tweetInfo,"<tweet_date>","\n" + dataVector.getDate());
			tweetText.setText(BitmapFontBase.normalizeName(tweetInfo));
			
			if (tweetText.getParent() != null) 
				resultContainer.removeComponent(tweetText);
			
			if(!resultContainer.contains(tweetText))			
				resultContainer.add("Center", tweetText);		

			if (avatarContainer.getParent() != null) 
				resultContainer.removeComponent(avatarContainer);
			
			ToolkitImage imageData;
			imageData = dataVector.getImage();
			ToolkitImage data;
			// Tweets without an image show the default avatar loaded in the constructor.
			if (imageData == null) {
				data = defaultAvatar;
			}	
			else
				data = RouteItem.iconOrDefault(dataVector.getImage());
			
			((Drawable)avatarContainer.getComponentAt(0)).setImage(data);
			resultContainer.add("West", avatarContainer);
		}
	}
}
