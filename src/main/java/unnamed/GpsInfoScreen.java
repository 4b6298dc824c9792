/*
 * Shows the current GPS fix: refreshValues turns the controller's position into char arrays, and
 * paintContent lays them out in boxes around a right-aligned icon. initialize must run before
 * painting, because it fixes the icon position, the lower edge of the icon block and the label
 * widths from the fonts. onShow, onUpdate and onTick all re-read the position, and the latter two
 * also redraw. If the controller has a recorder when populate runs, presses and releases of key
 * action 2 go to that recorder with the current time. In that case Back restores the recorder from
 * the default settings instead of leaving.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Anzeige der aktuellen GPS-Daten.
*/
public final class GpsInfoScreen extends Widget
{

	// Statics
	
	/** Strichlinie für leere Koordinatenanzeige */
	private final static char[] DASHES = new char[] { '-', '-', '-', '-' };
									
	// Fields
	
  /** Controller für die Funktion */
  private Dialog controller;
	/** Flag, ob etwas aufzuzeichnen ist */
  private boolean hasTrack;
  private MenuItem primaryButton;
  private MenuItem secondaryButton;
  
	/**
	 * Icon placed flush right; iconX and iconY are its top-left corner, and the vertical line
	 * drawn at iconX splits a left text column from the right column.
	 */
	private Image icon;
  private int iconX, iconY;
  /**
   * bottomY is where the duration and satellite lines end below the icon; screenHeight is the
   * widget height captured in initialize, and the speed and accuracy rows are spaced between the
   * two.
   */
  private int bottomY, screenHeight;

  /**
   * Display texts rebuilt by refreshValues; TextUtil placeholders or DASHES are used when the fix
   * lacks a value.
   */
  private char[] durationText, speedText, accuracyText;
  private char[] accuracyLabel, durationLabel, speedLabel;
  /**
   * Label widths include a 4 px gap, so the value is drawn just past its label.
   */
  private int accuracyLabelWidth, speedLabelWidth;
  
  private char[] titleText, satelliteText, latitudeText, longitudeText;
	/**
	 * Reused buffer for building the satellite text, so each refresh does not allocate a new
	 * StringBuffer.
	 */
	private StringBuffer textBuffer;
	
  // Constructor
  
  public GpsInfoScreen (int flags, ScreenContext controller)
  { super (flags, Strings.get (171));
    // The controller passed in must be a Dialog, or this cast throws ClassCastException.
    this.controller = (Dialog) controller;
    // Stays false until populate checks whether the controller has a recorder.
    this.hasTrack = false;
    this.textBuffer = new StringBuffer (48);
  }
  
  // Implementation      
  
  public final void initialize()
  { super.initialize();
  	// Height is captured once; paintContent uses it as the lower limit for the speed and accuracy
  	// rows.
  	this.screenHeight = super.height;
  	TextFont f = AppSettings.quinaryIcon;
  	this.icon = ImageCache.getImage ("/i/gps_image.png");
  	// Right-aligns the icon, e.g. width 240 and an icon 64 wide give iconX 176.
  	this.iconX = super.width - this.icon.getWidth();
    // Leaves room for one title line plus 4 px below the content top.
    this.iconY = f.lineHeight + 4 + contentTop;
    f = AppSettings.secondaryIcon;
    // bottomY lies one secondary-font line plus 4 px below the icon, leaving space for the
    // bottom-anchored duration and satellite lines.
    this.bottomY = iconY + this.icon.getHeight() + f.lineHeight + 4;
    // Beschriftungen
    this.accuracyLabel = TextUtil.toDisplay (Strings.get (261, ": "));
    this.durationLabel = TextUtil.toDisplay (Strings.get (262, ": "));
    this.speedLabel = TextUtil.toDisplay (Strings.get (263, ": "));
    TextFont f_b = AppSettings.secondaryIcon;
    this.accuracyLabelWidth = f_b.charsWidth (this.accuracyLabel, 0, this.accuracyLabel.length) + 4;
    f_b.charsWidth (this.durationLabel, 0, this.durationLabel.length);
    this.speedLabelWidth = f_b.charsWidth (this.speedLabel, 0, this.speedLabel.length) + 4;
  }
  
  public final void populate()
  {
    // hasTrack is fixed here at each populate; the key handlers still check recorder for null
    // before forwarding.
    this.hasTrack = this.controller.recorder != null;
    // The commands of an earlier showing go first (populate runs at each showing).
    this.clearButtons();
    // Pressing this button closes the controller through handleButton.
    this.secondaryButton = new MenuItem ((short) 345);
    this.addButton (this.secondaryButton);
        
    this.setKeyMode (6);
    // Menu (the right soft key, which leaves) and Back.
    this.setKeyMode (0);
  }

  /** Adds the canvas's standard command of this index (6 menu, 0 back), as the address form's setCommandSlot. */
  protected final void setKeyMode (int slot)
  { addCommand (slot);
  }
    
  public final void release()
  { this.clearButtons();
  }

