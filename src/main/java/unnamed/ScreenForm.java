/*
 * Builds and runs a form screen from a parsed definition. loadScreen fetches the definition and
 * screen parameters from the controller and registers with ParserRegistry; the callbacks
 * handleElement, setAttribute and onBlockEnd then build a singly linked template chain of items
 * (firstItem to lastItem), a command array and the screen parameter table. On every reload,
 * populateItems walks that chain into the base class's layout list, restoring values that
 * saveState wrote to the controller's history under the screen name. Commands and item activations
 * collect the current item values plus screen parameters into a FormSubmission for the
 * controller's handleAction. Type 17 items show their children as a nested level tracked by
 * returnItem, which goBack, closeChildren and accepts unwind.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps two item collections: the template chain built at parse time and the base class's layout
 * list (itemCount, itemAt, addToLayout, clearItems). The layout list is emptied and refilled from
 * the chain, so an item's position is its index in the current layout list, not in the chain.
 */
final public class ScreenForm extends BaseScreen implements Listener, ItemFilter {

    /**
     * The constructor casts the given ScreenContext to CDeckController, so any other context class
     * fails there with a ClassCastException.
     */
    private CDeckController host;

    /**
     * Compared case-insensitively with the definition's "id" entry, and used as the history key in
     * saveState and reload and as the screen argument of every handleAction call.
     */
    private String screenName;
    /**
     * Screen-level action from the "action" element; handleItemAction falls back to it when the
     * activated item has no action of its own.
     */
    private ActionInfo action;
    /**
     * Value of the "selecteditem" attribute of "items"; populateItems gives focus to the item or
     * record child whose key equals it.
     */
    private String selectedItemName;
    /**
     * Pending focus target. populateItems and onAfterResume set it, and restoreFocus uses it and
     * then clears it, so each pass can choose a new one.
     */
    private ListItem focusedItem;
    /**
     * Replaced by every buildFormData call; holds the submission most recently sent to
     * handleAction.
     */
    private FormSubmission formData;
    /**
     * Non-null while the children of a type 17 item replace the list; holds that item so
     * closeChildren can copy the choice back and focus it again.
     */
    private ListItem returnItem;
    /**
     * Grows by four slots when full; a slot set to null means the command was dropped in
     * onBlockEnd and is skipped everywhere else.
     */
    private MenuItem[] commands;
    /**
     * Next free slot in commands. It is -1 until a definition is found, and loadScreen and
     * applyAttributes reset it to 0.
     */
    private byte commandCount;
    /**
     * Head of the template chain linked through next; addItem appends and lastItem is the tail
     * whenever this is non-null.
     */
    private ListItem firstItem;
    private ListItem lastItem;
    /**
     * Layout position of a type 19 item waiting for a selection made on another screen; -1 means
     * no selection is pending.
     */
    private int pendingIndex;
    /**
     * All four start at 0xFF000000, which addItem treats as "not set": only other values are
     * copied onto new items.
     */
    private int focusBgColor, focusTextColor, frameColor, focusFrameColor;
    private String subtitle;
    private Image subtitleImage;
    /**
     * Set from the "alignment" entry of "subtitleimg": 0 puts the image first, -1 centers, -2 puts
     * the text first; paintHeader reads it.
     */
    private int subtitleAlign;
    private TextFont font;
    /**
     * -1 means no timer; onEnter schedules one only for values above zero.
     */
    private int timeout;
    private ScreenTimer screenTimer;
    /**
     * Recreated on each loadScreen from the controller's parameters, then extended by
     * "screenparameter" elements. It is used to resolve title, subtitle and image names and is
     * merged into every form submission.
     */
    private Hashtable screenParams;
    /**
     * Values read from history on reload, keyed by item key; populateItems reads them only for
     * items whose saved flag is set.
     */
    private Hashtable savedValues;
    /**
     * Controller location taken at load time; when non-null it, rather than the focused item's
     * data, decides which commands are enabled.
     */
    private DataItem location;

    /**
     * Sets the "not set" markers the rest of the class tests: pendingIndex -1, timeout -1,
     * commandCount -1 and the 0xFF000000 colors. savedValues is created here so that reload can
     * clear it without a null check.
     */
    private ScreenForm(int id, String createScreen, ScreenContext hoster, int departType) {
        super(id, AppSettings.serverName, 2);
        host = (CDeckController) hoster;
        screenName = createScreen;

        returnItem = null;
        pendingIndex = -1;
        font = AppSettings.quinaryIcon;
        subtitleAlign = 0;
        focusBgColor = frameColor = focusFrameColor = focusTextColor = 0xFF000000;
        timeout = -1;
        focusedItem = null;
        autoLayout = 0;
        
        spacing = 0;
        firstItem = null;
        lastItem = null;
        commandCount = -1;
        location = null;
        savedValues = new Hashtable();
    }

    /**
     * Delegates with a fixed value of 2 for the last argument.
     */
    public ScreenForm(int id, String createScreen, ScreenContext hoster) {
        this(id, createScreen, hoster, 2);
    }

    /** Made by the screen factory while its document is parsed: it takes its definition (loadScreen). */
    protected void initComponents() {
        loadScreen();
    }

