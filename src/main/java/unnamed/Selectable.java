package unnamed;

public interface Selectable {
    int getSelected();

    int getCount();

    int getDepth();

    String getTitle();

    String getSubtitle();

    void onSelect(DataItem item);

    void setItems(DataItem[] items, int count);

    void onRefresh();

    void confirm();

    void onCancel();
}
