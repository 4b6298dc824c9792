package app.ui.widget.action;

/**
 * An animated change from one component to another when one replaces the other in a container
 * (Panel.addContentLayout). A null transition replaces at once.
 */
public interface Transition {
}