  public final void onShow()
  { this.refreshValues();
  }
      
  /**
   * The secondary button closes the controller; a match with primaryButton calls finish instead.
   */
  protected final void handleButton (MenuItem button)
  { 
    if (button == this.primaryButton)
    { this.controller.finish();
    }
    else if (button == this.secondaryButton)
    { this.controller.close();
    }
  }

  /**
   * Only action 2 is forwarded, and only while hasTrack is set; press and release each carry now()
   * as their timestamp.
   */
  protected final void onKeyPressed (int action)
  { if (hasTrack && (action == 2))
    { if (this.controller.recorder != null)
      { this.controller.recorder.onPress (this.now());
      }
    }
  }
  
  protected final void onKeyReleased (int action)
  { if (hasTrack && (action == 2))
    { if (this.controller.recorder != null)
      { this.controller.recorder.onRelease (this.now());
      }
    }
  }
  
  /* Navigation
   */
                
  protected final void handleBack()
  { if (hasTrack)
    { this.controller.recorder.restore (StoredSettings.getDefault());
    }
    else
    { super.handleBack();
    }
  }
  
  /* Aktualisierung
   */
  
  public final void onUpdate()
  { 
  	this.refreshValues();
    this.redraw();
  }

  public final void onTick()
  { // Daten und Anzeige für GPS aktualisieren
    this.refreshValues();
    this.redraw();
  }
  
  /**
   * Rebuilds every display text from controller.position, starting with the navigation status as
   * the title.
   */
  private void refreshValues()
  { // GPS aktualisieren
    this.titleText = TextUtil.toDisplay (NavController.getStatusMessage (this.context, true, -1));
    // update runs before position is read, so the texts show the newest fix.
    this.controller.update();
    SavedState position;
    // A position whose flags are 0 counts as no fix: every text becomes a placeholder and both
    // coordinates become four dashes.
    if ((position = this.controller.position).flags == 0)
    { this.latitudeText = GpsInfoScreen.DASHES;
      this.longitudeText = GpsInfoScreen.DASHES;
      this.durationText = TextUtil.longPlaceholder;
      this.speedText = TextUtil.shortPlaceholder;
      this.accuracyText = TextUtil.shortPlaceholder;
      this.satelliteText = TextUtil.shortPlaceholder;
    }
    else
    { if (position.latitudeE6 != Integer.MIN_VALUE)
      { this.latitudeText = TextUtil.formatCoordinate (position.latitudeE6, (byte) 0);
        this.latitudeText = TextUtil.toDisplay (this.latitudeText);
      }
      else
      { this.latitudeText = GpsInfoScreen.DASHES;
      }
      if (position.longitudeE6 != Integer.MIN_VALUE)
      { this.longitudeText = TextUtil.formatCoordinate (position.longitudeE6, (byte) 1);
        this.longitudeText = TextUtil.toDisplay (this.longitudeText);
      }
      else
      { this.longitudeText = GpsInfoScreen.DASHES;
      }
      // A time of -1 means unknown; otherwise it is divided by 1000 before formatting, e.g. 125000
      // becomes 125.
      if (position.time != -1)
      { this.durationText = TextUtil.formatTime (position.time / 1000, true, (byte) 1);
      }
      else
      { this.durationText = TextUtil.longPlaceholder;
      }
      if (position.speed != -1)
      { this.speedText = TextUtil.toDisplay (TextUtil.formatNumber (position.speed));
      }
      else
      { this.speedText = TextUtil.shortPlaceholder;
      }
      if (position.speed > Integer.MIN_VALUE)
      { this.speedText = TextUtil.toDisplay (TextUtil.formatSpeed (StoredSettings.getUnits(), position.speed, (byte) 1, ' ', true));
      }
      // Accuracy is divided by 10 with integer division before formatting in the stored units,
      // e.g. 153 yields 15.
      if (position.accuracy != -1)
      { this.accuracyText = TextUtil.formatDistance (StoredSettings.getUnits(), position.accuracy / 10, ' ');
        this.accuracyText = TextUtil.toDisplay (this.accuracyText);
      }
      else
      { this.accuracyText = TextUtil.shortPlaceholder;
      }
      // Builds the count, a space, then string 265 when there is more than one satellite and
      // string 264 otherwise, including for 0.
      if (position.satellites != -1)
      { this.textBuffer.setLength (0);
        this.textBuffer.append (position.satellites);
        this.textBuffer.append (' ');
        if (position.satellites > 1)
        { this.textBuffer.append (Strings.getChars (265));
        }
        else
        { this.textBuffer.append (Strings.getChars (264));
        }
        char[] buffer;
        // Copies exactly the buffer's current length into a new array, because toDisplay takes a
        // char array.
        this.textBuffer.getChars (0, (buffer = new char[this.textBuffer.length()]).length, buffer, 0);
        this.satelliteText = TextUtil.toDisplay (buffer);
      }
      else
      { this.satelliteText = TextUtil.shortPlaceholder;
      }
    }
  }
    
