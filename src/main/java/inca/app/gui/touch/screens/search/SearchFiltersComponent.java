/*
 * A modal search-filter popup that builds its form from a model item chosen by mode. Mode 1 turns
 * a ChoiceItem into a column of labelled text fields and checkboxes, and mode 3 turns a
 * ResourceItem into either checkboxes or one button per option. The constructor builds
 * filterContent and then stacks a back button over it, and getContent later sizes and centres that
 * content using static configuration values. onCommand routes button commands to the SearchScreen
 * and usually closes the popup. buildResult reads the shared widget state (inputs, checkBoxes,
 * selectedIndex) back into a model wrapped in an ItemLink.
 */
package inca.app.gui.touch.screens.search;

import app.core.io.Filter;
import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.input.PointerListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.layout.BaseScreen;
import app.ui.layout.StackLayout;
import app.ui.layout2.DirectionalItem;
import app.ui.list.widget.ToggleItem;
import app.ui.TextArea;
import app.ui.ModeTextField;
import app.screen.UiFactory;
import ui.touch.TouchContainer;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.Localizer;
import inca.app.form.model.Choice;
import inca.app.form.model.ChoiceItem;
import inca.app.form.model.ContainerItem;
import inca.app.form.model.Item;
import inca.app.form.model.ItemLink;
import inca.app.form.model.ItemOption;
import inca.app.form.model.ListItem;
import inca.app.form.model.ResourceItem;
import inca.app.form.model.SharedElement;
import inca.app.gui.paging.PageException;

import java.util.Hashtable;
import java.util.Vector;

public final class SearchFiltersComponent extends Panel implements Filter, PointerListener, CommandListener, ActionHandler {

    /**
     * 1 selects the ChoiceItem form and 3 the ResourceItem form; any other value leaves the panel
     * without content.
     */
    private int mode;
    private ListItem searchParams = null;
    /**
     * Mode 1 only: one component per choice, added in choice order, so index i always matches
     * choices.elementAt(i) in validateInputs and buildResult.
     */
    private Vector inputs = new Vector();
    private Panel filterContent;
    private Panel panel;
    private Item model;
    private DirectionalItem multiSelectButton;
    /**
     * Mode 3 with multiple selection only: checkboxes keyed by each option's messageKey.
     */
    private Hashtable checkBoxes;
    /**
     * Index of the option button last pressed, derived from its command id minus 1040.
     */
    private int selectedIndex;
    private SearchScreen screenContext;
    private DirectionalItem closeButton;
    
    /**
     * baseScreen must be a SearchScreen or the cast throws. A null model returns before
     * buildLayout runs, so panel and filterContent stay null and getContent returns null.
     */
    public SearchFiltersComponent(int mode, Item model, BaseScreen baseScreen) {
        super();
        this.mode = mode;
        this.model = model;
        this.screenContext = (SearchScreen) baseScreen;
        setLayout(new BorderLayout());
        switch (this.mode) {
            case 1: {
                if (this.model == null) {
                    return;
                }
                ChoiceItem multiOption = (ChoiceItem) this.model;
                this.filterContent = buildMultiSelectPanel(multiOption);
                buildLayout();
                break;
            }
            case 3: {
                if (this.model == null) {
                    return;
                }
                ResourceItem multiSelect = (ResourceItem) this.model;

                if (multiSelect.enabled) {
                    // Id 1234 is handled in onCommand together with 2345: the inputs are
                    // validated, then the command is forwarded and the popup is closed.
                    this.multiSelectButton = new DirectionalItem(new Command(StringTable.get(7), 1234), this, "MultiSelectionButton");
                    this.multiSelectButton.addItem(2, StringTable.get(7), 1);
                }
                
                Panel panel = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
                panel.setWidth(itemWidth);
                panel.setWidth(itemWidth);
                
                // enabled means several options may be picked, so checkboxes are shown. Otherwise
                // each option is a button that picks one option and closes the popup at once.
                if (multiSelect.enabled) {
                    addCheckBoxes(panel, multiSelect);
                } else {
                    addOptionButtons(panel, multiSelect);
                }
                                
                Panel temp = new Panel();
                temp.setLayout(new BorderLayout());
                temp.addToCenter("Center", UiFactory.getInstance2().wrapCentered(panel, "ButtonGroupBox"));
                
                if (multiSelectButton != null) {
                    temp.addToCenter("South", multiSelectButton);
                }

                this.filterContent = temp;
                buildLayout();
                break;
            }
        }
    }

