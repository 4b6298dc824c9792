/*
 * Shows one message from a server session: a subtitle and a body in a bordered pane, with one or
 * two buttons underneath. The constructor builds the fixed widgets, and `attach` must come next.
 * `attach` sets the title, creates the buttons for the message kind, fills in the text, shows the
 * screen and sizes the buttons. Button sizes are recomputed on every size change, and the pane's
 * style name is switched between portrait and landscape at the same time. Both buttons send their
 * actions back to the attached session.
 */
package inca.app.gui.touch.screens.info;

import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.Panel;
import app.ui.widget.Command;
import app.ui.widget.style.Border;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.style.Style;
import app.ui.layout2.DirectionalItem;
import app.ui.TextArea;
import ui.touch.TouchContainer;
import inca.app.PolarisApp;
import inca.app.flow.ServerSession;
import inca.app.resources.AppConfigProvider;

public class DailyMessageScreen extends inca.app.gui.touch.screens.TouchScreen
{
	/**
	 * Set by `attach`; supplies every text and the kind shown, and receives both button actions.
	 */
	private ServerSession message;
    private Panel messagePane; 
    private TextArea subtitleLabel; 
    private TextArea textLabel; 
    private DirectionalItem primaryButton; 
    private DirectionalItem secondaryButton;

    public DailyMessageScreen()
    {
        super(PolarisApp.instance, 527);

        this.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        this.setName("DailyMsgScreen");

        Panel cp = getContentPane();
        
        cp.setScrollable(true);
        cp.setOpaque(true);
        // The content pane's current border colour is read first, so the new border painted with
        // the screen's background painter keeps that colour.
        int borderColor = cp.getBorder().getColor();
        cp.setBorder(new Border(getBackgroundPainter(), borderColor));
        
        this.messagePane = new Panel();
        this.messagePane.setLayout(new BorderLayout());
        // The name picks the pane's style by orientation; `onSizeChanged` repeats this choice when
        // the screen is resized.
        this.messagePane.setName(this.isPortrait() ? "DailyMsgContent" : "DailyMsgContentLandscape");

        this.subtitleLabel = new TextArea();
        this.subtitleLabel.setAutoGrow(true);
        this.subtitleLabel.setName("DailyMsgSubTitle");
        this.subtitleLabel.setColumns(2);
        this.subtitleLabel.setWrapEnabled(false);

        this.messagePane.add("North", subtitleLabel);

        this.textLabel = new TextArea();
        this.textLabel.setAutoGrow(true);
        this.textLabel.setName("DailyMsgText"); 
        this.textLabel.setColumns(2);
        this.textLabel.setWrapEnabled(false);

        Panel msg = new TouchContainer();
        msg.setLayout(new BorderLayout());
        msg.add("Center", textLabel);

        messagePane.add("Center", msg);
    }

    public final void attach(ServerSession message)
    {
        this.message = message;

        // The null check comes first so the string calls never run on null. A subject of "NA" in
        // any case, an empty string or a single space falls back to the configured
        // `APPLICATION_NAME`.
        if(this.message.subject == null || this.message.subject.equalsIgnoreCase("NA") 
        		|| this.message.subject.equalsIgnoreCase("") || this.message.subject.equalsIgnoreCase(" "))
        {
        	this.setTitle(AppConfigProvider.getInstance().getConfig().getString("APPLICATION_NAME"), false);
        }
        else
        {
        	this.setTitle(this.message.subject, false);
        }

        Panel buttonPane = new Panel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.X_AXIS));

        // Command 1007 is handled in `onCommand` by popping the session's screen; command 1008
        // calls the session's secondary action.
        this.primaryButton = new DirectionalItem(new Command(null, 1007), this, "DailyMsgButton");
        this.primaryButton.addItem(2, this.message.primaryText, 1);

        buttonPane.addComponent(this.primaryButton);
        // Only kinds 1 and 3 get a second button; `layoutButtons` relies on this button for every
        // kind other than 2.
        if (this.message.kind == 1
                || this.message.kind == 3)
        {
            this.secondaryButton = new DirectionalItem(new Command(null, 1008), this, "DailyMsgButton");
            this.secondaryButton.addItem(2, this.message.secondaryText, 1);
            buttonPane.addComponent(this.secondaryButton);
        }

        this.messagePane.add("South", buttonPane);

        this.addComponent(this.messagePane);

        this.subtitleLabel.setText(this.message.subtitle);
        this.textLabel.setText(this.message.body);

        // `layoutButtons` runs after `show` so the screen, header and button row heights and
        // widths it reads come from the shown layout.
        super.show();
        
        layoutButtons();
    }

    public final void onCommand(CommandEvent evt)
    {
        super.onCommand(evt);
        
        // A command the base screen already consumed is not handled again here.
        if (evt.isConsumed())
        	return;

        switch (evt.getCommand().getId())
        {
            case 1007:
                message.popScreen(true);
                break;
            case 1008:
                message.onSecondaryAction();
                break;
        }
        
        // Any command reaching this point is consumed, including ids that match neither case.
        evt.consume();
    }

    private void layoutButtons()
    {
        Style paneStyle = this.messagePane.getStyle();

        // Height is the screen height minus the header height minus the pane's margins 0 and 2.
        // For example, 800 - 100 - 10 - 10 = 680.
        this.messagePane.setPreferredHeight(this.getHeight() - this.getHeader(false).getHeight() - paneStyle.getMargin(0) - paneStyle.getMargin(2));
        this.messagePane.setPreferredWidth(0);

        Style buttonStyle = this.primaryButton.getStyle();
        // Usable width is the button row's content width minus the pane's side margins (1 and 3)
        // and the primary button's side margins.
        int width = this.primaryButton.getParent().getContentWidth() - paneStyle.getMargin(1) - paneStyle.getMargin(3) // Container margins
                - buttonStyle.getMargin(1) - buttonStyle.getMargin(3);

        // Kind 2 has a single button, which takes the whole width. Otherwise the button margins
        // are subtracted once more and the rest is halved, so width 400 with margins of 10 gives
        // (400 - 20) / 2 = 190 per button.
        if (this.message.kind == 2)
        {
            this.primaryButton.setPreferredWidth(width);
        }
        else
        {
            // Subtract the button margins
            int halfWidth = (width - buttonStyle.getMargin(1) - buttonStyle.getMargin(3)) / 2;
            this.primaryButton.setPreferredWidth(halfWidth);
            this.secondaryButton.setPreferredWidth(halfWidth);
        }
    }

    public final void onSizeChanged(int w, int h)
    {
        super.onSizeChanged(w, h);

        this.messagePane.setName(this.isPortrait() ? "DailyMsgContent" : "DailyMsgContentLandscape");
        layoutButtons();
    }
}
