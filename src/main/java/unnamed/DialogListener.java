package unnamed;

/**
 * Marks the owner of a dialog shown by ActionTarget.showDialog.
 */
public interface DialogListener {
}
