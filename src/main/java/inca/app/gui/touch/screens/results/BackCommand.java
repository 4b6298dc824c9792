package inca.app.gui.touch.screens.results;

import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.ScreenStack;
import ui.base.widget.event.CommandEvent;

final class BackCommand extends BorderedWidget {

    private MapSearchResultsScreen owner;

    public
    BackCommand( MapSearchResultsScreen aSource, String aTitle ) {
        super( aTitle );
        owner = aSource;
    } //BackCommand

    /**
     * Releases the page request if there is one, enables screens again, then pops this screen off
     * the stack.
     */
    public final void dispatchRender( CommandEvent aEvent ) {

        if( owner.source != null ) {
            owner.source.release();
        }

        BaseScreen.setEnabled( true );
        ScreenStack.popScreen( true );

    } //dispatchRender

} //BackCommand
