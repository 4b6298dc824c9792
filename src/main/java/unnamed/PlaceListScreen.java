/*
 * Turns the place state's document sections into form rows and offers buttons that depend on the
 * selected row. A section's kind, with 1 replaced by the context's default kind, decides the row
 * form. Kind 2 gives options grouped under a group row, 3 gives toggle rows, 4 gives text rows
 * that open their slot, and 5 gives text rows flagged 15 and 21, which the initial selection
 * skips. updateButtons rebuilds the buttons at every selection change. handleButton passes the
 * checked slots' ids to state.navigate or opens the selected slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen zur Anzeige von Ansichten eines Ortes.
 */
public final class PlaceListScreen extends BaseScreen
{

  // Fields
  
  private PlaceState state;
	/**
	 * Built in initialize: index 0 opens, 1 and 2 navigate, and 3 goes back.
	 */
	private MenuItem[] buttons;
	private TextFont font;
	
  // Constructor
  
  public PlaceListScreen (int flags, ScreenContext controller)
  { super (flags, null, 1);
    // The controller must be a PlaceState, or this cast throws ClassCastException.
    this.state = (PlaceState) controller;
  }
  
  // Implementation  

  public final void initialize()
  { 
  	super.initialize();
    super.setTitle (this.state.title, -1);
    // Schriftart nur bei vorhandenem Text setzen
    if (!this.state.label.equalsIgnoreCase ("NA") && this.state.label.length() > 0 && (this.state.label != null))
    { this.font = AppSettings.secondaryIcon;
      // A footer is reserved only for a label that is non-empty and not "NA"; its height is the
      // line height plus 3 px.
      this.setFooterHeight (this.font.lineHeight + 2 + 1);
    }
    super.refresh();    
    this.buttons = new MenuItem[4];
    this.buttons[0] = new MenuItem (Strings.get (348), 9);
    this.buttons[1] = new MenuItem (Strings.get (437), 9);
    this.buttons[2] = new MenuItem (Strings.get (396), 9);
    this.buttons[3] = new MenuItem (Strings.get (382), 0);
  }
  
  public final void populate()
  { // Abschnitte auf Listeneinträge abbilden
  	DocumentOption[] slots; 	
  	int index; 
  	boolean first;
  	Section section; 
  	FormRow helper; 
  	
    super.populate();
    // Existing rows are cleared first, so each populate rebuilds the list from scratch.
    this.clearItems();
    // index counts rows across all sections, so a row's index equals its position in the list.
    index = 0;
    for (int i = 0; i < this.state.document.sections.length; i++)
    { 
    	section = this.state.document.sections[i];
      slots = section.getSlots();
      first = true;
      switch (((section.getKind() == 1) ? ((super.context)).settings.defaultKind : section.getKind()))
      { case 2:
        { FormRow group;
          boolean groupFirst;
        // The group row gets flags 23 and 4; each option is attached to it and also added as a row
        // of its own.
        group = new FormRow (this, index++);
        group.setFlag (23, true);
        group.setFlag (4, true);
        this.addItem (group);
        groupFirst = true;
        for (int j = 0; j < slots.length; j++)
        { helper = new FormRow (this, index++);
          helper.setStyle ((byte) 30);
          helper.setFlag (24, true);
          helper.setFlag (16, true);
          group.addOption (helper, slots[j].label, slots[j].checked);
          this.addItem (helper);
		      // setupItem returns the header flag, so only the first titled slot of a section
		      // shows the section name.
		      groupFirst = setupItem (helper, slots[j], section.getName(), groupFirst);
        }
        // Falls back to the first child when adding the options left none selected, so
        // updateButtons can read selectedChild.
        if (group.selectedChild == null) group.selectedChild = group.firstChild;
          break;
        } 
      case 3:
        for (int j = 0; j < slots.length; j++)
        { helper = new FormRow (this, index++);
          helper.setStyle ((byte) 30);
          helper.setFlag (22, true);
          helper.setFlag (16, true);
	        helper.setOption ((byte) 0, slots[j].label, slots[j].checked);
	        this.addItem (helper);
          first = setupItem (helper, slots[j], section.getName(), first);
        }
      	break;
      case 4:
        for (int j = 0; j < slots.length; j++)
        { helper = new FormRow (this, index++);
          helper.setStyle ((byte) 30);
          helper.setFlag (26, true);
	        helper.setText (slots[j].label);
          this.addItem (helper);
          first = setupItem (helper, slots[j], section.getName(), first);
        }
        break;
      case 5:
        for (int j = 0; j < slots.length; j++)
        { helper = new FormRow (this, index++);
          helper.setStyle ((byte) 30);
          helper.setFlag (15, true);
          helper.setFlag (21, true);
          helper.setFlag (16, true);
	        helper.setText (slots[j].label);
	        this.addItem (helper);
          first = setupItem (helper, slots[j], section.getName(), first);
        } 
    	  break; 
      }
    }
    this.finishItems (false);
    this.updateLayout();
    ListItem c;
    // Skips leading rows that have both flags 15 and 21; c ends as null if every row does.
    for (c = this.nextItem ((ListItem) null); c != null && c.hasFlag (15) && c.hasFlag (21); c = this.nextItem (c))
    {;
    }
    this.select (c, false);
    // Buttons depend on the selection, so they are built only after select.
    this.updateButtons();
  }

