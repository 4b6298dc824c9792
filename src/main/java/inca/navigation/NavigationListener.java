/*
 * Callback interface for back, select by index, home, close and raw key byte events.
 */
package inca.navigation;

public interface NavigationListener {
    void onBack();

    void onSelect(int index);

    void onHome();

    void onClose();

    void onKey(byte key);
}
