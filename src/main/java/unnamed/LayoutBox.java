/*
 * Holds a rectangle with inclusive edges (left to right, top to bottom) and a cached width and
 * height, and moves it along one axis while keeping its size. The five-argument constructor
 * derives the size from the edges. setAligned then rebuilds the edges from that size, so the size
 * must be set before any aligning. paint draws a bevelled frame unless bit 0x2 of flags is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LayoutBox
{
    public boolean visible;
    public boolean enabled;
    public short flags;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
    public int anchor;
    
    /**
     * Edges and size stay at zero, so aligning such a box gives a far edge one pixel before its
     * near edge.
     */
    public LayoutBox(final int anchor) {
        this.anchor = anchor;
        this.flags = 0;
        final boolean b = false;
        this.visible = b;
        this.enabled = b;
    }
    
    public LayoutBox(final int left, final int top, final int right, final int bottom, final int anchor) {
        this.flags = 0;
        final boolean b = false;
        this.visible = b;
        this.enabled = b;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Edges are inclusive, so left 10 and right 19 give width 10; a right edge below left - 1
        // clamps the width to 0 rather than letting it go negative.
        if ((this.width = right - left + 1) < 0) {
            this.width = 0;
        }
        if ((this.height = bottom - top + 1) < 0) {
            this.height = 0;
        }
        this.anchor = anchor;
    }
    
    /**
     * n is the coordinate and n2 picks axis and alignment: 0, -1 and -2 put n at the left edge,
     * horizontal centre or right edge; 10, -11 and -12 do the same for top, vertical centre and
     * bottom; any other value leaves the box as it is.
     */
    public final void setAligned(final int n, final int n2) {
        switch (n2) {
            case 0: {
                this.left = n;
                this.right = this.left + this.width - 1;
                return;
            }
            case -1: {
                // Centred alignment sets right = left + width - 1, the same inclusive
                // form the other cases use.
                this.left = n - (this.width >> 1);
                // Example: n 100 and width 9 give left 96 and right 104, so an odd width puts its
                // extra pixel on the right of the centre.
                this.right = this.left + this.width - 1;
                return;
            }
            case -2: {
                this.right = n;
                this.left = this.right - this.width + 1;
                return;
            }
            case 10: {
                this.top = n;
                this.bottom = this.top + this.height - 1;
                return;
            }
            case -11: {
                this.top = n - (this.height >> 1);
                this.bottom = this.top + this.height - 1;
                return;
            }
            case -12: {
                this.bottom = n;
                this.top = this.bottom - this.height + 1;
            }
            default: {}
        }
    }
    
    public final void setFlag(final int n, final boolean b) {
        // ORs n into flags, so bits set earlier stay set.
        this.flags |= (short)n;
    }
    
    public final void paint(final Graphics graphics, final boolean b) {
        // b reaches drawBevel as 1 or 0.
        if ((this.flags & 0x2) == 0x0) {
            TextUtil.drawBevel(graphics, this.left, this.top, this.right, this.bottom, 4, b ? 1 : 0, true);
        }
    }
}