  protected final void onRefresh ()
  { this.updateButtons();
  }
  
  protected final void onShow()
  { super.refreshButtons();
  }
        
  /**
   * Rebuilds the buttons from scratch for the selected row, or for the first row when nothing is
   * selected.
   */
  private void updateButtons()
  {
  	ListItem selected;
  	boolean hasCoords;
  	
  	this.clearButtons();
  	selected = this.getSelectedItem();
	  if (selected == null)
	  { selected = this.nextItem ((ListItem) null);
	  }
  	hasCoords = false;
  	// A slot counts as having coordinates when its detail is non-empty and not "NA"; only then is
  	// the open button offered.
  	if ((selected != null) && (((DocumentOption) selected.data).detail.length() > 0) && !((DocumentOption) selected.data).detail.equalsIgnoreCase ("NA"))
  	{ hasCoords = true;
  	}
  	// For a group option (flag 24): open when coordinates exist, and unless flag 10 marks the slot
  	// inactive, button 1 if the group's selected slot is unchecked, button 2 if it is checked.
  	if ((selected != null) && selected.hasFlag (24))
  	{ if (hasCoords)
  	  { this.addButton (this.buttons[0]);
  	  }
  	  if (!selected.hasFlag (10))
  	  { if (!((DocumentOption) selected.parent.selectedChild.data).checked)
    		{ this.addButton (this.buttons[1]);
    	  }
    	  else
    	  { this.addButton (this.buttons[2]);
    	  }
  	  }
  	}
  	else if ((selected != null) && selected.hasFlag (22))
  	{ if (hasCoords)
  	  { this.addButton (this.buttons[0]);
  	  }
  	  // For a toggle row (flag 22), a checked row gets button 2 if its slot was checked and button
  	  // 1 if not; an unchecked row gets neither.
  	  if ((((DocumentOption) selected.data).checked) && (selected.isChecked()))
  	  { this.addButton (this.buttons[2]);
  	  }
  	  else if (!((DocumentOption) selected.data).checked && (selected.isChecked()))
  	  { this.addButton (this.buttons[1]);
  	  }
  	}
  	else if ((selected != null) && (selected.hasFlag (26) == true) && (hasCoords == true))
  	{ this.addButton (this.buttons[0]);
  	}
    // Server parameter 17 equal to "true" removes button 2 after all the choices above.
    if (AppSettings.getServerParam ((short) 17).equalsIgnoreCase ("true"))
    { this.removeButton (this.buttons[2]);
    }
  	// Platforms with only a back key get menu command 6 instead of button 3.
  	if (Platform.backKeyOnly)
  	{ this.setKeyMode (6);
  	}
  	else
  	{ this.addButton (this.buttons[3]);
  	}
    this.refreshButtons();
  }
  
  protected final void paintFooter (Graphics g)
  {
  	int x, y;
	  boolean centered;
	  char[] temp;
	  
	  centered = this.state.label.equalsIgnoreCase ("NA");
	  y = 0;
	  x = 0;
	  g.drawLine (0, y, this.width, y);
	  x = this.width >> 1;
	  temp = TextUtil.toDisplay (this.state.label.toCharArray());
	  this.font.drawChars (temp, g, x, y += 2, Graphics.TOP | Graphics.HCENTER);
  }
  
  /* Navigation, Kommandos
   */
  
