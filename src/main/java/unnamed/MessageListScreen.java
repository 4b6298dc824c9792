/*
 * Lists the items held by the SMS list screen, one row per item with an open or closed icon, and
 * maps eight menu buttons to actions on the selected row. reloadMessages rebuilds the rows from
 * store.refreshItems on entry and on pause. It disables every button except the sync-request one,
 * then re-enables them when rows exist and keeps the selection near the same message.
 * updateButtons then enables button 4 only when the selected item has a non-empty label.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MessageListScreen extends BaseScreen
{
	private SmsListScreen store;
	private MenuItem[] buttons;
	private Image closedIcon = null;
	private Image openIcon = null;

	public MessageListScreen(int screenId, ScreenContext parent)
	{
		super(screenId, Strings.get(165), 1);
		this.store = (SmsListScreen)parent;
	}

	public final void setupLayout()
	{
		super.setupLayout();
		super.resetScreen();
		super.runCommand(285);
		closedIcon = ImageCache.getImage("/i/general/sms.png");
		openIcon = ImageCache.getImage("/i/general/sms_open.png");
		buttons = new MenuItem[8];
		// The order of ids fixes each button's array position, which onItemActivated uses as the
		// command number; for example, position 1 calls removeItem.
		short[] ids = new short[] { 436, 365, 348, 345, 368, 406, 346, 358 };
		for(int i = 0; i < 8; i++)
		{
			buttons[i] = new MenuItem(ids[i]);
		}
		buttons[3].setIndex(1);
		for(int i = 0; i < 8; i++)
		{
			if(buttons[i] != null)
			{
				this.addItem(buttons[i]);
			}
		}

		this.addCommand(11);
		this.addCommand(0);
		this.addCommand(6);
	}

	protected final void onEnter()
	{
		this.reloadMessages();
		super.onEnter();
	}

	public final void onReturn()
	{
		this.clearItems();
	}

	public final void onPause()
	{
		this.reloadMessages();
		this.closeMenu();
	}

	protected final void refreshItems()
	{
		super.refreshItems();
		this.updateButtons(true);
	}

	private void updateButtons(boolean refresh)
	{
		ListItem selected;
		if((selected = getSelectedItem()) != null)
		{
			ItemInfo info;
			if((info = store.getItem(selected.index)) != null)
			{
				if(buttons[4] != null)
				{
					buttons[4].setEnabled(info.label != null && info.label.length() > 0);
				}
				if(refresh)
				{
					this.updateView();
				}
			}
		}
	}

	public final void onItemActivated(MenuItem item)
	{
		int cmd = -1;
		// The pressed button is found by identity, and an item that is none of the eight falls
		// through to the base class.
		for(int i = 0; i < 8; i++)
		{
			if(item == buttons[i])
			{
				cmd = i;
				break;
			}
		}

		ListItem selectedItem = this.getSelectedItem();
		switch(cmd)
		{
		case 0:
			store.sendItem(selectedItem.index);
			break;
		case 1:
			store.removeItem(selectedItem.index);
			break;
		case 2:
			store.openItem(selectedItem.index);
			break;
		case 3:
			store.copyItem(selectedItem.index);
			break;
		case 4:
			store.openLink(selectedItem.index);
			break;
		case 5:
			store.sendSyncRequest(true);
			break;
		case 6:
			store.callItem(selectedItem.index);
			break;
		case 7:
			store.promptItem(selectedItem.index);
			break;
		default:
			super.onItemActivated(item);
			break;
		}
	}

	public final void onLabelChosen(ListItem item)
	{
		store.sendItem(item.index);
	}

	private void reloadMessages()
	{
		// The row count and the selected index are read before clearItems wipes them.
		int oldCount = this.getCount();
		int prevIndex = -1;
		ListItem selected;
		if((selected = this.getSelectedItem()) != null)
		{
			prevIndex = selected.index;
		}
		super.clearItems();
		for(int i = 0; i < 8; i++)
		{
			if(buttons[i] != null)
			{
				buttons[i].setEnabled(false);
			}
		}
		buttons[5].setEnabled(true);
		ItemInfo[] items;
		if((items = store.refreshItems()) != null)
		{
			ListItem[] listItems = new ListItem[items.length];
			int len = items.length;
			for(int i = 0; i < len; i++)
			{
				Image icon;
				ItemInfo info = items[i];
				// info.selected picks the open icon, and a null or empty detail falls back to the
				// item's own display text.
				icon = info.selected ? this.openIcon : this.closedIcon;
				String text;
				if((text = info.detail) == null || text.length() == 0)
				{
					text = info.item.getDisplayText(false);
				}
				listItems[i] = new ListItem(this, i, icon, text, 3);
			}
			super.setItems(listItems);
			if(prevIndex >= 0)
			{
				// keep the selection on the same message when new ones were added
				int newIndex = prevIndex;
				int newCount = this.getCount();
				// If the list grows from 5 to 7 rows, a selection at 2 moves to 4; the index is
				// then capped at len - 1.
				if(newCount > oldCount)
				{
					newIndex += newCount - oldCount;
				}
				if(newIndex >= 0)
				{
					if(newIndex >= len)
					{
						newIndex = len-1;
					}
					this.selectItem(newIndex, false);
				}
			}
			for(int i = 0; i < 8; i++)
			{
				// With no rows, only button 5 stays enabled.
				if(buttons[i] != null && len > 0)
				{
					buttons[i].setEnabled(true);
				}
			}
			this.updateButtons(false);
		}
		this.updateView();
	}
}
