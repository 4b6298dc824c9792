/*
 * A screen that dials a phone number. buildLayout adds an input field and a row, plus one menu
 * command; both must exist before update or handleCommand runs. update copies the navigation
 * controller's phoneNumber into the field. The command, or a list event of kind 1, passes the
 * field's text to callNumber.
 */
package unnamed;

public final class CallNumberScreen extends BaseScreen
{
	private InputItem list;
	private FormRow listWidget;
	private MenuItem titleItem;
	private NavController screen = null;

	public CallNumberScreen(int id, ScreenContext canvas)
	{
		super(id, Strings.getString(168), 2);
		// A context that is not a NavController fails this cast with a ClassCastException.
		this.screen = (NavController) canvas;
		this.index = 0;
		this.style = 0;
	}

	public final void buildLayout()
	{
		super.buildLayout();
		super.layout();
		this.list = new InputItem(this, 0, -1);
		this.list.setText(Strings.getLabel(201), 0);
		this.list.setBounds(1, 0, 0, 0);
		this.list.inputMode = 12;
		this.listWidget = new FormRow(this, 1);
		this.listWidget.setBounds(1, 0, 0, 0);
		this.listWidget.setItem(366, 1, -1);
		// A quarter of the screen width; for example, a width of 240 gives 60.
		this.listWidget.setItem(this.width >> 2, -1);
		addItem(this.list);
		addItem(this.listWidget);
		setStyle(5);
		this.titleItem = new MenuItem((short) 366);
		addCommand(this.titleItem);
	}

	public final void update()
	{
		super.update();
		this.list.setText(this.screen.phoneNumber);
	}

	public final void handleCommand(MenuItem command)
	{
		// This is an identity check, so only the MenuItem built in buildLayout dials; every other
		// command goes to the superclass.
		if (command == this.titleItem)
		{
			this.screen.callNumber(this.list.text);
			return;
		}
		super.handleCommand(command);
	}

	protected final void handleEvent(ListItem entry)
	{
		// Only kind 1 dials; other kinds are ignored and are not passed on.
		switch (entry.kind)
		{
		case 1:
			this.screen.callNumber(this.list.text);
			break;
		}
	}
}
