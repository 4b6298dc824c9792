package inca.app.gui.touch.screens.cameraReport;

/**
 * Interface for handling option selection changes.
 */
public interface SelectionListener {
    /**
     * This method is called when an option selection changes.
     *
     * groupComp is the group whose selection changed
     * backButtonClick indicates whether the back button was pressed
     */
    public void onChanged(OptionGroup groupComp, boolean backButtonClick);
}
