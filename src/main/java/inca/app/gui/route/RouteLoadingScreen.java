/*
 * Modal dialog shown while a route request is pending on a ServerSession. A text message and a
 * looping large sprite are stacked vertically. Its one command (id 1) closes the dialog and
 * cancels the request.
 */
package inca.app.gui.route;

import app.lookup.StringTable;
import app.screen.SkinRenderer;
import app.ui.TextArea;
import app.ui.WaitIndicator;
import app.ui.layout.DialogScreen;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.ConfigStore;
import inca.app.flow.ServerSession;

public final class RouteLoadingScreen extends DialogScreen
{
    private WaitIndicator loadingSprite;
    private ServerSession host;

    public RouteLoadingScreen( ServerSession owner )
    {
        // The dialog starts with no content and one command with id 1, labelled from string table
        // entry 23. The content is replaced below with a panel.
        super( (Component) null, (Command) null, new Command( StringTable.get( 23 ), 1 ) );
        this.host = owner;

        Panel wrap = (Panel) (content = new Panel());
        wrap.setLayout( new FlowLayout(FlowLayout.Y_AXIS) );

        TextArea row = SkinRenderer.getInstance().createDialogText( StringTable.get( 159 ), true, false );
        row.setName( "RouteLoaderMsgLable" );
        wrap.addComponent( row );

        ConfigStore settings = ConfigStore.getInstance();
        loadingSprite =
                new WaitIndicator( null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png",
                                   settings.getValue( "FindMeBtn", "spriteFrameRate" ) );
        loadingSprite.setName( "RouteLoaderAnim" );
        loadingSprite.setRunning( true );

        wrap.addComponent( loadingSprite );
    }

    /**
     * The sprite starts only after the dialog itself is activated.
     */
    public final void activate()
    {
        super.activate();
        loadingSprite.start( true );
    }

    public final void onCommand( CommandEvent ev )
    {
        int id = ev.getCommand().getId();

        switch ( id )
        {
        // The dialog is deactivated before the request is cancelled on the host. Any other command
        // id is ignored.
        case 1:

            deactivate();
            host.cancelRequest();
            break;
        }
    }

}
