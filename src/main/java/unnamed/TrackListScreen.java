/*
 * Shows the controller's text in a framed box above a chart. While the target is a RouteCalculator
 * in stage 0, it offers command 5, and Back then ends the wait through onTimerTick(true).
 * initialize and onResize compute the same geometry: a margin of 6% of the width plus 8 px,
 * listWidth between the margins, and listBottom at the height minus 39. onShow, and a resize while
 * visible, reload the text and show the chart with that geometry; onUpdate reloads only the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
* Screen zur Anzeige eines umrahmten Textes.
*/
public final class TrackListScreen extends Widget
{

 // Fields
 
 /** Text mit Daten für die Anzeige */
 private TextBox model;
 /** Randabstand */
 private int margin;
 /** Unterkante des Inhalts */
 private int listBottom;
 /** Breite des Inhalts */
 private int listWidth;
 /** Der Controller */
 private NavController source;

 
 // Constructor
 
 public TrackListScreen (int flags, ScreenContext controller)
 { super (flags, AppSettings.appTitle);
   this.source = (NavController) controller;
   this.model = new TextBox();
 }
 
 // Implementation    

 public final void initialize()
 { super.initialize();
 	 // E.g. width 240 gives 14 + 8 = 22 margin and listWidth 196; height 320 gives listBottom 281.
 	 margin = ((6 * this.width) / 100);
 	 this.margin += 4 + 4;
 	 this.listWidth = this.width - this.margin - this.margin;
 	 this.listBottom = this.height - 4 - 4;
 	 this.listBottom -= 31;
 }
 
 /* Aufruf durch das System
  */
 
 protected final void onResize (int w, int h)
 { boolean changed;
 	
 	 // Hidden during the resize; text and chart are reloaded only if the screen was visible
 	 // before.
 	 if (changed = this.isVisible())
 	 { this.setVisible (false);
 	 }
 	 super.onResize (w, h);
 	 margin = ((6 * this.width) / 100);
   margin += 4 + 4;
   this.listWidth = this.width - this.margin - this.margin;
   this.listBottom = this.height - 4 - 4;
   this.listBottom -= 31;
   if (changed)
   { this.model.setText (this.source.getText());
     super.showChart (this.source.getChart(), this.margin, this.listBottom, this.listWidth, null, this.source.getChartMode());
   }
 }

 public final void onShow()
 { this.model.setText (this.source.getText());
   this.showChart (this.source.getChart(), this.margin, this.listBottom, this.listWidth, null, this.source.getChartMode());
 }

 /* The route's wait for the position (RouteCalculator, stage 0) has Close, which ends the
  * wait as its job means (onTimerTick), closing this screen.
  */
 public final void start()
 { this.clearButtons();
   if (this.source.getTarget() instanceof RouteCalculator && ((RouteCalculator) this.source.getTarget()).stage == 0)
   { this.addCommand (5);
   }
 }

 /**
  * Requires the target to still be a RouteCalculator, or this cast throws ClassCastException.
  */
 protected final void onBack()
 { ((RouteCalculator) this.source.getTarget()).onTimerTick (true);
 }

 public final void onUpdate()
 { this.model.setText (this.source.getText());
   redraw();
 }
 
 protected final void paintContent (Graphics g)
 {
 	 int y, h, v, w, x;
 	 TextFont f;
 	 
 	 paintBackground (g);
 	 y = 8 + this.contentTop;
 	 g.setColor (13421772);
 	 w = this.width - 6;
 	 h = this.height - 8;
 	 g.fillRect (6, y, w - 6, h - y);
 	 g.setColor (2833217);
 	 g.drawRect (6, y, w - 6 - 1, h - y - 1);
	 f = AppSettings.quinaryIcon;
	 g.setColor (2833217);
	 w = this.width - 5 - 5;
	 v = this.listBottom - 4 - 4;
	 h = f.lineHeight;
	 // x is the number of lines that fit, (v+1-18)/(lineHeight+2), e.g. v 273 and lineHeight 14
	 // give 256/16 = 16.
	 x = ((v + 1) - 16 - 2) / (h + 2);
	 // Wraps only while no lines are laid out, to the width minus 20 px.
	 if (this.model.lineCount == 0)
	 { TextUtil.wrap (this.model, f, x, w - 5 - 5);
	 }
   // When the text fills exactly the maximum number of lines, it moves down half a line.
   y = (x == this.model.lineCount) ? h / 2 : 0;
   if (this.model.hasText())
   { x = this.width / 2;
     // Centres the block in the space below a 16 px top gap.
     y += 16 + ((v - 16 - (this.model.lineCount * h)) / 2);
     do {
     	// A positive result advances a full line, 0 advances half a line, and a negative result
     	// ends the loop.
     	w = this.model.drawNextLine (g, f, x, y, Graphics.TOP | Graphics.HCENTER);
     	if (w > 0)
     	{ y += h;
     	}
     	else
     	{ y += (h >> 1);
     	}
     } while (w >= 0);
   }
 }
	
}
