/*
 * Shows the session's entries as an icon list, and session.mode2 chooses the commands: mode 1
 * offers only the menu command with list input off, and mode 0 builds four buttons. Selecting an
 * entry asks the session to select that page. In mode 1, success goes back and failure shows an
 * error; in mode 0, a result of 0 resumes the session, and any other result sets the RouteScreen
 * status to 1. When handleKey receives 1 as its first argument, keys 1 and 2 act like buttons 1
 * and 2 while those buttons are enabled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen
{

	// Fields
	
	private ImageEntry[] images;
	
	private ItemListScreen session;
	private MenuItem[] buttons;
	
	private TextFont font;
	private char[] title;
	
	// Constructor
	
	public MainMenuScreen (int flags, ScreenContext controller)
	{ super (flags, null, 1);
	  // The controller must be an ItemListScreen, or this cast throws ClassCastException.
	  this.session = (ItemListScreen) controller;
	}
	
	// Methods
	
	/* Implementation
	 */
	
	public final void initialize()
	{
	  super.initialize();
	  
	  super.refresh();
	  super.setTitle (Strings.get (161), -1);
	  font = AppSettings.quinaryIcon;
	  setFooterHeight (font.lineHeight + 2 + 1);
	  title = Strings.getChars (297);
	}
	
	protected final void onShow()
	{ setSelectedIndex (session.currentPage.selectedIndex, false);
	}
	
	public final void populate()
	{
		int iconsize;
		ParseState entry;
		Image img;
		
	  // Icons für alle Einträge erzeugen
		iconsize = super.getIconSize (false);
	  // One ImageEntry per session entry in the same order, so a list index matches its entry
	  // index.
	  this.images = new ImageEntry[this.session.entries.length];
	  for (int i = 0; i < this.images.length; i++)
	  {
	    entry = this.session.entries[i];
	    img = this.session.getIcon (entry);
	    this.images[i] = new ImageEntry (iconsize, img, null, entry.title, entry.selected, 0);
	  }
	  setItems (this.images);
	  
	  clearButtons();
	  if (this.session.mode2 == 1)
	  { setKeyMode (6);
	    // Mode 1 returns here, before any buttons are built.
	    listEnabled = false;
	    return;
	  }
	  if (this.session.mode2 == 0)
	  { // Knöpfe erzeugen
		  this.buttons = new MenuItem[4];
		  this.buttons[0] = new MenuItem ((short) 424);
		  this.buttons[1] = new MenuItem ((short) 466);
		  this.buttons[2] = new MenuItem ((short) 401);
		  this.buttons[3] = new MenuItem ((short) 405);
			addButton (this.buttons[0]);
			addButton (this.buttons[1]);
			addButton (this.buttons[2]);
			addButton (this.buttons[3]);
	    setKeyMode (0);
	  }
	}
	
	/** Adds the canvas's standard command of this index (6 menu, 0 back), as the address form's setCommandSlot. */
	protected final void setKeyMode (int slot)
	{ addCommand (slot);
	}

	/* Navigation, Kommandos
	 */
	
	protected final void handleSelection (ListItem item)
	{
		if (this.session.mode2 == 1)
		{ if (this.session.selectPage ((short)item.index, true) == -1)
		  { this.session.showError ((String)null, 0);
		    return;
		  }
		  handleBack();
		  return;
		}
		if (this.session.mode2 == 0)
		{ if (this.session.selectPage ((short)item.index, true) == 0)
			{ this.session.onResume (true);
			  return;
			}
			((RouteScreen)this.session).status = 1;
		}
	}
	
  /**
   * In mode 0, Back shows help instead of leaving.
   */
  protected final void handleBack()
  { if (this.session.mode2 == 0)
    { this.session.showHelp();
    }
    else
    { super.handleBack();
    }
  }
  
  public final void handleButton (MenuItem button)
  {
  	int idx;
  	
  	idx = -1;
	  for (int i = 0; i < 4; i++)
	  { if (button == this.buttons[i])
	    { idx = i;
	      break;
	    }
	  }
  	// Button 0 re-runs the selection on the current item, buttons 1 and 2 navigate with false and
  	// true as the first flag, and button 3 shows help.
  	if (idx >= 0)
  	{ switch (idx)
  		{ case 1:
        this.session.navigate (false, false);
        break;
  		  case 2:
  	    this.session.navigate (true, false);
  	    break;
  		  case 3:
  			this.session.showHelp();
  			return;
  		  default:
  			handleSelection (getSelectedItem());
  			break;
  		}
  	}
  	else
    { super.handleButton (button);
  	}
  }
	
  protected final void handleKey (int selected, int key)
  { boolean handled;
  	
  	handled = false;
  	if (selected == 1)
  	{ switch (key)
  		{ case Canvas.KEY_NUM1:
  		  if (this.buttons[1].isEnabled())
  		  { this.session.navigate (false, false);
  		    handled = true;
  		  }
	      break;
  		  case Canvas.KEY_NUM2:
  		  if (this.buttons[2].isEnabled())
  		  { this.session.navigate (true, false);
  		    handled = true;
  		  }
	      break;
  		}
  	}
  	if (!handled)
  	{ super.handleKey (selected,
  			key
  			);
  	}
  }
	
	/* Speicherverwaltung
	 */
	
	public final void release()
	{
	  // Drops the items and icons; populate recreates both.
	  super.clearItems();
	  this.images = null;
	}
	
	/* Aufruf durch das System
	 */
	
	protected final void paintFooter (Graphics g)
	{
	  int x, y;
	  
	  x = 0;
	  y = 0;
	  g.drawLine (0, y, width, y);
	  // The footer title is centred 2 px below the separator line.
	  x = width >> 1;
	  font.drawChars (title, g, x, y += 2, Graphics.TOP | Graphics.HCENTER);
	}
	
}
