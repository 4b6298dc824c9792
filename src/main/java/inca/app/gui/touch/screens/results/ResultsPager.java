/*
 * Header bar for the map results screen: a title, a counter and left and right buttons, which the
 * screen wraps together with a back button and installs as its header. The three-argument
 * constructor selects search mode, with the title and counter on one row and an index/size counter
 * that can be updated. The four-argument form uses a grid with fixed counter text, where
 * setCounter throws. The buttons change screen.index directly; updateButtons then shows or hides
 * them from index and count, and screen.showSelectedItem displays the item.
 */
package inca.app.gui.touch.screens.results;

import app.lookup.StringTable;
import app.ui.AnimatedLabel;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;

public final class ResultsPager extends Panel implements CommandListener {

    private MapSearchResultsScreen screen;

    /**
     * Set only by the constructors; it also controls whether onCommand refreshes the counter and
     * whether setCounter is allowed.
     */
    private boolean searchMode = false;

    private Command backCommand;
    private Panel barLower;
    private Panel barUpper;
    private Panel barMain;

    private DirectionalItem leftButton;
    private DirectionalItem rightButton;
    private AnimatedLabel titleLabel;
    private AnimatedLabel counterLabel;

    public
    ResultsPager( MapSearchResultsScreen aScreen, String aTitle,
      String aCounter, Command aBackCommand ) {
        searchMode = false;
        screen = aScreen;
        backCommand = aBackCommand;
        build( aTitle, aCounter );
    }

    public
    ResultsPager( MapSearchResultsScreen aScreen, String aTitle, Command aBackCommand ) {
        searchMode = true;
        screen = aScreen;
        backCommand = aBackCommand;
        build( aTitle, buildCounterText() );
    }

    private void build( String aTitle, String aCounter ) {
        BorderLayout mainLayout = new BorderLayout();
        setLayout( mainLayout );

        titleLabel = new AnimatedLabel( aTitle );
        counterLabel = new AnimatedLabel( aCounter );
    
        if( searchMode ) {
            titleLabel.setName( "MultipleResultsTitle" );
            counterLabel.setName( "MultipleResultsCounter" );
        } else {
            titleLabel.setName( "MultipleResultsNearBy" );
            counterLabel.setName( "MultipleResultsSearchTerm" );
        }

        barUpper = new Panel();
        barUpper.setName( "MultipleResultsBarUpper" );
        barLower = new Panel( new GridLayout( 4 ) );
        barLower.setName( "MultipleResultsBarLower" );

        if( searchMode ) {
            barUpper.setLayout( new BorderLayout() );
        } else {
            barUpper.setLayout( new GridLayout( 4 ) );
        }

        barMain = new Panel( new FlowLayout(FlowLayout.Y_AXIS) );

        // Command 100092 moves forward and 100093 moves back; onCommand matches these ids.
        rightButton = new DirectionalItem( new Command( null, 100092 ), this,
          "MultipleResultsRightBtn" );
        rightButton.addItem( 2, StringTable.getString( 614 ), 1 );
        leftButton = new DirectionalItem( new Command( null,
          100093 ), this, "MultipleResultsLeftBtn" );
        leftButton.addItem( 2, StringTable.getString( 615 ), 1 );

        if( searchMode ) {
            barUpper.add( "West", titleLabel );
            barUpper.add( "East", counterLabel );
        } else {
            barUpper.addComponent( titleLabel );
            barUpper.addComponent( counterLabel );
        }

        barLower.addComponent( leftButton );
        barLower.addComponent( rightButton );
        barMain.addComponent( barUpper );
        barMain.addComponent( barLower );

        // The display width must be set before createHeader wraps barMain into the header.
        barMain.setWidth( Toolkit.getInstance().getScreenWidth( screen ) );

        // The returned panel holds barMain beside the back button and becomes the screen's header,
        // so each new pager installs its own header.
        Panel rv = screen.createHeaderButton( barMain,
                                        backCommand, true, true, this, false,
                                        "TopBarBackBtn" );

        barMain.setName( "MultipleResultsBarMain" );

        screen.setHeaderComponent( rv );
    }

    /**
     * Ignores consumed events and other command ids. Pressing back at index 0 or forward at the
     * last item only refreshes the buttons. With count 3 and index 1, forward gives index 2,
     * counter text 3/3 and a hidden right button. The event is consumed only when index moved.
     */
    public final void onCommand( CommandEvent aEvent ) {

        if( aEvent.isConsumed() ) {
            return;
        }

        int cmdId = aEvent.getCommand().getId();

        switch( cmdId ) {
            case 100093:
                if( screen.index <= 0 ) {
                    updateButtons();
                    return;
                }

                screen.index--;
                break;

            case 100092:
                if( screen.index == (screen.count - 1) ) {
                    updateButtons();
                    return;
                }

                screen.index++;
                break;

            default:
                return;
        }

        if( searchMode == true ) {
            setCounter( buildCounterText() );
        }

        updateButtons();
        screen.showSelectedItem();

        aEvent.consume();
    } //onCommand

    /**
     * Only search-mode pagers may change the counter; the screen calls this only for local
     * sources, which get a search-mode pager.
     */
    public final void setCounter( String aText ) {
        if( searchMode == false ) {
            throw new IllegalArgumentException(
              "Setting 'Counter' is not alllowed in none search option!" );
        }

        counterLabel.setText( aText );
        revalidate();
    }

    public final void setLeftEnabled( boolean aFlag ) {
        leftButton.setVisible( aFlag );
    }

    public final void setRightEnabled( boolean aFlag ) {
        rightButton.setVisible( aFlag );
    }

    /**
     * With count 1 and index 0 both buttons are hidden; with count 5, index 4 shows only the left
     * button, index 0 only the right one, and any index in between shows both. In that last case
     * navigationEnabled is set so later calls return early.
     */
    public final void updateButtons() {

        // Enable button if result is more than one.
        if( (screen.count <= 1) && (screen.index == 0) ) {
            setRightEnabled( false );
            setLeftEnabled( false );
            screen.navigationEnabled = false;
            return;
        }

        if( (screen.index) >= (screen.count - 1) ) {
            setRightEnabled( false );
            setLeftEnabled( true );
            screen.navigationEnabled = false;
            return;
        }

        if( screen.index <= 0 ) {
            setRightEnabled( true );
            setLeftEnabled( false );
            screen.navigationEnabled = false;
            return;
        }

        if( screen.navigationEnabled == true ) {
            return;
        }

        setRightEnabled( true );
        setLeftEnabled( true );
        screen.navigationEnabled = true;
    }

    /**
     * The returned text is index+1, a slash and the size of screen.results, with null results
     * counted as 0; index 0 with 3 results gives 1/3.
     */
    protected final String buildCounterText() {
        String template = StringTable.getString( 629 );

        template = StringTable
          .replace( template, "<index>", (screen.index + 1) + "" );
        template = StringTable
          .replace( template, "<size>", (screen.results == null ? 0 : screen.results.size()) + "" );
        template =
          new StringBuffer().append( screen.index + 1 ).append( '/' ).append(
            screen.results == null ? 0 : screen.results.size() ).toString();

        return template;
    }

} //ResultsPager
