/*
 * Presents the search response held by a PagerView as list rows, in one of two modes chosen by
 * hasMultiplePages. With more than one section, or no response yet, each visible Document is one
 * row; with a single section, the rows are that Document's page items laid end to end. The row
 * count is cached in the view and mirrored in currentIndex, and single-section lookups are cached
 * in itemCache; refresh drops the view, header and item caches and reselects a row. mergeGroups
 * splices a freshly loaded Document into the current one, trimming it first, and returns the row
 * shift. Counting helpers derive unread, pending and header totals from the first section.
 */
package inca.app.gui.paging;

import app.ui.widget.model.ItemModel;

import inca.app.paging.PagerView;
import inca.app.form.model.Document;
import inca.app.form.model.InputItem;
import inca.app.form.model.Item;
import inca.app.form.model.Page;
import inca.app.form.model.PageResponse;
import inca.app.form.model.SearchSynch;
import inca.app.form.model.SeparatorItem;
import inca.app.gui.touch.screens.search.SearchScreen;

import app.ui.list.widget.VirtualListPanel;

import java.util.Hashtable;
import java.util.Vector;

public final class PageListModel extends ItemModel
{
    /**
     * Header count from getHeaderCount, or -1 while not computed; within this class only refresh
     * sets it back to -1.
     */
    private int cachedFirstIndex = -1;
    private PagerView view;
    /**
     * Despite the name, this holds the last row count found by getItemCount, or -1 when that count
     * was 0 or less. While it is 0 or more, getItemCount returns it without recounting. refresh
     * resets it only in multi-section mode, so in single-section mode the count survives a refresh
     * unless clear resets it first. mergeGroups can also add to it.
     */
    public int currentIndex = -1;

    public PageListModel(PagerView view)
    {
        this.view = view;
    }

    /**
     * Reports false only when a response exists with at most one section; with no response yet it
     * reports true, so the group-per-row paths are taken.
     */
    public final boolean hasMultiplePages()
    {
        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            if (response.search.sections.size() <= 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops the view's anchor, offset and cached count, the header cache and itemCache, and resets
     * the list rows, then selects a row: the current one when still in range, else row 0 when any
     * rows exist.
     */
    public final void refresh()
    {
        if (hasMultiplePages())
        {
            currentIndex = -1;
        }

        view.setAnchor(-1);
        view.setOffset(-1);

        cachedFirstIndex = -1;
        view.setCachedCount(-1);

        ((VirtualListPanel)(view.getList())).resetRows();
        itemCache.clear();

        // getCurrentIndex calls getItemCount, so the caches must already be cleared at this point,
        // or the stale cached count would be used as the bound.
        int currIdx = getCurrentIndex();
        int itemCount = getItemCount();
        // Clamps to the last entry of the superclass's items vector.
        if (currIdx >= itemCount)
            currIdx = super.items.size() - 1;

        // With no valid selection but at least one row, the first row is selected; with zero rows
        // nothing is selected.
        if ((currIdx < 0) && (itemCount > 0))
            currIdx = 0;

        if (currIdx >= 0)
        {
            ((VirtualListPanel)(view.getList())).selectRow(currIdx, true);
        }
    }

    public final void reload()
    {
        refresh();
    }

    /**
     * The rows are the view's response: clearing drops the counts kept from the last one. The
     * selected row stays (refresh keeps it): a next page merged in answers a tap's selection.
     */
    public final void clear()
    {
        currentIndex = -1;
        refresh();
    }

    public final void onChanged()
    {

    }

    /**
     * The index goes through getItem, so the view's pageOffset is subtracted before the
     * SeparatorItem test.
     */
    public final boolean isSpecialAt(int index)
    {
        Object item = getItem(index);
        if (null != item && item instanceof SeparatorItem)
        {
            return true;
        }

        return false;
    }

    /**
     * A superclass index at or past getItemCount becomes -1; negative values pass through
     * unchanged.
     */
    public final int getCurrentIndex()
    {
        int curIdx = super.getCurrentIndex();

        if (curIdx >= (getItemCount()))
            curIdx = -1;

        return curIdx;
    }

    /**
     * Gives null when the superclass index is at or past the count; otherwise getItem applies the
     * pageOffset shift and its own bounds check.
     */
    public final Object getCurrentItem()
    {
        int curIdx = super.getCurrentIndex();

        if (curIdx >= (getItemCount()))
            return null;
        else return getItem(curIdx);
    }

    /**
     * Static helper: a Document gives its visible item count, and anything else, null included,
     * gives 0.
     */
    public static int getGroupSize(Object item)
    {
        int size = 0;

        if (item instanceof Document)
        {
            Document svcDocument = (Document)item;
            size = svcDocument.countVisibleItems();
        }

        return size;
    }

    /**
     * Pending total is currentIndex when positive, else the first Document's countAllItems, minus
     * countFixed. For example, 50 items with 5 header rows and page selectable counts 10 and 5
     * give 50 - 20 = 30, while currentIndex 40 gives 20. Results below 0 become 0, and 0 is
     * returned with no response or no section.
     */
    public final int getUnreadCount()
    {
        int unreadCount = 0;
        SearchSynch data = null;
        Document svcDocument = null;

        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if ((null != data) && (data.sections.size() > 0))
            {
                svcDocument = (Document)data.sections.elementAt(0);

                int countPending = currentIndex > 0 ? currentIndex : svcDocument.countAllItems();

                unreadCount = countPending - countFixed(svcDocument);

                if (unreadCount < 0)
                    unreadCount = 0;
            }
        }

        return unreadCount;
    }

    /**
     * Same arithmetic as getUnreadCount but always starting from countAllItems, so currentIndex
     * has no effect here.
     */
    public final int getPendingCount()
    {
        int unreadCount = 0;
        SearchSynch data = null;
        Document svcDocument = null;

        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if ((null != data) && (data.sections.size() > 0))
            {
                svcDocument = (Document)data.sections.elementAt(0);
                unreadCount = svcDocument.countAllItems() - countFixed(svcDocument);

                if (unreadCount < 0)
                    unreadCount = 0;
            }
        }

        return unreadCount;
    }