  protected final void paintContent (Graphics g)
  {
  	super.paintBackground (g);
  	g.setColor (super.backgroundColor);
  	// Fills from contentTop downward with the full height; anything past the bottom edge falls
  	// outside the canvas.
  	g.fillRect (0, contentTop, super.width, super.height);
  	g.drawImage (icon, iconX, this.iconY, 0);
  	g.setColor (this.textColor);
  	int x = super.width / 2;
  	int y = contentTop + 2;
  	TextFont f = AppSettings.quinaryIcon;
  	f.drawChars (this.titleText, g, 0, this.titleText.length, x, y, Graphics.TOP | Graphics.HCENTER);
  	int lineHeight = f.lineHeight;
  	int spaceY;
  	// Without notifications the two coordinate lines share the whole block from iconY to bottomY;
  	// with them, only the icon's height, because the duration line then occupies the lower strip.
  	// The remaining height is split into three gaps, e.g. a 100 px block with 20 px lines gives
  	// (100-40)/3 = 20.
  	if (!AppSettings.enableNotifications)
  	{ spaceY = (this.bottomY - this.iconY - (lineHeight << 1)) / 3;
  	}
  	else
  	{ spaceY = (this.icon.getHeight() - (lineHeight << 1)) / 3;
  	}
  	// The left column is centred on half of iconX.
  	x = iconX / 2;
  	if (this.latitudeText != null && this.longitudeText != null)
  	{ y = this.iconY + spaceY;
	   	f.drawChars (this.latitudeText, g, 0, this.latitudeText.length, x, y, Graphics.TOP | Graphics.HCENTER);
      f.drawChars (this.longitudeText, g, 0, this.longitudeText.length, x, y + (spaceY + lineHeight), Graphics.TOP | Graphics.HCENTER);  		
  	}
  	// Duration and satellite lines are anchored at their bottom on bottomY.
  	y = this.bottomY;
  	if (AppSettings.enableNotifications)
  	{ f.drawChars (this.durationText, g, 0, this.durationText.length, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  	}
  	// The right column is centred between iconX and the right edge.
  	x = (this.iconX + super.width) / 2;
  	f = AppSettings.secondaryIcon;
  	f.drawChars (this.satelliteText, g, 0, this.satelliteText.length, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  	// With autoConnect off, rows are right-aligned: each label starts at width-4 and its value is
  	// placed one label width further left.
  	boolean isRightAlign = !AppSettings.autoConnect;
  	int textdrawMode = (!isRightAlign) ? (Graphics.TOP | Graphics.LEFT) 
  			: (Graphics.TOP | Graphics.RIGHT);
  	// The space below bottomY left over after two rows is split into three gaps and clamped to 0
  	// when negative, so the rows never move up into the icon block.
  	if ((spaceY = this.screenHeight - this.bottomY - (f.lineHeight << 1)) > 0)
  	{ spaceY = spaceY / 3;
  	}
  	else
  	{ spaceY = 0;
  	}
  	y = this.bottomY + spaceY;
  	if (!isRightAlign)
  	{ // Geschwindigkeit
  		x = 4;
  	}
  	else
  	{ x = super.width - 4;
  	}
	  f.drawChars (this.speedLabel, g, 0, this.speedLabel.length, x, y, textdrawMode);
	  x += (!isRightAlign) ? this.speedLabelWidth : -this.speedLabelWidth;
	  f = AppSettings.quinaryIcon;
	  f.drawChars (this.speedText, g, 0, this.speedText.length, x, y, textdrawMode);
	  // Moves down one secondary-font line plus a gap for the accuracy row.
	  y += (spaceY + (f = AppSettings.secondaryIcon).lineHeight);
	  if (!isRightAlign)
  	{ // Genauigkeit
  		x = 4;
  	}
  	else
  	{ x = super.width - 4;
  	}
    f.drawChars (this.accuracyLabel, g, 0, this.accuracyLabel.length, x, y, textdrawMode);
    x += (!isRightAlign) ? accuracyLabelWidth : -accuracyLabelWidth;
    f = AppSettings.quinaryIcon;
    f.drawChars (this.accuracyText, g, 0, this.accuracyText.length, x, y, textdrawMode);
  	// Draws the dividers: across at iconY, across at the icon's bottom (the left part only with
  	// notifications), across at bottomY, vertically at iconX from iconY to bottomY, and across at
  	// screenHeight.
  	g.setColor (this.lineColor);
  	y = this.iconY;
  	g.drawLine (0, y, super.width, y);
  	y += this.icon.getHeight();
  	if (AppSettings.enableNotifications)
  	{ g.drawLine (0, y, this.iconX, y);
  	}
  	g.drawLine (this.iconX, y, super.width, y);
  	y = this.bottomY;
  	g.drawLine (0, y, super.width, y);
  	g.drawLine (this.iconX, this.iconY, this.iconX, y);
  	y = this.screenHeight;
  	g.drawLine (0, y, super.width, y);
  }
      
}
