/*
 * Paints a shadow frame from the "Shadow" skin around a component, then the component's previous
 * painter inside it. The constructor widens the component's padding by the shadow edge sizes and
 * keeps the old listener as child. paint draws the shadow over the given bounds, then the child
 * clipped to the inner area.
 */
package app.ui.frame;

import app.ui.AnimatedLabel;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Painter;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.widget.geom.Bounds;

public final class ShadowBorder implements Painter{
   private Style shadowSkin;
   private AnimatedLabel shadowBounds;
   private Painter child = null;


   private int
      offsetTop,      offsetLeft,
      offsetBottom,   offsetRight;

   public ShadowBorder(Component content) {
      shadowSkin=ConfigStore.getInstance().getSkin("Shadow");
      // the shadow has no center image
      shadowSkin.getBorder().children[8]=null;
      // Children 0 and 1 give the top and bottom offsets by height, 2 and 3 the left and right
      // offsets by width.
      offsetTop=shadowSkin.getBorder().children[0].getHeight();
      offsetLeft=shadowSkin.getBorder().children[2].getWidth();
      offsetBottom=shadowSkin.getBorder().children[1].getHeight();
      offsetRight=shadowSkin.getBorder().children[3].getWidth();
      shadowBounds=new AnimatedLabel();
      Style b=content.getStyle();
      // grow the insets only once, even if the shadow is applied again
      if(!(content.getStyle().getListener() instanceof ShadowBorder)){
         // Padding indexes 0, 2, 1 and 3 receive the top, bottom, left and right offsets.
         b.setPadding(b.getPadding(0)+offsetTop,b.getPadding(2)+offsetBottom,b.getPadding(1)+offsetLeft,b.getPadding(3)+offsetRight);
      }
      this.child=(Painter) b.getListener();
   }

   public final void paint(Surface g, Bounds b) {
      // The label only carries the bounds so the border can paint them as a component.
      shadowBounds.setOffsetX(b.getX());
      shadowBounds.setOffsetY(b.getY());
      shadowBounds.setWidth(b.getWidth());
      shadowBounds.setHeight(b.getHeight());
      shadowSkin.getBorder().paint(g,shadowBounds);
      if(child != null) {
         // With bounds (0,0,100,50) and offsets top 4, left 3, bottom 6, right 5, the child draws
         // within (3,4,92,40).
         g.setClipBounds(
            b.getX()+offsetLeft,
            b.getY()+offsetTop,
            b.getWidth()-offsetRight-offsetLeft,
            b.getHeight()-offsetBottom-offsetTop
         );
         child.paint(g, b);
         g.setClipBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      }
   }
}
