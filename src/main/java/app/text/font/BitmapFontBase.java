/*
 * Creates and caches bitmap fonts from comma-separated key=value specs such as
 * size=large,style=bold, and holds the global font parameters read from a binary resource.
 * loadParams, once resourceLoader is set, fills the static name, ranges, size and cache-limit
 * fields. It also sets useLegacyFont, which decides whether base fonts are BitmapFont or
 * RangedBitmapFont, so it has to run before the first getFont for that choice to apply. getFont
 * shares one base font per size and style through fontCache and builds rich fonts from the plain
 * and bold fonts of a size. It wraps the result in a new StyledFont whenever the spec carries a
 * decoration key. Subclasses supply measuring and drawing, and the effect setters do nothing at
 * this level.
 */
package app.text.font;

import app.core.io.ResourceLoader;
import app.lookup.DelimTokenizer;

import app.ui.widget.FontBase;
import app.ui.widget.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BitmapFontBase extends FontBase
{
  /**
   * Font parameters filled in by readParams; they stay null until a read supplies them.
   */
  public static String fontName;
  public static String fontRanges;
  public static String fontSize;
  int leftPadding;
  int rightPadding;
  /**
   * Set by readParams to true unless the params flag is exactly true. It is false before any read,
   * which selects RangedBitmapFont.
   */
  private static boolean useLegacyFont = false;
  /**
   * Must be set before loadParams, which returns false while it is null.
   */
  public static ResourceLoader resourceLoader;
  /** Fonts built by getFont, by spec; decorated (StyledFont) wrappers are not kept. */
  public static Hashtable fontCache = new Hashtable();
  
  public BitmapFontBase()
  {
  }
  
  public BitmapFontBase getBaseFont()
  {
    return this;
  }
  
  void setLineSpacing(int lineSpacing) {}
  
  void setBaseline(int baseline) {}
  
  void setTracking(int tracking) {}
  
  /**
   * Builds the canonical cache key for a base font. Unknown sizes fall back to medium and unknown
   * styles to plain. For example, fontKey(3, 1) gives size=large,style=bold.
   */
  public static String fontKey(int size, int style)
  {
    String keySize;
    switch (size)
    {
    case 0: 
      keySize = "size=exsmall";
      break;
    case 1: 
      keySize = "size=small";
      break;
    case 2: 
      keySize = "size=medium";
      break;
    case 3: 
      keySize = "size=large";
      break;
    case 4: 
      keySize = "size=exlarge";
      break;
    default: 
      keySize = "size=medium";
    }
    String keyStyle;
    switch (style)
    {
    case 0: 
      keyStyle = "style=plain";
      break;
    case 1: 
      keyStyle = "style=bold";
      break;
    case 10: 
      keyStyle = "style=rich";
      break;
    default: 
      keyStyle = "style=plain";
    }
    return keySize + "," + keyStyle;
  }
  
  public int getLeading()
  {
    return 0;
  }
  
  /**
   * Reads the params resource and closes the stream in every case; errors on close are ignored.
   */
  public static boolean loadParams()
  {
    if (resourceLoader == null) {
      return false;
    }
    InputStream is = resourceLoader.openStream("/fonts/font_params.bin");
    try
    {
      DataInputStream dis = new DataInputStream(is);
      return readParams(dis);
    }
    finally
    {
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException ex) {}
      }
    }
  }
  
  /**
   * Expects an int, which is read and discarded, then five UTF strings: the new-font flag, the
   * name, the ranges, the size, and the cache limit as decimal text. An IOException is printed and
   * the checks below still run. A non-numeric limit throws NumberFormatException out of the
   * method. Returns true only when all three strings are set and the cache limit is positive.
   */
  public static boolean readParams(DataInputStream dis)
  {
    try
    {
      dis.readInt();
      String useNewFontStr = dis.readUTF();
      
      useLegacyFont = !useNewFontStr.equals("true");
      
      fontName = dis.readUTF();
      fontRanges = dis.readUTF();
      fontSize = dis.readUTF();
      FontRange.cacheLimit = Integer.parseInt(dis.readUTF());
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    if (fontName == null)
    {
      String msg = "'Font-Name' param is missing!";
      
      return false;
    }
    if (fontRanges == null)
    {
      String msg = "'Font-Ranges' param is missing!";
      
      return false;
    }
    if (fontSize == null)
    {
      String msg = "'Font-Size' param is missing!";
      
      return false;
    }
    if (FontRange.cacheLimit <= 0)
    {
      String msg = "'Font-MaxMemory' param is missing!";
      
      return false;
    }
    return true;
  }
  
  /**
   * Returns the text after param up to the next comma or the end of str, so param should include
   * its equals sign. For example, getParam of size=large,style=bold with style= gives bold. A null
   * str gives null.
   */
  protected static String getParam(String str, String param)
  {
    if (str == null) {
      return null;
    }
    int start = str.indexOf(param);
    int end = -1;
    end = str.indexOf(',', start + param.length());
    if (end == -1) {
      end = str.length();
    }
    return str.substring(start + param.length(), end);
  }
  
  /**
   * The whole spec is first tried as a cache key. That hits only when the spec equals a stored key
   * such as size=medium,style=plain exactly; any other spec is parsed token by token.
   */
  public static BitmapFontBase getFont(String fontName)
  {
    String fontSize = null;
    BitmapFontBase font = null;
    
    font = (BitmapFontBase)fontCache.get(fontName);
    // The size stays medium (2) when the spec has no size or an unknown value, and the style
    // likewise stays plain.
    int fontSize_ = 2;
    if (font != null)
    {
      return font;
    }
    int fontStyle = 0;
    int fontDecorate = 0;
    boolean fontUnderline = false;
    boolean gradientEnabled = false;
    boolean strokeEnabled = false;
    boolean hightlightEnabled = false;
    int highlightColor = 16711680;
    int strokePower = 60;
    int strokeColor = 16777215;
    int gradientFrom = 0;
    int gradientTo = 255;
    int opacity = -1;
    
    DelimTokenizer t = new DelimTokenizer(fontName, ",");
    
    String str = null;
    while (t.hasMoreElements())
    {
      str = t.nextToken();
      // Each token is split at its first equals sign; a token without one makes the substring call
      // throw.
      int idx = str.indexOf("=") + 1;
      String param = str.substring(0, idx - 1);
      String val = str.substring(idx);
      if (param.equals("size"))
      {
        // The whole token is kept, to build the rich cache keys from it.
        fontSize = str;
        if (val.equals("exsmall")) {
          fontSize_ = 0;
        } else if (val.equals("small")) {
          fontSize_ = 1;
        } else if (val.equals("medium")) {
          fontSize_ = 2;
        } else if (val.equals("large")) {
          fontSize_ = 3;
        } else if (val.equals("exlarge")) {
          fontSize_ = 4;
        }
      }
      else if (param.equals("style"))
      {
        if (val.equals("plain")) {
          fontStyle = 0;
        } else if (val.equals("bold")) {
          fontStyle = 1;
        } else if (val.equals("rich")) {
          fontStyle = 10;
        }
      }
      else if (param.equals("stroke"))
      {
        // Any stroke token marks the font as decorated; only the value false turns stroke off.
        fontDecorate = 1;
        strokeEnabled = true;
        if (val.equals("true")) {
          strokeEnabled = true;
        } else if (val.equals("false")) {
          strokeEnabled = false;
        }
      }
      else if (param.equals("hightlight"))
      {
        fontDecorate = 1;
        hightlightEnabled = true;
        if (val.equals("true")) {
          hightlightEnabled = true;
        } else if (val.equals("false")) {
          hightlightEnabled = false;
        } else {
          // A value other than true or false is parsed as a hex color and leaves highlight on, as
          // in hightlight=00FF00.
          highlightColor = Integer.parseInt(val, 16);
        }
      }
      else if (param.equals("opacity"))
      {
        opacity = Integer.parseInt(val);
        fontDecorate = 1;
      }
      else if (param.equals("underline"))
      {
        fontUnderline = val.equals("true");
        fontDecorate = 1;
      }
      else if (param.equals("gradient"))
      {
        gradientEnabled = val.equals("true");
        fontDecorate = 1;
      }
      else if (param.equals("effects"))
      {
        fontDecorate = 1;
      }
      else if (param.equals("stroke_power"))
      {
        strokePower = Integer.parseInt(val);
        fontDecorate = 1;
      }
      else if (param.equals("stroke_color"))
      {
        strokeColor = Integer.parseInt(val, 16);
        fontDecorate = 1;
      }
      else if (param.equals("gradient_from"))
      {
        // gradient_from is parsed as decimal, while gradient_to below is parsed as hex.
        gradientFrom = Integer.parseInt(val);
        fontDecorate = 1;
      }
      else if (param.equals("gradient_to"))
      {
        gradientTo = Integer.parseInt(val, 16);
        fontDecorate = 1;
      }
    }
    // Rich fonts are cached under the raw size token plus style=rich. They are built from the
    // plain and bold fonts of that size, which the recursive calls also create and cache.
    if (fontStyle == 10)
    {
      if (fontSize == null) {
        fontSize = "size=medium";
      }
      font = (BitmapFontBase)fontCache.get(new StringBuffer().append(fontSize).append(",style=rich").toString());
      if (font == null)
      {
        BitmapFontBase ft = getFont(new StringBuffer().append(fontSize).append(",style=plain").toString());
        BitmapFontBase fb = getFont(new StringBuffer().append(fontSize).append(",style=bold").toString());
        font = new RichFont(ft, fb);
        fontCache.put(new StringBuffer().append(fontSize).append(",style=rich").toString(), font);
        new StringBuffer().append("Create Rich: style=Rich,").append(fontSize).toString();
      }
    }
    else
    {
      // Base fonts are shared under the fontKey key, so specs that differ only in order or in
      // decorations get the same base object.
      String key = fontKey(fontSize_, fontStyle);
      
      font = (BitmapFontBase)fontCache.get(key);
      if (font == null)
      {
        if (useLegacyFont) {
          font = new BitmapFont(fontSize_, fontStyle);
        } else {
          font = new RangedBitmapFont(fontSize_, fontStyle);
        }
        fontCache.put(key, font);
        new StringBuffer().append("Create TMBitmapFont3: ").append(key).toString();
      }
    }
    // decorated fonts wrap the cached base font and are not cached themselves
    if (fontDecorate == 1)
    {
      font = new StyledFont(font);
      font.setUnderline(fontUnderline);
      font.setGradientEnabled(gradientEnabled);
      font.setStrokeEnabled(strokeEnabled);
      font.setHighlight(hightlightEnabled);
      // Stroke and gradient are only passed on when they differ from their defaults. The highlight
      // color is set only when highlight is enabled, and opacity only when it was given as zero or
      // more.
      if ((strokeColor != 16777215) || (strokePower != 60)) {
        font.setStroke(strokeColor, strokePower);
      }
      if ((gradientFrom != 0) || (gradientTo != 255)) {
        font.setGradient(gradientFrom, gradientTo);
      }
      if (opacity >= 0) {
        font.setOpacity(opacity);
      }
      if (hightlightEnabled) {
        font.setHighlightColor(highlightColor);
      }
    }
    return font;
  }
  
  /** Same as getFont(spec). */
  public static BitmapFontBase create(String spec)
  {
    return getFont(spec);
  }
  
  public static String normalizeName(String fontName)
  {
    return RichFont.normalizeName(fontName);
  }
  
  public abstract int getKerning(char ch1, char ch2);
  
  public abstract String getName();
  
  public abstract int getFontType();
  
  public abstract int getAscent();
  
  public abstract int charsWidth(char[] chars, int offset, int length);
  
  public abstract int charsWidthClipped(char[] chars, int offset, int length, int maxWidth);
  
  public abstract void drawChars(Surface g, char[] chars, int offset, int length, int x, int y);
  
  static void logFont(boolean logStringPool, String str) {}
  
  /**
   * Calls reset on every font in fontCache, which holds base and rich fonts.
   */
  public static void resetAll()
  {
    Enumeration e = fontCache.elements();
    while (e.hasMoreElements())
    {
      BitmapFontBase font = (BitmapFontBase)e.nextElement();
      font.reset();
    }
  }
  
  public void reset() {}
  
  public void setEffects(boolean effects) {}
  
  public void setUnderline(boolean underline) {}
  
  public void setGradient(int from, int to) {}
  
  public void setStroke(int color, int thickness) {}
  
  public void setStrokeEnabled(boolean enabled) {}
  
  public void setHighlight(boolean enabled) {}
  
  public void setHighlightColor(int color) {}
  
  public void setOpacity(int alpha) {}
  
  public void setGradientEnabled(boolean enabled) {}
  
  public String toString()
  {
    return getName();
  }
}
