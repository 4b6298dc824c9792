/*
 * Manages entries of ServerProfiles for a screen: opening, dialing, mapping, sending or requesting
 * a location, and creating or editing entries, through the owner's widgets 650 and 651. Text
 * prompts set pendingAction, and onStart then runs the matching follow-up. Replies from the
 * network service arrive in onItemChosen, which removes or saves entries and returns to
 * returnScreen. selectedId and currentEntry are shared by all these paths, so they must refer to a
 * valid entry before the variants called with an index below 0 are used.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LocationShare extends BaseComponent implements ProgressOwner,
	Callback, TextCallback, Selectable, TextListener {

	public int selectedId;
	public ServerProfile currentEntry;

	public int mode;
	public String[] fieldValues;
	public Image[] icons;
	private Selectable parentScreen;
	private Widget listener;

	public BaseComponent service = null;

	private int pendingAction;
	private boolean busy;
	public boolean remoteMode;

	public int returnScreen;

	public LocationShare( int id, ActionTarget owner )
	{
		super( id, owner );
	}

	/**
	 * Clears busy, resets the profile list and makes the current screen the return target; the
	 * service is looked up once and then reused.
	 */
	public final void onActivate()
	{
		busy = false;
		selectedId = 0;
		remoteMode = true;
		ServerProfiles.reset();
		returnScreen = screenId;
		if ( service == null )
		{
			service = ( NetworkService ) owner.getService( 652 );
		}
	}

	/**
	 * A parent of type 4 switches to remote mode; widget 650 is then created with this component
	 * as its listener and shown.
	 */
	public final void setParent( Selectable screen )
	{
		parentScreen = screen;
		if ( parentScreen.getType() == 4 )
		{
			remoteMode = true;
		}
		else
		{
			remoteMode = false;
		}
		listener = owner.createWidget( 650, this );
		owner.showWidget( listener );
	}

	public final void onRefresh()
	{
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	public final void onItemsChanged( DataItem[] es, int n )
	{
	}

	public final void openEntry( int idx )
	{
		currentEntry = ServerProfiles.get( idx );
		selectedId = idx;
		DataItem profile = currentEntry.profile;
		owner.openEntryWith( profile, currentEntry.name, profile
							 .getIcon( true ), currentEntry.path, currentEntry.host,
							 this );
	}

	public final void openEntryChecked( int idx )
	{
		currentEntry = ServerProfiles.get( idx );
		selectedId = idx;
		DataItem profile = currentEntry.profile;
		// With no parent or a parent at depth 1 the entry opens here; deeper parents receive the
		// profile through onSelect instead.
		if ( parentScreen == null || parentScreen.getDepth() == 1 )
		{
			owner.openEntryWith( profile, currentEntry.name, profile
								 .getIcon( true ), currentEntry.path, currentEntry.host,
								 this );
		}
		else
		{
			parentScreen.onSelect( profile );
		}
	}

	public final void openFromList( int idx )
	{
		if ( idx < 0 )
		{
		}
		else
		{
			currentEntry = ServerProfiles.get( idx );
			selectedId = idx;
			DataItem profile = currentEntry.profile;
			owner.showItem( profile );
		}
	}

	public final void dialEntry( int idx )
	{
		// A negative idx reuses selectedId, which must still be a valid index; after
		// removeSelected it is -1.
		if ( idx >= 0 ) selectedId = idx;
		ServerProfile entry = ServerProfiles.get( selectedId );
		owner.dial( entry.name, entry.path, entry.profile );
	}

	public final void viewOnMap( int idx )
	{
		if ( idx >= 0 ) selectedId = idx;
		DataItem profile =
			ServerProfiles.get( selectedId ).profile;
		MenuHost.applyItem( profile );
		owner.openMap( profile );
	}

	public final void sendLocation( int idx )
	{
		// With idx below 0 the prompt uses the existing currentEntry, which must be non-null.
		if ( idx >= 0 )
		{
			currentEntry = ServerProfiles.get( idx );
			selectedId = idx;
		}
		pendingAction = 2;
		owner.requestText( Strings.format( 60, "<LOCATION>", currentEntry
										   .toString() ), this );
	}

	public final void requestLocation( int idx )
	{
		if ( idx >= 0 )
		{
			selectedId = idx;
			currentEntry = ServerProfiles.get( idx );
		}
		owner.attach( 651, this );
	}

	public final void onEntryEdited( String name, String host, String path )
	{
		// unchanged entry: nothing to confirm
		if ( currentEntry.name.equals( name ) && currentEntry.host.equals( host )
			 && currentEntry.path.equals( path ) )
		{
			owner.setState( 1 );
			return;
		}
		pendingAction = 1;
		owner.requestText( Strings.get( 61 ), this );
	}

	public final void onStart()
	{
		ServerProfile e;
		// With pendingAction 1 it reloads the selected entry and moves the owner to state 2; with
		// 2 it sends the entry's timestamp through the service, or removes the entry locally when
		// there is no service.
		switch ( pendingAction )
		{
			case 1:
				e = ServerProfiles.get( selectedId );
				currentEntry = e;
				owner.setState( 2 );
				break;

			case 2:
				if ( service != null )
				{
					StateMessage sm;
					( sm = new StateMessage() ).initArrays();
					sm.tag = 1;
					sm.longs[0] = ServerProfiles.get( selectedId ).timestamp;
					sm.longCount = 1;
					sm.aCount = ( byte ) 0;
					sm.bCount = ( byte ) 0;
					( ( NetworkService ) service ).send( sm, this, true );
				}
				else
				{
					removeSelected();
				}
				break;
		}
		return;
	}

	public final void onStop()
	{
		owner.setState( 1 );
	}

	public final String getTitle()
	{
		return Strings.get( 232 );
	}

	public final int getMode()
	{
		if ( parentScreen == null )
		{
			return 4;
		}
		return parentScreen.getMode();
	}

	public final int getDepth()
	{
		return 0;
	}

	public final int getType()
	{
		return 4;
	}

	public final String getSubtitle()
	{
		return null;
	}

	public final void onRequestChosen()
	{
		owner.detach( 650 );
		requestLocation( -1 );
	}

	public final void onSendChosen()
	{
		owner.detach( 650 );
		sendLocation( -1 );
	}

	public final void setItem( DataItem di )
	{
		currentEntry.profile = di;
		owner.showProgress( false );
		owner.detach( 650 );
		owner.attach( 651, this );
	}

	public final void setText( String string )
	{
		owner.detach( 650 );
		owner.attach( 651, this );
	}

	/**
	 * A mode of 99 or higher blocks new entries and shows message 73.
	 */
	private boolean limitReached()
	{
		boolean reached = false;
		if ( mode >= 99 )
		{
			owner.showMessage( null, Strings.get( 73 ), 4 );
			reached = true;
		}
		return reached;
	}

	/**
	 * Rejects items of type -1 by showing message 72 for 5000 ms; otherwise builds a new unsaved
	 * entry with selectedId -1 and attaches widget 651.
	 */
	public final void submitEntry( DataItem di, int screen, String name,
								   String host, String path )
	{
		if ( limitReached() )
		{
		}
		else if ( di.type == -1 )
		{
			owner.showMessage( null, Strings.get( 72 ), 4, 5000 );
		}
		else
		{
			returnScreen = screen;
			selectedId = -1;
			currentEntry = new ServerProfile();
			currentEntry.reset();
			ServerProfile e = currentEntry;
			e.profile = di;
			e.name = name;
			e.path = path;
			e.host = host;
			owner.attach( 651, this );
		}
	}

	private void removeSelected()
	{
		ServerProfiles.release( selectedId );
		selectedId = -1;
		owner.returnTo( returnScreen );
	}

	public final void onItemChosen( Record response )
	{
		// Type 16 replies are checked in order: a long count of 1 removes the entry, an a-count of
		// 1 saves and returns, and a b-count saves each received entry with its timestamp. Type 15
		// replies register parents and save non-null children for each slot tagged 1.
		if ( response.getType() == 16 )
		{
			if ( ( ( StateMessage ) response ).longCount == 1 )
			{
				removeSelected();
			}
			else if ( ( ( StateMessage ) response ).aCount == 1 )
			{
				saveEntry( true );
			}
			else if ( ( ( StateMessage ) response ).bCount >= 1 )
			{
				byte n = ( ( StateMessage ) response ).bCount;
				for ( int i = 0; i < n; i++ )
				{
					currentEntry =
						( ( StateMessage ) response ).itemsB[i];
					currentEntry.timestamp =
						( ( StateMessage ) response ).timestamps[i];
					saveEntry( false );
				}
				owner.returnTo( returnScreen );
			}
		}
		else if ( response.getType() == 15 )
		{
			int len = ( ( StateRecord ) response ).tags.length;
			for ( int i = 0; i < len; i++ )
			{
				if ( ( ( StateRecord ) response ).tags[i] == 1 )
				{
					ServerProfiles.currentGroup =
						( ( StateRecord ) response ).values[i];
					int ke = ( ( StateRecord ) response ).extras[i];
					for ( int j = 0; j < ke; j++ )
					{
						ServerProfiles.register( ( ( StateRecord ) response )
											 .parents[j] );
					}
					int cnLen =
						( ( ( StateRecord ) response ).children !=
						  null ) ? ( ( StateRecord ) response ).children.length : 0;
					for ( int j = 0; j < cnLen; j++ )
					{
						currentEntry =
							( ( StateRecord ) response ).children[j];
						if ( currentEntry != null )
						{
							saveEntry( false );
						}
					}
				}
			}
		}
		// Whatever the reply type, a ready service also returns to returnScreen.
		if ( service != null && ( ( NetworkService ) service ).ready )
		{
			owner.returnTo( returnScreen );
		}
	}

	public final void saveEntry( boolean next )
	{
		// Re-derives selectedId by looking up currentEntry; with next set it also returns to
		// returnScreen.
		selectedId = ServerProfiles.indexOf( currentEntry );
		if ( next ) owner.returnTo( returnScreen );
	}

	public final void onSelect( DataItem di )
	{
		// busy is set by cancelRequest or onRelogin and consumed here; without it a selection
		// returns to widget 650.
		if ( busy )
		{
			busy = false;
			selectedId = -1; // a new place, not yet in the store (as a found place kept by Save)
			currentEntry = new ServerProfile();
			currentEntry.profile = di;
			// Types 13 and 15 copy name and path from the item, while 12 and 11 open a link and
			// return before widget 651 is attached.
			if ( di.type == 13 )
			{
				DetailedAddressItem a = ( DetailedAddressItem ) di;
				currentEntry.name = a.street;
				currentEntry.path = a.extra;
			}
			else if ( ( di.type == 12 ) || ( di.type == 11 ) )
			{
				owner.setScreen( this, Strings.get( 128 ) );
				owner.openLink( di.tag, di.value, this );
				return;
			}
			else if ( di.type == 15 )
			{
				GroupContact g = ( GroupContact ) di;
				currentEntry.name = g.name;
				currentEntry.path = g.path;
			}
			owner.detach( 650 );
			owner.attach( 651, this );
		}
		else
		{
			owner.returnTo( 650 );
		}
	}

	public final void cancelRequest()
	{
		if ( limitReached() )
		{
		}
		else
		{
			// Arms busy so that the next onSelect builds a new entry.
			busy = true;
			owner.submit( this );
		}
	}

	public final void onRelogin( boolean auto )
	{
		busy = true;
		owner.relogin();
		owner.setState( 1 );
	}

	public final void onTextEntered( String s )
	{
		selectedId = -1;
		owner.showMessage( null, s, 4, 3000 );
	}
}
