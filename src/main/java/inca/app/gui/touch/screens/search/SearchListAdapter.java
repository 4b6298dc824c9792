/*
 * Renders search result rows for a virtual list. For each value it picks a template name from the
 * value's type, loads that template from a ".bin" stream, fills it with a parameter table and puts
 * the built panel into one of two reusable row panels: slot 0 for the focused row, slot 1 for the
 * others. Built templates are cached under the template name plus the focus flag. Group rows
 * (Document) carry an overrides table with description, count and title, and the description is
 * rewritten when the group's changed flag flips. findFocusComponent then searches the last focused
 * row panel for its first selectable child.
 */
package inca.app.gui.touch.screens.search;

import app.lookup.ImageCache;
import app.lookup.StringTable;

import app.ui.component.ContainerComponent;
import app.location2.LocationItem;

import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.Panel;
import app.ui.widget.event.Movable;
import app.ui.widget.layout.BorderLayout;

import app.ui.TextArea;
import app.ui.layout2.ListItem;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;

import inca.app.form.model.Document;
import inca.app.form.model.InputItem;
import inca.app.form.model.Item;
import inca.app.form.model.Page;
import inca.app.form.model.SelectItem;
import inca.app.gui.builder.ComponentBuilder;
import inca.app.gui.paging.PageListModel;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SearchListAdapter extends ListRow
{

    private VirtualListPanel list;

    private int kind;

    private SearchScreen searchScreen;

    private PageListModel model;

    private Hashtable cache = new Hashtable();

    private Component focusComponent;

    private ComponentBuilder builder = null;

    private Panel[] panels;

    /**
     * The list's model is cast to PageListModel, so the search screen's result list must use that
     * model type; the adapter also registers itself as a Movable listener on that list.
     */
    public SearchListAdapter(int kind, SearchScreen list)
    {
	super(list, list.resultList, 1036, 1035);
	
	// Two slots: 0 for selected content, 1 for normal content; createSelectedContent and
	// createNormalContent allocate them, and configureItem fills them.
	this.panels = new Panel[2];

        this.list = list.resultList;
        this.kind = kind;
        this.searchScreen = list;
        this.model = (PageListModel) this.list.getModel();

        builder = new ComponentBuilder();

        this.searchScreen.resultList.addListener((Movable) this);
    }

    /**
     * Looks the template up by full_key and loads key + ".bin" on a miss, e.g. key "groupTemplate"
     * with focus gives path "groupTemplate.bin" and cache key "groupTemplatetrue". A template that
     * builds to no components returns null and is not cached, so the next call loads it again.
     */
    private Panel buildTemplate(Hashtable values, String key, String full_key)
    {
        ContainerComponent template;
        if ((template = (ContainerComponent) cache.get(full_key)) == null)
        {
            String path = key + ".bin";
            template = loadTemplate(path);

        }

        Panel panel;
        if ((panel = builder.build(template, values, null, true)).getComponentCount() == 0)
            return null;

        if (!cache.containsKey(full_key))
            cache.put(full_key, template);

        return panel;
    }

    public void clearCache()
    {
        if (this.cache != null)
            this.cache.clear();
    }

    protected void styleItem(ListItem item, Object value)
    {
        item.setName("ShkListItemSearch");
    }

    /**
     * A missing stream yields an empty template. A read error is printed and the partly read
     * template is still returned. The stream is closed in finally, and close errors are ignored.
     */
    private static ContainerComponent loadTemplate(String path)
    {
        InputStream inp;
        if ((inp = ImageCache.openStream(path)) == null)
            return new ContainerComponent();
        DataInputStream in = new DataInputStream(inp);
        ContainerComponent template = new ContainerComponent();
        try
        {
            template.readFrom(in);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception err)
            {
            }
        }

        return template;
    }

    protected Panel createNormalContent(Object value)
    {
	initPanel(1);
        return panels[1];
    }

    protected Panel createSelectedContent(Object value)
    {
	initPanel(0);
        return panels[0];
    }

    /**
     * Each call replaces the slot with a fresh BorderLayout panel, so the previous panel in that
     * slot is dropped.
     */
    private void initPanel(int index)
    {
	panels[index] = new Panel();
	panels[index].setLayout(new BorderLayout());
	panels[index].setName("SearchListItemCenterTemplate");
    }

    protected void configureItem(VirtualListPanel list, Panel parent, Object value, int index, boolean inFocus)
    {

	
	// Picks slot 0 for the focused row and slot 1 for the others; its old content is cleared so
	// only the newly built row panel remains.
	int index1 = inFocus ? 0 : 1;

	if(panels[index1] != null)
	{
	    panels[index1].removeAll();
	}

	// row kind: 1 group, 2 own template, 3 default, 4 action, 5 location, 6 location attributes
	int type = 0;
	if (value instanceof Document)
	    type = 1;
	else if (value instanceof Item)
	{
	    Item p_1 = (Item) value;
	    // When the item names its own template and that ".bin" exists, it is used as is (type 2);
	    // otherwise the suffix is overwritten by subclass: SelectItem gets the location template,
	    // InputItem the action template, anything else the default. A SelectItem with an empty
	    // name and data.type 15 instead becomes type 6 and keeps its suffix. Values that are
	    // neither Document nor Item keep type 0, match no case and leave the row empty.
	    if (p_1.suffix != null && p_1.suffix.length() > 0)
	    {
		String path = p_1.suffix + ".bin";
		if (ImageCache.exists(path))
		{
		    type = 2;
		}
		else if (value instanceof SelectItem)
		{

		    SelectItem sI = (SelectItem) value;
		    if (sI.name.equals(""))
		    {
			if (sI.data.type == 15)
			    type = 6;
			else
			{
			    sI.suffix = "searchListItemLocationTemplate";
			    type = 5;
			}
		    }
		    else
		    {
			sI.suffix = "searchListItemLocationTemplate";
			type = 5;
		    }
		}
		else if (value instanceof InputItem)
		{
		    p_1.suffix = "searchListItemActionTemplate";
		    type = 4;
		}
		else
		{
		    p_1.suffix = "searchListItemDefaultTemplate";
		    type = 3;
		}
	    }
	    else if (value instanceof SelectItem)
	    {
		SelectItem sI = (SelectItem) value;
		if (sI.name.equals(""))
		{
		    if (sI.data.type == 15)
			type = 6;
		    else
		    {
			p_1.suffix = "searchListItemLocationTemplate";
			type = 5;
		    }
		}
		else
		{
		    p_1.suffix = "searchListItemLocationTemplate";
		    type = 5;
		}
	    }
	    else if (value instanceof InputItem)
	    {
		p_1.suffix = "searchListItemActionTemplate";
		type = 4;
	    }
	    else
	    {
		p_1.suffix = "searchListItemDefaultTemplate";
		type = 3;
	    }
	}

	switch (type)
	{
	case 1:

	    Document p = (Document) value;
	    // The footer names the group's template; when it is empty or has no ".bin" stream,
	    // "groupTemplate" is used.
	    if (p.footer == null || p.footer.length() == 0)
	    {
		p.footer = "groupTemplate";
	    }
	    else
	    {
		String path = p.footer + ".bin";
		if (!ImageCache.exists(path))
		{
		    p.footer = "groupTemplate";
		}

	    }

	    // Overrides are built only once per group, and closed is set at the same time, which
	    // findFocusComponent reads later.
	    if (p.overrides == null)
	    {
		prepareGroup(p);
		p.closed = true;
	    }
	    // locked records which description was last written, so GINIC is rebuilt only when changed
	    // flips: changed true with locked false rewrites and locks, and a later changed false
	    // while locked rewrites and unlocks.
	    if (p.changed && !p.locked)
	    {
		p.overrides.put("GINIC", describeGroup(p));
		p.locked = true;
	    }
	    if (!p.changed && p.locked)
	    {
		p.overrides.put("GINIC", describeGroup(p));
		p.locked = false;
	    }
	    
	    setRowPanel(buildTemplate(p.overrides, p.footer, p.footer + inFocus),inFocus, index1);
	    break;

	case 2:
	    Item item = (Item) value;
	    Hashtable itemsHash = item.getParams();
	    setRowPanel(buildTemplate(itemsHash, item.suffix, item.suffix + inFocus),inFocus, index1);
	    break;
	case 3:
	case 4:
	case 5:
	    Item value3 = (Item) value;
	    Hashtable items = value3.getParams();
	    setRowPanel(buildTemplate(items, value3.suffix, value3.suffix + inFocus),inFocus, index1);
	    break;
	case 6:
	    Item p2 = (SelectItem) value;
	    LocationItem location = p2.data;
	    // The template comes from the "xsrt" attribute; without it, the presence of "DFD" selects
	    // "poit_srchResFull", otherwise "poit_srchRes".
	    String key = (String) location.attributes.get("xsrt");
	    if (key == null)
	    {
		if (location.attributes.containsKey("DFD"))
		    key = "poit_srchResFull";
		else
		    key = "poit_srchRes";
	    }
	    setRowPanel(buildTemplate(location.attributes, key, key + inFocus),inFocus,index1);
	    break;
	}

    }
    /**
     * Adds the built panel to the chosen slot's center; the focused row's panel is remembered for
     * findFocusComponent.
     */
    private void setRowPanel(Panel comp,boolean inFocus,int index1)
    {
	panels[index1].add("Center",comp);
	if(inFocus)
	    focusComponent = comp;

    }

    /**
     * Fills GINIC with the description, GIRC with the group size as text ("5" for five entries, a
     * single space for zero or less) and GITN with the group's string. Entries from properties
     * with non-null key and value are copied afterwards, so they take precedence over these three.
     */
    private void prepareGroup(Document p)
    {
        p.overrides = new Hashtable();
        p.overrides.put("GINIC", describeGroup(p));

        int total = PageListModel.getGroupSize(p);
        String label = total > 0 ? ("" + total) : " ";
        p.overrides.put("GIRC", label);
        p.overrides.put("GITN", p.toString());
 
        if (p.properties != null)
        {
            Object value = null;
            Object key = null;
            Enumeration keys = p.properties.keys();
            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                value = p.properties.get(key);
                if (key == null || value == null)
                    continue;
                p.overrides.put(key, value);
            }
        }
    }

    /**
     * A changed group is described by string 548. Otherwise the labels of all non-null items on
     * all pages are joined with " · ", e.g. "A · B · C", and the vector is reduced to that joined
     * text. With no labels the text is empty, which becomes a single space only when kind is 120.
     */
    private String describeGroup(Document group)
    {
	Vector result = null;
	int i, j;
	Item item;
	String label, longLabel;
	
	longLabel = "";
	if(group instanceof Document){
	    result = new Vector();
	    Document doc = group;
	    if(doc.changed){
		result.addElement(StringTable.getString(548));
	    }else {
		for(i = 0; i<doc.pages.size(); i++){
		    Page page = (Page)doc.pages.elementAt(i);
		    Vector items = page.items;
		    for(j = 0; items != null && j < items.size(); j++){
			item = (Item)items.elementAt(j);
			if(item != null){
			    label = item.getLabel();
			    if(label != null){
				result.addElement(label);
				if(longLabel.length() > 0){
				    longLabel += " " + "\u00b7" + " ";
				}
				longLabel += label;
			    }
			}
		    }
		}
		// revision flag 0x10 shows the summary instead of the joined labels
		if(doc.summary != null && doc.summary.length() > 0){
		    if(16 == (16 & doc.revision)){
			longLabel = doc.summary;
		    }
		}
	    }
	}

        if (result != null && !group.changed)
        {
            result.removeAllElements();
            result.addElement(longLabel);
        }

	String text = (result == null ? " " : (String)result.elementAt(0));

	if(kind == 120){
	    if(text.length() == 0){
		text = " ";
	    }
	}
	return text;
    }

    /**
     * Only a current SelectItem, or a current Document marked closed, searches the focused row
     * panel; any other case returns null.
     */
    public Component findFocusComponent()
    {
        Object item = model.getCurrentItem();
        Component c = null;
        if (focusComponent != null && item instanceof SelectItem)
            c = findFocusable(focusComponent);
        else if (focusComponent != null && item instanceof Document)
        {
            Document document = (Document) item;
            if (document.closed)
                c = findFocusable(focusComponent);
            else
                c = null;
        }
        return c;
    }

    /**
     * Depth-first over children in order, returning the first selectable Drawable or focus-enabled
     * TextArea. A child that is Drawable or TextArea but not focusable is skipped without
     * searching inside it, because the Panel check comes after those tests.
     */
    private Component findFocusable(Component comp)
    {
        Object fc = null;
        if (comp instanceof Panel)
        {
            Panel panel = (Panel) comp;
            int count = panel.getComponentCount();
            for (int i = 0; i < count; i++)
            {
                Component child = panel.getComponent(i);
                if (child instanceof Drawable)
                {
                    Drawable d;
                    if ((d = (Drawable) child).isSelectable())
                        return d;
                }
                else if (child instanceof TextArea)
                {
                    TextArea ta;
                    if ((ta = (TextArea) child).isFocusEnabled())
                        return ta;
                }
                else if (child instanceof Panel && (fc = findFocusable((Panel) child)) != null)
                    return (Component) fc;
            }

        }
        else if (comp instanceof Drawable)
        {
            Drawable d;
            if ((d = (Drawable) comp).isSelectable())
                return d;

        }
        else if (comp instanceof TextArea)
        {
            TextArea ta;
            if ((ta = (TextArea) comp).isFocusEnabled())
                return ta;
        }

        return null;
    }

    /**
     * An arrow is shown only for a SelectItem whose data.type is 1.
     */
    protected boolean hasArrow(Object item)
    {
        if (item == null)
            return false;

        if (item instanceof SelectItem)
        {
            SelectItem select = (SelectItem) item;
            if (select.data.type == 1)
                return true;
            return false;
        }
        return false;

    }
}
