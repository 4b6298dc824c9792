package app.ui.widget;

/**
 * Told when an input field gains or loses the focus (TextField.addInputListener).
 */
public interface InputListener {
    void onFocusGained(Component field);

    void onFocusLost(Component field);
}
