/*
 * Draws a bordered frame from a set of tile images: corners are drawn once, while edges and the
 * center are tiled and clipped to fit the component's size. paint picks a branch from type. With
 * fewer than ten children it lays out a plain nine-slice set straight from the children array.
 * Otherwise setSlices copies thirteen images into fields and derives their sizes and insets, and
 * these stay cached until the component is resized. The edge helpers set the clip and leave it
 * set, so paint restores the saved clip before and after each call, and getPreferredSize reruns
 * setSlices to size the frame to its widest row and tallest column.
 */
package app.ui.frame;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.style.Border;
import app.ui.widget.geom.Dimension;

public final class NineSliceFrame extends Border {

   /**
    * Only read by toString.
    */
   private String[] values;

   /**
    * Filled by setSlices from children: indexes 0 to 8 go to topLeft, top, left, right, the four
    * corners and center, and 9 to 12 to the handle and bottom fields. In the handle layout topLeft
    * is tiled along the top edge and top along the bottom edge.
    */
   private ToolkitImage
      topLeft   = null,
      top       = null,
      left      = null,
      right     = null,
      topLeftCorner  = null,
      topRightCorner = null,
      bottomLeftCorner     = null,
      bottomRightCorner    = null,
      center   = null,
      handleLeft  = null,
      handleRight = null,
      bottomCenter= null,
      bottomEdge  = null;

   /**
    * Size of the component when setSlices last ran; -1 differs from any non-negative size, so the
    * first handle-layout paint computes the slices.
    */
   private int cachedWidth    = -1;
   private int cachedHeight   = -1;

   /**
    * Image sizes copied by setSlices, zero for each image that is null.
    */
   private int topLeftWidth       = 0, topLeftHeight = 0;
   private int topRightWidth      = 0, topRightHeight  = 0;
   private int bottomLeftWidth    = 0, bottomLeftHeight   = 0;
   private int bottomRightWidth   = 0, bottomRightHeight  = 0;
   private int leftWidth          = 0, rightWidth         = 0;
   private int bottomCenterWidth  = 0, bottomEdgeWidth    = 0;
   private int handleWidth        = 0, handleHeightSpan   = 0;
   private int topLeftSpan        = 0, topHeight         = 0;
   private int handleHeight       = 0, handleBottom       = 0;

   /**
    * Distance from each side of the component to the tiled center area, each the largest size
    * among the images on that side.
    */
   private int leftInset          = 0, rightInset         = 0;
   private int topInset           = 0, bottomInset        = 0;

   public byte mode;
   // -1 means no background fill
   public int fillColor = 0xFFFFFFFF;
   /**
    * Number of tiles drawn by the current paint; reset at the start of the nine-slice branch and
    * raised once per tile.
    */
   private int paintCount;


   public NineSliceFrame(String[] values) {
      this.values = values;
      // Selects the nine-slice branch of paint; types 2 and 3 fall back to the Border painting.
      type = 8;
   }


   /**
    * Joins the values with a comma after each one, so {"a","b"} gives "a,b," and an empty array
    * gives an empty string.
    */
   public final String toString() {
      String result = "";

      for (int i = 0; i < values.length; i++) {
         result = result + values[i] + ",";
      }

      return result;
   }


   public final boolean hasFixedLayout(){
      return true;
   }

