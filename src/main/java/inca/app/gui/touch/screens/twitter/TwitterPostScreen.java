/*
 * Lets the user type a status or a reply and send it through a TwitterStatusHandler. Callers set
 * mode, location and the address or reply target before attaching. onResumed then sets the button
 * labels and the character limit and, on the first or a forced refresh, adds a header (the
 * disclaimers or the address). Sending prefixes '@user ' for replies, opens a TwitterWaitDialog
 * and posts. pause moves on to the sign-in screen, resume clears the text and leaves, and
 * updateSize rebuilds the layout while keeping the typed text and the reply label.
 */
package inca.app.gui.touch.screens.twitter;

import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.flow.TwitterStatusHandler;
import inca.app.gui.view.MessageItem;
import inca.app.gui.view.Updatable;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.ScreenStack;
import app.ui.AnimatedLabel;
import app.ui.ModeTextField;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;

/**
 * Posts a status (mode 1) or a reply (mode 2). The body is rebuilt by buildBody whenever the size
 * changes.
 */
public class TwitterPostScreen extends TouchScreen implements Updatable {

    /**
     * True in portrait, which gives 9 input lines and full-width buttons; otherwise 4 lines and
     * buttons pushed to the right.
     */
    private boolean wideLayout = isPortrait();
    private DirectionalItem sendButton;
    private AnimatedLabel imageLabel;
    private TextArea disclaimerLabel;
    private TextArea lowerDisclaimerLabel;
    private TextArea addressLabel;
    private Panel textAreaPanel;
    private int mode;
    private TextArea limitLabel;
    private AnimatedLabel replyLabel;
    private AnimatedLabel replyBoldLabel;
    private ModeTextField messageInput;
    /**
     * needsRefresh holds until the first onResumed, and updateSize sets forceRefresh; either makes
     * onResumed redo the image and header.
     */
    private boolean needsRefresh = true;
    private boolean forceRefresh = false;
    private TwitterStatusHandler sender;
    /**
     * Empty for posts; its length shortens the character limit, and it is prefixed to the message
     * on send.
     */
    private String replyToUser = "";
    /**
     * Becomes false when onResumed finds no pendingRestart; it is passed to postStatus and tells
     * updateSize which labels to remove.
     */
    private boolean showDisclaimer = true;
    private TwitterWaitDialog waitDialog;
    /**
     * Static finals, so the titles are looked up once when the class loads.
     */
    private static final String postDialogTitle = StringTable.get(686);
    private static final String replyDialogTitle = StringTable.get(687);
    private TouchContainer bodyPanel;

    public TwitterPostScreen() {
        super(PolarisApp.instance, 567);
        addBackButton(StringTable.get(676), new Command(null, 1007));
        sender = new TwitterStatusHandler(this);
        // Created once and reused by every rebuild, so the text from setAddress survives
        // updateSize.
        addressLabel = new TextArea(StringTable.get(679));
        buildBody();
    }