    /**
     * The order matters: base loading and layout come first, then screenParams is created and
     * filled before the definition is applied, because setAttribute looks names up in screenParams
     * without a null check.
     */
    public void loadScreen() {
        super.loadScreen();
        super.initLayout();
        super.setFlags(285);

        // A null definition reports a parse error with a null message; a definition whose "id"
        // names another screen reports one with an empty message.
        Hashtable def = host.getScreenParams(screenName);
        screenParams = new Hashtable();
        host.copyParameters(screenParams);
        location = host.getLocation();

        if (def != null) {
            try {
                // A definition exists from here on, so commandCount changes from the -1 marker to
                // 0.
                commandCount = 0;
                // the definition belongs to another screen
                if (def.containsKey("id") && !screenName.equalsIgnoreCase((String) def.get("id"))) {
                    // Returns before the listener is registered, so no element of a mismatched
                    // definition reaches this screen.
                    host.onParseError("");
                    return;
                }
                // The listener must be set before parsing callbacks arrive; onBlockEnd clears it
                // again when the "screen" block ends.
                ParserRegistry.setListener(this);
                // For the name "screen" applyAttributes reads only "bgcolor", parsed as hex, so
                // "FFFFFF" gives 16777215. A malformed value throws NumberFormatException, which
                // the catch below passes on as text through onParseError.
                applyAttributes("screen", def);
            } catch (Exception ex) {
                host.onParseError(ex.toString());
            }
        } else {
            host.onParseError(null);
        }
        
    }
    /**
     * Reloads the items before starting the timer, so the timer never runs against an empty list.
     * The timer is scheduled with this screen as its target, and release and goBack cancel it.
     */
    public void onEnter() {
        super.onEnter();
        reload();
        if (timeout > 0) {
            screenTimer = Scheduler.schedule(null, this, timeout);
        }
    }
    /**
     * Passes 0 to collectValues, so only items flagged as saved are stored, and type 19 items are
     * stored only when their data is neither type 12 nor type 16. The layout list is cleared after
     * the base state is saved; reload rebuilds it.
     */
    public void saveState() {
        Hashtable params = new Hashtable();
        collectValues(params, (byte) 0);
        CDeckController.saveHistory(screenName, params);
        super.saveState();
        clearItems();
    }
    /**
     * Commands are re-evaluated because the focused item, and with it the subject of the enable
     * rules, may have changed while the screen was away.
     */
    public void resume() {
        super.resume();
        refreshCommands();
    }
    /**
     * savedValues is cleared and refilled from history before populateItems reads it.
     * refreshCommands runs after populating because it depends on the current item, and focus is
     * restored last, once images and layout are final.
     */
    public void reload() {
        super.reload();
        savedValues.clear();
        CDeckController.loadHistory(screenName, savedValues);
        clearItems();
        populateItems(true);
        refreshCommands();
        refreshItemImages();
        restoreFocus(true);
    }
    /**
     * Runs only when focusState is at least 0. The target is the pending focusedItem, else the
     * current item, else findDefaultItem(null). With preferVisible the layout is updated first so
     * the target can be scrolled into view.
     */
    private void restoreFocus(boolean preferVisible) {
        if (focusState >= 0) {
            focusedItem = focusedItem == null ? currentItem() : focusedItem;
            if (focusedItem == null) {
                focusedItem = findDefaultItem(null);
            }
            if (preferVisible) {
                updateLayout(true);
            }
            focusItem(focusedItem, false);
            focusedItem = null;
        }
    }
    /**
     * Commands that carry an action are handled here; commands without one go to the base class.
     * Action type 1 only goes back and builds no form data.
     */
    public void onCommand(MenuItem source) {
        DataItem subject;
        ListItem selectedItem = currentItem();
        
        if (source.action != null) {
            subject = null;
            // contentId and icon are reset on every action so values from an earlier type 6 action
            // are not sent along with a later one.
            host.contentId = "";
            host.icon = null;

            if (source.action.type != 1) {
                if (selectedItem != null) {
                    subject = selectedItem.data;
                    // For type 5 the item action runs first and the command's own action is still
                    // sent afterwards, so the submission already holds values that were toggled or
                    // changed by handleItemAction.
                    if (source.action.type == 5) {
                        handleItemAction(selectedItem);
                    } else if (source.action.type == 6) {
                        host.contentId = selectedItem.getText();
                        host.icon = selectedItem.getIcon();
                    }
                }
                // Form data is built after the item was handled and uses the command's target as
                // the URL.
                buildFormData(source.action.target);
                host.handleAction(source.action, formData, subject, widgetId, screenName);
            } else {
                goBack();
            }
        }//end-if
        else {
            super.onCommand(source);
        }
    }
    /**
     * Cancels the timer before the base release so it cannot fire on a released screen.
     */
    public void release() {
        Scheduler.cancel(screenTimer);
        screenTimer = null;
        super.release();
    }
    /**
     * Completes a selection started by a type 19 item: handleItemAction stored the item's position
     * and set the controller's index to widgetId, so a matching pendingSelection means the choice
     * was made for this screen.
     */
    protected void onAfterResume() {
        if (pendingIndex >= 0 && host.pendingSelection == widgetId) {
            ListItem pendingItem = itemAt(pendingIndex);
            // Cleared before use so a later resume does not apply the same selection twice.
            pendingIndex = -1;
            if (pendingItem != null) {
                // The controller's selected item replaces the data even when it is null; icon and
                // text are updated only when there is data.
                pendingItem.data = host.selectedItem;
                if (pendingItem.data != null) {
                    pendingItem.setIcon(pendingItem.data.getIcon(true));
                    pendingItem.setText(pendingItem.data.getDisplayText(true));
                }
                if (pendingItem.action != null) {
                    buildFormData(pendingItem.action.target);
                    host.handleAction(pendingItem.action, formData, pendingItem.data, widgetId, screenName);
                    // An item with an action submits at once and returns, skipping the image,
                    // focus and command refresh below.
                    return;
                } else {
                    focusedItem = pendingItem;
                }
            }
        }//end-if

        refreshItemImages();
        restoreFocus(false);
        refreshCommands();
    }
    /**
     * Dispatches on the item type: type 17 opens or closes its children, types 23, 22 and 20
     * change their value in place, type 19 starts a selection handled by onAfterResume, and every
     * other type submits an action.
     */
    protected final void handleItemAction(ListItem selection) {
        // type that changes items
        if (selection.isType(17)) {
            ListItem select = selection;
            ScreenForm screen = this;
            if (select != null && select.firstChild != null) {
                screen.openChildren(select);
            } else {
                screen.closeChildren(select);
            }
        } else if (selection.isType(23)) {
            ((FormRow) selection).activate();
            // Observers are notified because the radio selection changed.
            notifyChanged();
        } else // type that doesn't change items
        if (selection.isType(22) || selection.isType(20)) {
            selection.toggle();
            notifyChanged();
        } else if (selection.isType(19)) {
            // position is the layout index assigned by populateItems, which itemAt resolves again
            // in onAfterResume.
            pendingIndex = selection.position;
            host.setTarget(((FormRow) selection).target, ((FormRow) selection).targetItem);
            host.setIndex(widgetId);
        } else { // type that takes or returns data item

            // The item's own action wins; without it the screen's action is used, and with neither
            // nothing happens.
            ActionInfo act = null;
            if (selection.action != null) {
                act = selection.action;
            } else // fall back to the screen's action
            {
                act = action;
            }
            // handle only when action is available
            if (act != null) {
                // Form data is built before the type check, so it exists even when the action only
                // goes back.
                buildFormData(act.target);
                if (act.type == 1) {
                    goBack();
                } else {
                    // fill host.icon and host.contentId for server
                    // request if needed
                    if (act.type == 6) {
                        host.contentId = selection.getText();
                        host.icon = selection.getIcon();
                    }
                    host.handleAction(act, formData, selection.data, widgetId, screenName);
                }
            } //end-if
        }
    }
    /**
     * Updates label and icon of location items according to the host's item type.
     */
    private void refreshItemImages() {
        // Only type 19 items whose data is missing, type 12 or type 16 are changed. The
        // controller's item type picks one of three label and icon pairs (0, 1 or 2), and any
        // other value leaves the item as it is.
        byte itemType = host.getItemType();

        // Walks the template chain, not the layout list, so items populateItems left out of the
        // layout are updated as well.
        for (ListItem item = firstItem; item != null; item = item.next) {
            if (item != null && item.isType(19)) {
                FormRow menuItem = (FormRow) item;
                String newtext = null;
                Image newicon = null;

                if (item.data == null || item.data.type == 12 || item.data.type == 16) {
                    if (itemType == 2) {
                        newtext = menuItem.labelMode2;
                        newicon = menuItem.iconMode2;
                    } else if (itemType == 0) {
                        newtext = menuItem.labelMode0;
                        newicon = menuItem.iconMode0;
                    } else if (itemType == 1) {
                        newtext = menuItem.labelMode1;
                        newicon = menuItem.iconMode1;
                    }

                    // only replace what the current mode provides
                    if (newicon != null) {
                        item.setIcon(newicon);
                    }
                    if (newtext != null) {
                        item.setText(newtext);
                    }
                }
            }
        }//end-for

        // Relayout runs once after the loop, whether or not any item changed.
        super.relayout();
    }
    /**
     * Refreshes the location items when the host's current item is missing
     * or of type 12, -1 or 16.
     */
    public void updateItems() {
        // A current item of type -1 is accepted here as well; each item's own data is then checked
        // again inside refreshItemImages.
        DataItem item = host.getCurrentItem();
        if (item == null || item.type == 12 || item.type == -1 || item.type == 16) {
            refreshItemImages();
        }
    }
    /**
     * Fills params keyed by item key, so a later item with the same key replaces an earlier one.
     * additionalInfo 0 takes only items flagged as saved; any other value takes every item. The
     * parameter type records the value kind: 4 for text, 1 for Boolean and 5 for a data item.
     */
    private void collectValues(Hashtable params, byte additionalInfo) {
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            ListItem item = itemAt(i);
            if (item != null && (additionalInfo != 0 || item.saved)) {
                ScreenParam value = null;
                if (item.isType(17) || item.isType(23)) {
                    value = new ScreenParam();
                    value.key = item.key;
                    // The stored value is the key of the selected child, or the item's own key
                    // when nothing is selected. For example, a select with key "size" whose chosen
                    // option has key "large" stores size = "large".
                    value.value = new String(item.selected == null ? item.key : item.selected.key);
                    value.type = 4;
                } else if (item.isType(22) || item.isType(20)) {
                    value = new ScreenParam();
                    value.key = item.key;
                    value.value = new Boolean(item.isSelected());
                    value.type = 1;
                } else if (item.isType(19)) {
                    // Changes the item itself: missing data, or data of type 12 or 16, is replaced
                    // by the controller's active item before the value is taken.
                    if (item.data == null || item.data.type == 12 || item.data.type == 16) {
                        item.data = host.getActiveItem();
                    }
                    // When saving, data of type 12 or 16 is left out, so history holds only other
                    // records; when submitting, those types are sent too.
                    if (item.data != null && (additionalInfo != 0 || (item.data.type != 12 && item.data.type != 16))) {
                        value = new ScreenParam();
                        value.key = item.key;
                        value.type = 5;
                        value.value = item.data;
                    }
                } else {
                    value = new ScreenParam();
                    value.key = item.key;
                    value.type = 4;
                    String text = item.getText();
                    // A null text becomes an empty string, so the field is still present in the
                    // table.
                    value.value = (text == null ? new String() : new String(text));
                }
                if (value != null) {
                    params.put(value.key, value);
                }
            }
        }
    }

    /**
     * Item values for all items go in first, then the screen parameters, so a parameter whose key
     * matches an item's key replaces that item's value. For example, three items plus two
     * parameters, one of which shares a key with an item, give fieldCount 4.
     */
    private void buildFormData(String target) {
        formData = new FormSubmission();
        // fieldCount is 0 while the table is filled and is set from the merged table size at the
        // end.
        formData.fieldCount = 0;
        formData.url = target;

        collectValues(formData.fields, (byte) 1);

        int count = screenParams == null ? 0 : screenParams.size();
        if (count > 0) {
            Enumeration e = screenParams.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                ScreenParam p = (ScreenParam) screenParams.get(key);
                if (p != null) {
                    formData.fields.put(p.key, p);
                    // The ScreenParam stored in screenParams is changed in place, so the
                    // "location" field always carries the controller's active item at the moment
                    // of building, and the stored parameter keeps that value afterwards.
                    if (p.key.equals("location")) {
                        p.value = host.getActiveItem();
                    }
                }
            }
        }
        formData.fieldCount = (short) formData.fields.size();
    }
