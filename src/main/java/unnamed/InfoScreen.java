/*
 * Shows the navigation controller's current instruction text with two buttons labelled from
 * controller.maneuver and controller.lane; pressing them calls onStart and onStop on the
 * controller's record. populate must follow initialize, because it relabels the buttons and
 * reflows the text created there, and release drops the text characters. When the controller is
 * highlighted, the text block is centred vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen zur Anzeige aktueller Navigationsinformationen.
 */
public final class InfoScreen extends ScrollableList
{

  // Fields
  
  /** Der Controller */
  private NavController controller;
  private MenuItem primaryButton;
  private MenuItem secondaryButton;
  private TextLayout lines;

  
  // Constructor
  
  public InfoScreen (int flags, ScreenContext controller)
  { super (flags, null);
    this.controller = (NavController) controller;
  }

  
  // Implementation
      
  public final void initialize()
  { super.initialize();

    this.primaryButton = new MenuItem ("", 9);
    this.secondaryButton = new MenuItem ("", -1);
    this.addButton (this.primaryButton);
    this.addButton (this.secondaryButton);
    this.lines = new TextLayout();
  }

  public final void populate()
  { super.populate();
    this.resetScroll();
    this.primaryButton.setLabel (Strings.get (this.controller.maneuver));
    this.secondaryButton.setLabel (Strings.get (this.controller.lane));
    this.lines.setText (this.controller.text);
    // Wraps the text to the list width minus 18 and 12 px of margins.
    TextUtil.layoutText (this.lines, this.controller.style, 300, this.width - 18 - 12);
  }
  
  /* Speicherverwaltung
   */

  public final void release()
  { this.lines.setCharsCopy (null, false);
  }
  
  /* Aufruf durch das System
   */

  protected final void onShow()
  { super.onShow();
    // On showing a reversed route, context signal 15 is raised.
    if (this.controller.reversed)
    { this.context.signal (15);
    }
  }
  
  protected final void paintContent (Graphics g)
  {
  	int offsetY;
  	
  	offsetY = 0;
    if (this.beginPaint (g) && this.lines.hasText())
    { g.setColor (this.textColor);
      if (this.controller.highlighted)
      { offsetY = (10 + (this.lines.charCount * this.controller.style.lineHeight));
        if (offsetY < this.getVisibleHeight())
        { offsetY = ((this.getVisibleHeight() - offsetY) / 2);
        }
        else
        { offsetY = 0;
        }
      }
      // drawRows returns the offset below the text, where paintItems continues.
      offsetY = this.drawRows (this.lines, this.controller.style, 6, offsetY, 0, this.controller.highlighted);
    }
    this.paintItems (g, offsetY);
  }
  
  public final void handleButton (MenuItem button)
  {
    if (button == this.primaryButton)
    { this.controller.getRecord().onStart();
    }
    else if (button == this.secondaryButton)
    { this.controller.getRecord().onStop();
    }
    else
    { super.handleButton (button);
    }
  }
  
  /**
   * Action 2 does the same as the primary button.
   */
  protected final void onAction (int mode)
  {
    if (mode == 2)
    { this.controller.getRecord().onStart();
    }
  }
  
}
