package app.ui;

import app.lookup.StringTable;
import app.ui.frame.ShadowBorder;
import app.ui.layout.BaseScreen;
import app.ui.layout.PopUpScreen;
import app.ui.layout.ScreenStack;
import app.ui.layout.StackLayout;
import app.ui.widget.Button;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.event.Movable;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.model.ListModel;
import app.ui.widget.model.ItemModel;
import app.ui.widget.model.Listener;
import app.ui.widget.style.ConfigStore;

/**
 * A combo box that shows its items in a pop-up list.
 */
public final class ComboBox
    extends Button
    implements CommandListener, ActionHandler, Movable {

    /** Model holding the combo box items. */
    private ListModel itemModel;

    /** Combobox item renderer */
    private Listener itemRenderer;

    /** Text of the selection; cleared when a selection is taken over. */
    private String selectedText;

    /** The list */
    private ComboListView list;

    /** The selected row index */
    private int selectedIndex;

    /** Set while the pop-up list is open. */
    private boolean selectionPending /* = false */;

    private PopUpScreen popup;

    public ComboBox() {
        // Registers itself, so a press on the button arrives in onAction with this as the source.
        setButtonType(4);
        addListener((CommandListener)this);
        setStyleName("TMComboBox");
    }

    /**
     * A press on the combo opens the pop-up, a list event or a type 1004 command takes over the
     * list selection, and a type 1005 command only closes the pop-up.
     */
    public final void onCommand(CommandEvent e) {

        if (e.getSource() == this) {
           // The model, renderer and list are created on the first press and reused on later ones.
           if (itemModel == null) {
                itemModel = new ItemModel();
            }

            if (list == null) {
                // use default renderer if a source is not set.
                if (itemRenderer == null) {
                    itemRenderer = new ItemRenderer(this);
                    if (list != null) {
                        list.setRendererSource(this.itemRenderer);
                    }
                }

                // make the list
                list = new ComboListView(itemModel);
                list.setMode(1);
                list.setRendererSource(itemRenderer);
                list.setBordered(false);
                list.setCommandListener(this);
                list.setItemSpacing(0);
                list.setScrollbarVisible(false);
                list.setStyleName("TMComboBoxList");
            }

            // Built once; the list is wrapped in a bordered panel, so list.getParent() below is
            // that panel.
            if (popup == null) {
                popup = new PopUpScreen(0, (BaseScreen)getScreen());
                popup.getStyle().setBorder(null);
                popup.getContentPane().setLayout(new StackLayout());

                Panel popupPanel = new Panel(new BorderLayout());
                Component content = popupPanel;
                popupPanel.add("Center", list);
                content.getStyle().setListener(new ShadowBorder(content));
                popup.getContentPane().append(content);
            }

            // OK carries type 1004 and cancel type 1005; see the branches at the end of onAction
            // for what each does.
            Command ok = new Command(StringTable.get(0), 1004);
            Command cancel = new Command(StringTable.get(22), 1005);

            // set location and size
            Component content = list.getParent();
            // Despite its name this is a height: displayItems rows or the preferred height,
            // whichever is smaller, plus the top and bottom margins, e.g. 20 px rows, 5 rows,
            // preferred 300 gives 100 plus margins.
            int width = Math.min(list.getCellSize(true).getHeight() *
                                 ConfigStore.getInstance().getInt("TMComboBoxList",
                    "displayItems"),
                                 list.getPreferredSize().getHeight());
            content.setSize(new Dimension(getWidth(), width +
                                           (content.getStyle().getMargin(0) +
                                           content.getStyle().getMargin(2))));

            Component host = ((BaseScreen)getScreen()).getContentPane().getParent();
            int contentY = getY() + 6;

            // keep the list inside the host area
            int height = width +
                         (content.getStyle().getMargin(0) + content.getStyle().getMargin(2));
            // If the pop-up would extend past the bottom of the host, it moves up so its bottom
            // meets the host's bottom; this check uses the pop-up's own height.
            if ((contentY + height) > (host.getY() + host.getHeight())) {
                contentY = host.getY() + host.getHeight() - height;
            }

            content.setX(getScreenX());
            content.setY(contentY);

            popup.revalidate();
            popup.setLeftCommand(ok);
            popup.setRightCommand(cancel);
            popup.setCommandListener((CommandListener)this);
            // Set before show, so selection changes while browsing leave selectedIndex untouched.
            selectionPending = true;
            popup.show();

        } else if ((e.getSource() == list) ||
                   (1004 == e.getCommand().getId())) {
            // take over the selection of the list
            selectedText = null;
            selectedIndex = itemModel.getSelectedIndex();
            itemModel.setSelectedIndex(selectedIndex);
            Object item = itemModel.getElementAt(itemModel.getSelectedIndex());
            if (item != null) {
                setText(item.toString());
            }

            hidePopup();

        } else if (1005 == e.getCommand().getId()) {
            hidePopup();
        }
    }

    private void hidePopup() {
        ScreenStack.popScreen(true);
        // Once cleared, later selection changes update selectedIndex again.
        selectionPending = false;
    }

    public final void onItemsChanged(final int state, final int index) {
        // Inserts (1) and removals (0) reset the pop-up panel; other states only refresh the text.
        if (list != null && (state == 1 || state == 0)) {
            list.getParent().resetScroll();
        }
        // The button text follows the model's selected item; a null item leaves the text as it
        // was.
        Object item = itemModel.getElementAt(itemModel.getSelectedIndex());
        if (item != null) {
            setText(item.toString());
        }
    }

    public final void onSelectionChanged(final int state, final int index) {
        Object item = itemModel.getElementAt(itemModel.getSelectedIndex());
        if (item != null) {
            setText(item.toString());
        }
        // keep the committed index while the pop-up is open
        if (!selectionPending) {
            selectedIndex = index;
        }
    }

    /**
     * Lets ItemRenderer read the committed index from within the package.
     */
    static int getSelectedIndex(ComboBox comboBox) {
        return comboBox.selectedIndex;
    }

}