    /**
     * Only mode 1 is checked. Every selected choice whose kind is not 2 (the kinds that get a text
     * field) must have non-blank text. The first empty one raises an alert naming its localized
     * option and returns false. Kind 2 choices are checkboxes and are never checked.
     */
    public final boolean validateInputs() {
        if (1 == this.mode) {
            String message;
            ChoiceItem multiOptionModel = (ChoiceItem) this.model;
            Localizer localizer = AppConfigProvider.getInstance().getLocalizer();
            for (int i = 0; i < multiOptionModel.choices.size(); i++) {
                Choice opt = (Choice) multiOptionModel.choices.elementAt(i);
                if (opt.selected && opt.kind != 2) {
                    ModeTextField inputMT = (ModeTextField) this.inputs.elementAt(i);
                    String text = inputMT.getText();
                    // Text made only of spaces trims to length 0 and is rejected the same way as
                    // null.
                    if (text == null || 0 >= text.trim().length()) {
                        String optionText = opt.option;
                        if (localizer != null) {
                            optionText = localizer.localize(optionText);
                        }
                        message = StringTable.get(559, "<searchTextEditOption>", optionText);
                        PolarisApp.showAlert(message);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The popup is widened to the full screen width after the inherited margins have been applied.
     */
    protected final void applyMargins() {
        super.applyMargins();
        setWidth(screenContext.getWidth());
    }

    public final void onCommand(CommandEvent e) {
        if (e == null) {
            return;
        }
        Command command = e.getCommand();
        int id = command.getId();

        if (3 == mode) {
            ResourceItem multiSelect = (ResourceItem) this.model;

            // option buttons carry ids from 1040 upwards, one per option
            if ((id >= 1040) && (id <= (1040 + multiSelect.options.size()))) {
                selectedIndex = command.getId() - 1040;
                // The command goes to the screen before the popup closes. It is consumed here, so
                // the switch below never sees it.
                screenContext.onAction(command);
                screenContext.closePopup();
                e.consume();
                return;
            }
        }
        
        // Stays null unless the model is a ContainerItem. Ids 1031 and 1032 read element 1 of its
        // primary or secondary list and wrap that element's group in a PageException command.
        ContainerItem searchList = this.model instanceof ContainerItem ? (ContainerItem) this.model : null;
        switch (id) {
            case 1031: {
                Command action = new PageException(((SharedElement) searchList.primary.elementAt(1)).group);
                this.screenContext.onAction(action);
                break;
            }
            case 1032: {
                System.out.println("should send search(skip)");
                Command action = new PageException(((SharedElement) searchList.secondary.elementAt(1)).group);
                this.screenContext.onAction(action);
                break;
            }
            case 1033:
                System.out.println("should close popup");
                this.screenContext.closePopup();
                break;
            // If validation fails the popup stays open, so the alert from validateInputs can be
            // acted on.
            case 1234:
            case 2345:
                if (validateInputs()) {
                    screenContext.onAction(command);
                    screenContext.closePopup();
                }
                break;
        }
        // Consumed for every id, including ids no case handles.
        e.consume();
    }

    /**
     * Reuses an existing confirm button or creates one with id 2345. Each choice adds either a
     * read-only label plus a text field, or a checkbox for kind 2. Every component is appended to
     * inputs in choice order.
     */
    private Panel buildMultiSelectPanel(ChoiceItem multiOptionModel) {
        if (null == multiSelectButton) {
            this.multiSelectButton = new DirectionalItem(new Command(StringTable.get(7), 2345), this, "MultiSelectionButton");
            this.multiSelectButton.addItem(2, StringTable.get(7), 1);
            this.multiSelectButton.setVisible(true);
        }
        this.multiSelectButton = this.multiSelectButton;

        Panel contPan = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        contPan.setWidth(itemWidth);

        Panel mainPanel = new Panel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setWidth(itemWidth);

        Localizer localizer = AppConfigProvider.getInstance().getLocalizer();
        int length = multiOptionModel.choices.size();
        String text;

        for (int i = 0; i < length; i++) {
            Panel p = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            p.setWidth(itemWidth);
            text = ((Choice) multiOptionModel.choices.elementAt(i)).option;
            if (localizer != null) {
                text = localizer.localize(text);
            }

            // For these kinds the localized extra value serves as the field's hint. It is set only
            // when it is non-empty.
            if (((Choice) multiOptionModel.choices.elementAt(i)).kind != 2) {
                TextArea label = new TextArea();
                label.setName("SearchPopUpScreenTextInputTip");
                label.setWidth(itemWidth);
                label.setMaxLines(2);
                label.setAutoGrow(true);
                label.setText(text);
                label.setEditable(false);
                p.addComponent(label);

                String prompt = ((Choice) multiOptionModel.choices.elementAt(i)).extra;
                if (localizer != null && prompt != null) {
                    prompt = localizer.localize(prompt);
                }
                
                ModeTextField inp = new ModeTextField();
                inp.resetCursor(true);
                inp.relayout();
                inp.setName("SearchPopUpScreenTextInput");
                inp.setFocusEnabled(true);

                if ((prompt != null) && (prompt.length() > 0)) {
                    inp.setHint(prompt);
                }
                
                // The field's preferred width is reduced by padding sides 1 and 3 so that field
                // plus padding fits itemWidth. For example, itemWidth 300 with 8 and 8 gives 284.
                Style insets = inp.getPadding();
                int paddingSize = insets.getSide(1) + insets.getSide(3);
                
                Dimension prefferedSize = inp.getPreferredSize();
                prefferedSize.setWidth(itemWidth - paddingSize);
                inp.setPreferredSize(prefferedSize);

                this.inputs.addElement(inp);
                p.addComponent(inp);
            } else {
                // The box starts checked when extra equals "true" in any letter case. A null extra
                // or any other value starts unchecked.
                ToggleItem checkBox = createCheckBox(text, "true".equalsIgnoreCase(((Choice) multiOptionModel.choices.elementAt(i)).extra));
                p.addComponent(checkBox);
                this.inputs.addElement(checkBox);
            }
            p.setName("SearchPopUpScreenTextInputCont");
            contPan.addComponent(p);

        }

        UiFactory.getInstance2();
        mainPanel.addToCenter("Center", UiFactory.wrapCentered(contPan, "SearchPopUpScreenMultiOptionCont"));
        Panel temp = new Panel();
        temp.setLayout(new BorderLayout());
        temp.addToCenter("Center", mainPanel);
        // The confirm button sits below the centred choices.
        temp.addToCenter("South", this.multiSelectButton);
        
        return temp;
    }

    /**
     * Requires filterContent to be set already. StackLayout layers the back button, pinned at
     * (0,0), with the filter content. The back button uses id 1033, which onCommand handles by
     * closing the popup.
     */
    private void buildLayout() {
        panel = new Panel(new StackLayout());
        panel.setName("SearchPopUpScreen");
        
        closeButton = UiFactory.getInstance2().createBackButton(1033, screenContext, true);
        closeButton.setX(0);
        closeButton.setY(0);
        panel.addComponent(closeButton);
        panel.addComponent(filterContent);
        
        addToCenter("Center", panel);
        relayout();
    }

    /**
     * Boxes start from each option's selected flag. If two options share a messageKey, the later
     * box replaces the earlier one in the map, and buildResult then reads that one box for both
     * options.
     */
    private void addCheckBoxes(Panel panel, ResourceItem multiSelect) {
        Object inputLabel = null;

        int length = multiSelect.options.size();
        Localizer localizer = AppConfigProvider.getInstance().getLocalizer();
        
        checkBoxes = new Hashtable(length);
        
        for (int i = 0; i < length; i++) {
            ItemOption mso = ((ItemOption) multiSelect.options.elementAt(i));
            inputLabel = mso.label;
            if (localizer != null) {
                inputLabel = localizer.localize(mso.label);
            }
            ToggleItem cb = createCheckBox((String) inputLabel, mso.selected);
            cb.setMinWidth(itemWidth);
            checkBoxes.put(mso.messageKey, cb);
            panel.addComponent(cb);
        }
    }
    
    /**
     * Reports the whole screen size. Together with contains returning true, this makes the popup
     * cover the screen.
     */
    public final Dimension getSize() {
        return new Dimension(screenContext.getWidth(), screenContext.getHeight());
    }

    /**
     * Each button's command id is 1040 plus the option index, so the option at index 2 gets id
     * 1042. onCommand reverses this to find selectedIndex.
     */
    private void addOptionButtons(Panel panel, ResourceItem multiSelect) {
        Object inputLabel = null;
        
        Localizer localizer = AppConfigProvider.getInstance().getLocalizer();
        int length = multiSelect.options.size();
        for (int i = 0; i < length; i++) {
            ItemOption mso = ((ItemOption) multiSelect.options.elementAt(i));
            inputLabel = mso.label;
            if (localizer != null) {
                inputLabel = localizer.localize(mso.label);
            }
            DirectionalItem button = new DirectionalItem(new PageException((String) inputLabel, i + 1040), this, "MultiOptionBtnFilterSelection");
            button.addSizedItem(2, (String) inputLabel, 1, 1);
            button.setMinWidth(itemWidth);
            panel.addComponent(button);
        }
    }

               
    /**
     * The label goes into a sized text item and the initial checked state is applied before the
     * box is returned.
     */
    private static ToggleItem createCheckBox(String label, boolean selected) {
        ToggleItem simpleCheckBox = new ToggleItem("SearchPopUpScreenCheckBox", 3);
        simpleCheckBox.addSizedItem(2, label, 1, 1);
        simpleCheckBox.setChecked(selected);
        return simpleCheckBox;
    }

    /**
     * Clamps the content height to the orientation's maximum, centres it vertically (never above
     * the top margin) and centres it horizontally. Example: height 800, preferred 500, maximum 600
     * gives size 500 and posY max(150, topMargin). Width 480 with itemWidth 400 gives x 40.
     */
    public final Panel getContent() {
        boolean isPortrait = screenContext.isPortrait();
        int width = screenContext.getWidth();
        int height = screenContext.getHeight();
        int y;
        int posY;

        if (null != multiSelectButton) {
            y = (isPortrait) ? buttonTopMarginPortrait : buttonMarginLandscape;
            // Applies the orientation-specific margin to side 2 of the confirm button's padding.
            multiSelectButton.getPadding().setMargin(2, y);
        }

        if (null != this.filterContent) {
            int maxSize = isPortrait ? maxSizePortrait : maxSizeLandscape;
            int size;

            size = Math.min(maxSize, filterContent.getPreferredSize().getHeight());
            this.filterContent.setHeight(size);
            this.filterContent.setWidth(itemWidth);
            y = isPortrait ? topMarginPortrait : topMarginLandscape;
            posY = Math.max((height - size) / 2, y);
            // y is reused here to hold the horizontal offset.
            y = (width - itemWidth) / 2;

            this.filterContent.setX(y);
            this.filterContent.setY(posY);
            this.filterContent.relayout();
        }
        
        return filterContent;
    }

    /**
     * These sizes are read once, when the class loads, from the SearchFiltersComponent
     * configuration group, and are shared by every instance.
     */
    private static int itemWidth;
    private static int topMarginPortrait;
    private static int topMarginLandscape;
    private static int buttonTopMarginPortrait;
    private static int buttonMarginLandscape;
    private static int maxSizePortrait;
    private static int maxSizeLandscape;
    
    static {
        ConfigStore config = ConfigStore.getInstance();
        itemWidth = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_COMPONENT_WIDTH");
        topMarginPortrait = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_TOP_MARGIN_PORTRAIT");
        topMarginLandscape = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_TOP_MARGIN_LANDSCAPE");
        buttonTopMarginPortrait = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_BOTTUN_TOP_MARGIN_PORTRAIT");
        buttonMarginLandscape = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_BOTTUN_MARGIN_LANDSCAPE");
        maxSizePortrait = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_MAX_SIZE_PORTRAIT");
        maxSizeLandscape = config.getInt("SearchFiltersComponent", "SEARCH_FILTERS_MAX_SIZE_LANDSCAPE");
    }
    
    /**
     * Data-changed callback of ActionHandler. The tree never registers this component with a
     * model, and its content is rebuilt explicitly, so there is nothing to update here.
     */
    public final void onItemsChanged(int type, int index) {
    }

    public final void onPointerPressed(int x, int y) {
    }
    
    /**
     * Every point counts as inside, so all pointer events reach this popup, including taps outside
     * its visible content.
     */
    public final boolean contains(int x, int y) {
        return true;
    }
    
    /**
     * Real bounds come from the superclass. A point outside them returns this popup itself, not a
     * child.
     */
    public final Component findChildAt(int x, int y) {
        if (super.contains(x, y)) {
            return super.findChildAt(x, y);
        }
        return this;
    }

    public final boolean isModal() {
        return true;
    }

    /**
     * A release outside the real bounds closes the popup. The event is still passed to the
     * superclass afterwards.
     */
    public final void onPointerReleased(int x, int y) {
        if (!super.contains(x, y)) {
            this.screenContext.closePopup();
        }
        super.onPointerReleased(x, y);
    }
    
    /**
     * Returns false for every key.
     */
    public final boolean isAccepted(int key) {
        return false;
    }

    /**
     * Mode 3 updates the original model in place and wraps it. Mode 1 copies the ChoiceItem and
     * writes each input's value into the copy's matching choice extra. Any other mode returns
     * null.
     */
    public final ItemLink buildResult(Command command) {
        ItemLink result;
        switch (mode) {
            case 3: {
                ResourceItem multiSelect = (ResourceItem) model;
                // For single selection, every option is cleared and then only the button picked in
                // onCommand is marked selected.
                if (!multiSelect.enabled) {
                    if (3 == mode) {
                        for (int i = 0; i < multiSelect.options.size(); i++) {
                            multiSelect.setOptionSelected(i, false);
                        }
                        multiSelect.setOptionSelected(selectedIndex, true);
                    }
                } else {
                    int size = multiSelect.options.size();
                    for (int i = 0; i < size; i++) {
                        ItemOption mso = (ItemOption) multiSelect.options.elementAt(i);
                        ToggleItem cb = (ToggleItem) checkBoxes.get(mso.messageKey);
                        // Options whose messageKey has no box in the map keep their previous
                        // selected flag.
                        if (null != cb) {
                            mso.selected = cb.isSelected();
                        }
                    }
                }
                return new ItemLink(model);
            }
            case 1: {
                ChoiceItem chi = (ChoiceItem) this.model;
                ChoiceItem multiOptionModel = new ChoiceItem(chi);

                for (int i = 0; i < inputs.size(); i++) {
                    Component temp = (Component) inputs.elementAt(i);
                    Choice opt = (Choice) multiOptionModel.choices.elementAt(i);
                    String text;

                    // Text fields contribute their text and checkboxes contribute "true" or
                    // "false". Components of any other type leave that choice's extra unchanged.
                    if (temp instanceof ModeTextField) {
                        ModeTextField inputMT = (ModeTextField) inputs.elementAt(i);
                        text = inputMT.getText();
                    } else {
                        if (temp instanceof ToggleItem) {
                            ToggleItem inputTB = (ToggleItem) inputs.elementAt(i);
                            text = inputTB.isSelected() ? "true" : "false";
                        } else {
                            continue;
                        }
                    }

                    opt.extra = text;
                }
                result = new ItemLink(multiOptionModel);
                break;
            }
            default:
                return null;
        }
        
        return result;
    }
}