//------------------------
    public final void onBlockEnd(String tag) {
        if (tag.equals("screen")) {
            // Parsing for this screen is finished, so later parser events no longer reach it.
            ParserRegistry.clearListener();

            // build the bounding for subtitle
            int subLayoutH = subtitle == null ? 0 : font.lineHeight;
            if (subtitleImage != null && subtitleImage.getHeight() > subLayoutH) {
                subLayoutH = subtitleImage.getHeight();
            }
            // resize title bound if necessary
            if (subLayoutH > 0) {
                subLayoutH += 3;
                reserveHeader(subLayoutH);
            }
            relayoutItems();
            updateLayout(true);
        } else if (tag.equals("menucommands")) {
            ScreenForm screen = this;
            if (screen.commands != null) {
                int count = 0;
                for (int i = 0; i < screen.commands.length; ++i) {
                    if (screen.commands[i] != null) {
                        MenuItem command = screen.commands[i];
                        // Type 1 commands become base command 6 instead of a custom entry; other
                        // commands need a non-empty label, and unlabelled ones are removed from
                        // the array so later passes skip them.
                        if (command.action.type == 1) {
                            screen.addCommand(6);
                            count++;
                        } else if (command.getLabel() != null && command.getLabel().length() > 0) {
                            screen.initCommand(command);
                            command.setEnabled(true);
                            count++;
                        } else {
                            screen.commands[i] = null;
                        }
                    }//end-if
                }//end-for

                // When no command survived, base command 6 is added so the bar is not empty.
                if (count <= 0) {
                    screen.addCommand(6);
                }
                screen.relayoutItems();
            }
        }
    }
    /**
     * Required by Listener; this screen needs no work at that point.
     */
    public final void onInitDone() {
        // No action
    }
    /**
     * Routes each parsed element by tag. "items" attributes must arrive before the "item"
     * elements, because addItem copies the focus and frame colors only when an item is created.
     */
    public final void handleElement(String tag, Hashtable values) {
        if (tag.equals("items")) {
            applyAttributes(tag, values);
        } else if (tag.equals("item")) {
            // Without a "type" entry the item is a list item; the type is lower-cased so matching
            // ignores case, and an unknown type creates no item.
            String type = "listitem";
            if (values.containsKey("type")) {
                type = (String) values.get("type");
                type = type.toLowerCase();
            }

            if (type.equals("listitem")) {
                addItem(1, tag, values);
            } else if (type.equals("text")) {
                addItem(21, tag, values);
            } else if (type.equals("button")) {
                addItem(2, tag, values);
            } else if (type.equals("select")) {
                addItem(17, tag, values);
            } else if (type.equals("checkbox")) {
                addItem(22, tag, values);
            } else if (type.equals("radiobutton")) {
                addItem(23, tag, values);
            } else if (type.equals("toggle")) {
                addItem(20, tag, values);
            } else if (type.equals("textbox")) {
                addItem(3, tag, values);
            } else if (type.equals("locationitem")) {
                addItem(19, tag, values);
            }
        } else if (tag.equals("subtitleimg")) {
            // Only "alignment" is read from this element; the image itself comes through
            // setAttribute with the key "subtitleimg".
            Enumeration e = values.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String val = (String) values.get(key);
                if (key.equals("alignment")) {
                    // Values other than "right" or "center", in any case, leave alignment 0, so
                    // "Center" gives -1 and "top" gives 0.
                    int alignVal = 0;
                    if (val.equalsIgnoreCase("right")) {
                        alignVal = -2;
                    } else if (val.equalsIgnoreCase("center")) {
                        alignVal = -1;
                    }
                    subtitleAlign = alignVal;
                }
            }//end-while
        } else if (tag.equals("menucommands")) {
            // applyAttributes allocates the array inside its key loop, so commands is created only
            // when this element carries at least one attribute; while commands stays null, the
            // "command" elements below are ignored.
            applyAttributes(tag, values);
        } else if (tag.equals("command")) {
            if (commands != null) {
                // A full array grows by four slots, so ten commands fit before the first copy, and
                // then 14, 18 and so on.
                if (commandCount >= commands.length) {
                    // grow the command array
                    MenuItem[] newArray = new MenuItem[commands.length + 4];
                    System.arraycopy(commands, 0, newArray, 0, commands.length);
                    commands = newArray;
                }
                MenuItem command = new MenuItem(null);
                command.parseCommand(tag, values);
                commands[commandCount++] = command;
            }
        } else if (tag.equals("action")) {
            // A later "action" element replaces an earlier one.
            action = new ActionInfo();
            action.parseAttributes(tag, values);
        } else if (tag.equals("screenparameters")) {
            applyAttributes(tag, values);
        } else if (tag.equals("screenparameter")) {
            // Parameters without a key are dropped; a parameter with the same key as one copied
            // from the controller replaces it.
            if (screenParams != null) {
                ScreenParam sparam = new ScreenParam();
                sparam.parseAttributes(values);
                if (sparam.key != null) {
                    screenParams.put(sparam.key, sparam);
                }
            }
        }
    }
    /**
     * Values of "title", "subtitle" and "subtitleimg" may name a screen parameter: when one of
     * type 4 exists under that key, its value is used instead. For example, subtitle "greeting"
     * with a parameter greeting = "Hello" shows "Hello".
     */
    public final void setAttribute(String key, String val) {
        if (key.equals("title")) {
            String titleText = val;
            ScreenParam param;
            if (screenParams.containsKey(val) && (param = (ScreenParam) screenParams.get(val)) != null && param.type == 4) {
                titleText = (String) param.value;
            }
            applyAttributes(titleText, titleValues);
        } else if (key.equals("subtitle")) {
            String subtitleText = val;
            ScreenParam param;
            if (screenParams.containsKey(val) && (param = (ScreenParam) screenParams.get(val)) != null && param.type == 4) {
                subtitleText = (String) param.value;
            }
            this.subtitle = subtitleText;
        } else if (key.equals("timeout")) {
            // A value that is not a decimal integer throws NumberFormatException.
            this.timeout = Integer.parseInt(val);
        } else if (key.equals("emptylistnotice")) {
            setEmptyNotice(val);
        } else if (key.equals("autolayout")) {
            // 1 turns auto layout on and keeps the current spacing; 2 also sets spacing to 100;
            // every other value turns it off with spacing 0. Values outside the byte range throw
            // NumberFormatException.
            switch (Byte.parseByte(val)) {
                case 1: {
                    autoLayout = 3;
                    break;
                }
                case 2: {
                    autoLayout = 3;
                    spacing = 100;
                    break;
                }
                case 0:
                default: {
                    autoLayout = 0;
                    spacing = 0;
                    break;
                }
            }//end-switch
        } else if (key.equals("subtitleimg")) {
            // convert string containing the image URL to actual image
            String imgURL = val;
            ScreenParam param;
            if (screenParams.containsKey(val) && (param = (ScreenParam) screenParams.get(val)) != null && param.type == 4) {
                imgURL = (String) param.value;
            }
            // The URL, possibly replaced by a parameter value, is resolved through PageResources.
            subtitleImage = PageResources.getImage(imgURL);
        }//end-if
    }
    /**
     * The subject is the screen's location when set, otherwise the focused item's data. Each
     * command is enabled or disabled by its action type against that subject, and commands without
     * an action stay disabled.
     */
    private void refreshCommands() {
        ListItem item;
        DataItem current = null;
        boolean enabled;

        if (commands == null) {
            return;
        }
        // determine current data item
        item = currentItem();
        if (location != null) {
            current = location;
        } else if (item != null) {
            current = item.data;
        }

        // disable or enable items that are based on current item
        for (int i = 0; i < commands.length; ++i) {
            enabled = false;
            if (commands[i] != null) {
                // a command without action stays disabled
                MenuItem command = commands[i];
                if (command.action == null) {
                    enabled = false;
                } else {
                    switch (command.action.type) {
                        case 6:
                            // Type 6 is enabled for a type 15 subject, or for any subject at all
                            // when the command has no target.
                            if (current != null && current.type == 15) {
                                enabled = true;
                            } else if (command.action.target == null) {
                                enabled = true;
                            }//end-if
                            break;
                        // These types need a subject of any kind.
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 14:
                            if (current != null) {
                                enabled = true;
                            }//end-if
                            break;
                        // Type 12 needs a type 15 subject with a non-empty name or a type 13
                        // subject with non-empty extra; subjects of other types leave it disabled.
                        // The casts rely on those type codes matching these classes.
                        case 12: {
                            if (current != null) {
                                if (current.type == 15) {
                                    GroupContact group = (GroupContact) current;
                                    enabled = group.name != null && group.name.length() > 0;
                                } else if (current.type == 13) {
                                    DetailedAddressItem addr = (DetailedAddressItem) current;
                                    enabled = addr.extra != null && addr.extra.length() > 0;
                                }
                            }//end-if
                        }
                        break;
                        case 13:
                            if (current != null) {
                                enabled = true;
                            }
                            break;
                        // Type 15 is enabled by a type 15 subject that has a "url" attribute, or
                        // by a target on the command itself.
                        case 15: {
                            if (current != null && current.type == 15) {
                                GroupContact group = (GroupContact) current;
                                if (group.attributes.containsKey("url")) {
                                    enabled = true;
                                }
                            }//end-if
                            if (!enabled) {
                                if (command.action.target != null) {
                                    enabled = true;
                                }
                            }//end-if
                            break;
                        }
                        // Any other action type is enabled regardless of the subject.
                        default:
                            enabled = true;
                            break;
                    }//end-switch
                }
                commands[i].setEnabled(enabled);
            }
        }//end-for
        // Relayout runs because enabling or disabling commands can change what is drawn.
        relayoutItems();
    }
    /**
     * Creates the item class for a type: 3 gives InputItem, 1 and unknown types give ListItem, and
     * the rest give FormRow. Types 15 and 21 also get flag 15. The type number itself is then set
     * as a flag.
     */
    private void addItem(int type, String name, Hashtable values) {
        ListItem item;

        switch (type) {
            case 15:
                item = new FormRow(this, -1);
                item.setFlag(15, true);
                break;
            case 17:
            case 2:
                item = new FormRow(this, -1);
                break;
            case 23:
            case 22:
            case 20:
                item = new FormRow(this, -1);
                break;
            case 19:
                item = new FormRow(this, -1);
                break;
            case 1:                
                item = new ListItem(this, -1);                
                break;
            case 21:
                item = new FormRow(this, -1);
                item.setFlag(15, true);
                break;
            case 3:
                item = new InputItem(this, -1, -1);
                break;
            default:
                item = new ListItem(this, -1);
                break;
        }//end-switch
        item.setFlag(type, true);

        // assign custom colors
        if (focusBgColor != 0xFF000000) {
            item.focusBgColor = focusBgColor;
        }
        if (focusTextColor != 0xFF000000) {
            item.focusTextColor = focusTextColor;
        }
        if (focusFrameColor != 0xFF000000) {
            item.focusFrameColor = focusFrameColor;
        }
        if (frameColor != 0xFF000000) {
            item.frameColor = frameColor;
        }

        // Appends to the chain; lastItem is set whenever firstItem is, so the else branch has a
        // tail to link from.
        if (firstItem == null) {
            firstItem = item;
        } else {
            lastItem.next = item;
        }
        lastItem = item;
        // Attributes are parsed after the item is linked and colored.
        item.parseAttributes(name, values);
    }

    /**
     * The element name selects which keys are read, and unknown keys are ignored. Colors are hex,
     * so "FF0000" gives 16711680, and avoidCuttingItems becomes true only for "true" in any case.
     */
    private void applyAttributes(String name, Hashtable params) {
        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) params.get(key);

            if (name.equals("screen")) {
                if (key.equals("bgcolor")) {
                    backgroundColor = Integer.parseInt(val, 16);
                }
            } else if (name.equals("items")) {
                if (key.equals("selecteditem")) {
                    selectedItemName = val;
                } else if (key.equals("focusbgcolor")) {
                    focusBgColor = Integer.parseInt(val, 16);
                } else if (key.equals("focustextcolor")) {
                    focusTextColor = Integer.parseInt(val, 16);
                } else if (key.equals("focusframecolor")) {
                    focusFrameColor = Integer.parseInt(val, 16);
                } else if (key.equals("framecolor")) {
                    frameColor = Integer.parseInt(val, 16);
                } else if (key.equals("shouldavoidcuttingitems")) {
                    avoidCuttingItems = val.equalsIgnoreCase("true");
                }
            } else if (name.equals("menucommands")) {
                // Reset to ten empty slots for every attribute of the element, discarding commands
                // already stored.
                commands = new MenuItem[10];
                commandCount = 0;
            }
        }
    }
    /**
     * Walks the template chain and adds the visible items to the layout list, setting position to
     * the count before each add so it equals the layout index. With update true, values and focus
     * are restored from history or defaults; closeChildren passes false to re-add items with their
     * current state.
     */
    private void populateItems(boolean update) {
        if (itemCount() > 0) {
            clearItems();
        }

        ListItem item = firstItem;
        while (item != null) {
            ScreenParam param = null;
            if (item.saved) {
                param = (ScreenParam) savedValues.get(item.key);
            }

            // handles radiobutton group,
            if (item.isType(23)) {
                ListItem next = item.firstChild;

                if (next != null && next.isType(23)) {
                    String selval = null;
                    // The saved text value wins, then the group's default key.
                    if (param != null && param.type == 4) {
                        selval = (String) param.value;
                    }
                    if (selval == null) {
                        selval = item.defaultKey;
                    }

                    // hand the group's value to its first option
                    ((FormRow) next).setValue(((FormRow) item).getValue(), 0);

                    // add the group item itself
                    item.position = (short) itemCount();
                    item.setFlag(4, true);
                    addToLayout(item);

                    // append the options
                    while (next != null) {
                        if (next.isType(23)) {
                            ((FormRow) next).setValue(null, 0);
                            next.position = (short) itemCount();
                            addToLayout(next);

                            if (update) {
                                // The first option whose key matches is checked and becomes the
                                // selection; every other option is unchecked.
                                if (next.key.equals(selval) && item.selected == null) {
                                    next.setChecked(true);
                                    item.selected = next;
                                } else {
                                    next.setChecked(false);
                                }
                            }
                        }
                        next = next.next;
                    }//end-while
                    // With no match the first option is checked, so a group with options always
                    // ends with a selection.
                    if (update && item.selected == null) {
                        item.firstChild.setChecked(true);
                        item.selected = item.firstChild;
                    }//end-if
                }
            } else // handles select, select the option matching the saved value
            {
                // A select is added only when it has children; its options are not added here, and
                // openChildren shows them later.
                if (item.isType(17)) {
                    ListItem next = item.firstChild;
                    if (item.firstChild != null) {
                        String selval = null;
                        if (param != null && param.type == 4) {
                            selval = (String) param.value;
                        }
                        if (selval == null) {
                            selval = item.defaultKey;
                        }

                        if (update) {
                            // find the option with the selected key and show its
                            // image and label on the select item
                            while (next != null) {
                                // The select shows the chosen option's icon and text. For example,
                                // a saved value "b" with options a, b and c shows option b.
                                if (next.key.equals(selval)) {
                                    item.setIcon(next.getIcon());
                                    item.setText(next.getText());
                                    item.selected = next;
                                    break;
                                }
                                next = next.next;
                            }//end-while
                            // An unknown or missing key falls back to the first option.
                            if (item.selected == null) {
                                item.selected = item.firstChild;
                                item.setIcon(item.firstChild.getIcon());
                                item.setText(item.firstChild.getText());
                            }
                            //end-if
                        }//end-if
                        item.position = (short) itemCount();
                        addToLayout(item);
                    }//end-if
                } else // location items
                {
                    if (item.isType(19)) {
                        if (update) {
                            // Data is cleared and restored only from a saved value of type 5;
                            // without one the item stays empty.
                            item.data = null;
                            if (param != null && param.type == 5) {
                                item.data = (DataItem) param.value;
                                item.setIcon(item.data.getIcon(false));
                                item.setText(item.data.getDisplayText(false));
                            }
                            // if there's no current item, this becomes the 
                            // default focused item.			
                            if (focusedItem == null && host.getItemType() == 0 && item.data == null) {
                                focusedItem = item;
                            }
                        }
                        // For dynamic items flag 4 follows whether the controller currently has a
                        // selection.
                        if (item.dynamic) {
                            item.setFlag(4, host.hasSelection());
                        }

                        item.setEnabled(true);
                        item.position = (short) itemCount();
                        addToLayout(item);
                    } else {
                        // restore saved text into text input items
                        if (item.isType(3)) {
                            if (update) {
                                String selval = null;
                                if (param != null && param.type == 4) {
                                    selval = (String) param.value;
                                }
                                // Text is replaced only when a saved string exists; otherwise the
                                // item keeps its current text.
                                if (selval != null) {
                                    item.setText(selval);
                                }
                            }
                            item.position = (short) itemCount();
                            addToLayout(item);
                        } else // toggle and checkbox
                        if (item.isType(20) || item.isType(22)) {
                            if (update) {
                                boolean bChecked = item.isChecked();
                                // A saved Boolean overrides the current checked state.
                                if (param != null && param.type == 1) {
                                    bChecked = ((Boolean) param.value).booleanValue();
                                }
                                item.setChecked(bChecked);
                            }
                            item.setEnabled(true);
                            item.position = (short) itemCount();
                            addToLayout(item);
                        } else
                        {
                            if (!item.compact) {
                                item.setEnabled(true);
                                item.position = (short) itemCount();

                                // labels, buttons and list items are shown only
                                // when they have a label or an icon
                                if (item.isType(21) || item.isType(2) || item.isType(1)) {

                                    // The item has no content so it doesn't useful to the user
                                    // then just ignore it.
                                    if (item.getText() != null || item.getIcon() != null) {
                                        addToLayout(item);
                                    }
                                } else {
                                    addToLayout(item);
                                }
                            } else {
                                // Compact items are expanded only when update is true. Existing
                                // children are added in place of the item; otherwise the content
                                // comes from the location, from a single record or from one child
                                // per record.
                                int i;
                                boolean complete = update;
                                if (complete && item != null) {
                                    if (item.firstChild != null) {
                                        ListItem child = item.firstChild;
                                        while (child != null) {
                                            child.setEnabled(true);
                                            child.position = (short) itemCount();
                                            addToLayout(child);
                                            child = child.next;
                                        }
                                    } else {
                                        // the item shows either the screen's location, a
                                        // single record or one child per record
                                        ListItem mitem = item;
                                        String key = item.key;
                                        String imgkey = item.imageKey;
                                        Image icon = null;
                                        String label = null;
                                        String textKey = item.textKey;

                                        // the screen's location and its properties
                                        if (location != null && location.type == 15) {
                                            mitem = item;
                                            mitem.data = location;

                                            label = textKey == null ? null : (String) ((GroupContact) mitem.data).attributes.get(textKey.toLowerCase());
                                            icon = host.getImage(imgkey == null ? null : (String) ((GroupContact) mitem.data).attributes.get(imgkey.toLowerCase()));

                                            // fall back to the screen parameters
                                            if ((label == null) && textKey != null && screenParams != null && screenParams.containsKey(textKey)) {
                                                ScreenParam screenParam = (ScreenParam) screenParams.get(textKey);
                                                if (screenParam.type == 4 && screenParam.value != null) {
                                                    label = (String) screenParam.value;
                                                }
                                            }
                                            if (icon == null && imgkey != null && screenParams != null && screenParams.containsKey(imgkey)) {
                                                ScreenParam screenParam = (ScreenParam) screenParams.get(imgkey);
                                                if (screenParam.type == 4 && screenParam.value != null) {
                                                    icon = host.getImage((String) screenParam.value);
                                                }
                                            }
                                            // add item to list only when it has actual content
                                            if ((label == null || label.length() <= 0) && icon == null) {
                                                mitem = null;
                                            } else {
                                                // With an image key but no image found, the
                                                // location's own icon is used.
                                                if ((icon == null) && (imgkey != null)) {
                                                    icon = mitem.data.getIcon(false);
                                                }//end-if
                                                mitem.setIcon(icon);
                                                mitem.setText(label);
                                                mitem.position = (short) itemCount();
                                                addToLayout(mitem);
                                            }//end-if
                                        } else {
                                            // Records are fetched by the item's key; null means
                                            // the controller has none for it.
                                            GroupContact mgroups[] = host.getRecords(key);
                                            if (mgroups == null) {
                                                if (screenParams != null) {
                                                    ScreenParam screenParam;
                                                    // modify text & image according to screen parameters
                                                    if (textKey != null && screenParams.containsKey(textKey)) {
                                                        screenParam = (ScreenParam) screenParams.get(textKey);
                                                        if (screenParam.type == 4 && screenParam.value != null) {
                                                            label = (String) screenParam.value;
                                                        }
                                                    }
                                                    if (imgkey != null && screenParams.containsKey(imgkey)) {
                                                        screenParam = (ScreenParam) screenParams.get(imgkey);
                                                        if (screenParam.type == 4 && screenParam.value != null) {
                                                            icon = host.getImage((String) screenParam.value);
                                                        }
                                                    }

                                                    // add item only when text or image is
                                                    // provided.
                                                    if (label == null && icon == null) {
                                                        mitem = null;
                                                    } else {
                                                        mitem.setContent(icon, label, mitem.getRenderFlags(0));
                                                        mitem.position = (short) itemCount();
                                                        addToLayout(mitem);
                                                    }
                                                }
                                            } else if (mgroups.length == 1 && textKey == null && imgkey == null) {
                                                mitem.setEnabled(true);
                                                mitem.position = (short) itemCount();
                                                addToLayout(mitem);
                                            } else if (textKey != null || imgkey != null) {
                                                // one child item per record

                                                for (i = 0; i < mgroups.length; i++) {
                                                    label = null;
                                                    icon = null;
                                                    // fetch image and label of current record according to the key
                                                    // for text and image are specified
                                                    if (mgroups[i] != null) {
                                                        if (textKey != null) {
                                                            label = (String) mgroups[i].attributes.get(textKey.toLowerCase());
                                                        }
                                                        if (imgkey != null) {
                                                            icon = host.getImage((String) mgroups[i].attributes.get(imgkey.toLowerCase()));
                                                        }
                                                    }

                                                    // fall back to the screen parameters
                                                    if (label == null && textKey != null && screenParams != null && screenParams.containsKey(textKey)) {
                                                        ScreenParam screenParam = (ScreenParam) screenParams.get(textKey);
                                                        if (screenParam.type == 4 && screenParam.value != null) {
                                                            label = (String) screenParam.value;
                                                        }
                                                    }
                                                    String value;
                                                    if (icon == null && imgkey != null && screenParams != null && screenParams.containsKey(imgkey)) {
                                                        ScreenParam screenParam = (ScreenParam) screenParams.get(imgkey);
                                                        if (screenParam.type == 4 && screenParam.value != null) {
                                                            value = (String) screenParam.value;
                                                            icon = host.getImage(value);
                                                        }
                                                    }
                                                    // The image lookup order is the record attribute,
                                                    // then the screen parameter, then the record's own
                                                    // icon.
                                                    if (icon == null && mgroups[i] != null) {
                                                        icon = mgroups[i].getIcon(false);
                                                    }
                                                    // create record item only when there's content for it
                                                    if ((label != null && label.length() > 0) || icon != null) {
                                                        mitem = item.createChild();
                                                        mitem.data = mgroups[i];
                                                        item.appendChild(mitem);

                                                        if (label == null) {
                                                            label = "";
                                                        }//end-if
                                                        mitem.setIcon(icon);
                                                        mitem.setText(label);
                                                        mitem.position = (short) itemCount();
                                                        addToLayout(mitem);

                                                        // determine default focus item with screen parameters
                                                        // selecteditem
                                                        if (selectedItemName != null && i == 0) {
                                                            if (focusedItem == null && selectedItemName.equals(mitem.key)) {
                                                                focusedItem = mitem;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Cleared so the focus check after this block does
                                                // not match the last record child.
                                                mitem = null;
                                            }
                                        }
                                        // determine default focus item with screen parameters
                                        // selecteditem
                                        if (mitem != null && selectedItemName != null) {
                                            if (focusedItem == null && selectedItemName.equals(mitem.key)) {
                                                focusedItem = mitem;
                                            }
                                        }
                                    }//end-if
                                }//end-if
                            }//end-if
                        }//end-if
                    }//end-if
                }//end-if
            }//end-if

            // determine default focus item with screen  parameters
            // selecteditem; 
            if (update && selectedItemName != null && selectedItemName.equals(item.key)) {
                focusedItem = item;
            }//end-if			

            // move to the next item
            item = item.next;
        }
    }
    /**
     * Replaces the layout list with the parent's children. returnItem is set only at the first
     * level, so nested opens still return to the outermost item. The command bar is replaced by
     * base commands 6 and 12, and focus goes to the parent's current choice.
     */
    private void openChildren(ListItem parent) {
        if (parent != null && parent.firstChild != null) {
            if (returnItem == null) {
                returnItem = parent;
            }
            clearItems();
            ListItem child = parent.firstChild;
            while (child != null) {
                if (child != null) {
                    child.position = (short) itemCount();
                    child.setEnabled(true);
                    addToLayout(child);
                }
                child = child.next;
            }//end-while

            clearCommandBar();
            addCommand(6);
            addCommand(12);
            relayoutItems();
            focusItem(parent.selected, false);
            initLayout();
            notifyChanged();
        }
    }
    /**
     * Does nothing unless children are shown. A null argument keeps the previous choice. The
     * chosen option's icon and text are copied onto the returning item, and the list is rebuilt
     * with update false so other items keep their state.
     */
    private void closeChildren(ListItem selected) {
        if (returnItem != null) {
            if (selected == null) {
                selected = returnItem.selected;
            }
            if (selected != null) {
                returnItem.setIcon(selected.getIcon());
                returnItem.setText(selected.getText());
                returnItem.selected = selected;
            }
            clearItems();
            populateItems(false);

            // The command bar is rebuilt like onBlockEnd does, with type 1 commands mapped to base
            // command 6 and base command 6 added when none remain; labels are not checked here.
            clearCommandBar();
            int count = 0;
            if (commands != null) {
                for (int i = 0; i < commands.length; ++i) {
                    if (commands[i] != null) {
                        if (commands[i].action.type == 1) {
                            addCommand(6);
                        } else {
                            initCommand(commands[i]);
                        }
                        ++count;
                    }
                }
            }
            if (count <= 0) {
                addCommand(6);
            }
            refreshCommands();
            focusItem(returnItem, false);
            initLayout();
            notifyChanged();
            super.release();
            // Cleared last, because focusItem above still needs it.
            returnItem = null;
        }
    }
    /**
     * Centers a box made of a 2-pixel gap, the image width and the one-line wrapped subtitle
     * width; a box wider than the screen is clipped to width minus 2. For example, width 176,
     * image 16 and text 60 give a box of 78 and a left margin of (176 - 78) >> 1 = 49.
     */
    protected void paintHeader(Graphics g) {
        g.drawLine(0, 0, width, 0);

        int lineWidth = 0;
        int lineY = 0 + (height >> 1);
        int subtitleWidth = 2;
        int textWidth = 0;
        int boxWidth;

        // measure the subtitle image and text
        TextLayout item = null;
        if (subtitleImage != null) {
            subtitleWidth += subtitleImage.getWidth();
        }

        boxWidth = subtitleWidth;
        if (subtitle != null) {
            item = TextUtil.wrapString(this.subtitle, font, 1, width - subtitleWidth);
            textWidth = font.stringWidth(item.getChars(false));
            boxWidth += textWidth;
        }//end-if        
        if (boxWidth > width) {
            boxWidth = width - 2;
        }
        lineWidth = (width - boxWidth) >> 1;


        // centered image only
        if (subtitleAlign == -1 && (item == null || !item.hasText())) {
            if (subtitleImage != null) {
                g.drawImage(subtitleImage, width / 2, lineY, Graphics.VCENTER | Graphics.HCENTER);
            }
        // start by image and then follow by the text
        } else if (subtitleAlign == 0) {
            if (subtitleImage != null) {
                g.drawImage(subtitleImage, lineWidth, lineY, Graphics.VCENTER | Graphics.LEFT);
            }
            if (item != null) {
                item.drawLine(g, font, lineWidth + boxWidth, lineY - (font.lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
            }//end-if            
        } else {
            // start by text and then follow by the image
            if (subtitleImage != null) {
                g.drawImage(subtitleImage, lineWidth + boxWidth, lineY, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (item != null) {
                item.drawLine(g, font, lineWidth, lineY - (font.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
            }
        }//end-if
    }
    /**
     * Inside a children level, moves one level up when the focused item's parent differs from
     * returnItem and has a parent of its own; otherwise returns to the main list. Outside any
     * level, it leaves the screen, resets the controller and cancels the timer.
     */
    protected void goBack() {
        if (returnItem != null) {
            boolean end = true;
            ListItem selected = currentItem();
            if (selected != null) {
                if (selected.parent != null && selected.parent.key != returnItem.key) {
                    if (selected.parent.parent != null) {
                        openChildren(selected.parent.parent);
                        end = false;
                    }//end-if                    
                }
            }//end-if            

            if (end) {
                closeChildren(null);
            }
        } else {
            super.goBack();
            host.resetState();
            Scheduler.cancel(screenTimer);
            screenTimer = null;
        }
    }
    /**
     * When focusState is 1, closes any open children level, resets the controller and closes the
     * navigator with 1. Every index is rejected whatever the focus state.
     */
    public final boolean accepts(int index) {
        if (focusState == 1) {
            if (returnItem != null) {
                closeChildren(null);
            }
            host.resetState();
            navigator.close(1);
        }
        return false;
    }
}//end-ScreenForm
