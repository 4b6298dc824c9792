/*
 * Runs C-Deck screens, whose definitions come from cached screens, from local XML resources named
 * after the screen, or from binary server replies. The parser calls back into onElement,
 * onElementEnd and flushPending to build the screen and the data records. Records are grouped by
 * lowercased item id into chains in the IndexTables store, which getRecords and collectAllItems
 * read back. handleAction executes screen actions; form submissions (types 4 and 23) set flags
 * that onBytesReceived consumes once the reply arrives. onActivate must run before other calls,
 * since it creates the store and sets the static history store used by loadHistory and
 * saveHistory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class CDeckController extends BaseComponent implements ResponseListener, Listener, Callback, Selectable, ErrorListener
{

    //========================================================================
    // Attributes
    //========================================================================

    private FormSubmission pendingSource;
    /**
     * Set by start; receives selections and refreshed record lists, and openItem and actions 9 and
     * 10 do nothing while it is null.
     */
    private Selectable      resultListener;
    /**
     * Index to select once onSelect arrives; -1 means none.
     */
    public int             pendingSelection;
    public DataItem        selectedItem;


    private String  title;
    private String  currentUrl;
    /**
     * Screen created when the parser meets a screen element; flushPending shows it and
     * onParseError drops it.
     */
    private Widget  pendingScreen;
    /**
     * When true, flushPending caches the screen under currentUrl, so a later loadScreen finds it
     * through hasScreen.
     */
    private boolean showOnLoad;
    /**
     * True only inside parseDocument; onElement ignores data elements otherwise, so local XML
     * loaded by loadScreen only yields its screen element.
     */
    private boolean parsing;
    /**
     * Set by action 23 without a preselection; consumed after the reply by calling the owner's
     * setBusy(1).
     */
    private boolean reloadPending;
    /**
     * Set when a submission runs with a preselection: the reply then refreshes resultListener's
     * list instead of loading a screen.
     */
    private boolean refreshPending;
    /**
     * Screen tried first by start; onActivate sets it to "main".
     */
    private String  defaultScreen;

    /**
     * Preselected item given by setTarget; its presence decides hasSelection.
     */
    private DataItem pendingTarget;

    /**
     * GroupContact remembered by action 6; every handleAction clears it first.
     */
    private GroupContact         currentLocation;
    /**
     * entries maps lowercased item ids to record chains, pending holds images from the last reply
     * by URL, lookup holds screen parameters by key, and count is the number of records that carry
     * a value.
     */
    private IndexTables          dataStore;
    /**
     * Record being built between a datarecord start and end element.
     */
    private Slot                  pendingRecord;
    /**
     * Attributes of the last screen element; getScreenParams returns them only for currentUrl.
     */
    private Hashtable             screenParams;
    /**
     * Static, set by onActivate; the static history methods need an activated instance first.
     */
    private static RecordStoreAccess historyStore;

    public String contentId;
    public Image  icon;

    //========================================================================
    // Constructor
    //========================================================================

    public CDeckController(int component, ActionTarget controller)
    {
        super(1000, controller);
    }

    //========================================================================
    // Initialization
    //========================================================================

    public void onActivate()
    {
        super.onActivate();
        // The store is created here, so parsing and record lookups require onActivate first.
        dataStore = new IndexTables(this);
        resetState();

        selectedItem = null;
        new SavedState();
        title = Strings.get(248);
        // Overwrites the shared static reference each time any instance is activated.
        historyStore = super.owner.getRecordStore();

        parsing = false;

        pendingTarget = null;
        defaultScreen = "main";

        resetFlags();
    }

    /**
     * Sets the screen and preselected item that start uses; call before start.
     */
    public void setTarget(String screen, DataItem target)
    {
        pendingTarget = target;
        defaultScreen = screen;
    }

    private void resetFlags()
    {
        reloadPending = false;
        refreshPending = false;
    }

    public void onActivate(boolean tryAgain)
    {
        // Resends the submission kept by the last action 4 or 23 and shows loading again; both
        // reply flags are cleared, so the retried reply loads its screen.
        ActionTarget controller = super.owner;
        NetworkManager queue = controller.getQueue();

        queue.send(pendingSource, this, 50);

        super.owner.setLoading(true);

        resetFlags();
    }

    public void resetState()
    {
        currentUrl = "";
        pendingSelection = -1;
        currentLocation = null;
        resetFlags();
        parsing = false;
    }

    public void onStringReceived(Record response, byte type, String code)
    {
        resetFlags();
        try
        {
            // The error goes first to ErrorMapper with this as ErrorListener; only unhandled
            // errors stop loading and show the mapped message.
            if (!ErrorMapper.handle(type, response, this))
            {
                // The error was not catched by the ErrorListener
                super.owner.setLoading(false);
                String message = ErrorMapper.describe(type, code);
                super.owner.showMessage(null, message, 2);
            }
        }
        catch (Exception e)
        {}
    }

    public void onFinished()
    {}

    public void onRequestDone(Record response)
    {}

    public void onBytesReceived(Record response, byte type, byte[] data)
    {
        // Only replies of type 26 are processed; others leave state untouched.
        if (type != 26)
        {
            return;
        }

        try
        {
            // Remove the previous data
            IndexTables store = dataStore;
            // Records, images, parameters and the count from the previous document are dropped
            // before the new one is read.
            store.entries.clear();
            store.pending.clear();
            store.lookup.clear();
            store.count = 0;

            super.owner.setLoading(false);

            DataInputStream doc = new DataInputStream(new ByteArrayInputStream(data));
            int temp;

            // Layout: UTF URL, short image count, per image a UTF URL, an int size and that many
            // bytes, then an int document length and the document bytes.
            currentUrl = doc.readUTF();

            // Process the images
            temp = doc.readShort();
            for (int i = 0; i < temp; i++)
            {
                int imageSize;
                String imgUrl = doc.readUTF();
                // A size of zero or less adds no image and reads no bytes.
                if ((imageSize = doc.readInt()) > 0)
                {
                    // A size larger than the remaining bytes throws EOFException, which the catch
                    // below reports through onParseError; checked sizes are read in full because a
                    // ByteArrayInputStream returns all requested bytes that remain.
                    if (imageSize > doc.available())
                    {
                        throw new EOFException();
                    }
                    byte[] rawImage = new byte[imageSize];

                    doc.read(rawImage);
                    Image img = Image.createImage(rawImage, 0, rawImage.length);
                    dataStore.pending.put(imgUrl, img);
                }
            }

            // Process the document
            if ((temp = doc.readInt()) >= 0)
            {
                // Reached only for a non-negative document length; a negative length skips parsing
                // and keeps the URL just read, while length 300 with 300 bytes left parses all
                // 300.
                if (temp > doc.available())
                {
                    throw new EOFException();
                }
                byte[] xmlDoc = new byte[temp];
                doc.read(xmlDoc);
                // parseDocument has already reported a failure; a null URL makes the check below
                // stop before any screen is loaded.
                if (!parseDocument(new DataInputStream(new ByteArrayInputStream(xmlDoc))))
                {
                    // An error occurred, clear the url
                    currentUrl = null;
                }
            }

            if (currentUrl == null)
            {
                return;
            }

            if (reloadPending)
            {
                (super.owner).setBusy(1);
                reloadPending = false;
            }

            // With a preselection, the parsed records go to resultListener as one array and no
            // screen is loaded; otherwise the URL from the reply is loaded without caching.
            if (refreshPending)
            {
                // Refresh the loaded data
                refreshPending = false;
                GroupContact[] data1 = collectAllItems();
                resultListener.onItemsChanged(data1, data1.length);
            }
            else
            {
               loadScreen(currentUrl, false);
            }
        }
        catch (Exception e)
        {
            // Any read or image decoding failure ends here.
            onParseError(e.toString());
        }
    }

    //========================================================================
    // C-Deck support functions
    //========================================================================

    public void handleAction(ActionInfo command, FormSubmission file, DataItem item, int param, String refName)
    {
        // Cleared on every action, so only action 6 leaves a location set.
        currentLocation = null;

        if (command == null)
        {
            return;
        }

        switch (command.type)
        {
        // Form submission: with a preselection the reply refreshes the list, action 23 without one
        // marks a reload, and action 4 without one loads the reply's screen. The submission is
        // kept for a retry through onActivate(boolean), and nothing is sent while its url is null.
        case 4:
        case 23:
            resetFlags();
            if (hasSelection())
            {
                // Don't reload any screen when the request is finished
                refreshPending = true;
            }
            else if (command.type == 23)
            {
                reloadPending = true;
            }
            pendingSource = file;
            String request = command.target;
            if (pendingSource.url != null)
            {
                (super.owner).beginRequest(this, request);
                currentUrl = "";
                super.owner.getQueue().send(pendingSource, this, 50);
            }
            break;

        // Only a type 15 item is kept as the location; an empty target navigates to 901 instead of
        // loading a screen.
        case 6:
            if (item != null)
            {
                if (item.type == 15)
                {
                    currentLocation = (GroupContact) item;
                }
            }
            if ((command.target != null) && (command.target.length() > 0))
            {
                loadScreen(command.target, false);
            }
            else
            {
                (super.owner).navigate(901);
            }
            break;

        case 0:
            // Action 0 loads the target with caching, so the built screen is stored under its URL.
            loadScreen(command.target, true);
            break;

        case 1:
            break;

        case 2:
            (super.owner).exit(false);
            break;

        case 3:
            (super.owner).goBack();
            break;

        // Page 0 is opened unless the session view has type 1; then it opens animated only when
        // VERBOSE and the animated setting are both on, else page 2.
        case 7:
            if ((super.owner.session.view).getType() != 1)
            {
                openItem(item, 0, false);
            }
            else
            {
                if (FeatureFlags.VERBOSE && StoredSettings.animated)
                {
                    openItem(item, 0, true);
                }
                else
                {
                    openItem(item, 2, false);
                }
            }
            break;

        case 8:
            openItem(item, 1, false);
            break;

        case 9:
            // Applies the item through MenuHost, then passes a copy to resultListener.
            if ((item != null) && (resultListener != null))
            {
                MenuHost.applyItem(item);
                resultListener.onSelect(item.duplicate());
            }
            break;

        case 10:
            if ((item != null) && (resultListener != null))
            {
                // Unlike action 9, the item is not applied first, and the target screen loads even
                // without an item.
                resultListener.onSelect(item.duplicate());
            }
            loadScreen(command.target, true);
            break;

        case 11:
            super.owner.openAddress(item);
            break;

        case 12:
            // Get the adress to search for
            String name = null;

            // No item shows an alert; only type 15 (label) and type 13 (extra) give a search text,
            // and other types do nothing.
            if (item == null)
            {
                (super.owner).showAlert(null, Strings.get(71), 4, -1);
            }
            else if (item.type == 15)
            {
                name = ((GroupContact) item).label;
            }
            else if (item.type == 13)
            {
                name = ((DetailedAddressItem) item).extra;
            }
            if ((name != null) && (name.length() > 0))
            {
                // Set the text to search for
                super.owner.searchFor(name);
            }
            break;

            // DISPLAY ITEM DETAILS
        case 13:
            if (item != null)
            {
                (super.owner).showDetail(item.getDisplayText(false), null, item);
            }
            break;

        case 14:
            if (item != null)
            {
                super.owner.showPicker(item, param);
            }
            break;

        case 15:
            String url = null;

            // Get the URL out of the item
            url = command.target;
            // The command target wins; the item's "url" parameter is only consulted for a type 15
            // item when the target is null.
            if (url == null)
            {
                if ((item != null)
                        && (item.type == 15)
                        && ((GroupContact) item).params.containsKey("url"))
                {
                    url = (String) ((GroupContact) item).params.get("url");
                }
            }

            if ((url == null) || (url.length() <= 0))
            {
                (super.owner).showMessage(null, Strings.get(113), 4);
            }
            else // Some sanitizing might be needed
            {
                if ((url != null) && (url.length() > 0))
                {
                    String lowerUrl = url.toLowerCase();
                    if (!(lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")))
                    {
                        url = "http://" + url;
                    }
                }
                ActionTarget controller = super.owner;
                controller.connector.makeURLConnection(url, Strings.get(4));
                if (controller.progress != null)
                {
                    controller.progress.show(104);
                }
            }
            break;

        case 17:
            (super.owner).navigate(101);
            break;

        case 18:
            (super.owner).navigate(5);
            break;

        case 19:
            (super.owner).navigate(110);
            break;

        case 20:
            (super.owner).navigate(213);
            break;

        case 21:
            (super.owner).navigate(6);
            break;

        case 22:
            (super.owner).navigate(1);
            break;

        case 24:
            // Deletes the saved history for refName before closing; action types without a case,
            // such as 5, do nothing.
            historyStore.deleteStore("cdeck_history_" + refName);
            (super.owner).closeScreen();
            break;
        }
    }

    /**
     * Stores the index that onSelect will apply and pushes this controller onto menu component 601
     * when it accepts a push.
     */
    public void setIndex(int objectId)
    {
        pendingSelection = objectId;
        MenuHost menu = (MenuHost) super.owner.getComponent(601);
        if (menu.canPush())
        {
            menu.push(this);
        }
    }

    /**
     * The controller argument is the page index passed to selectPage; nothing happens without an
     * item or a resultListener.
     */
    private void openItem(DataItem item, int controller, boolean animate)
    {
        if ((item != null) && (resultListener != null))
        {
            MenuHost.applyItem(item);
            super.owner.session.selection = item.duplicate();
            super.owner.selectPage(controller, false, animate);
        }
    }

    public void setCursor(int objectId, String location)
    {
        MenuHost menu = (MenuHost) super.owner.getComponent(601);
        menu.onItemOpen(objectId);
        title = location;
    }

    /**
     * Returns the session's current item when the owner reports one, else an AddressItem of kind
     * 16 geocoded from a valid GPS position when GPS is enabled, else null.
     */
    public DataItem getCurrentItem()
    {
        DataItem activeItem = null;
        boolean itemAvailable = false;

        if ((itemAvailable = super.owner.hasCurrentItem(false)) == true)
        {
            activeItem = super.owner.session.currentItem;
        }

        if (((activeItem == null) || (itemAvailable == false)) && StoredSettings.gpsEnabled
                && (super.owner.session.location.isValid()))
        {
            // Use the current GPS position in stead, convert to AddressItem
            activeItem = new AddressItem((byte) 16);
            Geocoder encoder = new Geocoder();
            encoder.encode(super.owner.session.location);
            activeItem.value = encoder.resultValue;
            activeItem.tag = encoder.resultTag;
        }
        return activeItem;
    }

    /**
     * Mirrors getCurrentItem's choice: 2 for a session item, 1 for the GPS fallback, 0 when
     * neither applies.
     */
    public byte getItemType()
    {
        int activeType = 0;
        DataItem activeItem = null;
        boolean itemAvailable = false;

        if ((itemAvailable = super.owner.hasCurrentItem(false)) == true)
        {
            activeItem = super.owner.session.currentItem;
        }

        if ((activeItem != null) && (itemAvailable == true))
        {
            activeType = 2;
        }
        else
        {
            if (StoredSettings.gpsEnabled && (super.owner.session.location.isValid()))
            {
                activeType = 1;
            }
        }
        return (byte) activeType;
    }

    public void start(Selectable managedList)
    {
        resultListener = managedList;

        super.owner.requestScreen(this, false, 50, false);

        // The XML stream is opened and closed only to test that the default screen exists locally;
        // if so it is loaded with caching.
        InputStream probe = openXml(defaultScreen);
        closeStream(probe);
        if (probe != null)
        {
            loadScreen(defaultScreen, true);
            return;
        }

        // Without a local screen, component 610 opens either the preselected place or the list
        // with menu component 601.
        if (hasSelection())
        {
            NearbyPoiScreen map = (NearbyPoiScreen) super.owner.getComponent(610);
            map.openPlace(managedList, pendingTarget);
        }
        else
        {
            MenuHost menu = (MenuHost) super.owner.getComponent(601);
            ((NearbyPoiScreen) super.owner.getComponent(610)).open(managedList, menu);
        }
    }

    private boolean parseDocument(DataInputStream data)
    {
        // The flag lets onElement accept data elements only while this parse runs and is cleared
        // after success or a caught exception.
        parsing = true;
        boolean result = false;
        try
        {
            ScreenManager.parse(this, data);
            result = true;
        }
        catch (Exception e)
        {
            onParseError(e.toString());
        }
        parsing = false;
        return result;
    }

    private static InputStream openXml(String screen)
    {
        // For example "main" opens the resource "main.xml".
        return PageResources.openStream(screen + ".xml");
    }

    private static void closeStream(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {}
        }
    }

    private void loadScreen(String screen, boolean saveScreen)
    {
        if (screen == null)
        {
            return;
        }

        // The lowercased name becomes currentUrl, which getScreenParams and flushPending later
        // use.
        currentUrl = screen.toLowerCase();
        showOnLoad = saveScreen;
        screenParams = null;
        pendingScreen = null;

        Widget popup;

        // A cached screen is shown at once; otherwise the local XML is parsed with parsing false,
        // so only its screen element builds pendingScreen for flushPending.
        if (super.owner.hasScreen(currentUrl))
        {
            popup = super.owner.createScreen(currentUrl, this, false);
            (super.owner).show(popup);
        }
        else
        {
            InputStream data = openXml(currentUrl);
            try
            {
                if (data != null)
                {
                    ScreenManager.parse(this, new DataInputStream(data));
                }
                else
                {
                    (super.owner).setLoading(false);
                    // A missing resource stops loading and shows string 55 with the server name
                    // substituted.
                    String message = Strings.get(55, "<app_name>", AppSettings.serverName);
                    (super.owner).showMessage(null, message, 2);
                }
            }
            catch (Exception e)
            {
                onParseError(e.toString());
            }
            finally
            {
                closeStream(data);
            }
        }
    }

    public void onParseError(String error)
    {
        if (error == null)
        {
            error = "";
        }

        StringBuffer message = new StringBuffer();
        message.append(Strings.get(55, "<app_name>", AppSettings.serverName));
        (super.owner).showMessage(null, message.toString(),
                         0);
        new StringBuffer().append("C-Deck parsing error: ").append(error).toString();
        // Clearing state and the pending screen keeps flushPending from showing a half-built
        // screen after the error.
        resetState();
        pendingScreen = null;
    }

    /**
     * Copies every screen parameter into the table and returns how many were copied; a null table
     * is replaced by a local one, so only the count reaches the caller.
     */
    public int copyParameters(Hashtable table)
    {

        if (table == null)
        {
            table = new Hashtable();
        }

        int count = 0;

        Enumeration keys = dataStore.lookup.keys();
        while (keys.hasMoreElements())
        {
            String xmlId = (String) keys.nextElement();
            table.put(xmlId, dataStore.lookup.get(xmlId));
            count++;
        }

        return count;
    }

    public GroupContact getLocation()
    {
        return currentLocation;
    }

    public GroupContact[] getRecords(String recordId)
    {
        // Keys are stored lowercased, so the lookup ignores case; it returns null for an unknown
        // or empty chain, and entries may be null for records without a location element.
        ChainLink link = (ChainLink) dataStore.entries.get(recordId.toLowerCase());
        GroupContact[] result = null;

        if ((link != null) && (link.refCount > 0))
        {
            // Collect all items in an array(temp)
            result = new GroupContact[link.refCount];

            // There are items, so iterate through the list
            Slot temp = link.first;

            for (int i = 0; (temp != null) && (i < link.refCount); i++)
            {
                result[i] = temp.value;
                temp = temp.next;
            }
        }
        return result;
    }

    private GroupContact[] collectAllItems()
    {
        // Make a managed list
        GroupContact[] listItem = new GroupContact[dataStore.count];
        // The array has dataStore.count slots, which counts only records with a value, so skipping
        // null values fills it exactly and the index bound guards against overrun.
        int index = 0;
        Enumeration keys = dataStore.entries.keys();

        // Go through each lookup table
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            ChainLink link = (ChainLink) dataStore.entries.get(key.toLowerCase());
            if ((link != null) && (link.refCount > 0))
            {
                // There are items, so iterate through the list
                Slot temp = link.first;
                // Add them to the managed list
                while ((temp != null) && (index < listItem.length))
                {
                    if (temp.value != null)
                    {
                        listItem[index++] = temp.value;
                    }
                    temp = temp.next;
                }
            }
        }
        return listItem;
    }

    /**
     * Images from the last reply win over those in PageResources; a null or empty name gives null.
     */
    public Image getImage(String imageName)
    {
        if ((imageName == null) || (imageName.length() <= 0))
        {
            return null;
        }
        Image img = null;

        // Check if there are images pending
        if (dataStore.pending.containsKey(imageName))
        {
            img = (Image) dataStore.pending.get(imageName);
        }

        // Different source if the image was not found
        if (img == null)
        {
            img = PageResources.getImage(imageName);
        }

        return img;
    }

    //========================================================================
    // BaseComponent implementations
    //========================================================================

    public int getDepth()
    {
        return 0;
    }

    public String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return 13;
    }
    
    public int getMode()
    {
        return 13;
    }

    public void onShow()
    {
        // UNUSED BaseComponent implementation
    }

    public void onHide()
    {
        // UNUSED BaseComponent implementation
    }

    public void onRefresh()
    {
        pendingSelection = -1;
    }

    public void onItemsChanged(DataItem listItem[], int listLength)
    {
        // UNUSED BaseComponent implementation
    }

    /**
     * Stores the chosen item and applies the index saved by setIndex, then clears it.
     */
    public void onSelect(DataItem galleryItem)
    {
        selectedItem = galleryItem;
        super.owner.selectIndex(pendingSelection);
        pendingSelection = -1;
    }

    public String getSubtitle()
    {
        return null;
    }

    public void onElement(String currentElement, Hashtable attributes)
    {
        // Screen elements are handled even outside parseDocument, which is how loadScreen builds
        // its screen.
        if (currentElement.equals("screen"))
        {
            screenParams = attributes;
            pendingScreen = (super.owner).createScreen(currentUrl, this, false);
            return;
        }

        if (!parsing)
        {
            return;
        }

        if (currentElement.equals("content"))
        {
            return;
        }

        if (currentElement.equals("datarecord"))
        {
            // A record starts only when the element has an itemid, which becomes its label.
            if (attributes.containsKey("itemid"))
            {
                pendingRecord = new Slot(this);
                pendingRecord.label = (String) attributes.get("itemid");
            }
        }
        else if (currentElement.equals("screenparameter"))
        {
            ScreenParam param = new ScreenParam();
            param.parseAttributes(attributes);
            if ((param.key != null) && (dataStore.lookup != null))
            {
                dataStore.lookup.put(param.key, param);
            }
        }
        else if (currentElement.equals("location"))
        {
            // A location element gives the pending record a GroupContact of kind "location";
            // records without one keep a null value.
            if (pendingRecord != null)
            {
                pendingRecord.value = new GroupContact();
                pendingRecord.value.setKind(currentElement);
            }
        }
    }

    public Hashtable getScreenParams(String screen)
    {
        // Matching ignores case, and any other screen gets null.
        if (currentUrl.equalsIgnoreCase(screen))
        {
            return screenParams;
        }
        return null;
    }

    public void onText(String currentElement, String text)
    {
        // UNUSED BaseComponent implementation
    }

    public void flushPending()
    {
        if (pendingScreen != null)
        {
            // Caching happens once per load, as the flag is cleared here.
            if (showOnLoad)
            {
                (super.owner).putScreen(currentUrl, pendingScreen);
                showOnLoad = false;
            }

            (super.owner).show(pendingScreen);
            pendingScreen = null;
        }
    }

    public void onElementEnd(String currentElement)
    {
        if (currentElement.equals("datarecord"))
        {
            Slot item = pendingRecord;

            if ((dataStore == null) || (item == null))
            {
                return;
            }

            // Ids are lowercased, so "Poi" and "poi" share a chain; only records with a value
            // raise count.
            String id = (item.label == null) ? null : item.label.toLowerCase();
            if (item.value != null)
            {
                dataStore.count++;
            }

            if (dataStore.entries.containsKey(id))
            {
                // There are already items in this table
                ChainLink link = (ChainLink) dataStore.entries.get(id);
                // Appends at the tail: for a chain holding A, adding B sets A.next to B, the tail
                // to B and refCount to 2.
                if (link.second != null)
                {
                    link.second.next = item;
                }

                // Set it as the last one in the list
                link.second = item;
                link.refCount++;

                return;
            }

            // This is the first item, we get a managed list
            ChainLink link = new ChainLink(this);
            // A new chain has the record as both head and tail.
            link.first = item;
            link.second = item;
            link.refCount = 1;

            dataStore.entries.put(id, link);
        }
    }

    public void setBusy(boolean busy)
    {
        (super.owner).refresh();
    }

    /** A request of this controller started (Callback): the screen is redrawn. */
    public void onStart()
    {
        setBusy(true);
    }

    /** A request of this controller ended (Callback): the screen is redrawn. */
    public void onStop()
    {
        setBusy(false);
    }

    //========================================================================
    // History screen support
    //========================================================================

    /**
     * Load the history parameter for the specified controller screen.
     * 
     * @param cdeckName the name prefix of the history to load
     * @param params the table to load the history into
     */
    public static void loadHistory(String cdeckName, Hashtable params)
    {
        RecordHandle record = null;

        // Reads record 1 of the store "cdeck_history_" plus the name; historyStore must have been
        // set by an onActivate call.
        if ((record = historyStore.openStore("cdeck_history_" + cdeckName, false)) != null)
        {
            byte[] data;
            if ((data = record.read(1)) != null)
            {
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
                ScreenParam temp;
                int count = 0;
                int success;

                try
                {
                    // A leading int other than 0 marks an invalid history, which is deleted and
                    // yields no entries.
                    if ((success = inputStream.readInt()) == 0)
                    {
                        count = inputStream.readInt();
                    }
                    else
                    {
                        historyStore.deleteStore("cdeck_history_" + cdeckName);
                    }

                    if (count > 0)
                    {
                        if (params == null)
                        {
                            params = new Hashtable();
                        }
                        // Each entry is a UTF key, a type byte and a value read by type: 0 int, 1
                        // boolean, 2 short, 3 byte, 4 and unknown types UTF, 5 a data item whose
                        // kind byte picks DetailedAddressItem (13), GroupContact (15) or
                        // AddressItem.
                        for (int i = 0; i < count; i++)
                        {
                            temp = new ScreenParam();
                            temp.key = inputStream.readUTF();
                            temp.type = inputStream.readByte();
                            switch (temp.type)
                            {
                            case 4:
                                temp.value = new String(inputStream.readUTF());
                                break;

                            case 2:
                                temp.value = new Short(inputStream.readShort());
                                break;

                            case 1:
                                temp.value = new Boolean(inputStream.readBoolean());
                                break;

                            case 0:
                                temp.value = new Integer(inputStream.readInt());
                                break;

                            case 3:
                                temp.value = new Byte(inputStream.readByte());
                                break;

                            case 5:
                                byte val = inputStream.readByte();
                                if (val == 13)
                                {
                                    temp.value = new DetailedAddressItem();
                                }
                                else
                                {
                                    if (val == 15)
                                    {
                                        temp.value = new GroupContact();
                                    }
                                    else
                                    {
                                        temp.value = new AddressItem(val);
                                    }
                                }
                                ((DataItem) temp.value).read(inputStream, true, 1);
                                break;

                            default:
                                temp.value = new String(inputStream.readUTF());
                            }
                            params.put(temp.key, temp);
                        }
                    }
                    inputStream.close();
                }
                catch (Exception e)
                {
                    // Delete the unreadable history
                    historyStore.deleteStore("cdeck_history_" + cdeckName);
                }
            }
            record.close();
        }
    }

    /**
     * Save the history for the specified controller screen.
     * 
     * @param cdeckName the name prefix of the history to save
     * @param params the table of parameters
     */
    public static void saveHistory(String cdeckName, Hashtable params)
    {
        // params must not be null; an empty table writes nothing and leaves an earlier history in
        // place.
        int count = params.size();

        RecordHandle record;

        // Only save the history if there are parameters to save
        if ((count > 0) && (record = historyStore.openStore("cdeck_history_" + cdeckName, true)) != null)
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteStream);
            try
            {
                // First save an integer to tell if it is a valid history
                outputStream.writeInt(0);
                // The 0 marker and count let loadHistory accept the record; each writeValue must
                // produce the key, type and value layout that loadHistory reads.
                outputStream.writeInt(count);
                ScreenParam param;
                Enumeration keys = params.keys();
                while (keys.hasMoreElements())
                {
                    String name = (String) keys.nextElement();
                    if ((param = (ScreenParam) params.get(name)) != null)
                    {
                        param.writeValue(outputStream, true);
                    }
                }
                byteStream.flush();
                // Adds record 1 when the store is new, else overwrites it.
                if (null == record.read(1))
                {
                    record.write(byteStream.toByteArray(), 0, byteStream.size());
                }
                else
                {
                    record.write(1, byteStream.toByteArray(), 0, byteStream.size());
                }
                outputStream.close();
            }
            catch (Exception e)
            {
            }
            finally
            {
                record.close();
            }
        }
    }

    /**
     * Get the preselected address item (if any).
     */
    public DataItem getActiveItem()
    {
        DataItem item = null;

        // Take a newly set item first
        item = pendingTarget;
        if (item == null)
        {
            item = getCurrentItem();
        }
        return item;
    }

    /**
     * Check if a preselected address item exists.
     */
    public boolean hasSelection()
    {
        return (pendingTarget != null) ? true : false;
    }

}
