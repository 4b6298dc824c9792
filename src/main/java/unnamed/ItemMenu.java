/*
 * Implements a two-row popup menu drawn over a GameScreen. init sizes it from the font, setItem
 * fills slots and widens the box, and show positions it and resets the selection. navigate moves
 * the highlight and marks the box for repaint, and select returns the highlighted item for key
 * 327680. The host must set minY and maxY before show, because they bound the vertical position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {

	private MenuItem[] items;

	private GameScreen host;
	private int selectedIndex;
	private int left;
	private int right;
	private int top;
	int maxY;
	int minY;
	private int bottom;
	private int width;
	private int height;
	private int rowHeight;

	public ItemMenu( GameScreen screen )
	{
		host = screen;
		selectedIndex = 0;
	}

	/**
	 * Allocates two slots whatever n is; height is two rows plus 12 pixels, so 14-pixel rows give
	 * 40.
	 */
	public final void init( int n )
	{
		items = new MenuItem[2];
		rowHeight = host.textFont.lineHeight;
		height = rowHeight + rowHeight + 12;
		width = 0;
	}

	/**
	 * Width grows to label width plus 30 and never shrinks; a 50-pixel label gives width 80 and
	 * wraps at 50. The wrap is cached in labelChars using the width at that moment.
	 */
	public final void setItem( MenuItem item, int idx )
	{
		int n;
		if ( idx < 0 || idx >= items.length ) return;
		items[idx] = item;
		if ( ( n = 30 + host.textFont.measureWidth( item.label ) ) > width )
		{
			width = n;
		}
		if ( item.labelChars == null )
		{
			item.labelChars = TextUtil.wrapStringText( item.label, host.textFont, width - 30 );
		}
	}

	/**
	 * Key 196608 moves down and 65536 moves up, clamped at the ends; always returns null.
	 */
	public final MenuItem navigate( int key )
	{
		int idx = selectedIndex;
		switch ( key )
		{
			case 196608:
				if ( idx < items.length - 1 ) idx++;
				break;

			case 65536:
				if ( idx > 0 ) idx--;
				break;
		}
		if ( idx != selectedIndex )
		{
			selectedIndex = idx;
			host.expandClip( left, top, right - left + 1, bottom
							 - top + 1 );
		}
		return null;
	}

	public final MenuItem select( int key )
	{
		MenuItem item = null;
		switch ( key )
		{
			case 327680:
				if ( selectedIndex >= 0 && selectedIndex < items.length )
					item = items[selectedIndex];
				break;
		}
		return item;
	}

	/**
	 * Centres the box on y, kept strictly inside minY and maxY: height 40 at y 100 gives top 80,
	 * but with minY 85 top becomes 86 and bottom 125.
	 */
	final void show( int n, int y, boolean left )
	{
		top = y - ( height >> 1 );
		bottom = top + height - 1;
		if ( top <= minY )
		{
			top = minY + 1;
			bottom = top + height - 1;
		}
		else if ( bottom >= maxY )
		{
			bottom = maxY - 1;
			top = bottom - height + 1;
		}
		if ( left )
		{
			this.left = n;
			right = this.left + width;
		}
		else
		{
			right = n;
			this.left = right - width;
		}
		selectedIndex = 0;
		host.expandClip( this.left, top, width, height );
	}

	final void paint( Graphics g )
	{
		g.setColor( 0xffffff );
		g.fillRect( left + 1, top + 1, width - 1, height - 1 );
		int top = this.top + 6;
		int right = this.right - 4;
		int left = this.left + 4;
		int cx = ( this.left + this.right ) >> 1;
		for ( int idx = 0; idx < items.length; idx++ )
		{
			if ( idx == selectedIndex )
			{
				int bottom = top + rowHeight;
				g.setColor( 0xff6600 );
				g.fillRect( left + 1, top + 1, right - left - 1, rowHeight
							- 1 );
				g.setColor( 0xffffff );
				host.textFont.drawLabel( items[idx].labelChars, g, cx, top,
										 17 );
				TextUtil.drawBevel( g, left, top, right, bottom, 1, 1 );
			}
			else
			{
				g.setColor( 0x000000 );
				host.textFont.drawLabel( items[idx].labelChars, g, cx, top,
										 17 );
			}
			top += rowHeight;
		}
		TextUtil.drawBevel( g, this.left, this.top, this.right, this.bottom,
							0, 0 );
	}
}
