/*
 * Holds the data for one of three dialog modes, chosen by the last setter called: setQueue sets
 * state 2, setTarget state 3 and setRecord state 4, and updateText only changes text while the
 * caller's state matches the current one. Callers read the stored target, record, text, level and
 * queue back through getters and nextQueueItem. Static helpers map maneuver and icon codes to
 * image resources, optionally caching them in a caller's Hashtable, and build GPS and guidance
 * status text from the owner's connection and location state. Other methods act through the owning
 * ActionTarget: they forward phone numbers, start calls, push settings into Config and delete
 * record stores.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class NavController extends Dialog
{
	private ProgressOwner target;
	private Callback record;

    public String text;
    private int level;

    public boolean highlighted;

    public short maneuver, lane;
    public boolean reversed;
    public TextFont style;
    public String streetName;
    private String[] queue;

    /**
     * Read position in queue: -1 until setQueue resets it to 0, after which nextQueueItem advances
     * it by one per item returned.
     */
    private int queuePos = -1;
    public int totalCount, extra;

    public String phoneNumber;
    public int offsetX, offsetY;

	/**
	 * Current mode: 0 after construction, then 2, 3 or 4 depending on which of setQueue, setTarget
	 * or setRecord ran last; updateText and getChartMode both depend on it.
	 */
	private int state = 0;

	public NavController(int width, ActionTarget parent) {
		super(-1, parent);
	}

	/**
	 * Switches to state 3 and replaces any text set by an earlier mode; record and queue fields
	 * left by other modes stay as they were.
	 */
	public final void setTarget(ProgressOwner target, String text, int level)
	{
		this.target = target;
		this.text = text;
		this.level = level;

        this.state = 3;
	}

    public final void setRecord(Callback record, String text, boolean highlighted,
                                short maneuver, short lane, boolean reversed, TextFont style) {
		this.record = record;
		this.text = text;
		this.highlighted = highlighted;
		this.maneuver = maneuver;
		this.lane = lane;
        this.reversed = reversed;
        this.state = 4;

        // A null style falls back to the shared AppSettings.quinaryIcon default.
        if (style == null)
            this.style = AppSettings.quinaryIcon;
        else this.style = style;
	}

	public final void setQueue(String requester, String[] items, int offset, int index)
	{
		this.streetName = requester;
		// Resetting to 0 restarts nextQueueItem at the first element of the new array; the array
		// reference itself is kept, so later changes by the caller show through.
		this.queuePos = 0;

		this.queue = items;

        this.totalCount = offset;
        this.extra = index;

        this.state = 2;
	}

	public final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Returns false and changes nothing when state differs from the current mode. In state 2 a
	 * match succeeds without touching text; in states 3 and 4 the new text replaces the old. A
	 * match in any other state, such as 0 before any setter ran, also returns true with no change.
	 */
	public final boolean updateText(int state, String text)
	{
		if (state != this.state)
			return false;

		switch (state) {
            case 2:
                break;
            case 3:
            case 4:
                this.text = text;

                break;
        }

		return true;
	}

	public final String getText() {
		return text;
	}

	public final int getLevel() {
		return level;
	}

	/** The progress level the track screen charts. */
	public final int getChart() {
		return level;
	}

	/** The state the chart is drawn for. */
	public final int getChartMode() {
		return state;
	}

	public final ProgressOwner getTarget() {
		return target;
	}

	public final Callback getRecord() {
		return record;
	}

	public final void setPhoneNumber(String text)
	{
		// read only digits and '+' sign
		char[] chars = text.toCharArray();
		// Keeps only '+' and characters Character.isDigit accepts, in their order: "+12 (34) 5-6"
		// becomes "+123456", and input with neither gives an empty string. text must be non-null.
		StringBuffer sb = new StringBuffer();

		char c;
		for (int i = 0; i < chars.length; ++i)
		{
			if ((c = chars[i]) == '+' || Character.isDigit(c))
				sb.append(c);
		}

		phoneNumber = sb.toString();

		// Command 112 goes to the owner with this dialog as argument only after phoneNumber is
		// set, so the handler can read the filtered value.
		super.owner.handleCommand(112, this);
	}

	public final void callNumber(String number)
	{
		boolean bValid = false;
		// A number is accepted only when non-null and longer than one character after trimming: "
		// 12 " passes as "12", while "7" or null shows message 94 instead.
		if (number != null && (number = number.trim()).length() > 1)
			bValid = true;

		if (bValid)
		{
			ActionTarget parent = super.owner;
			// The owner's notifier, if any, gets signal 103 before the platform call is made.
			if (parent.notifier != null)
				parent.notifier.signal(103);

			parent.platform.makePhoneCall(number, Strings.get(95));
		}
		else super.owner.showMessage(null, Strings.get(94), 4, -1);
	}

	/**
	 * Maps a maneuver code to its day (D) or night (N) image path, then returns the image from
	 * pool when present, otherwise loads it through ImageCache and stores non-null results in pool
	 * under that path. For example code 0x09 with bDay true gives "/i/maneuver/D10.png". Codes
	 * 0x18 to 0x1d don't follow the code-plus-one numbering, and unlisted codes such as 0x20 to
	 * 0x28 return null without touching pool; a null pool turns caching off.
	 */
	public static Image getManeuverIcon(int maneuver, Hashtable pool, boolean bDay)
	{
		String iconPath = null;
        
		switch (maneuver)
		{
            case 0x00 : iconPath =  "/i/maneuver/"+(bDay?"D1":"N1")+".png"; break;
            case 0x01 : iconPath =  "/i/maneuver/"+(bDay?"D2":"N2")+".png"; break;
            case 0x02 : iconPath =  "/i/maneuver/"+(bDay?"D3":"N3")+".png"; break;
            case 0x03 : iconPath =  "/i/maneuver/"+(bDay?"D4":"N4")+".png"; break;
            case 0x04 : iconPath =  "/i/maneuver/"+(bDay?"D5":"N5")+".png"; break;
            case 0x05 : iconPath =  "/i/maneuver/"+(bDay?"D6":"N6")+".png"; break;
            case 0x06 : iconPath =  "/i/maneuver/"+(bDay?"D7":"N7")+".png"; break;
            case 0x07 : iconPath =  "/i/maneuver/"+(bDay?"D8":"N8")+".png"; break;
            case 0x08 : iconPath =  "/i/maneuver/"+(bDay?"D9":"N9")+".png"; break;
            case 0x09 : iconPath =  "/i/maneuver/"+(bDay?"D10":"N10")+".png"; break;
            case 0x0a : iconPath =  "/i/maneuver/"+(bDay?"D11":"N11")+".png"; break;
            case 0x0b : iconPath =  "/i/maneuver/"+(bDay?"D12":"N12")+".png"; break;
            case 0x0c : iconPath =  "/i/maneuver/"+(bDay?"D13":"N13")+".png"; break;
            case 0x0d : iconPath =  "/i/maneuver/"+(bDay?"D14":"N14")+".png"; break;
            case 0x0e : iconPath =  "/i/maneuver/"+(bDay?"D15":"N15")+".png"; break;
            case 0x0f : iconPath =  "/i/maneuver/"+(bDay?"D16":"N16")+".png"; break;
            case 0x10 : iconPath =  "/i/maneuver/"+(bDay?"D17":"N17")+".png"; break;
            case 0x11 : iconPath =  "/i/maneuver/"+(bDay?"D18":"N18")+".png"; break;
            case 0x12 : iconPath =  "/i/maneuver/"+(bDay?"D19":"N19")+".png"; break;
            case 0x13 : iconPath =  "/i/maneuver/"+(bDay?"D20":"N20")+".png"; break;
            case 0x14 : iconPath =  "/i/maneuver/"+(bDay?"D21":"N21")+".png"; break;
            case 0x15 : iconPath =  "/i/maneuver/"+(bDay?"D22":"N22")+".png"; break;
            case 0x16 : iconPath =  "/i/maneuver/"+(bDay?"D23":"N23")+".png"; break;
            case 0x17 : iconPath =  "/i/maneuver/"+(bDay?"D24":"N24")+".png"; break;
            case 0x18 : iconPath =  "/i/maneuver/"+(bDay?"D28":"N28")+".png"; break;
			case 0x19 : iconPath =  "/i/maneuver/"+(bDay?"D27":"N27")+".png"; break;
			case 0x1A : iconPath =  "/i/maneuver/"+(bDay?"D30":"N30")+".png"; break;
			case 0x1B : iconPath =  "/i/maneuver/"+(bDay?"D29":"N29")+".png"; break;
            case 0x1c : iconPath =  "/i/maneuver/"+(bDay?"D26":"N26")+".png"; break;
            case 0x1d : iconPath =  "/i/maneuver/"+(bDay?"D25":"N25")+".png"; break;
            case 0x1e : iconPath =  "/i/maneuver/"+(bDay?"D31":"N31")+".png"; break;
            case 0x1f : iconPath =  "/i/maneuver/"+(bDay?"D32":"N32")+".png"; break;
            case 0x29 : iconPath =  "/i/maneuver/"+(bDay?"D41":"N41")+".png"; break;
            case 0x2a : iconPath =  "/i/maneuver/"+(bDay?"D42":"N42")+".png"; break;
            case 0x2b : iconPath =  "/i/maneuver/"+(bDay?"D43":"N43")+".png"; break;
		}

        Image image = null;
		if (iconPath != null)
		{
			if (pool != null) {
				image = (Image)pool.get(iconPath);
			}

			if (image == null) {
				image = ImageCache.getImage(iconPath, false);
				if (pool != null && image != null)
					pool.put(iconPath, image);
			}
		}

		return image;
	}

	/**
	 * Codes 0x50 and 0x51 load fixed resources, 0x66, 0x67 and 0x8d come from the owner's icon set
	 * under the same code, and any other code returns null.
	 */
	public final Image getNavIcon(int icon)
	{
		Image image = null;

		switch (icon)
        {
		case 0x50 : image = ImageCache.getImage("/i/general/nav_walk.png", false);
			break;
		case 0x51 : image = ImageCache.getImage("/i/general/nav_walk_n_ride.png", false);
			break;
		case 0x66 : image = super.owner.getIcons().getIcon(0x66, true);
			break;
		case 0x67 : image = super.owner.getIcons().getIcon(0x67, true);
			break;
		case 0x8d : image = super.owner.getIcons().getIcon(0x8d, true);
			break;
		}

		return image;
	}

	/**
	 * Codes 0x00 to 0x1f each name one resource; any other code leaves res null and passes it to
	 * ImageCache.getImage as is.
	 */
	public static Image getSimpleNavIcon(int maneuver)
	{
		String res = null;
		switch (maneuver)
		{
		case 0x00 : res = "/i/simple_nav/straight.png"; break;
		case 0x01 : res = "/i/simple_nav/turn_l.png"; break;
		case 0x02 : res = "/i/simple_nav/turn_r.png"; break;
		case 0x03 : res = "/i/simple_nav/bear_l.png"; break;
		case 0x04 : res = "/i/simple_nav/bear_r.png"; break;
		case 0x05 : res = "/i/simple_nav/rndbt315_l.png"; break;
		case 0x06 : res = "/i/simple_nav/rndbt270_l.png"; break;
		case 0x07 : res = "/i/simple_nav/rndbt225_l.png"; break;
		case 0x08 : res = "/i/simple_nav/rndbt180_l.png"; break;
		case 0x09 : res = "/i/simple_nav/rndbt135_l.png"; break;
		case 0x0A : res = "/i/simple_nav/rndbt90_l.png"; break;
		case 0x0B : res = "/i/simple_nav/rndbt45_l.png"; break;
		case 0x0C : res = "/i/simple_nav/rndbt360_l.png"; break;
		case 0x0D : res = "/i/simple_nav/rndbt45_r.png"; break;
		case 0x0E : res = "/i/simple_nav/rndbt90_r.png"; break;
		case 0x0F : res = "/i/simple_nav/rndbt135_r.png"; break;
		case 0x10 : res = "/i/simple_nav/rndbt180_r.png"; break;
		case 0x11 : res = "/i/simple_nav/rndbt225_r.png"; break;
		case 0x12 : res = "/i/simple_nav/rndbt270_r.png"; break;
		case 0x13 : res = "/i/simple_nav/rndbt315_r.png"; break;
		case 0x14 : res = "/i/simple_nav/rndbt360_r.png"; break;
		case 0x15 : res = "/i/simple_nav/u_turn_r.png"; break;
		case 0x16 : res = "/i/simple_nav/u_turn_l.png"; break;
		case 0x17 : res = "/i/simple_nav/destination.png"; break;
		case 0x18 : res = "/i/simple_nav/exit_hwy_l.png"; break;
		case 0x19 : res = "/i/simple_nav/exit_hwy_r.png"; break;
		case 0x1A : res = "/i/simple_nav/fork_l.png"; break;
		case 0x1B : res = "/i/simple_nav/fork_r.png"; break;
		case 0x1c : res = "/i/simple_nav/t_turn_l.png"; break;
		case 0x1d : res = "/i/simple_nav/t_turn_r.png"; break;
		case 0x1e : res = "/i/simple_nav/keep_l.png"; break;
		case 0x1f : res = "/i/simple_nav/keep_r.png"; break;
		}

		return ImageCache.getImage(res);
	}

	/**
	 * Uses the same code table as getSimpleNavIcon, with each path pointing at the next_ file
	 * variant.
	 */
	public static Image getNextSimpleNavIcon(int maneuver)
	{
		String res = null;
		switch (maneuver)
		{
		case 0x00 : res = "/i/simple_nav/next_straight.png"; break;
		case 0x01 : res = "/i/simple_nav/next_turn_l.png"; break;
		case 0x02 : res = "/i/simple_nav/next_turn_r.png"; break;
		case 0x03 : res = "/i/simple_nav/next_bear_l.png"; break;
		case 0x04 : res = "/i/simple_nav/next_bear_r.png"; break;
		case 0x05 : res = "/i/simple_nav/next_rndbt315_l.png"; break;
		case 0x06 : res = "/i/simple_nav/next_rndbt270_l.png"; break;
		case 0x07 : res = "/i/simple_nav/next_rndbt225_l.png"; break;
		case 0x08 : res = "/i/simple_nav/next_rndbt180_l.png"; break;
		case 0x09 : res = "/i/simple_nav/next_rndbt135_l.png"; break;
		case 0x0A : res = "/i/simple_nav/next_rndbt90_l.png"; break;
		case 0x0B : res = "/i/simple_nav/next_rndbt45_l.png"; break;
		case 0x0C : res = "/i/simple_nav/next_rndbt360_l.png"; break;
		case 0x0D : res = "/i/simple_nav/next_rndbt45_r.png"; break;
		case 0x0E : res = "/i/simple_nav/next_rndbt90_r.png"; break;
		case 0x0F : res = "/i/simple_nav/next_rndbt135_r.png"; break;
		case 0x10 : res = "/i/simple_nav/next_rndbt180_r.png"; break;
		case 0x11 : res = "/i/simple_nav/next_rndbt225_r.png"; break;
		case 0x12 : res = "/i/simple_nav/next_rndbt270_r.png"; break;
		case 0x13 : res = "/i/simple_nav/next_rndbt315_r.png"; break;
		case 0x14 : res = "/i/simple_nav/next_rndbt360_r.png"; break;
		case 0x15 : res = "/i/simple_nav/next_u_turn_r.png"; break;
		case 0x16 : res = "/i/simple_nav/next_u_turn_l.png"; break;
		case 0x17 : res = "/i/simple_nav/next_destination.png"; break;
		case 0x18 : res = "/i/simple_nav/next_exit_hwy_l.png"; break;
		case 0x19 : res = "/i/simple_nav/next_exit_hwy_r.png"; break;
		case 0x1A : res = "/i/simple_nav/next_fork_l.png"; break;
		case 0x1B : res = "/i/simple_nav/next_fork_r.png"; break;
		case 0x1c : res = "/i/simple_nav/next_t_turn_l.png"; break;
		case 0x1d : res = "/i/simple_nav/next_t_turn_r.png"; break;
		case 0x1e : res = "/i/simple_nav/next_keep_l.png"; break;
		case 0x1f : res = "/i/simple_nav/next_keep_r.png"; break;
		}

		return ImageCache.getImage(res);
	}

	/**
	 * Picks a status text id: 0xed when simulated. Otherwise ready gives 0xb1 for a connection
	 * check or 0xf2 for others; not ready with no provider or a provider state other than 1 gives
	 * 0xb3 or 0xf4; not ready with provider state 1 gives 0xb2 or 0xf3.
	 */
	public static char[] getStatusMessage(ActionTarget parent, boolean bConncheck, int viewport)
	{
		char[] ldata = Strings.getChars(0xf1);

		if (Config.simulated) {
			ldata = Strings.getChars(0xed);
		}
		else {
			// Which readiness check applies depends on the caller and viewport
			boolean bReady;
			// The connection check takes precedence over viewport; viewport 3 tests tracking and
			// every other viewport tests for a fix, each called with false.
			if (bConncheck)
				bReady = parent.isConnected(false);
			else if (viewport == 3)
				bReady = parent.isTracking(false);
			else
				bReady = parent.hasFix(false);

			if (bReady) {
				ldata = Strings.getChars(bConncheck ?
						0xb1 : 0xf2);
			}
			else if (parent.location.provider == null ||
					parent.location.provider.getState() != 1) {
				ldata = Strings.getChars(bConncheck ?
						0xb3 : 0xf4);
			}
			else ldata = Strings.getChars(bConncheck ?
					0xb2 : 0xf3);
		}

		return ldata;
	}

	/**
	 * Simulated mode and a current fix share the fix icon; otherwise provider state 1 selects the
	 * acquiring icon, and a missing provider or any other state the off icon.
	 */
	public static Image getGpsIcon(ActionTarget parent)
	{
		Image icon = null;
		if (Config.simulated)
			icon = ImageCache.getImage("/i/general/gps_status_fix.png");
		else if (parent.hasFix(false))
			icon = ImageCache.getImage("/i/general/gps_status_fix.png");
		else if (parent.location.provider != null
					&& parent.location.provider.getState() == 1)
			icon = ImageCache.getImage("/i/general/gps_status_acq.png");
		else
			icon = ImageCache.getImage("/i/general/gps_status_off.png");

		return icon;
	}

	/**
	 * Shared by every describeGuidance call and cleared at its start, so calls must not overlap
	 * across threads.
	 */
	private static StringBuffer buffer = new StringBuffer();

	/**
	 * Builds text by leg.type: -1 gives string 0xf9 in viewport 2 and 0xf8 elsewhere, 12 gives
	 * 0xfa, and any other type uses leg.describe(bShortText). leg must be non-null.
	 */
	public static final String describeGuidance(ActionTarget parent,
											  DataItem leg, boolean bShortText,
                                              int numWaypoints, int viewport)
	{
		buffer.setLength(0);

		switch (leg.type)
		{
			case -1 :
				switch (viewport)
				{
				case 2 :
					buffer.append(Strings.get(0xf9));
					break;
				default :
					buffer.append(Strings.get(0xf8));
					break;
				}

				break;
			case 12 :
				buffer.append(Strings.get(0xfa));
				// With more than one waypoint the status is appended in parentheses; for example
				// bShortText true with 3 waypoints gives the 0xfa string, a space, then "(" status
				// ")", while long text uses a newline instead of the space.
				if (numWaypoints > 1)
				{
					char sep = (bShortText) ? ' ' : '\n';
					buffer.append(sep);
					buffer.append('(');

					buffer.append(getStatusMessage(parent, false, viewport));

					buffer.append(')');
				}

				return buffer.toString();
			default :
                buffer.append(leg.describe(bShortText));
				break;
		}

		return buffer.toString();
	}

	/**
	 * Writes the given settings into static Config, AppSettings and Units fields. host must be
	 * non-null; onHostChanged runs only when it differs from the stored host, and after the new
	 * host is stored so the owner sees it.
	 */
	public final void applySettings(String host, String user, int pswd_len, int timeout,
							boolean isSecure, int loginMethod, int defaultRoute,
							boolean isVerbose, boolean speechList, boolean useCache)
	{
		ActionTarget parent = super.owner;

		if (host.compareTo(Config.host) != 0)
		{
			Config.host = host;
			parent.onHostChanged();
		}

		AppSettings.verbose = isVerbose;

		Config.user = user;

		Config.useCache = useCache;
		Config.speechList = speechList;

		Config.passwordLength = pswd_len;
		Config.timeout = timeout;

		Units.mode = loginMethod;
		Config.defaultRoute = defaultRoute;

		Config.secure = isSecure;
		Config.passwordLength = 0;

		// Action 1 runs after all fields are written, and Config.changed is set only once it
		// returns.
		parent.runAction(0x01);

		Config.changed = true;
	}

	/**
	 * Passes every store name from RecordStore.listRecordStores to the data store accessor's
	 * deleteStore, then lists again and passes each name to the cache store accessor; a null
	 * listing skips that pass.
	 */
	public final void clearRecordStores()
	{
		RecordStoreAccess rst = super.owner.getDataStore();
		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
		{
			for (int i = 0; i < stores.length; ++i)
				rst.deleteStore(stores[i]);
		}

		rst = super.owner.getCacheStore();
		stores = RecordStore.listRecordStores();
		if (stores != null)
		{
			for (int i = 0; i < stores.length; ++i)
				rst.deleteStore(stores[i]);
		}
	}

	/**
	 * Call only after setQueue, since queue is read without a null check; returns items in array
	 * order, then "" on each later call.
	 */
	public final String nextQueueItem()
	{
		if (queuePos >= queue.length)
			return "";

		String item = queue[queuePos++];

		return item;
	}

	public final void finish() {
		super.owner.close(true);
	}
}
