/*
 * Contract for a selectable data source that reports its type, mode, depth, titles, selections,
 * item changes and visibility.
 */
package unnamed;

public interface Selectable {
    int getType();

    int getMode();

    int getDepth();

    String getTitle();

    String getSubtitle();

    void onSelect(DataItem item);

    void onItemsChanged(DataItem[] items, int count);

    void onRefresh();

    void onShow();

    void onHide();
}