   public final void paint(Surface g, Component component) {
      switch(type) {
         case 2:
         case 3:
            super.paint(g,component);
            break;
         case 8:

            paintCount = 0;

            // fill the area inside the edges with the background color
            if (fillColor != 0xFFFFFFFF) {
               int xc = g.getClipX();
               int yc = g.getClipY();
               int wc = g.getClipWidth();
               int hc = g.getClipHeight();

               // The fill reads edges by the plain layout's indexes (0 top, 1 bottom, 2 left, 3
               // right) in both layouts, and a missing image counts as zero size.
               ToolkitImage top = children[0];
               ToolkitImage bottom = children[1];
               ToolkitImage left = children[2];
               ToolkitImage right = children[3];

               int leftWidth = left != null ? left.getWidth() : 0;
               int rightWidth = right != null ? right.getWidth() : 0;

               int topHeight = top != null ? top.getHeight() : 0;
               int bottomHeight = bottom != null ? bottom.getHeight() : 0;

               int x = component.getX() + leftWidth;
               int y = component.getY() + topHeight;
               int w = component.getWidth() - leftWidth - rightWidth;
               int h = component.getHeight() - topHeight - bottomHeight;

               // Clip to and fill the inner rectangle, then put back the previous fill color and
               // clip.
               g.setClip(x, y, w, h);
               int c =g.getFillColor();
               g.setFillColor(fillColor);
               g.fillRect(x,y,w,h);
               g.setFillColor(c);
               g.setClipBounds(xc, yc, wc, hc);
            }

            // plain nine-slice set without handle images
            if(children.length<10) {
               NineSliceFrame border = this;
               int clipX=g.getClipX();
               int clipY=g.getClipY();
               int clipW=g.getClipWidth();
               int clipH=g.getClipHeight();

               // Plain layout indexes: 0 top, 1 bottom, 2 left, 3 right, 4 to 7 the top-left,
               // top-right, bottom-left and bottom-right corners, 8 center.
               ToolkitImage topLeft=border.children[4];
               ToolkitImage topRight=border.children[5];
               ToolkitImage bottomLeft=border.children[6];

               ToolkitImage top=border.children[0];
               ToolkitImage bottom=border.children[1];
               ToolkitImage left=border.children[2];
               ToolkitImage right=border.children[3];

               ToolkitImage bottomRight=border.children[7];
               ToolkitImage center=border.children[8];


               int x = component.getX();
               int y = component.getY();
               int w = component.getWidth();
               int h = component.getHeight();

               if(center!=null){
                  int leftWidth = left!=null?left.getWidth(): 0;
                  int topHeight = top!=null?top.getHeight(): 0;

                  int x1 = x + leftWidth;
                  int y1 = y + topHeight;

                  // bottomHeight here is the top and bottom edge heights added together, so
                  // innerHeight is what lies between them; for h = 60 with a top of 8 and a bottom
                  // of 10, innerHeight is 42. rightWidth likewise holds both side widths.
                  int bottomHeight = (bottom!=null?bottom.getHeight():0) + topHeight;
                  int innerHeight = h - bottomHeight;

                  int rightWidth = (right!=null?right.getWidth():0) + leftWidth;
                  int innerWidth = w - rightWidth;

                  g.setClip(x1, y1, innerWidth, innerHeight);
                  int xx = x1;
                  int yy = y1;
                  int  incx   = center.getWidth();
                  int  incy   = center.getHeight();

                  // Tiles column by column from the inner top-left, and the clip trims the last
                  // row and column. The loops rely on center having a positive width and height to
                  // advance.
                  while (xx < x1 + innerWidth) {
                     while (yy < y1 + innerHeight) {
                        g.drawImage(center,xx,yy);
                        border.paintCount++;
                        yy +=incy;
                     }

                     yy = y1;
                     xx +=incx;
                  }

                  g.setClipBounds(clipX, clipY, clipW, clipH);
               }

               // Corners go first at fixed positions, then each edge is tiled between its two
               // corners.
               if (topLeft != null)     {
                  g.drawImage(topLeft, x, y);
               }

               if (bottomLeft != null)  {
                  g.drawImage(bottomLeft, x, y + h - bottomLeft.getHeight());
               }

               if (topRight != null)    {
                  g.drawImage(topRight, x + w - topRight.getWidth(), y);
               }

               if (bottomRight != null) {
                  g.drawImage(bottomRight, x + w - bottomRight.getWidth(), y + h - bottomRight.getHeight());
               }

               if (top != null)         {
                  // The edge helpers narrow the clip and do not restore it, so the saved clip is
                  // put back before each call and once more at the end.
                  g.setClipBounds(clipX, clipY, clipW, clipH);
                  border.paintHorizontalEdge(g, topLeft, topRight, top, x, y, w);
               }

               if (bottom != null)      {
                  g.setClipBounds(clipX, clipY, clipW, clipH);
                  border.paintHorizontalEdge(g, bottomLeft, bottomRight, bottom, x, y + h - bottom.getHeight(), w);
               }

               if (left != null)        {
                  g.setClipBounds(clipX, clipY, clipW, clipH);
                  border.paintVerticalEdge(g, topLeft, bottomLeft, left, x, y, h);
               }

               if (right != null)       {
                  g.setClipBounds(clipX, clipY, clipW, clipH);
                  border.paintVerticalEdge(g, topRight, bottomRight, right, x + w - right.getWidth(), y, h);
               }
               g.setClipBounds(clipX, clipY, clipW, clipH);
               break;
            }
            // Handle layout: setSlices reads children up to index 12, so this branch needs at
            // least 13 entries.
            NineSliceFrame border = this;
            // recompute slice sizes when the component was resized
            if (border.cachedWidth != component.getWidth() || border.cachedHeight != component.getHeight()) {
               border.cachedWidth    = component.getWidth();
               border.cachedHeight   = component.getHeight();

               // Slices are recomputed only on a size change; new children with an unchanged size
               // keep the old slice fields until a resize or a getPreferredSize call.
               border.setSlices(border.children);
            }

            int x      = component.getX();
            int y      = component.getY();

            int w     = component.getWidth();
            int h    = component.getHeight();
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            // Here topHeight and bottomHeight are the left and right halves of the width, where
            // the handles sit; w = 101 gives 50 and 51.
            int topHeight = w / 2;
            int bottomHeight = w - topHeight;
            if(border.center!=null) {

               // The center fills the area inside the insets computed by setSlices, tiled with the
               // clip set to that area as in the plain branch.
               int cX = x + border.leftInset;
               int cY = y + border.topInset;
               int cWidth = w - border.leftInset - border.rightInset;
               int cHeight = h - border.topInset - border.bottomInset;

               g.setClip(cX, cY, cWidth, cHeight);

               int xx = cX;
               int yy = cY;

               int incX = border.center.getWidth();
               int incY = border.center.getHeight();

               while (xx < cX + cWidth) {
                  while (yy < cY + cHeight) {
                     g.drawImage(border.center,xx,yy);
                     border.paintCount++;
                     yy += incY;
                  }

                  yy = cY;
                  xx += incX;
               }

               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);


               x      = component.getX();
               y      = component.getY();

               w     = component.getWidth();
               h    = component.getHeight();

            }

            if (border.topLeftCorner != null)     {
               g.drawImage(border.topLeftCorner, x, y);
            }

            if (border.bottomLeftCorner != null) {
               g.drawImage(border.bottomLeftCorner, x, y + h - border.bottomLeftHeight);
            }

            if (border.topRightCorner != null)    {
               g.drawImage(border.topRightCorner, x + w - border.topRightWidth, y);
            }

            if (border.bottomRightCorner != null) {
               g.drawImage(border.bottomRightCorner, x + w - border.bottomRightWidth, y + h - border.bottomRightHeight);
            }

            // The top strip leaves a gap as wide as handleLeft, split around the midpoint; with w
            // = 101 and a 20-pixel handle, the gap runs from x + 40 to x + 60.
            int widthL = border.handleWidth / 2;
            int widthR = border.handleWidth - widthL;

            if (border.topLeft != null) {
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               // The left run goes from past the top-left corner to the gap start, and the right
               // run from the gap end to the top-right corner; each call gets its own restored
               // clip.
               border.paintTiledHorizontal(g, border.topLeftWidth, widthL, border.topLeft, x, y, topHeight);
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               border.paintTiledHorizontal(g, widthR, border.topRightWidth, border.topLeft, x + topHeight, y, bottomHeight);

            }

            g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            // The handle image is drawn in the gap only when it has a width, and its height counts
            // toward topInset.
            if (border.handleWidth != 0)  g.drawImage(border.handleLeft, x + topHeight - widthL, y);


            // The same split for the bottom edge, using the width of handleRight as the gap.
            widthL = border.handleHeightSpan / 2;
            widthR = border.handleHeightSpan - widthL;

            if (border.top != null) {
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               // The bottom strip is the top field, drawn at its own height above the bottom,
               // between the bottom corners.
               border.paintTiledHorizontal(g, border.bottomLeftWidth, widthL, border.top, x, y + h - border.topHeight, topHeight);
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               border.paintTiledHorizontal(g, widthR, border.bottomRightWidth, border.top, x + topHeight, y + h - border.topHeight, bottomHeight);
            }

            g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            // handleRight sits in the bottom gap, placed so its lower edge meets the component's
            // bottom.
            if (border.handleHeightSpan != 0)  g.drawImage(border.handleRight, x + topHeight - widthL, y + h - border.handleBottom);

            // Side edges use the same helper as the plain layout, tiled between the corners of
            // that side.
            if (border.left != null) {
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               border.paintVerticalEdge(g, border.topLeftCorner, border.bottomLeftCorner, border.left, x, y, h);

            }

            if (border.right != null) {
               g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
               border.paintVerticalEdge(g, border.topRightCorner, border.bottomRightCorner, border.right, x + w - border.rightWidth, y, h);
            }

            g.setClipBounds(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            break;
      }
   }

