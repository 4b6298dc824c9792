/*
 * Shows search results on a map and lets the user step through them with a ResultsPager in the
 * header. Results come either from a PageRequest (loadResults, which registers this screen as its
 * listener and reloads around the cursor item on resize or zoom) or from a caller-supplied list
 * (loadLocalResults, which only re-filters the items already held). setItems copies the non-null
 * results, refreshResults prepares them once and narrows them into filtered through the map view,
 * and showSelectedItem shows the entry at index. The pager reads and writes index, count and
 * navigationEnabled directly, so those fields are shared state between the two classes. Status
 * tooltips are paced by timer 242: while one is showing, only the latest new message is kept, and
 * it is shown when the timer fires.
 */
package inca.app.gui.touch.screens.results;

import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.location2.LocationItem;
import app.lookup.StringTable;
import app.ui.layout.Tooltip;
import inca.app.PolarisApp;
import inca.app.search.Searchable;
import inca.app.flow.PageRequest;
import inca.app.form.model.PageResponse;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.map.MapView;

import java.util.Vector;

/**
 * Screen which allows to navigate between different results search items.
 */
public class MapSearchResultsScreen extends MapScreen implements Searchable,
        ResultsScreenListener {

    /**
     * Rebuilt by createPager on every load and resize; its buttons and counter follow index and
     * count.
     */
    private ResultsPager pager;

    private LocationItem currentItem = null;

    /**
     * Copy of the loaded items without nulls; null or empty means there is nothing to show. The
     * pager's counter uses its size.
     */
    protected Vector results = null;

    /**
     * Set once refreshResults has prepared every result; onResultsReady clears it so a new page is
     * prepared again.
     */
    private boolean loaded = false;

    private byte sourceMode = 1;

    private boolean noResults = false;

    /**
     * True while a selection has not been matched to a result; onRefresh then reloads a remote
     * source.
     */
    private boolean pendingSelect = false;

    /**
     * Subset of results returned by the map view; for remote sources index points into this list.
     */
    private Vector filtered = new Vector();

    private boolean navigable = true;

    /**
     * True after loadLocalResults and false after loadResults; it decides which list index refers
     * to and whether map changes re-filter or reload.
     */
    private boolean fromLocal = false;

    /**
     * Position of the shown item. onResultsReady sets it to -1 until the saved item is matched,
     * and showSelectedItem treats -1 as 0.
     */
    protected int index = 0;

    private String title = null;

    private Vector items;

    private LocationItem pendingItem;

    /**
     * Latest message queued while a tooltip is showing; a second queued message overwrites the
     * first.
     */
    private String pendingTitle;
    private boolean pendingFlag;

    /**
     * Set only while onDisable refreshes, so onZoomLevel skips its own refresh in that window.
     */
    private boolean suppressRefresh;

    /**
     * Bubble item saved across a resize so it can be matched again in the next page of results.
     */
    private LocationItem selectedItem;

    /**
     * Number of results the pager can step through: the size of filtered for remote sources and of
     * results for local ones.
     */
    protected int count = 0;

    /**
     * Set by ResultsPager when both buttons are shown, so its next updateButtons call can return
     * early.
     */
    protected boolean navigationEnabled = false;

    /**
     * A clearTooltip request deferred while a tooltip is showing; it is dropped if a queued
     * message is shown instead.
     */
    private boolean backPending = false;
    private boolean busy = false;

    /**
     * Remote page request; it stays null when only local results were loaded, hence the null
     * checks before use.
     */
    PageRequest source;

    /** The engine's map view, which selects, filters and pins the results shown here. */
    private final MapView locator;

    public
    MapSearchResultsScreen() {
        super( PolarisApp.instance, 544, false );
        locator = app.getMapView();

        setName( "SearchResultsOnMapScreen" );
        setHeaderVisible( false );
        setBackground( 0xb2000000 );

        previousState = 14;
        closeOnBack = false;
    } //MapSearchResultsScreen

    /**
     * Selects the place through MapScreen. If it is a single selection found in filtered, index is
     * synced and the pager refreshed; otherwise pendingSelect is set so onRefresh reloads. The
     * method returns true in both cases.
     */
    public final boolean selectPlace( LocationItem aPlace, boolean aAll ) {
        pendingSelect = false;

        super.selectPlace( aPlace, aAll );

        // If found in results, update index in ResultsPager
        if( (aPlace != null) && (aAll == false) && (filtered != null) ) {
            int percent = filtered.size();
            LocationItem current = null;

            for( int i = 0; i < percent; i++ ) {
                current = (LocationItem) filtered.elementAt( i );

                if( current.equals( aPlace ) ) {
                    // Local sources index into results, remote ones into filtered. With results
                    // [A, B, C], filtered [B, C] and place C, index is 2 when local and 1 when
                    // remote.
                    index = ((fromLocal == true) && (results != null)) ? results.indexOf( current ) : i; // Index is the selected item index.

                    if( fromLocal == true ) {
                        pager.setCounter( pager.buildCounterText() );
                    }

                    pager.updateButtons();
                    return true;
                }
            }
        }

        pendingSelect = true;

        return true;
    }

    public final void onPause() {
        // Local results (loadLocalResults) have no page source.
        if( source != null ) {
            source.setListener( null );
        }
        super.onPause();
    } //onPause

    /**
     * When idle, shows the tooltip and starts timer 242; while that timer runs, the message is
     * only queued for isAccepted.
     */
    private void showStatus( String aTitle, boolean aSwitch ) {
        if( busy == false ) {
            setNotificationOwner( new Tooltip( this, aTitle, null,
              aSwitch, 1, 0 ) );

            busy = true;
            // Tooltip timer; further messages wait until it fires
            IncaTimer.schedule( 242, this,
              2000 );
        } else {
            pendingTitle = aTitle;
            pendingFlag = aSwitch;
        }
    }

    /**
     * Local sources get a search-mode pager with a quoted title and an index/size counter; remote
     * sources get a non-search pager with string 562 as title and the page title as counter text.
     */
    private void createPager( boolean aFlag ) {
        BackCommand cmd = new BackCommand( this,
          StringTable.getString( 21 ) );

        if( aFlag == false ) {
            pager = new ResultsPager( this, StringTable
              .getString( 562 ), title, cmd );
        } else if( (title != null) && (title.length() > 0) ) {
            StringTable.getString( 628, "<title>",
              title );
            pager = new ResultsPager( this, "\"" + title + "\"", cmd );
        } else {
            pager = new ResultsPager( this, null, cmd );
        }
    }

    /**
     * Keeps the open bubble's item (remote only), rebuilds the pager for the new size, selects the
     * saved item again and then reloads or re-filters. The selection is shown at once only when
     * nothing was saved; otherwise onResultsReady matches the saved item in the new page.
     */
    public final void updateSize( int aWidth, int aHeight ) {
        selectedItem = null;

        if( (fromLocal == false) && (bubble != null) ) {
            selectedItem = bubble.getInfo();
        }

        dismissBubble( true, true );

        super.updateSize( aWidth, aHeight );
        createPager( fromLocal );
        pendingSelect = true;
        // The same offset is applied again in onResumed, so both paths keep the map aligned with
        // the header width.
        mapComponent.setOffsets( getHeader( false ).getContent().getWidth()
          + getHeader( false ).getRightWidth(), 0, 0, 0 );

        if( selectedItem != null ) {
            locator.selectItem( selectedItem, (byte) 1, true );
        }

        refreshOrClear();

        if( selectedItem == null ) {
            showSelectedItem();
        }
    }

    /**
     * The listener is set before applySource, so pages requested later report here. pageInfo
     * becomes the reference item and pageKey the title, and sourceMode is set to 1 whatever aMode
     * holds.
     */
    public final void loadResults( PageRequest aSource, Vector aResult, byte aMode ) {
        source = aSource;
        source.disableFirstLoad( false );

        fromLocal = false;
        source.setListener( this );

        items = aResult;
        sourceMode = 1;

        pendingItem = source.pageInfo;
        title = source.pageKey;

        applySource();
        super.onAttach();
    }

    /**
     * No page source is involved; aMode becomes the mode later passed to selectNearby.
     */
    public final void loadLocalResults( LocationItem aItem, String aName,
      Vector aItems, byte aMode ) {
        fromLocal = true;

        items = aItems;
        title = aName;

        pendingItem = aItem;
        sourceMode = aMode;

        applySource();

        super.onAttach();
    }

    /**
     * setItems must run before count is taken, because count is read from results. The pager is
     * created afterwards so its counter sees the new list.
     */
    private void applySource() {
        if( fromLocal == false ) {
            locator.selectItem( pendingItem, (byte) 1, true );
        }

        setItems( pendingItem, items );

        if( fromLocal == true ) {
            // Only local sources take count here; remote ones take it from filtered in
            // refreshResults.
            count = (results == null) ? 0 : results.size();
        }

        createPager( fromLocal );
        locator.configure( this, 2 );
    }

    /**
     * Narrows the results to those near currentItem while zoom refreshes are suppressed, then
     * resets sourceMode to 0 once the filter has used it.
     */
    public final void onDisable() {
        suppressRefresh = true;
        refreshResults( true, true );
        suppressRefresh = false;
        sourceMode = 0;
        pager.updateButtons();

        if( pendingPlace == null ) {
            // The map reports the move to the bubble to this screen, which may not be resumed yet.
            app.setController( this );
            showSelectedItem();
        }

        super.onDisable();
    }

    public final void onShow() {
        super.onShow();
        showSelectedItem();
    }

    /**
     * A null or empty list is stored as it is and status 398 is shown; otherwise nulls are
     * dropped, so [A, null, B] becomes [A, B]. currentItem is set in both cases.
     */
    private void setItems( LocationItem aItem, Vector aResults ) {
        if( (aResults == null) || aResults.isEmpty() ) {
            results = aResults;
            showStatus( StringTable.getString( 398 ), false );
        } else {
            results = new Vector();
            Object item = null;
            int percent = aResults.size();

            for( int i = 0; i < percent; i++ ) {
                item = aResults.elementAt( i );

                if( item != null ) {
                    results.addElement( item );
                }
            }
        }

        currentItem = aItem;
    }

    public final void onResumed() {
        locator.setEnabled( true );

        if( (source != null) && (fromLocal == false) ) {
            source.setListener( this );
        }

        super.onResumed();
        mapComponent.setOffsets( getHeader( false ).getContent().getWidth()
          + getHeader( false ).getRightWidth(), 0, 0, 0 );
    } //onResumed

    /**
     * The first call after a load updates currentItem and every result and marks each one
     * resolved. A non-empty list therefore needs a non-null currentItem. aFilter then chooses a
     * nearby selection around currentItem or a filter of the visible items.
     */
    private void refreshResults( boolean aFilter, boolean aReset ) {
        noResults = ((results == null) || results.isEmpty());

        if( noResults == false ) {
            if( loaded == false ) {
                int percent = results.size();
                LocationItem current = null;
                currentItem.updatePacked();

                for( int i = 0; i < percent; i++ ) {
                    current = (LocationItem) results.elementAt( i );
                    current.updatePacked();
                    current.resolved = true;
                    current.setRouteType( (byte) 66 );
                }

                loaded = true;
            }

            if( aFilter == true ) {
                filtered = locator.selectNearby( currentItem, results, sourceMode );
            } else {
                filtered = locator.filterVisible( results, aReset );
            }

            if( (fromLocal == false) && (filtered != null) ) {
                count = filtered.size();
            }

            requestLayout();
        }
    } //refreshResults

    /**
     * Used only for remote sources. It empties the list and asks the source for a page around the
     * cursor item; the new page arrives through onResultsReady.
     */
    private void resetResults() {
        showStatus( StringTable.getString( 400 ), true );
        results.removeAllElements();
        count = 0;
        index = 0;

        LocationItem current = locator.getCursorItem();

        // With count 0 and index 0, updateButtons hides both buttons until the new page arrives.
        pager.updateButtons();
        source.load( current );
    }  

    /**
     * Calls super.selectPlace directly, so this class's override neither searches for the index
     * again nor sets pendingSelect. An index out of range passes null. When a bubble opens, its
     * timeout is cancelled and its item is blacklisted and made the cursor, which is the point
     * resetResults later reloads around.
     */
    protected final void showSelectedItem() {
        pendingSelect = false;

        if( index == -1 ) {
            index = 0;
        }

        LocationItem item = null;

        if( fromLocal == true ) {
            if( (results != null) && (results.size() > index) ) {
                item = (LocationItem) results.elementAt( index );
            }
        } else {
            if( (filtered != null) && (filtered.size() > index) ) {
                item = (LocationItem) filtered.elementAt( index );
            }
        }

        super.selectPlace( item, true );

        if( bubble != null ) {
            bubble.cancelTimeout();
            LocationItem current = bubble.getInfo();

            if( current != null ) {
                current.setBlacklisted( true );
                locator.setCursorItem( current );
            }

            showPendingBubble();
        }
    } 

    /**
     * Installs the new page around locator.pickItem(false) and filters the visible items with a
     * reset. If a saved item matches filtered position 2, index becomes 2, the item is shown and
     * the left button is enabled. Without a match index stays -1.
     */
    public final void onResultsReady( PageRequest aRequest, PageResponse aResponse ) {
        loaded = false;
        clearTooltip();

        setItems( locator.pickItem( false ), aResponse.collectDownloads() );

        refreshResults( false, true );
        navigationEnabled = false;
        index = -1;

        if( selectedItem != null ) {
            // This local count shadows the field; the check at the end of the method reads the
            // field.
            int count = (filtered == null) ? 0 : filtered.size();
            LocationItem item = null;

            for( int i = 0; i < count; i++ ) {
                item = (LocationItem) filtered.elementAt( i );

                if( selectedItem.isSameLocation( item ) ) {
                    index = i;
                    break;
                }
            }

            selectedItem = null;

            if( index >= 0 ) {
                showSelectedItem();

                if( index > 0 ) {
                    pager.setLeftEnabled( true );
                }
            }
        }

        if( count > 0 ) {
            pager.setRightEnabled( true );
        }
    } 

    /**
     * While timer 242 runs, clearing is deferred to isAccepted.
     */
    public final void clearTooltip() {
        if( busy == false ) {
            super.clearTooltip();
        } else {
            backPending = true;
        }
    } 

    /**
     * Reloads only for a remote source whose selection was not matched, then clears the flag.
     */
    public final void onRefresh( boolean aAll ) {
        if( (fromLocal == false) && (pendingSelect == true) ) {
            resetResults();
        }

        pendingSelect = false;
    } 

    /**
     * Consumes timer 242 by returning false; other timers go to MapScreen. Showing a queued
     * message restarts the timer through showStatus.
     */
    public final boolean isAccepted( int aTimer ) {
        if( aTimer == 242 ) {
            busy = false;

            if( pendingTitle != null ) {
                showStatus( pendingTitle, pendingFlag );
                pendingTitle = null;
                pendingFlag = false;
            } else if( backPending == true ) {
                clearTooltip();
            }

            backPending = false;
            return false;
        }

        return super.isAccepted( aTimer );
    } 

    /**
     * Only local sources re-filter on map moves; remote ones reload through onRefresh or a zoom
     * change instead.
     */
    public final void onMapMoveFinished() {
        super.onMapMoveFinished();

        if( fromLocal == true ) {
            refreshResults( false, false );
        }
    } 

    public final void onHide() {
        super.onHide();

        if( fromLocal == true ) {
            refreshResults( false, false );
        }

        // Marks the selection unmatched so the next onRefresh reloads a remote source.
        pendingSelect = true;
    } 

    public final void onZoomLevel( int aLevel ) {
        super.onZoomLevel( aLevel );

        if( suppressRefresh == false ) {
            locator.filterVisible( (Vector) null, false );
            refreshOrClear();
        }
    } 

    private void refreshOrClear() {
        if( fromLocal == true ) {
            refreshResults( false, false );
        } else {
            resetResults();
        }
    }  

    public final void onBeforeShow() {
        super.onBeforeShow();
        this.mapComponent.setMode( (byte) 2,
          false );
        locator.setMode( (byte) 1 );
        this.mapComponent.mode = (byte) 3;
    } 

    public final void onFailure( ServerMessage aReceived, byte aDestination, String aServer ) {
        clearTooltip();
    } 

    public final void onDismiss() {
    } 

    public final void setHeaderState( boolean aState ) {
    } 

    public final void positionWhereTo() {
        navigable = false;
    } 

    /**
     * After positionWhereTo has been called, this returns -1 in place of MapScreen's alignment.
     */
    public final byte getAlignment() {
        if( navigable == true ) {
            return super.getAlignment();
        } else {
            return -1;
        }
    }

} //MapSearchResultsScreen
