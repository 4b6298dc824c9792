/*
 * A bubble screen that shares a `LocationItem` in one of two modes. In mode 0 it edits a name for
 * the location, stores the item in the address book under key 60 and sends an update notice. In
 * any other mode it takes recipients and a message, and sends the item by SMS to each recipient.
 * `attach` builds the components for the mode, deactivates the pin screen and hands over to the
 * base class; `show`, `layout` and `prepare` then adjust state. The share button is visible only
 * while the recipients area has text, and `onModelChanged` keeps this up to date.
 */
package inca.app.gui.touch.screens.location;

import app.lookup.StringTable;

import app.ui.widget.TextValue;
import app.ui.widget.Panel;
import app.ui.widget.Command;
import app.ui.layout.DialogScreen;
import app.ui.ModeTextField;
import app.ui.layout.ScreenStack;
import app.ui.ModelListener;
import app.ui.AnimatedLabel;
import app.ui.layout2.SharePanel;
import app.ui.layout2.DirectionalItem;
import app.screen.UiFactory;
import app.ui.layout.CenterLayout;
import app.ui.widget.style.ConfigStore;
import app.location2.LocationItem;
import inca.app.PolarisApp;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;

import java.util.Vector;

public final class ShareLocationScreen extends BubbleBaseScreen implements CommandListener, ModelListener
{
    /**
     * Cursor shared by successive `nextToken` calls: the start of the next token and the end of
     * the last one.
     */
    private int parseOffset = 0;
    private int parseEnd = 0;

    /**
     * Mode 0 shares the location itself; any other value shares it with contacts.
     */
    private byte mode; 

    // UI components
    private ModeTextField addressField = null;
    private ModeTextField messageField = null;
    private SharePanel recipientsArea;
    private DirectionalItem shareButton;
    private DirectionalItem doneButton;
    private AnimatedLabel titleLabel = null;

    /**
     * True when the item's label is already in the key-60 list. It picks title 561 over 97 and
     * update code 1 over 2.
     */
    private boolean wasShared;

    public ShareLocationScreen(LocationItem location, byte mode)
    {
        super(location, "ShareLocation");

        this.setName("ShareLocationComponent");

        this.mode = mode;
    }

    public final void show()
    {
        updateSendState();

        // Reset the message field unless it is empty and showing its hint
        if (this.messageField != null)
        {
            String content = this.messageField.getText();
            // An empty field that is showing its hint is left alone; any other state has its
            // pending reset cleared.
            if ((content == null || content.length() == 0) && this.messageField.isShowingHint())
                ;
            else
                this.messageField.clearPendingReset();
        }
    }

    public final void attach(PolarisApp host, PinBubbleScreen pinScreen)
    {
        this.host = host;

        //See if the item is already shared or not
        if(this.host.addressBook.getKeyList((byte) 60).contains(this.item.getLabel()))
        {
            this.wasShared = true;
        }            

        this.setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        // Mode 0 builds the name field and share command 100079. Other modes build recipients and
        // message and share command 100080.
        if (this.mode == 0)
        {
            int labelId = (this.wasShared ? 561 : 97);
            buildTitle(labelId);
            addShareButton(532, 100079);
            createLocationName();
        }
        else
        {
            buildTitle(37);
            addShareButton(14, 100080);
            // The share button stays hidden until `updateSendState` finds recipient text.
            this.shareButton.setVisible(false);
            // Recipients are built before the message box because `createMessageBox` links focus
            // to `recipientsArea`.
            createContactName();
            createMessageBox();
        }

        BorderLayout sbLayout = new BorderLayout();
        Panel btnContainer = new Panel(sbLayout);
        btnContainer.setName("ShareLocationButtonContainer");

        Command backCommand = new Command(null, 100053);
        this.doneButton = new DirectionalItem(backCommand, this, "ShareLocationButton");
        this.doneButton.addItem(2, StringTable.get(0), 1);
        
        // Both branches have already created `shareButton`, so neither slot gets null.
        btnContainer.add("West", this.shareButton);
        btnContainer.add("East", this.doneButton);

        this.addComponent(btnContainer);

        // The pin screen is deactivated before the base class attaches this screen to it.
        pinScreen.deactivate();

        super.attach(host, pinScreen);
    }