    private void buildBody() {
        // Keeps the typed text across rebuilds; on the first build messageInput is still null and
        // the text starts empty.
        String oldText = "";
        if (messageInput != null) {
            oldText = messageInput.getText();
        }

        bodyPanel = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        // A fresh body is added on every build; updateSize removes the previous one first.
        addComponent(bodyPanel);
        setName("TwitterScreen");
        bodyPanel.setName("TwitterBodyContainer");
        bodyPanel.setTouchable(true);
        bodyPanel.setCyclic(true);
        bodyPanel.setScrollable(true);
        bodyPanel.setAutoScroll(false);


        Panel inputPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        inputPanel.setName("TwitterPostReplyScreenBodyContainer");

        Panel largeInputPanel = new Panel(new BorderLayout());
        largeInputPanel.setName("TwitterBodyContainer");

        // Message box always in center
        textAreaPanel = new Panel(new BorderLayout());
        textAreaPanel.setName("TwitterPostTextAreaContainer");
        Panel imagePanel = new Panel(new BorderLayout());
        imagePanel.setName("TwitterPostImageContainer");
        imageLabel = new AnimatedLabel();
        imageLabel.setName("TwitterImageLabel");
        imageLabel.setAlignment(AnimatedLabel.LEFT);
        imageLabel.setLines(0);
        imagePanel.addToCenter("North", imageLabel);
        largeInputPanel.addToCenter("West", imagePanel);

        addressLabel.setName("TwitterAddressTextLabel");
        addressLabel.setAlignment(4);
        addressLabel.setFont(6);

        messageInput = new ModeTextField();
        messageInput.setHint(StringTable.get(661));
        messageInput.setFocusEnabled(true);
        messageInput.setCursorVisible(true);
        if (wideLayout) {
            messageInput.setMaxLines(9);
        } else {
            messageInput.setMaxLines(4);
        }
        messageInput.setText(oldText);

        textAreaPanel.addToCenter("Center", messageInput);
        // onResumed fills this with the remaining-characters text.
        limitLabel = new TextArea("");
        limitLabel.setName("TwitterLimitedTextLabel");
        limitLabel.setAlignment(1);
        textAreaPanel.addToCenter("South", limitLabel);

        setFocus(messageInput);
        largeInputPanel.addToCenter("Center", textAreaPanel);
        inputPanel.addComponent(largeInputPanel);
        // Button panel

        Panel buttonPanel = new Panel(new BorderLayout());
        buttonPanel.setName("TwitterPostButtonsContainer");
        // Send uses id 1008; cancel uses 1007, the same id as the back button, so both leave the
        // screen.
        sendButton = new DirectionalItem(
                new Command(null,
                1008), this, "TwitterButton");
        sendButton.addSizedItem(2, StringTable.get(662), 1, 4);
        buttonPanel.addToCenter("West", sendButton);
        DirectionalItem cancelButton = new DirectionalItem(
                new Command(null,
                1007), this, "TwitterButtonR");
        cancelButton.addSizedItem(2, StringTable.get(663), 1, 4);
        buttonPanel.addToCenter("East", cancelButton);

        // Add command buttons
        if (wideLayout) {
            inputPanel.addComponent(buttonPanel);
        } else {
            Panel wrapperPanel = new Panel(new BorderLayout());
            wrapperPanel.addToCenter("East", buttonPanel);
            inputPanel.addComponent(wrapperPanel);
        }
        bodyPanel.addComponent(inputPanel);


        // The disclaimer labels are only created here; onResumed decides whether to add them.
        disclaimerLabel = new TextArea(StringTable.get(671));
        disclaimerLabel.setFocusEnabled(false);
        disclaimerLabel.setEditable(false);
        disclaimerLabel.setAutoGrow(true);
        disclaimerLabel.setAlignment(4);
        disclaimerLabel.setName("TwitterDisclaimerTextArea");
        disclaimerLabel.setFont(6);
        lowerDisclaimerLabel = new TextArea(StringTable.get(672));
        lowerDisclaimerLabel.setFocusEnabled(false);
        lowerDisclaimerLabel.setEditable(false);
        lowerDisclaimerLabel.setAutoGrow(true);
        lowerDisclaimerLabel.setAlignment(4);
        lowerDisclaimerLabel.setName("TwitterDisclaimerTextArea2");
        lowerDisclaimerLabel.setFont(6);


    }

    /**
     * textAreaPanel must already exist, so this has to run after buildBody. updateSize calls it
     * again after rebuilding in mode 2.
     */
    public final void setReplyTarget(String who) {
        replyToUser = who;
        replyLabel = new AnimatedLabel("");
        replyLabel.setName("TwitterReplyBoldTextLabel");
        replyLabel.setText("@" + who);
        replyLabel.setAlignment(AnimatedLabel.LEFT);
        // The label goes into the current textAreaPanel, which a rebuild replaces, so updateSize
        // calls this again.
        textAreaPanel.addToCenter("North", replyLabel);
        // Removing the earlier bold label keeps repeated calls from stacking labels at the top.
        if (replyBoldLabel != null) {
            removeComponent(replyBoldLabel);
        }
        AnimatedLabel bold = new AnimatedLabel("");
        bold.setName("TwitterBoldTextLabel");
        addComponentAt(0, bold);
        replyBoldLabel = bold;
    }

