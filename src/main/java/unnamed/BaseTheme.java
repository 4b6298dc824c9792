/*
 * Public colour, padding, border, font and corner settings shared by themes; padding starts at 20
 * by 30, corner radius at 15, with the border shown.
 */
package unnamed;

public abstract class BaseTheme {
    public int background;
    public int foreground;
    public int highlight;
    public int shadow;
    
    public int paddingX = 20;
    public int paddingY = 30;
    
    public int borderWidth;
    public int fontSize;
    public int lineSpacing;
    public short cornerRadius = 15;
    
    public boolean showBorder = true;
    
    protected BaseTheme(short resId) {
        
    }
}
