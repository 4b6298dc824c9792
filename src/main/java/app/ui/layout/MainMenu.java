package app.ui.layout;

/**
 * Main menu layers container.
 */
public final class MainMenu extends LayersContainer {
    private BaseScreen manager;

    public MainMenu(BaseScreen manager) {
        this.manager = manager;
        setScrollable(false);
    }

    public final void doLayout() {
        // Layer 0 uses the container's own layout. Other layers call the layout manager directly.
        if (currentLayer != 0) {
            // Layers other than the first are laid out by the layout manager directly.
            getLayout().layoutContainer(this);
        } else {
            super.doLayout();
        }
    }

    protected final String[] getPriorityNames() {
        // Priority names are the manager's key labels.
        return manager.getKeyLabels();
    }
}