    public final void onResumed() {
        // Mode 1 labels back and send with strings 676 and 662; mode 2 labels both with 668.
        switch (this.mode) {
            case 1:
                addBackButton(StringTable.get(676), new Command(null, 1007));
                sendButton.addSizedItem(2, StringTable.get(662), 1, 4);
                break;

            case 2:
                addBackButton(StringTable.get(668), new Command(null, 1007));
                sendButton.addSizedItem(2, StringTable.get(668), 1, 4);
                break;
        }
        int atNamesLength = 0;
        // The limit leaves room for the '@' and trailing space added on send: for replyToUser
        // 'abc' it is 140 - (3 + 2) = 135, and without a reply target it stays 140.
        if (replyToUser.length() != 0) {
            atNamesLength = replyToUser.length() + 2;

        }
        String limit = (StringTable.get(680, "<tweet_no_char>", Integer.toString(140 - atNamesLength)));
        messageInput.setCaretLimit(140 - atNamesLength);
        messageInput.setVisible(true);
        limitLabel.setText(limit);
        if (needsRefresh || forceRefresh) {

            imageLabel.setImage(AppSettings.preferencesStore);
            // Without pendingRestart, showDisclaimer becomes false and mode 1 puts both
            // disclaimers at the top. With it, mode 1 shows the address label instead. Mode 2 adds
            // no header in either case.
            if (!AppSettings.pendingRestart) {
                showDisclaimer = false;
                if (this.mode == 1) {
                    messageInput.setHint(StringTable.get(737));
                    addComponentAt(0, disclaimerLabel);
                    addComponentAt(1, lowerDisclaimerLabel);
                }
            } else {
                if (this.mode == 1) {
                    messageInput.setHint(StringTable.get(737));
                    addComponentAt(0, addressLabel);
                }
            }
            needsRefresh = false;
            forceRefresh = false;
        }

    }

    public final void onUpdate() {
    }

    /**
     * Hands over to sign-in screen 569.
     */
    public final void pause() {
        TwitterSignInScreen sc = (TwitterSignInScreen) app.getScreen(569);
        sc.onAttach();
    }

    /**
     * Clears the message and leaves this screen.
     */
    public final void resume() {
        messageInput.setText("");
        ScreenStack.popScreen(true);
    }

    /**
     * Events already consumed elsewhere are ignored; 1007 leaves the screen.
     */
    public final void onCommand(CommandEvent e) {
        if (e.isConsumed()) {
            return;
        }
        int id = e.getCommand().getId();
        switch (id) {
            case 1007:
                ScreenStack.popScreen(true);
                return;
            case 1008: {
                String message = messageInput.getText();
                // An empty message shows warning 674 instead of sending.
                if (!message.equals("")) {

                    String atNames = "";
                    if (!replyToUser.equals("")) {
                        // For reply target 'abc' the sent text becomes '@abc ' followed by the
                        // message.
                        atNames += "@" + replyToUser + " ";
                    }
                    message = atNames + message;
                    // The overlay is hidden before the wait dialog opens; its title depends on
                    // mode.
                    ScreenStack.hideOverlay();
                    switch (this.mode) {
                        case 1:
                            waitDialog = new TwitterWaitDialog(app, postDialogTitle);
                            break;
                        case 2:
                            waitDialog = new TwitterWaitDialog(app, replyDialogTitle);
                            break;
                    }
                    waitDialog.show();
                    // showDisclaimer goes along with the text.
                    sender.postStatus(showDisclaimer, message);

                } else {
                    MessageItem messageItem;
                    (messageItem = new MessageItem(
                            StringTable.get(674), false, true)).show();

                }
            }
            ;
            break;
        }
    }

    public final void setLocation(String latitude, String longitude) {
        // The coordinates are passed to the handler for the post.
        sender.setLocation(latitude, longitude);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setAddress(String address) {
        addressLabel.setText(address);
    }

    /**
     * The old body, and in mode 1 any disclaimers that onResumed added, are removed before
     * buildBody adds a new body. The reply label is then put back into the new text panel, and
     * onResumed, with forceRefresh set, re-adds the header, labels and limit.
     */
    public final void updateSize(int width, int height) {
        super.updateSize(width, height);
        wideLayout = isPortrait();
        forceRefresh = true;
        removeComponent(bodyPanel);
        if (this.mode == 1 && !showDisclaimer) {
            removeComponent(disclaimerLabel);
            removeComponent(lowerDisclaimerLabel);
        }
        bodyPanel.validateContent();
        buildBody();
        if (this.mode == 2) {
            setReplyTarget(replyToUser);
        }
        onResumed();
    }
}
