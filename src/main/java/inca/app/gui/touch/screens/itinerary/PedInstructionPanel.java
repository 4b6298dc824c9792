/*
 * Shows the current walking instruction in a two-line text area inside a central button, between
 * previous and next buttons. All three buttons take their style names from one of two sets,
 * regular or manual, chosen by applyTextSet. setInstruction measures the text and gives the
 * central button a default, continued or expanded style name; tapping that button toggles
 * expansion when the text overflows. The previous and next buttons move the screen's route
 * controller back or forward.
 */
package inca.app.gui.touch.screens.itinerary;

import app.ui.layout2.DirectionalItem;
import app.ui.TextArea;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;

/**
 * Shows detailed instruction. It can be expanded while the user is walking.
 * Also displays buttons for browsing the instructions.
 *
 */
public final class PedInstructionPanel extends Panel implements CommandListener {
    private PedNavScreen screen;
    /** Textarea with the current instruction. */
    private TextArea instructionLabel;
    private DirectionalItem instructionButton;
    /** Button for the previous instruction. */
    private DirectionalItem prevButton;
    /** Button for the next instruction. */
    private DirectionalItem nextButton;
    /** Indicates that there is more text under the label. */
    private boolean hasMoreText;
    /** If the text is expanded while user is walking. */
    private boolean expanded;
    /** Defines if the manual or the regular style names from app
     * properties are used.*/
    private boolean manualMode;
    /** Identifier from app properties for the default button. */
    private String defaultText;
    /** Identifier from app properties for the button when the expand
     * button is visible. */
    private String contText;
    /** Identifier from app properties for the button when the text is fully
     * expanded. */
    private String expText;
    /** Identifier from app properties for the previous button. */
    private String prevText;
    /** Identifier from app properties for the next button. */
    private String nextText;

    public PedInstructionPanel(final PedNavScreen s) {
        this.screen = s;
        hasMoreText = false;
        expanded = false;
        manualMode = false;

        setCyclic(false);
        setLayout(new BorderLayout());

        // Runs before any button exists, so its null checks skip renaming and setInstruction on
        // this first call.
        applyTextSet(false);

        prevButton = new DirectionalItem(new Command(null, 100085),
                this, prevText);
        prevButton.addNamedItem(2);
        nextButton = new DirectionalItem(new Command(null, 100086),
                this, nextText);
        nextButton.addNamedItem(2);

        instructionLabel = new TextArea();
        instructionLabel.setFocusEnabled(false);
        instructionLabel.setLines(2);
        instructionButton = new DirectionalItem(new Command(null,
                100087), this, defaultText);
        instructionButton.addComponent(2, instructionLabel);

        addToCenter("West", prevButton);
        addToCenter("East", nextButton);
        addToCenter("Center", instructionButton);

        // Takes its first orientation style name from the screen's current size.
        updateOrientation(s.getWidth(), s.getHeight());
    }

    public void updateOrientation(int newWidth, int newHeight) {
        // Portrait only when width is less than height; a square screen gets the landscape name.
        String orientation = (newWidth < newHeight) ?
                "PedInstructionP" : "PedInstructionL";
        setName(orientation);
    }

    /**
     * Does nothing on an unchanged mode; otherwise swaps the name set before storing the mode.
     */
    public void setManualMode(boolean mode) {
        if (manualMode != mode) {
            applyTextSet(mode);
            manualMode = mode;
        }
    }

    public void setPrevVisible(boolean visible) {
        prevButton.setVisible(visible);
    }

    public void setNextVisible(boolean visible) {
        nextButton.setVisible(visible);
    }

    public void setInstruction(String msg, boolean updateScreen) {
        // With updateScreen true the text collapses and the button returns to the default name
        // before measuring.
        if (updateScreen) {
            expanded = false;
            instructionButton.setName(defaultText);
        }
        clearComponents();
        instructionLabel.setVisibleRows(2);
        instructionLabel.setAutoGrow(expanded);
        instructionLabel.setText(msg);
        // Text counts as overflowing when the buffer wrapped or the preferred height value exceeds
        // 2.
        int rows = instructionLabel.getPreferredHeight();
        hasMoreText = instructionLabel.getBuffer().wrapped || rows > 2;
        // Expanded with more than 2 picks the expanded name, expanded otherwise the default;
        // collapsed picks the continued name when text overflows, else the default.
        String state = defaultText;
        if (expanded) {
            if (rows > 2) {
                state = expText;
            }
        } else if (hasMoreText) {
            state = contText;
        }
        // Renames, relayouts and refreshes the screen only when the chosen name is not the object
        // getName() returns.
        if (state != getName()) {
            instructionButton.setName(state);
            updateLayout(true);
            screen.refresh();
        }
    }

    /** {@inheritDoc} */
    protected final void updateLayout(boolean v) {
        // The screen's instruction layer is updated before this panel's own layout.
        screen.updateComponent(screen.instructionLayer);
        super.updateLayout(v);
    }

    /**
     * Only an expanded instruction is affected; it is collapsed and remeasured.
     */
    public void onExpand() {
        if (expanded) {
            setInstruction(instructionLabel.getText(), true);
        }
    }

    /** {@inheritDoc} */
    protected final Dimension calcPreferredSize() {
        // Height is the text area's preferred height, its top and bottom padding and the panel's
        // top and bottom margins, so 40, 4, 4, 2 and 2 give 52; width is the screen's.
        TextArea area = instructionLabel;
        int h = area.getPreferredSize().getHeight()
                + instructionLabel.getMargins().getPadding(0)
                + instructionLabel.getMargins().getPadding(2)
                + getMargins().getMargin(0)
                + getMargins().getMargin(2);
        return new Dimension(screen.getWidth(), h);
    }

    public void onCommand(CommandEvent event) {
        if (event.isConsumed()) {
            return;
        }
        // Layout flags are set for every unconsumed command, whatever its id.
        screen.setLayoutFlags(true, true);
        switch (event.getCommand().getId()) {
            // Previous and next move the route controller back or forward and return.
            case 100085:
                screen.routeController.move(false);
                return;
            case 100086:
                screen.routeController.move(true);
                return;
            case 100087:
                // Toggles only when text overflows; false keeps the new expanded state through
                // setInstruction.
                if (hasMoreText) {
                    expanded = !expanded;
                    setInstruction(instructionLabel.getText(), false);
                }
                break;
            default:
                break;
        }
    }

    private void applyTextSet(boolean manual) {
        if (manual) {
            defaultText = "PedInstructionBtnManual";
            contText = "PedInstructionBtnContManual";
            expText = "PedInstructionBtnExpManual";
            prevText = "PedInstructionPrevBtnManual";
            nextText = "PedInstructionNextBtnManual";
        } else {
            defaultText = "PedInstructionBtn";
            contText = "PedInstructionBtnCont";
            expText = "PedInstructionBtnExp";
            prevText = "PedInstructionPrevBtn";
            nextText = "PedInstructionNextBtn";
        }

        // Renaming and remeasuring are skipped until the constructor has made the buttons.
        if (prevButton != null) {
            prevButton.setName(prevText);
        }
        if (nextButton != null) {
            nextButton.setName(nextText);
        }
        if (instructionButton != null) {
            setInstruction(instructionLabel.getText(), false);
        }
    }

    /** {@inheritDoc} */
    public void setWidth(int w) {
        int oldW = getWidth();
        super.setWidth(w);
        // A real width change resets the label's width to 0 and remeasures with updateScreen true,
        // which collapses any expanded text.
        if (oldW != w) {
            instructionLabel.setWidth(0);
            setInstruction(instructionLabel.getText(), true);
        }
    }
}
