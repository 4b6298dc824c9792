package inca.app.gui.common.validation;

/**
 * Told when entered credentials were accepted, so the sign-in can go on to its next step.
 */
public interface ValidationListener
{
    public void onValidated();
}