    private void createMessageBox()
    {
        this.messageField = new ModeTextField();
        this.messageField.resetCursor(true);
        this.messageField.clearPendingReset();
        this.messageField.setName("ShareLocationBottomTextField");
        this.messageField.setFocusEnabled(true);
        this.messageField.setAutoGrow(false);
        this.messageField.setAutoScroll(true);

        this.addComponent(this.messageField);

        // Focus moves between the message field and the recipients area
        this.messageField.setNextFocusUp(this.messageField);
        // Up from the message stays on it and down goes to recipients. Up from recipients returns
        // to the message and down stays.
        this.messageField.setNextFocusDown(this.recipientsArea);
        this.recipientsArea.setNextFocusUp(this.messageField);
        this.recipientsArea.setNextFocusDown(this.recipientsArea);
    }

    private void buildTitle(int titleId)
    {
        this.titleLabel = new AnimatedLabel();
        this.titleLabel.setText(StringTable.get(titleId));
        this.titleLabel.setName("ShareLocationTitle");
        this.titleLabel.setDepth(4);

        Panel backContainer = new Panel(new CenterLayout());
        backContainer.setBackgroundVisible(false);
        backContainer.getStyle().setAlignment(0);

        UiFactory f = UiFactory.getInstance2();

        // The back button uses 100053, the same command as the done button, so both hide the
        // banner and pop the screen.
        backContainer.add("West", f.createBubbleBackButton(100053, this));
        backContainer.add("CenterToDisplay", this.titleLabel);

        this.addComponent(backContainer);
    }

    private void addShareButton(int titleId, int command)
    {
        Command shareCommand = new Command(null, command);
        this.shareButton = new DirectionalItem(shareCommand, this, "ShareLocationButton");
        this.shareButton.addItem(2, StringTable.get(titleId), 1);
    }

    public final void onModelChanged(TextValue model)
    {
        updateSendState();
    }

    private void updateSendState()
    {
        // In mode 0 `recipientsArea` is null, so visibility is never changed here. Before
        // `attach`, both fields are null.
        if (this.shareButton != null && this.recipientsArea != null) 
        {
            String content = this.recipientsArea.getText();
            boolean hasValue = content != null && content.length() > 0;
            this.shareButton.setVisible(hasValue);
        }
    }

    public final void prepare()
    {
        // Focus goes to whichever input the mode built: the name field in mode 0, otherwise
        // recipients.
        if (this.addressField != null)
            this.owner.setFocus(this.addressField);
        else if (this.recipientsArea != null)
            this.owner.setFocus(this.recipientsArea);
    }

    private void createContactName()
    {
        this.recipientsArea = new SharePanel(this.host.context);
        this.recipientsArea.setListener(this);
        this.addComponent(this.recipientsArea);
    }

    private void createLocationName()
    {
        LocationItem loc = this.item;

        this.addressField = new ModeTextField();
        this.addressField.resetCursor(true);
        this.addressField.clearPendingReset();
        this.addressField.setName("ShareLocationTextField");

        // An unresolved item that is not type 18 gets hint 99 and no text. Any other item is
        // pre-filled with its display name, with autocomplete on.
        if (!loc.resolved && loc.type != 18)
            this.addressField.setHint(StringTable.get(99));
        else
        {
            String address = loc.getDisplayName();

            this.addressField.setText(address);
            this.addressField.setAutoCompleteMode(true);
        }

        this.addressField.setMaxLines(1);
        this.addressField.setFocusEnabled(true);

        this.addComponent(this.addressField);
    }

