/*
 * Callback through which an item reports activation or release to a group.
 */
package app.ui.layout2;

public interface ItemListener {
    void onItemActivated(ListItem item, boolean active);
}
