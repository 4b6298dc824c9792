/*
 * Builds a full-screen pop-up that lists String or ToolkitImage options as toggle buttons under a
 * header with a back button. Options, the starting selection and the listener are stored first,
 * and build then creates the widgets on a CarouselScreen; build can be called again, since it
 * clears the contents. Each option button's command id is its index, and the back button uses
 * optionBaseId. onCommand turns a tap into a new selectedIndex or a back flag and tells the
 * SelectionListener. selectedButton, set through setBackButton, serves as the focus target that
 * linked groups jump to and is shown or hidden together with the group.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.CarouselScreen;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.screen.UiFactory;

import java.util.Vector;

public final class OptionGroup extends Panel implements CommandListener {

    /**
     * Elements must be String or ToolkitImage; an element's index is also its button's command id.
     */
    private Vector options;
    private SelectionListener listener;
    /**
     * Command id of the back button, -1 when built with build(parent). Because option ids start at
     * 0, the default never matches an option.
     */
    private int optionBaseId;
    private int selectedIndex;
    private DirectionalItem selectedButton = null;
    public String backButtonId = "TopBarBackBtn";

    public OptionGroup(Vector options, int selectedIndex,
            SelectionListener listener) {
        setOptions(options, selectedIndex, listener);
    }

    public OptionGroup(SelectionListener listener) {
        // Starts with an empty vector and no selection.
        this(new Vector(), -1, listener);
    }

    public final void setOptions(Vector options, int selectedIndex,
            SelectionListener listener) {
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    public final void build(CarouselScreen parent) {
        build(parent, -1);
    }

    public final void build(CarouselScreen parent, int optionBaseId) {
        this.optionBaseId = optionBaseId;

        setLayout(new BorderLayout());

        // Clears what an earlier build added.
        clearContents();

        setName("MultiOption");

        // Parent title and back button
        Component top =
            parent.createHeaderButton(null, new Command(null, optionBaseId), true,
                false, this, false, backButtonId
                );
        addToLayout("North", top);
        Panel topPanel = (Panel) top;
        int topHeight = top.getSize().getHeight();

        // one toggle button per option
        Panel selectedTitles = new TouchContainer(
                new FlowLayout(FlowLayout.Y_AXIS), true);
            DirectionalItem title = null;
        if (options != null) {
            int size = options.size();
            for (int i = 0; i < size; i++) {
                IconToggleButton button = new IconToggleButton(null, null,
                        new Command(null, i), this, "ButtonGroupButton");

                button.getStyle().setFont(getStyle().getFont());

                if (options.elementAt(i) instanceof String) {
                    button.addItem(2,
                        (String) options.elementAt(i), 1);

                } else if (options.elementAt(i) instanceof ToolkitImage) {
                    button.addImage(2, (ToolkitImage) options.elementAt(i));

                } else {
                    // Any element that is neither a String nor an image aborts the build.
                    throw new IllegalArgumentException(
                        "Not supported element : " + options.elementAt(i).toString());
                }

                button.setIconSelected(i == selectedIndex);
                selectedTitles.addComponent(button);
            }
        }

        // Centres the option box vertically. For example, with display height 800, header 100 and
        // box 400, the gap is 150. Padding index 0 gets 150 and index 2 gets 800-150-400-100 =
        // 150. If the gap is 0 or less, no padding is added.
        UiFactory.getInstance2();
        Component center = UiFactory.wrapCentered(selectedTitles, "ButtonGroupBox");
        Panel centerCon = (Panel) center;
        int centerHeightControl = center.getSize().getHeight();
        int displayHeight = Toolkit.getInstance().getDisplayHeight(getDispatcher());
        int gap = (displayHeight - topHeight - centerHeightControl) / 2;

        if (gap > 0) {
            center.getPadding().setValue(0, gap);
            center.getPadding().setValue(2,
                displayHeight - gap - centerHeightControl - topHeight);
        }

        addToLayout("Center", center);

        // Registers as the parent's pop-up and asks for the parent's full size.
        parent.setPopUp(this);
        this.setPreferredSize(new Dimension(parent.getWidth(), parent.getHeight()));

        this.getStyle().setMargin(0, 0);
        this.getStyle().setMargin(2, 0);
    }

    public final void addOption(Object optionElement) {
        // A null element fails on toString with a NullPointerException.
        if (optionElement instanceof String ||
            optionElement instanceof ToolkitImage) {
            options.addElement(optionElement);
        } else {
            throw new IllegalArgumentException(
                "Not supported element : " + optionElement.toString());
        }
    }

    public final void selectIndex(int index) {
        // Only the upper bound is checked; negative indexes are stored as given.
        if (options.size() <= index) {
            throw new IndexOutOfBoundsException("Selected index ( " + index +
                " ) is bigger then size of the vector elements ( " +
                options.size() + " )");
        }

        selectedIndex = index;
    }

    public final OptionGroup copy(){
        // Copies the elements into a new vector, but the listener and the focus button are shared.
        // The copy has no widgets until build is called.
        Vector copyOfOptions =null;
        if(options!=null) {
            copyOfOptions = new Vector();
            for (int i = 0; i < options.size(); i++) {
                copyOfOptions.addElement(options.elementAt(i));
            }
        }
        OptionGroup copy = new OptionGroup(copyOfOptions,selectedIndex,listener);
        copy.setBackButton(selectedButton);
        return copy;
    }

    public final void setBackButton(DirectionalItem selectedButton) {
        this.selectedButton = selectedButton;
    }

    public final DirectionalItem getBackButton() {
        return selectedButton;
    }

    // Focus order between groups: the button of the group set here is the next (down key) or
    // previous (up key) focus target; a group may name itself to keep the focus.
    private OptionGroup nextFocus = null;
    private OptionGroup previousFocus = null;

    public final void setNextFocus(OptionGroup next) {
        this.nextFocus = next;
    }

    public final void setPreviousFocus(OptionGroup previous) {
        this.previousFocus = previous;
    }

    public final Component nextFocusTarget() {
        // Jumps to the linked group's button when there is one, otherwise falls back to the
        // panel's default order.
        if (nextFocus != null && nextFocus.selectedButton != null) {
            return nextFocus.selectedButton;
        }
        return super.nextFocusTarget();
    }

    public final Component prevFocusTarget() {
        if (previousFocus != null && previousFocus.selectedButton != null) {
            return previousFocus.selectedButton;
        }
        return super.prevFocusTarget();
    }

    public final void onCommand(CommandEvent evt) {
        if (!evt.isConsumed()) {
            boolean backButtonClicked = false;
            // Any id other than optionBaseId is taken as an option index. The back button leaves
            // the selection unchanged and sets the flag instead.
            if (evt.getCommand().getId() != optionBaseId) {
                selectedIndex = evt.getCommand().getId();
            } else {
                backButtonClicked = true;
            }
            if (listener != null) {
                listener.onChanged(this, backButtonClicked);
            }

            // Consumed even when no listener is set.
            evt.consume();
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final Vector getOptions() {
        return options;
    }

    /**
     * Throws for an ToolkitImage option or an index outside the vector, including -1.
     */
    public final String getSelectedOption() {
        return (String) options.elementAt(selectedIndex);
    }

    public final void setVisible(boolean state) {
        super.setVisible(state);
        if (this.selectedButton != null) {
            selectedButton.setVisible(state);
        }
    }
}
