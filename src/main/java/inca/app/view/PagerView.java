package inca.app.view;

import inca.app.form.model.PageResponse;

/**
 * The screen behind a paged result list (PageListModel): it holds the current response, the
 * list component and the paging state that the model reads and resets.
 */
public interface PagerView {

    PageResponse getResponse();

    Object getList();

    void setAnchor(int anchor);

    void setOffset(int offset);

    int getCachedCount();

    void setCachedCount(int count);

    boolean hasMore();

    boolean canPage();
}
