/*
 * A header back widget that, when dispatched, releases the owning screen's page request if it has
 * one, re-enables screen input and pops the current screen off the screen stack.
 */
package inca.app.gui.touch.screens.results;

import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.ScreenStack;
import app.ui.widget.event.CommandEvent;

final class BackCommand extends BorderedWidget {

    private MapSearchResultsScreen owner;

    public
    BackCommand( MapSearchResultsScreen aSource, String aTitle ) {
        super( aTitle );
        owner = aSource;
    } //BackCommand

    public final void dispatch( CommandEvent aEvent ) {

        if( owner.source != null ) {
            owner.source.release();
        }

        BaseScreen.setInputEnabled( true );
        ScreenStack.popScreen( true );

    } //dispatchRender

} //BackCommand