    /**
     * Header rows of the first section, computed by countHeaders and then kept in cachedFirstIndex
     * until refresh; a result of 0, including the no-response case, is cached too.
     */
    public final int getHeaderCount()
    {
        if (cachedFirstIndex >= 0)
            return cachedFirstIndex;

        int itemsCount = 0;
        SearchSynch data = null;
        Document svcDocument = null;

        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if ((null != data) && (data.sections.size() > 0))
            {
                svcDocument = (Document)data.sections.elementAt(0);

                itemsCount = countHeaders(svcDocument);
                if (itemsCount < 0)
                    itemsCount = 0;
            }
        }

        cachedFirstIndex = itemsCount;

        return itemsCount;
    }

    /**
     * A Document whose revision has the bit of value 2 set is shown only when it has at least one
     * visible item; without that bit it is always shown.
     */
    private static boolean isVisibleGroup(Document svcDocument)
    {
        if ((svcDocument.revision & 2) == 2)
        {
            int count = svcDocument.countVisibleItems();
            if (count <= 0)
                return false;
        }

        return true;
    }

    /**
     * Sums selectableTotal over the visible sections. Within this class selectableTotal is
     * recomputed only by getItemCount's single-section branch, so a section contributes whatever
     * value it already holds.
     */
    public final int getVisibleCount()
    {
        int itemsCount = 0;
        SearchSynch data = null;

        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if (null != data)
            {
                Document svcDocument = null;

                for (int i = 0; i < data.sections.size(); i++)
                {
                svcDocument = (Document)data.sections.elementAt(i);
                if (isVisibleGroup(svcDocument))
                {
                    itemsCount += (svcDocument.selectableTotal);
                }
                }
            }
        }

        return itemsCount;
    }

    /**
     * A page adds all of its items once any one of them is an InputItem, and nothing otherwise.
     * For example, pages of 6 items (one input) and 4 items (none) give 6. Pages with null items
     * are skipped.
     */
    private static int countHeaders(Document svcDocument)
    {
        Page page;
        Item item = null;
        int itemsCount = 0;

        for (int p = 0; p < svcDocument.pages.size(); p++)
        {
            page = (Page)svcDocument.pages.elementAt(p);
            for (int i = 0; ((page.items != null) && (i < page.items.size())); i++)
            {
                item = (Item)page.items.elementAt(i);

                if (item instanceof InputItem)
                {
                    itemsCount += page.items.size();
                    break;
                }
            }
        }

        return itemsCount;
    }

    /**
     * Returns the row count for the current mode, cached in the view. A non-negative currentIndex
     * is pushed into that cache first and wins over any recount. After a recount the result is
     * cached and copied into currentIndex.
     */
    public final int getItemCount()
    {
        int itemsCount = 0;
        SearchSynch data = null;

        if (currentIndex >= 0)
            view.setCachedCount(currentIndex);

        if (0 <= view.getCachedCount())
        {
            return view.getCachedCount();
        }

        if ((null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if (null != data)
            {
                Document svcDocument = null;
                data = view.getResponse().search;

                if (hasMultiplePages())
                {
                    // one row per visible group
                    for (int i = 0; i < data.sections.size(); i++)
                    {
                        svcDocument = (Document)data.sections.elementAt(i);

                        if (isVisibleGroup(svcDocument))
                        {
                            itemsCount++;
                        }
                    }
                }
                else
                {
                    // a single group: rows are counted over its pages
                    if (data.sections.size() == 0)
                    {
                        // An empty section list returns 0 without caching, so the next call counts
                        // again.
                        return 0;
                    }

                    svcDocument = (Document)data.sections.elementAt(0);
                    Page page;
                    itemsCount = svcDocument.countVisibleItems();

                    // selectableTotal is rebuilt from the pages' selectableCount. Pages with a
                    // negative visibleCount have their selectable rows taken off the visible count
                    // and then added back through the total. For example, 20 visible items with
                    // pages of selectable 3 (visibleCount 5) and 4 (visibleCount -1) give a total
                    // of 7 and a count of 20 - 4 + 7 = 23.
                    svcDocument.selectableTotal = 0;

                    for (int p = 0; p < svcDocument.pages.size(); p++)
                    {
                        page = (Page)svcDocument.pages.elementAt(p);
                        svcDocument.selectableTotal += page.selectableCount;

                        if (page.visibleCount < 0)
                        {
                            itemsCount -= page.selectableCount;
                        }
                    }

                    itemsCount += svcDocument.selectableTotal;
                }
            }
        }

        view.setCachedCount(itemsCount);

        // currentIndex mirrors the new count, so later calls return it directly until currentIndex
        // is reset; a count of 0 or less leaves it at -1.
        currentIndex = view.getCachedCount();
        if (currentIndex <= 0)
            currentIndex = -1;

        return itemsCount;
    }

    /**
     * In multi-section mode, returns the first section that is a Document whose name equals key,
     * else null; in single-section mode it always returns null.
     */
    public final Document findItemByKey(String key)
    {
        Document svcDocument = null;
        SearchSynch data = null;

        if (hasMultiplePages())
        {
            if ((null != view.getResponse()))
            {
                PageResponse response = view.getResponse();
                data = response.search;
                if (null == data)
                    return null;
            }
            else
                return null;

            Vector sections = data.sections;

            for (int i = 0; i < sections.size(); i++)
            {
                Object obj = data.sections.elementAt(i);
                if ((null != obj) && (obj instanceof Document))
                {
                    svcDocument = (Document)obj;
                    if (svcDocument.name.equals(key))
                    {
                        return svcDocument;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps a single-section row position (Integer key) to the page Item found there. Positions
     * change whenever pages change, so refresh and mergeGroups clear it. Only non-null results are
     * stored.
     */
    private Hashtable itemCache = new Hashtable();

    /**
     * Resolves a list row to its object: in multi-section mode the index-th visible Document, in
     * single-section mode the item from getPageItem, else null.
     */
    public final Object getItem(int index)
    {
        // The view must be a SearchScreen; its pageOffset turns the list index into a response
        // position, e.g. row 12 with pageOffset 10 is position 2.
        index -= ((SearchScreen)view).pageOffset;

        Object object = null;
        SearchSynch data = null;
        Document svcDocument = null;

        if (view.getResponse() != null)
        {
            PageResponse response = view.getResponse();
            data = response.search;
            if (null != data)
            {
                {
                    // Negative positions and positions beyond getItemCount give null; a position
                    // equal to the count passes this check.
                    if ((index < 0) || (getItemCount() < index))
                        return null;
                }

                if (hasMultiplePages())
                {
                    Vector sections = data.sections;

                    int counter = 0;

                    for (int i = 0; i < sections.size(); i++)
                    {
                        svcDocument = (Document)sections.elementAt(i);

                        if (isVisibleGroup(svcDocument))
                        {
                            if (counter == index)
                            {
                                return data.sections.elementAt(i);
                            }
                            else counter++;
                        }
                    }
                }
                else
                {
                    if (view.getResponse().search.sections.size() > 0)
                    {
                        return getPageItem((Document)view.getResponse().search.sections.elementAt(0), index);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Walks the pages, adding each page's size to offset until position falls inside one. For
     * example, with sizes 3, 0, 4 and position 5, offset reaches 3, the empty page is passed, and
     * the third page yields its element 2. A position past the last page gives null. Every page's
     * items vector must be non-null here.
     */
    private Object getPageItem(Document doc, int position)
    {
        Integer key = new Integer(position);
        Object result = itemCache.get(key);

        if (null == result)
        {
            int offset = 0;
            Page page = null;

            if (null != doc)
            {
                for (int p = 0; p < (doc.pages.size()); p++)
                {
                    page = (Page)doc.pages.elementAt(p);
                    if (offset + page.items.size() <= position)
                    {
                        offset += page.items.size();
                    }
                    else if (0 < page.items.size())
                    {
                        result = (Item)page.items.elementAt(position - offset);
                        itemCache.put(key, result);

                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Header rows from countHeaders plus every page's selectableCount; getUnreadCount,
     * getPendingCount and mergeGroups subtract this from countAllItems.
     */
    private int countFixed(Document document)
    {
        int unreadCount = countHeaders(document);

        for (int i = 0; i < document.pages.size(); i++)
        {
            unreadCount += ((Page)document.pages.elementAt(i)).selectableCount;
        }

        return unreadCount;
    }

    /**
     * True when any page of the first section is truncated. When a response is present it must
     * have at least one section, since elementAt(0) on an empty Vector throws.
     */
    public  final boolean hasDividerFlag()
    {
        if ((view != null) && (null != view.getResponse()))
        {
            PageResponse response = view.getResponse();
            Document document = (Document)response.search.sections.elementAt(0);

            for (int i = 0; i < document.pages.size(); i++)
            {
                Page page = (Page)document.pages.elementAt(i);
                if (page.truncated)
                    return true;
            }
        }

        return false;
    }

    /**
     * Merges sourceGroup's pages into destGroup's by page index, after trimming destGroup so that
     * the pending items of both together are cut back by the amount over 300. With prevPage the
     * trim comes from the end and source items go in at the front; otherwise the trim comes from
     * the front and source items are appended. The result is the row shift: the count of items
     * inserted at the front when prevPage is true, or minus the planned cut otherwise.
     */
    public final int mergeGroups(Document destGroup, Document sourceGroup, boolean prevPage, int pageSize)
    {
        itemCache.clear();

        Page currentSection;
        int offset = 0;

        // The page holding the current row is looked up before any item is removed, so the
        // backward merge can stop at it.
        currentSection = getSectionAt(getCurrentIndex());

        int cutSize;
        // Pending items are countAllItems minus countFixed. For example, dest 250 - 50 = 200 and
        // source 180 - 30 = 150 give 350 - 300 = 50 items to cut; the cut is 0 when both together
        // stay within 300.
        cutSize = (destGroup.countAllItems() - countFixed(destGroup));
        cutSize += (sourceGroup.countAllItems() - countFixed(sourceGroup));
        cutSize -= 300;

        if (cutSize < 0)
            cutSize = 0;

        if (prevPage == true)
        {
            // destGroup
            for (int p = destGroup.pages.size() - 1; (p >= 0) && (cutSize > 0); p--)
            {
                Page page = (Page)destGroup.pages.elementAt(p);
                if ((page.items.size() > 0) && (1 == ((Item)page.items.elementAt(0)).type))
                {
                    // a page starting with an item of type 1 is kept
                }
                else
                {
                    // Removes items from the last one backwards, counting cutSize down per
                    // removal, moving to earlier pages until the cut is used up.
                    for (int i = page.items.size() - 1; (i >= 0) && (cutSize > 0); i--, cutSize--)
                    {
                        page.items.removeElementAt(i);
                    }
                }
            }
        }
        else
        {
            // The shift is set to minus the whole planned cut before trimming, whether or not
            // pages starting with a type 1 item leave part of it unremoved.
            offset -= cutSize;

            // destGroup
            for (int p = 0; (p < destGroup.pages.size() && (cutSize > 0)); p++)
            {
                Page page = (Page)destGroup.pages.elementAt(p);
                if ((page.items.size() > 0) && (1 == ((Item)page.items.elementAt(0)).type))
                {
                    // a page starting with an item of type 1 is kept
                }
                else
                {
                    int picture = 0;
                    // picture is the position being removed from: 0, or 1 once a leading type 4
                    // item has been stepped over so that it stays first on the page.
                    for (int i = 0; (picture < page.items.size() && (cutSize > 0)); i++)
                    {
                        Item item = (Item)page.items.elementAt(picture);

                        // a leading item of type 4 is kept in place
                        if ((i == 0) && (4 == item.type))
                        {
                            picture = 1;
                            continue;
                        }

                        page.items.removeElementAt(picture);
                        cutSize--;
                    }
                }
            }
        }

        // Pages are paired by index, so destGroup must have at least as many pages as sourceGroup;
        // a pair whose titles differ is left unmerged.
        for (int p = 0; p < sourceGroup.pages.size(); p++)
        {
            Page destPage = (Page)destGroup.pages.elementAt(p);
            Page srcPage = (Page)sourceGroup.pages.elementAt(p);

            if (destPage.title.equals(srcPage.title) == true)
            {
                // A forward merge onto a destination page that is not truncated and already has
                // items makes the source page share the destination's item list, and nothing is
                // copied.
                if (((prevPage == false) &&
                     (destPage.truncated == false) &&
                     (0 < destPage.items.size())))
                {
                    srcPage.items = destPage.items;
                }

                else if ((destPage.items.size() > 0) && (1 == ((Item)destPage.items.elementAt(0)).type))
                {
                    // a page starting with an item of type 1 is kept
                    continue;
                }
                else
                {
                    // When the source page has a negative visibleCount and the view reports
                    // neither more data nor paging, its item count is added to currentIndex,
                    // raising the cached row count that getItemCount returns.
                    if ((srcPage.visibleCount < 0) && (!view.hasMore()) && (!view.canPage()))
                    {
                        currentIndex += srcPage.items.size();
                    }

                    {
                        boolean pastMode = prevPage;
                        Page source = srcPage;
                        Page dest = destPage;

                        {
                            Vector srcItems = source.items;
                            Vector destItems = dest.items;

                            int offset2 = 0;

                            {
                                int picture = 0;
                                // If the destination already starts with a type 4 item, every type
                                // 4 item of the source is skipped, so the page keeps just one.
                                boolean present = destItems.size() > 0;
                                Item item = null;

                                if (present)
                                {
                                    item = (Item)destItems.elementAt(0);
                                    present = 4 == item.type;
                                }

                                if (present)
                                {
                                    picture = 1;
                                }

                                for (int i = 0; i < srcItems.size(); i++)
                                {
                                    item = (Item)srcItems.elementAt(i);
                                    if ((0 != picture) && (4 == item.type))
                                    {
                                        continue;
                                    }

                                    // Backward mode inserts source item i at index i, which keeps
                                    // the source items in their order near the front; forward mode
                                    // appends them.
                                    if (pastMode)
                                    {
                                        destItems.insertElementAt(item, i);
                                    }
                                    else destItems.addElement(item);

                                    offset2++;
                                }
                            }

                            // Both pages now share the merged destination list, and the source
                            // page takes the larger selectableCount of the two.
                            source.items = destItems;

                            if (source.selectableCount < dest.selectableCount)
                            {
                                source.selectableCount = dest.selectableCount;
                            }

                            // Only front insertions shift existing rows, so only a backward merge
                            // adds its count to the returned shift.
                            offset2 = (pastMode) ? offset2: 0;
                            offset += offset2;
                        }
                    }
                }
            }

            // A backward merge stops after the page holding the current row, leaving later pages
            // unmerged; pairs skipped by the type 1 continue never reach this check.
            if (prevPage && (destPage == currentSection))
                break;
        }

        return offset;
    }

    /**
     * Adds page item counts to offset while walking the sections' pages. Within a section, the
     * walk stops at the first page whose range goes past index, and the page last visited is
     * returned. With one section, that is the page containing index, or the last page when index
     * lies past all items. Returns null with no response, no search data, or an index outside
     * getItemCount's range.
     */
    public final Page getSectionAt(int index)
    {
        SearchSynch data = null;
        Document section = null;
        Page page = null;

        if ((null != view.getResponse()) && (view.getResponse() != null))
        {
            PageResponse response = view.getResponse();
            data = response.search;

            if (null != data)
            {
                {
                    if ((index < 0) || (getItemCount() < index))
                        return null;
                }

                int offset = 0;

                for (int i = 0; i < data.sections.size(); i++)
                {
                    section = (Document)data.sections.elementAt(i);

                    if (section != null)
                    {
                        for (int p = 0; p < (section.pages.size()); p++)
                        {
                            page = (Page)section.pages.elementAt(p);

                            if (offset + page.items.size() > index)
                            {
                                break;
                            }
                            else offset += page.items.size();
                        }
                    }
                }

                return page;
            }
        }

        return null;
    }
}
