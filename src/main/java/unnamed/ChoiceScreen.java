/*
 * Shows the stored query history as a list; picking an entry hands that string to the owning route
 * details screen and goes back. open must run before populate, because open stores the owner that
 * onLabelChosen later writes to.
 */
package unnamed;

final class ChoiceScreen extends BaseScreen
{
	private RouteDetailsScreen owner;
	private String[] labels;
	private final RouteDetailsScreen parent;
	
	ChoiceScreen(RouteDetailsScreen parent)
	{
		super(2001, null, 1);
		this.parent = parent;
	}

    protected final void onLabelChosen(ListItem item)
    {
        // item.index is the row position given in populate, so it indexes labels directly.
        String item2 = this.labels[item.index];
        owner.setRouteDescription(item2);
        super.onBackPressed();
    }

    public final void onReturn()
    {
        super.clearItems();
    }
    
    static void open(ChoiceScreen screen, RouteDetailsScreen owner) {
        screen.setupLayout();
        screen.resetScreen();
        screen.runCommand(285);
        screen.owner = owner;
        screen.addCommand(5);
    }

    static void populate(ChoiceScreen self)
    {
        self.labels = HistoryStore.getQueryHistory();
        self.setTitle(Strings.get(174), -1);
        if(self.labels != null)
        {
            ListItem[] items = new ListItem[self.labels.length];
            for(int i = 0; i < self.labels.length; ++i)
            {
                items[i] = new ListItem(self, i, null, self.labels[i], 1);
            }
            self.setItems(items);
        }
        self.screenManager.show(self);
    }
}