   /**
    * Tiles segment across w minus xStart and xEnd, starting xStart past x; nothing is drawn when
    * segment is null or that width is zero or less.
    */
   private void paintTiledHorizontal(Surface g, int xStart, int xEnd, ToolkitImage segment, int x, int y, int w) {
      if (segment == null) return;

      int segWidth = w - (xEnd + xStart);

      if (segWidth > 0) {
         int segX     = x + xStart;
         int segXEnd  = segX + segWidth;

         // The clip spans exactly the run, so a last tile that overshoots segXEnd is cut off; the
         // clip is left set for the caller to restore.
         g.setClip(segX, y, segWidth, segment.getHeight());

         int imgWidth = segment.getWidth();

         while (segX < segXEnd) {
            g.drawImage(segment,segX,y);
            paintCount++;
            segX += imgWidth;
         }
      }
   }


   /**
    * Copies the slice images from children into fields and derives every size and inset from them;
    * a null image yields zero.
    */
   private void setSlices(ToolkitImage[] children) {
      if (children == null) {
         topLeft  = null;
         top      = null;
         left     = null;
         right    = null;

         topLeftCorner  = null;
         topRightCorner = null;
         bottomLeftCorner     = null;
         bottomRightCorner    = null;
         center      = null;
         handleLeft  = null;
         handleRight = null;
         bottomCenter= null;
         bottomEdge  = null;
      } else {
         // Handle layout indexes; entries 0 and 1 are the top and bottom strips.
         topLeft     = children[0];
         top         = children[1];
         left        = children[2];
         right       = children[3];

         topLeftCorner     = children[4];
         topRightCorner    = children[5];
         bottomLeftCorner     = children[6];
         bottomRightCorner    = children[7];

         center = children[8];

         // Reads up to index 12, so any list longer than nine must hold at least 13. With nine or
         // fewer entries, the handle and bottom fields keep their previous values.
         if (children.length > 9) {
            handleLeft  = children[9];
            handleRight = children[10];

            bottomCenter = children[11];
            bottomEdge   = children[12];
         }
      }

      topLeftWidth   = topLeftCorner == null ? 0 : topLeftCorner.getWidth();
      topLeftHeight  = topLeftCorner == null ? 0 : topLeftCorner.getHeight();
      topRightWidth      = topRightCorner == null ? 0 : topRightCorner.getWidth();
      topRightHeight     = topRightCorner == null ? 0 : topRightCorner.getHeight();
      bottomLeftWidth   = bottomLeftCorner == null ? 0 : bottomLeftCorner.getWidth();
      bottomLeftHeight = bottomLeftCorner == null ? 0 : bottomLeftCorner.getHeight();
      bottomRightWidth  = bottomRightCorner == null ? 0 : bottomRightCorner.getWidth();
      bottomRightHeight  = bottomRightCorner == null ? 0 : bottomRightCorner.getHeight();
      leftWidth       = left == null ? 0 : left.getWidth();
      rightWidth      = right == null ? 0 : right.getWidth();
      bottomCenterWidth = bottomCenter == null ? 0 : bottomCenter.getWidth();
      bottomEdgeWidth   = bottomEdge == null ? 0 : bottomEdge.getWidth();
      handleWidth         = handleLeft == null ? 0 : handleLeft.getWidth();
      handleHeightSpan    = handleRight == null ? 0 : handleRight.getWidth();
      topLeftSpan          = topLeft == null ? 0 : topLeft.getHeight();
      topHeight    = top == null ? 0 : top.getHeight();
      handleHeight  = handleLeft == null ? 0 : handleLeft.getHeight();
      handleBottom   = handleRight == null ? 0 : handleRight.getHeight();

      // Each inset is the largest size among the images on that side, so the tiled center starts
      // past the widest corner or edge. For example, left 6, bottomCenter 0, top-left corner 10
      // and bottom-left corner 8 give leftInset 10.
      leftInset = Math.max(Math.max(leftWidth, bottomCenterWidth),   Math.max(topLeftWidth, bottomLeftWidth));
      rightInset = Math.max(Math.max(topRightWidth, bottomRightWidth),  Math.max(rightWidth, bottomEdgeWidth));
      topInset = Math.max(Math.max(topLeftHeight, topRightHeight),   Math.max(handleHeight, topLeftSpan));
      bottomInset = Math.max(Math.max(bottomRightHeight, bottomLeftHeight), Math.max(handleBottom, topHeight));
   }


