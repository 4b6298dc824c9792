package unnamed;

/**
 * A handler that gets the answer of a text or place request (ItemForm, LocationShare): the chosen
 * place, or a text (an entered text or a message to show).
 */
public interface TextCallback {

    void setItem(DataItem item);

    void setText(String text);
}
