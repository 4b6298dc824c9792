/*
 * Stands in for an image that may be loaded lazily: when image is null, resolve asks
 * BitmapCache.loadEntry to fill it from resourceName, and each image operation delegates to the
 * resolved image. Drawing, native access, alpha checks and graphics pass refreshUsage, which hands
 * an already loaded image to BitmapCache.release; the size and pixel calls do not. Width and
 * height are cached once known.
 */
package app.lookup;

import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;

/**
 * Image handle that loads its image through BitmapCache on demand.
 */
public final class ImageReference extends ToolkitImage
{


	//
	// Properties and Global Variables
	//

	/**
	 * Linked-list links and last use time.
	 */
	public long lastUsed;
	public ImageReference prevRef;
	public ImageReference nextRef;

	/**
	 * Content.
	 */
	private String resourceName;
	public ToolkitImage image;
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	private int byteSize;


	//
	// Methods.
	//

	public ImageReference(ToolkitImage image_input,String resourceName_input)
	{
		super(null);	// Super base class.
		resourceName = resourceName_input;
		image = image_input;
		if(image != null)
		{
			cachedWidth = image.getWidth();
			cachedHeight = image.getHeight();
			// Four bytes per pixel, so 100 by 50 gives 20000; it stays 0 when built without an
			// image.
			byteSize = (cachedWidth*cachedHeight) << 2;
		}
	}

	public final int getByteSize()
	{
		return byteSize;
	}

	private ToolkitImage resolve(boolean refreshUsage)
	{
		ToolkitImage loaded;
		if((loaded = image) == null)
		{
			if(resourceName != null)
			{
				BitmapCache.loadEntry(this,resourceName);
				// The result is whatever loadEntry left in the image field, possibly null.
				loaded = image;
			}
		}
		else if(refreshUsage)
			BitmapCache.release(this);
		return loaded;
	}

	public final void draw(Surface g,Object background_input,int px,int py)
	{
		ToolkitImage resolved;
		// resolve returns null when neither image nor resourceName is present; then nothing is
		// drawn.
		if((resolved = resolve(true)) != null)
			resolved.draw(g,background_input,px,py);
	}

	public final Object getNativeImage()
	{
		return resolve(true).getNativeImage();
	}

	public final int getWidth()
	{
		// -1 means unknown; once a size is read, later calls do not resolve the image.
		if(cachedWidth >= 0)
			return cachedWidth;
		cachedWidth = resolve(false).getWidth();
		return cachedWidth;
	}

	public final int getHeight()
	{
		if(cachedHeight >= 0)
			return cachedHeight;
		cachedHeight = resolve(false).getHeight();
		return cachedHeight;
	}

	public final void getRgb(int[] rgbArray_input,int offset_input,int x_input,int y_input,int width_input,int height_input)
	{
		resolve(false).getRgb(rgbArray_input,offset_input,x_input,y_input,width_input,height_input);
	}

	public final int[] getPixels()
	{
		return resolve(false).getPixels();
	}

	public final boolean isMutable()
	{
		return resolve(false).isMutable();
	}

	public final boolean hasAlpha()
	{
		return resolve(true).hasAlpha();
	}

	public final ToolkitImage transform(int flags_input)
	{
		return resolve(false).transform(flags_input);
	}

	public final Surface getGraphics()
	{
		return resolve(true).getGraphics();
	}

	public final void scale(int factorX_input,int factorY_input)
	{
		throw new IllegalStateException("TMImageReference - scale is not supported");
	}


}
