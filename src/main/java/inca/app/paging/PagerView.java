package inca.app.paging;

import app.ui.widget.Component;
import inca.app.form.model.PageResponse;

/**
 * The view a paged result list (PageListModel) reads from: the current server response, the list
 * widget, the cached row count and the anchor/offset of the page window, and whether more pages
 * can be loaded.
 */
public interface PagerView
{
    /** The response whose pages are shown, or null. */
    public PageResponse getResponse();

    /** The list widget that shows the rows. */
    public Component getList();

    public void setAnchor(int anchor);

    public void setOffset(int offset);

    /** Row count cached by the model; -1 when not computed. */
    public int getCachedCount();

    public void setCachedCount(int count);

    /** True when the server has more results after the loaded pages. */
    public boolean hasMore();

    /** True when further pages may be requested now. */
    public boolean canPage();
}