   /**
    * Reruns setSlices, then takes the width of the widest of the three rows and the height of the
    * tallest of the three columns.
    */
   public final Dimension getPreferredSize() {
      setSlices(children);

      int topRowWidth  = topLeftWidth + (topLeft == null ? 0 : topLeft.getWidth()) + topRightWidth;
      int middleRowWidth  = leftWidth + (center == null ? 0 : center.getWidth()) + rightWidth;
      int bottomRowWidth  = bottomLeftWidth + (top == null ? 0 : top.getWidth()) + bottomRightWidth;

      int leftColumnHeight = topLeftHeight + (left == null ? 0 : left.getHeight()) + bottomLeftHeight;
      int middleColumnHeight = topLeftSpan + (center == null ? 0 : center.getHeight()) + topHeight;
      int rightColumnHeight = topRightHeight + (right == null ? 0 : right.getHeight()) + bottomRightHeight;

      // Nested comparisons pick the largest of the three; rows of 20, 22 and 20 give w = 22.
      int w = (topRowWidth > middleRowWidth ? (topRowWidth > bottomRowWidth ? topRowWidth : bottomRowWidth) : (middleRowWidth > bottomRowWidth ? middleRowWidth : bottomRowWidth));
      int h = (leftColumnHeight > middleColumnHeight ? (leftColumnHeight > rightColumnHeight ? leftColumnHeight : rightColumnHeight) : (middleColumnHeight > rightColumnHeight ? middleColumnHeight : rightColumnHeight));

      return new Dimension(w, h);
   }


