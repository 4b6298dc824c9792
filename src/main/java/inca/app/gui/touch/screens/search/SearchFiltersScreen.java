/*
 * Overlay panel that lists search filters as tappable rows under a back-button header and fills
 * the search screen. applyMargins builds the header, one row per filter and a centered content
 * box, then calls updateContent to pad and size that box from the search screen's current size;
 * the panel starts hidden. Hit-testing claims the whole area, so touches outside the children land
 * on the panel itself.
 */
package inca.app.gui.touch.screens.search;

import app.core.io.Filter;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;

import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;

import inca.app.PolarisApp;
import inca.app.gui.paging.PageException;

import java.util.Vector;

final class SearchFiltersScreen extends Panel implements Filter, Animated
{
    private Vector filters;

    private Panel contentPanel;

    private SearchScreen searchScreen;

    private Panel popupPanel;

    private DirectionalItem headerItem;

    /**
     * Only the parent screen and the filter list are kept here; the component tree is built later
     * in applyMargins, so updateContent needs that call to have run first, since it reads
     * contentPanel and headerItem.
     */
    SearchFiltersScreen(PolarisApp app, SearchScreen parent, Vector filters)
    {
        this.searchScreen = parent;
        this.filters = filters;
    }

    public void updateContent()
    {
        int btnMargins 	= ConfigStore.getInstance().getInt("SearchFiltersComponent", "SEARCH_FILTERS_COMPONENT_MARGING");
 
        int h = searchScreen.getHeight();
        int w = searchScreen.getWidth();
 
        int contentH = contentPanel.getPreferredSize().getHeight();

        contentPanel.setTop(contentH);
       
        int headerH = headerItem.getPreferredSize().getHeight();
        
        // center the content vertically, but never above the header
        int above = Math.max((h - headerH - contentH)/2,btnMargins + headerItem.getPreferredSize().getHeight());
 
        // The larger of the centered offset and the header-plus-margin height becomes the top
        // padding: with screen height 800, header 100, content 400 and margin 10 it is max(150,
        // 110) = 150, while content of 700 gives max(0, 110) = 110.
        contentPanel.getPadding().setAll(above, 0, btnMargins, btnMargins);
       
        int padLeft = btnMargins;
        int padRight = btnMargins;
           
        // One margin is taken from each side: a 480-wide search screen with margin 10 gives 460.
        contentPanel.setWidth(w - padLeft - padRight);
    }

    protected void applyMargins()
    {
        super.applyMargins();

        setLayout(new BorderLayout());

        popupPanel = new Panel(new BorderLayout());

        popupPanel.setName("SearchPopUpScreen");

        headerItem = UiFactory.getInstance().createBackButton(
                1033,
                searchScreen, true);
        popupPanel.add("North", headerItem);

        contentPanel = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        contentPanel.setFocusable(false);

        // Builds one row per filter in list order; each row is given the search screen as its
        // second argument, so the filter's command is handled there.
        for (int i = 0; i < filters.size(); i++)
        {
            Command com = (PageException) filters.elementAt(i);
            DirectionalItem filterButton = new DirectionalItem(com, this.searchScreen, "MultiOptionBtnFilter");
            filterButton.addSizedItem(2, com.getLabel(), 1, 1);
            filterButton.addNamedItem(4);
            contentPanel.addComponent(filterButton);
        }
        // contentPanel now refers to the centered wrapper, so this and later updateContent calls
        // pad and size the wrapper rather than the inner list.
        contentPanel = UiFactory.getInstance().wrapCentered(contentPanel, "ButtonGroupBox");
        popupPanel.add("Center", contentPanel);

        // Runs after the wrapper exists and before validate, so the first layout already uses the
        // computed padding.
        updateContent();

        add("Center", popupPanel);
        validate();
        setVisible(false);
    }


    /**
     * Preferred size follows the search screen's current size, so the overlay covers it
     * completely.
     */
    protected Dimension calcPreferredSize()
    {
        Dimension i = new Dimension(searchScreen.getWidth(), searchScreen.getHeight());
        return i;
    }

    public boolean isAccepted(int keyCode)
    {
        return false;
    }

    public boolean contains(int x, int y)
    {
        return true;
    }

    /**
     * Points inside the real bounds reach the children; any other point returns the panel itself,
     * which with contains always true keeps touches from reaching what lies underneath.
     */
    public Component findChildAt(int x, int y)
    {
        if (super.contains(x, y))
            return super.findChildAt(x, y);
        else
            return this;
    }

    public boolean isFocusable()
    {
        return true;
    }
}
