/*
 * Draws text from a bitmap font whose glyphs are stacked in one image, with metrics read from a
 * data file at the same path but ending in dat. The constructor fills two tables indexed by
 * mapChar: each glyph's row in the image and its advance width. charWidth and stringWidth measure
 * text from those tables. drawChar and drawString clip to one glyph cell and shift the image up so
 * only that glyph's row shows.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphSheet
{
	private Image image;
	
	private int[] glyphSlots;
	private short[] glyphAdvances;
	private int glyphCount;
	
	private int letterSpacing;
	private int spaceWidth;
	private int tabWidth;
	private int lineGap;
	private int charHeight;

	public GlyphSheet(String path)
	{
		try
		{
			image = Image.createImage(path);
			// Drops the last three characters of the path, so /f/a.png becomes /f/a. and, with dat
			// appended, /f/a.dat.
			int slashAt = path.length() - 3;
			String datpath = path.substring(0, slashAt) + "dat";
			DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(datpath));
			glyphCount = dis.readInt();
			letterSpacing = dis.readInt();
			spaceWidth = dis.readInt();
			tabWidth = dis.readInt();
			lineGap = dis.readInt();
			// glyphs are stacked vertically in the image
			charHeight = image.getHeight() / glyphCount;

			// 283 slots cover mapChar's whole range: 256 Latin-1 codes plus the 27 letters
			// 1488..1514. A slot left at -1 has no glyph.
			glyphSlots = new int[283];
			glyphAdvances = new short[283];
			for(int k=0; k < 283; ++k)
				glyphSlots[k] = -1;
			for(int idx = 0; idx < glyphCount; ++idx)
			{
				// Each record is a char and its advance. A char outside mapChar's range is
				// skipped, but idx still counts its image row.
				char ch = dis.readChar();
				short width = dis.readShort();
				
				int map;
				if((map = mapChar(ch)) != -1)
				{
					glyphSlots[map] = idx;
					glyphAdvances[map] = width;
				}
			}
			
			dis.close();
			
		}
		catch(Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	public final int charWidth(char ch)
	{
		int width = 0;
		// Space and tab take fixed widths from the header, and CR and LF measure 0. Other chars
		// add letterSpacing to their advance, and chars outside mapChar's range measure 0.
		switch(ch)
		{
		case ' ':
			width = spaceWidth;
			break;
		case '\r':
		case '\n':
			break;
		case '\t':
			width = tabWidth;
			break;
		default:
			int map;
			if((map = mapChar(ch)) != -1)
			{
				width = glyphAdvances[map] + letterSpacing;
			}
			break;
		}
		return width;
	}

	private int glyphIndex(char ch)
	{
		int map;
		if((map = mapChar(ch)) != -1)
		{
			return glyphSlots[map];
		}
		else
		{
			return -1;
		}
	}


	// Latin-1 keeps its code, Hebrew letters follow it
	private static int mapChar(char ch)
	{
		if(ch < 256)
			return ch;
		else if(ch >= 1488 && ch <= 1514)
			return (ch - 1488) + 256;
		else
			return -1; 
	}
	

	public final int stringWidth(char[] chars, int offset, int length)
	{
		int width = 0;
		
		int end = offset + length;
		for (int i = offset; i < end; ++i)
		{
			width += charWidth(chars[i]);
		}
		return width;
	}

	public final int getHeight()
	{
		return this.charHeight;
	}

	public final int getLineHeight() {
		return this.charHeight + this.lineGap;
	}

	public final void drawChar(char ch, Graphics g, int x, int y)
	{
		int index;
		if((index = glyphIndex(ch)) != -1)
		{
			int adv = this.charWidth(ch);
			int top = y;
			// The glyph is pushed down by lineGap, or by lineGap - 1 when lineGap is above 1, so
			// lineGap 3 gives an offset of 2.
			top += (this.lineGap <= 1 ? this.lineGap : this.lineGap - 1);
			switch(ch)
			{
			case 9:
			case 10:
			case 32:
				break;
			default:
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.clipRect(x, top, adv, this.charHeight);
				// Glyph index starts index * charHeight down the image, so drawing the image that
				// far above top puts that glyph in the clipped cell.
				g.drawImage(this.image, x, top - index * this.charHeight, Graphics.LEFT | Graphics.TOP);
				g.setClip(clipX, clipY, clipW, clipH);
				break;
			}
		}
	}

	public final void drawString(char[] chars, Graphics g, int offset, int length, int x, int y, int anchor) {                
		int drawX;
		// Horizontal anchor bits are tested in the order LEFT (4), RIGHT (8), HCENTER (1), and the
		// first one set wins.
		switch((anchor & 0x4) != 0 ? 4 : (anchor & 0x8) != 0 ? 8 : (anchor & 0x1) != 0 ? 1 : -1)
		{
		case 1: //hcenter
			drawX = x - this.stringWidth(chars, offset, length) / 2;
			break;
		case 4: //left
			drawX = x;
			break;
		case 8: //right
			drawX = x - this.stringWidth(chars, offset, length);
			break;
		default:
			drawX = x;
			break;
		}
        
		int drawY;
		switch((anchor & 0x10) != 0 ? 16 : (anchor & 0x20) != 0 ? 32 : (anchor & 0x40) != 0 ? 64 : -1)
		{
		case 16: //top
			drawY = y;
			break;
		case 32: //bottom
			drawY = y - this.charHeight;
			break;
		// BASELINE is handled like BOTTOM, so the glyph's bottom sits on y.
		case 64: //baseline
			drawY = y - this.charHeight;
			break;
		default:
			drawY = y;
			break;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(drawX, drawY, this.stringWidth(chars, offset, length), this.charHeight);
		
		int end = offset + length;
		for (int i = offset; i < end; ++i)
		{
			// Spaces move drawX by spaceWidth without drawing; a char with no glyph neither draws
			// nor moves drawX.
			if(chars[i] != ' ')
			{
				int index;
				if((index = this.glyphIndex(chars[i])) != -1)
				{
					g.drawImage(this.image, drawX, drawY - index * this.charHeight, Graphics.LEFT | Graphics.TOP);
					drawX += this.charWidth(chars[i]);
				}
			}
			else
			{
				drawX += this.spaceWidth;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);

	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}
