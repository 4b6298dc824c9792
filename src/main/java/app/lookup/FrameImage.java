/*
 * Represents one named rectangle of a shared source image, and adapts drawing, pixel reads and
 * graphics to that rectangle by shifting with offsetX and offsetY. readFrames parses a frame
 * table: version 1, frame count, name prefix, then a name and four ints per frame, followed by the
 * image data. It attaches one ImageReference to every frame only when one composed name matches
 * the requested key. readImage skips that table and returns just the image. Frames built directly
 * keep a null source until it is assigned, and the methods that read source need it set.
 */
package app.lookup;

import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Image showing one frame, a rectangle of a shared source image.
 */
public final class FrameImage extends ToolkitImage
{


	//
	// Properties and Global Variables
	//

	/**
	 * Image frame width.
	 */
	private int width;

	/**
	 * Image frame height.
	 */
	private int height;

	/**
	 * Horizontal position of the frame in the source image.
	 */
	private int offsetX;

	/**
	 * Vertical position of the frame in the source image.
	 */
	private int offsetY;

	/**
	 * Source image.
	 */
	public ToolkitImage source;

	/**
	 * Frame name.
	 */
	private String name;

	/**
	 * Weakly cached pixels of the frame.
	 */
	private WeakReference pixelRef;


	//
	// Methods
	//

	public FrameImage(int offsetX_input,int offsetY_input,int width_input,int height_input,String name_input)
	{
		super(null);

		offsetX = offsetX_input;
		offsetY = offsetY_input;
		width = width_input;
		height = height_input;
		source = null;
		name = name_input;
	}

	public final String getName()
	{
		return name;
	}

	public final void draw(Surface g,Object background_input,int px,int py)
	{
		int old_x = g.getClipX();
		int old_y = g.getClipY();
		int old_width = g.getClipWidth();
		int old_height = g.getClipHeight();

		// The clip limits output to the frame, and the source is drawn shifted back by the offset
		// so the frame's corner lands at px,py. A frame at offset 32,16 drawn at 100,50 draws the
		// source at 68,34. The previous clip is restored afterwards.
		g.clipRect(px,py,width,height);
		g.drawImage(source,px-offsetX,py-offsetY);

		g.setClip(old_x,old_y,old_width,old_height);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void getRgb(int[] rgbArray_input,int offset_input,int x_input,int y_input,int width_input,int height_input)
	{
		// Coordinates are relative to the frame and are moved into source coordinates by adding
		// the offsets.
		Toolkit.getInstance().getImageAccess().getRgb(source.getNativeImage(),rgbArray_input,offset_input,x_input+offsetX,y_input+offsetY,width_input,height_input);
	}

	public final int[] getPixels()
	{
		// Pixels are held only weakly, so after garbage collection they are read again from the
		// source through createPixels.
		int[] pixels = getCachedPixels();
		if(pixels == null)
		{
			pixels = createPixels();
			pixelRef = new WeakReference(pixels);
		}
		return pixels;
	}

	final int[] getCachedPixels()
	{
		if(pixelRef != null)
		{
			int[] pixels = (int[])pixelRef.get();
			return pixels;
		}
		return null;
	}

	final int[] createPixels()
	{
		int[] pixels = new int[width*height];
		getRgb(pixels,0,0,0,width,height);
		return pixels;
	}

	public final boolean isMutable()
	{
		return source.isMutable();
	}

	public final boolean hasAlpha()
	{
		// Each call builds a new RGB image from the frame pixels.
		return ToolkitImage.createRgbImage(getPixels(),width,height).hasAlpha();
	}

	public final ToolkitImage transform(int factor_input)
	{
		return ToolkitImage.createRgbImage(getPixels(),width,height).transform(factor_input);
	}

	public final Surface getGraphics()
	{
		Surface g = source.getGraphics();
		// The clip is set in source coordinates before translating, so drawing at 0,0 afterwards
		// lands on the frame's corner.
		g.setClip(offsetX,offsetY,width,height);
		g.translate(offsetX,offsetY);
		return g;
	}

	public final void scale(int factorX_input,int factorY_input)
	{
		throw new IllegalStateException("TMFrameImage - scale is not supported");
	}


	//
	// Static methods
	//

	public static FrameImage[] readFrames(java.io.InputStream in,String key_input,String name_input)
	{
		FrameImage[] frames = null;
		try
		{
			DataInputStream dis = new DataInputStream(in);

			int version;	// Version number.
			if((version = dis.readInt()) == 1)
			{
				int header = dis.readInt();		// Header.
				int frameNum;					// Number of frames.
				if((frameNum = dis.readInt()) > 0)
				{
					String prefix = dis.readUTF();
					frames = new FrameImage[frameNum];
					byte found = 0;
					for(int i = 0;i < frameNum;i++)
					{
						String frame_name = prefix+dis.readUTF()+".png";
						// Names are the prefix, the stored name and ".png"; only the first match
						// is noted, and every entry is still read.
						if(found == 0 && frame_name.equals(key_input))
							found = 1;
						int px = dis.readInt();
						int py = dis.readInt();
						int width = dis.readInt();
						int height = dis.readInt();
						frames[i] = new FrameImage(px,py,width,height,frame_name);
					}
					if(found !=0)
					{
						// The image data follows the table in the stream, so it can be read only
						// after every frame entry.
						ImageReference source = new ImageReference(createImage(dis),name_input);
						for(int i = 0;i < frameNum;i++)
							frames[i].source = source;
					}
					else
						frames = null;
				}
			}
			dis.close();
		}
		catch(IOException e){frames = null;}
		return frames;
	}

	public static ToolkitImage readImage(InputStream in)
	{
		ToolkitImage image = null;
		try
		{
			DataInputStream dis = new DataInputStream(in);
			int version;
			if((version = dis.readInt()) == 1)
			{
				// Skip the frame table.
				int len;
				int skipped = 0;
				// The int after the version is taken as the byte length of the frame table to
				// skip.
				int skipping = len = dis.readInt();
				do
				{
					long n = dis.skip(skipping);
					// skip may return 0 before the end, so one byte is read instead to keep going;
					// at end of stream readByte throws and the method returns null.
					if(n == 0 && skipping > 0)
					{
						dis.readByte();
						n = 1;
					}
					skipped += n;
				}
				while((skipping = len-skipped) > 0);
				image = createImage(dis);
			}
			dis.close();
		}
		catch(IOException e){image = null;}
		return image;
	}


}