  public final void handleButton (MenuItem button)
  {
		ListItem b;
		int idx;
	  
	  idx = -1;
	  for (int i = 0; i < 4; i++)
	  { if (button == this.buttons[i])
	    { idx = i;
	      break;
	    }
	  }
	  switch (idx)
	  { case 2:
	  { byte[] ids;
	    this.state.selectedSlot = (DocumentOption) this.getSelectedItem().data;
	    this.state.selectedIndex = this.getSelectedItem().index;
	    ids = this.collectSelectedIds();
	    // Each id is negated before navigating with true, e.g. 5 becomes -5, while -128 wraps to
	    // itself.
	    for (int i = 0; i < ids.length; i++)
	    { ids[i] = (byte) (0 - ids[i]);
	    }
	    this.state.navigate (ids, true);
	    return;
	  }
	  case 1:
	  { if(((b = this.getItem (this.state.selectedIndex)) != null && b.hasFlag (24)))
		  { this.state.navigate (this.collectSelectedIds(), true);
		    return;
		  }
	    this.state.navigate (this.collectSelectedIds(), false);
	    return;
    }
	  case 0:
	  { this.state.selectedSlot = (DocumentOption) this.getSelectedItem().data;
	    this.state.selectedIndex = this.getSelectedItem().index;
	    this.state.open (this.getSelectedItem());
	    return;
	  }
	  case 3:
		  this.context.goBack (false);
	  	break;
	  }
  }
  
  /* Aufruf durch das System
   */
        
  protected final void handleSelection (ListItem selected)
  {
    // Toggle rows flip and refresh the buttons; group options record their slot and become chosen;
    // rows flagged 26 open their slot unless flag 21 is set.
    if (selected.hasFlag (22))
    { selected.toggle();
        this.updateButtons();
    }
    else if (selected.hasFlag (24))
    { this.state.selectedSlot = (DocumentOption) selected.data;
      this.state.selectedIndex = selected.index;
    	((FormRow) selected).choose();
    	this.updateButtons();
    }
    else if (!selected.hasFlag (21))
    { if (selected.hasFlag (26))
      { 
          this.state.selectedSlot = (DocumentOption) selected.data;
          this.state.selectedIndex = selected.index;
          this.state.open (selected);
      }
    }
    // Redraws after every selection, whatever branch was taken.
    this.redraw();
  }

  /**
   * Sammelt die Kennungen aller ausgewählten Einträge.
   * 
   * @return die Kennungen der ausgewählten Einträge
   */
  private byte[] collectSelectedIds()
  {                          
	  int count;         
	  int idx;                                                      
	  DocumentOption item;
	  final int itemcount;                                                                            
	  byte[] target;                                                
	  ListItem selected;        
	  
	  // Two passes with the same test, so the array is sized exactly: the first counts checked
	  // toggle or option rows with data, the second fills in their ids. No matches give an empty
	  // array.
	  itemcount = this.getItemCount();
	  count = 0;
	  for (int i = 0; i < itemcount; i++)
	  { selected = this.getItem (i);
      if ((selected.hasFlag (22) || selected.hasFlag (24)))
      { if (selected.isChecked())
        { if (selected.data != null)
          { count = count + 1;   
          }
        }
      }
	  }
	  target = new byte[count];                           
	  idx = 0;
	  for (int i = 0; i < itemcount; i++)
	  { selected = this.getItem (i);
	    if ((selected.hasFlag (22) || selected.hasFlag (24)))
	    { if (selected.isChecked())
	      { if (selected.data != null)
	        { item = (DocumentOption) selected.data;
	          target[idx] = item.id;
	          idx = idx + 1;
	        }
	      }
	    } 
	  }
	  return target;
  }
  
  /**
   * Richtet einen Listeneintrag für einen Slot ein.
   * @param add der einzurichtende Listeneintrag
   * @param inf der zugehörige Slot
   * @param name Überschrift des Abschnitts
   * @param header Flag, ob die Überschrift noch zu setzen ist
   * @return Flag, ob die Überschrift weiterhin zu setzen ist
   * */
  private static boolean setupItem (FormRow add, DocumentOption inf, String name, boolean header)
  {
	  // Flag 10 marks an inactive slot and flag 4 an untitled one; every row ends up enabled.
	  add.setStyle ((byte) 30);
	  add.setFlag (10, !inf.active);
	  add.setFlag (4, !inf.titled);
	  // The header is set only on a titled slot whose section name is non-empty and not "NA";
	  // after that, false is returned.
	  if (header && inf.titled) 
	  { if (name.length() > 0 && name != null && !name.equalsIgnoreCase ("NA"))
	    { add.setHeader (name.toCharArray(), 0, true);
	      header = false;
	    }
	  }
	  // data links the row to its slot, which updateButtons, handleButton and collectSelectedIds
	  // read back.
	  add.data = inf;
	  add.setEnabled (true);
	  return header;
  }  
    
}
