package app.ui.widget;

/**
 * Text input item of a dialog: a text field (the flags of TextValue apply, e.g. 0x10000 hides
 * the typed characters).
 */
public class TextItem extends TextField {
    public TextItem() {
        super("");
        setName("TextItem");
    }
}