    public final void onCommand(CommandEvent evt)
    {
        // Only the three known ids are consumed; any other command stays unconsumed.
        boolean consumed = true;
        switch (evt.getCommand().getId())
        {
            case 100053: 
                hideBanner(this);
                ScreenStack.popScreen(true);
                break;
            case 100079:
                processShareLocation();
                break;
            case 100080:
                ProcessShareContact();
                break;
            default:
                consumed = false;
        }

        if (consumed)
            evt.consume();
    }

    private void ProcessShareContact()
    {
        String msgText = messageField.getText();
        // An empty message falls back to string 188, the same text used as the field's hint.
        if (msgText == null || msgText.length() == 0)
            msgText = StringTable.get(188);

        String recips = this.recipientsArea.getText();
        if (recips.length() > 0)
        {
            this.owner.showBubble(StringTable.get(593));

            Vector addresses = new Vector();
            String tok;
            // Tokens are collected until an empty one comes back. For example, "ann;bob" yields
            // "ann" and "bob".
            for (tok = nextToken(recips, ';'); tok.length() > 0; tok = nextToken(recips, ';'))
                addresses.addElement(tok);

            if (addresses.size() > 0)
                this.host.getSmsSender().startSend(this.item, addresses, msgText.trim());
        }
        else
        {
            DialogScreen.createSimple(StringTable.get(310), false);
        }
    }

    /** Takes the banner holding the bubble off its owner screen, before that screen is popped. */
    private void hideBanner(BubbleBaseScreen bubble)
    {
        bubble.owner.hideBanner(true);
    }

    private void processShareLocation()
    {
        String address = this.addressField.getText().trim();

        // Text that is empty or equal to string 100 counts as no address when the item is
        // resolved, and the item's secondary name is used instead.
        if (((address == null) || (address.length() == 0) || address.equals(StringTable.get(100))) 
                && this.item.resolved)
        {
            // No address but location has been resolved; resolved
            // address is source of new address.
            address = this.item.getSecondaryName();
        }

        if ((address == null) || (address.length() == 0))
        {
            DialogScreen.createSimple(StringTable.get(101), false);
        }
        else
        {            
            this.owner.showBubble(StringTable.get(592));
            // The name and user id are set on the item before it is stored under key 60, so the
            // stored entry carries both. The update notice follows with code 1 if the item was
            // already shared, 2 if not.
            this.item.setShortName(address);
            this.item.setSfid(this.host.getUserId());
            this.host.addressBook.storeEntry(this.item, (byte) 60);
            this.host.addressBook.notifyUdmUpdate(this.item, (wasShared ? (byte) 1 : (byte) 2));
        }
    }

    public final void layout(int w, int h)
    {
        super.layout(w, h);

        if (this.messageField != null)
        {
            int maxLines;
            // The message line limit comes from the config key for the current orientation. The
            // hint is set up again on every layout.
            if (this.landscape)
                maxLines = ConfigStore.getInstance().getInt("ShareLocation", "L_msgLinesNum");
            else
                maxLines = ConfigStore.getInstance().getInt("ShareLocation", "P_msgLinesNum");

            this.messageField.setMaxLines(maxLines);
            this.messageField.initHint(StringTable.get(188), "ShareLocationBottomTextField");
        }

        this.shareButton.setContainerSize(w, h);
        this.doneButton.setContainerSize(w, h);
    }

    /**
     * Reads from `parseOffset` up to the next ';' or the end of the string, then moves
     * `parseOffset` past that ';'. For "ann;bob": the first call gives "ann" (offset 4), the
     * second gives "bob" (offset 8), and the third sees 8 >= 7 and returns "".
     */
    private String nextToken(String source, char delim)
    {
        String token = "";
        if (this.parseOffset >= source.length())
            return token;

        this.parseEnd = source.indexOf(';', this.parseOffset);
        if (this.parseEnd == -1)
            this.parseEnd = source.length();

        // When the ';' is at the offset itself, the token stays empty.
        if (this.parseEnd > this.parseOffset)
            token = source.substring(this.parseOffset, this.parseEnd);

        this.parseOffset = this.parseEnd + 1;
        return token;
    }
}
