/*
 * Options-menu screen shown over a parent BaseScreen. The parent is its first action listener, and
 * its style's event listener paints through the parent before the default handling. While
 * autoClose is set, resuming hides the parent's style override, and detaching clears the parent's
 * notification.
 */
package app.ui.layout;

import app.ui.widget.event.CommandListener;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;

public final class PopUpScreen extends OptionsMenuScreen
{
    private boolean autoClose;
    private BaseScreen parentScreen;

    public PopUpScreen(int id, BaseScreen parent)
    {
        super(id);
        setStyleName("PopUpScreen");
        setActionListener((CommandListener) parent);
        this.autoClose = true;
        this.parentScreen = parent;
    }

    public final void onResumed()
    {
        super.onResumed();

        if (this.autoClose && this.parentScreen != null)
        {
            BaseScreen parent;
            if ((parent = this.parentScreen).getStyleOverride(false) != null)
            {
                parent.getStyleOverride(false).setVisible(false);
            }
        }
    }

    protected final BaseScreen getParentScreen()
    {
        return parentScreen;
    }

    /**
     * Interactive mode reapplies the current style name; otherwise the background comes from the
     * style's Night config value.
     */
    public final void setInteractive(boolean interactive)
    {
        super.setInteractive(interactive);

        if (interactive)
        {
            setStyleName(getStyleName());
        }
        else
        {
            setBackground(ConfigStore.getInstance().getValue(getStyleName(), "Night"));
        }
    }

    public final void onDetach()
    {
        super.onDetach();

        if (this.parentScreen != null)
        {
            this.parentScreen.clearNotification();
        }
    }

    /**
     * The configured byte is masked with 255, so a negative byte still gives a transparency from 0
     * to 255; for example, -1 becomes 255.
     */
    protected final Style createStyle()
    {
        byte colorIndex;
        Style style;
        (style = super.createStyle()).setTransparency((colorIndex = ((Byte)ConfigStore.getInstance().getByte(this.getStyleName(), 0, 2)).byteValue()) & 255);
        style.setListener(new MenuEventListener(this, this.parentScreen));
        return style;
    }
}