   /**
    * Tiles segment across a run that begins after start's width and is clipped to w minus both
    * corner widths. Nothing is drawn when segment is null or w does not exceed end's width.
    */
   protected final void paintHorizontalEdge(Surface g, ToolkitImage start, ToolkitImage end, ToolkitImage segment, int x, int y, int w) {
      if (segment == null) return;

      int segWidth = w - (end == null ? 0 : end.getWidth());

      if (segWidth > 0) {
         int segX     = x + (start == null ? 0 : start.getWidth());
         int segXEnd  = segX + segWidth;

         // Tiles run to x + startWidth + (w - endWidth), past the end corner, so the clip does the
         // trimming: w = 100, start 10 and end 12 clip from x + 10 with width 78.
         g.setClip(segX, y, segWidth - (start == null ? 0 : start.getWidth()), segment.getHeight());

         int imgWidth = segment.getWidth();

         while (segX < segXEnd) {
            g.drawImage(segment,segX,y);
            paintCount++;
            segX += imgWidth;
         }
      }
   }


   /**
    * Vertical counterpart of paintHorizontalEdge, tiling segment down column x between start's and
    * end's heights.
    */
   protected final void paintVerticalEdge(Surface g, ToolkitImage start, ToolkitImage end, ToolkitImage segment, int x, int y, int h) {
      if (segment == null) return;

      int segHeight = h - (end == null ? 0 : end.getHeight());

      if (segHeight > 0) {
         int segY     = y + (start == null ? 0 : start.getHeight());
         int segYEnd  = segY + segHeight;

         int segWidth  = segment.getWidth();

         // The clip height drops both corner heights; the loop may draw past it, and the clip
         // trims the rest.
         g.setClip(x, segY, segWidth, segHeight - (start == null ? 0 : start.getHeight()));

         int imgHeight = segment.getHeight();

         while (segY < segYEnd) {
            g.drawImage(segment,x,segY);
            paintCount++;
            segY += imgHeight;
         }
      }
   }
}
