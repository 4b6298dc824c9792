/*
 * Builds a three-button soft-key bar for an options menu screen and turns button presses into menu
 * actions. Each slot pairs a Button with the Command it stands for. Setting a command writes its
 * label and image onto the button, and onCommand maps the pressed button back to that command. The
 * owner handles the close and home commands directly. Any other command is dispatched and, if left
 * unconsumed, passed to the owner's listener. The bar reports zero height while all buttons are
 * empty.
 */
package app.ui.layout;

import app.ui.widget.Button;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.lookup.StringTable;
import app.screen.SkinRenderer;

final class MenuBar extends Panel implements CommandListener {
	private OptionsMenuScreen owner;
	/**
	 * Array slots do not match columns: slot 0 is always the centre column, and slots 1 and 2 fill
	 * the side columns as picked by these two indices.
	 */
	private int primaryIndex = 2;
	private int secondaryIndex = 1;
	private Command closeButton;
	private Command homeButton;
	private boolean dayMode = true;
	Button[] buttons;
	Command[] buttonActions;
	private Style menuStyle;

	public MenuBar(OptionsMenuScreen owner) {
		this.owner = owner;
		setStyleName("TMMenuBar");
		this.menuStyle = ConfigStore.getInstance().getDefaultStyle("Menu");
		ToolkitImage closeImage = SkinRenderer.getInstance().getCloseImages()[2];
		// Close and home share the same label text and differ only by the image; onCommand tells
		// them apart by object identity, not by label.
		this.closeButton = new Command(StringTable
				.getString(20), closeImage);
		this.homeButton = new Command(StringTable
				.getString(20));
		this.buttons = new Button[] { createButton(), createButton(),
				createButton() };
		// By default slot 2 goes on the left and slot 1 on the right. A swapped owner reverses
		// that, and right-to-left reading below reverses it again.
		if (this.owner.isSwapped()) {
			this.primaryIndex = 1;
			this.secondaryIndex = 2;
		}
		setLayout(new GridLayout(1, 3));
		this.buttons[0].setAlignment(Button.CENTER);
		int leftIndex = this.primaryIndex;
		int rightIndex = this.secondaryIndex;
		if (isRightToLeft()) {
			leftIndex = this.secondaryIndex;
			rightIndex = this.primaryIndex;
		}
		addComponent(this.buttons[leftIndex]);
		addComponent(this.buttons[0]);
		addComponent(this.buttons[rightIndex]);
		this.buttons[leftIndex].setAlignment(Button.LEFT);
		this.buttons[rightIndex].setAlignment(Button.RIGHT);
		this.buttonActions = new Command[3];
	}

	public final void onCommand(CommandEvent event) {
		if (event.isConsumed())
			return;
		Button source = (Button) event.getSource();
		int found = 0;
		// The loop stops at the first button matching the event source; a press on a slot with no
		// command does nothing.
		for (int index = 0; (found == 0) && (index < this.buttons.length); index++)
			if (source == this.buttons[index]) {
				if (this.buttonActions[index] == this.closeButton)
					this.owner.onMenuKey(null);
				else if (this.buttonActions[index] == this.homeButton)
					this.owner.switchToMenu(this.owner.optionsCenterMenu);
				else if (this.buttonActions[index] != null) {
					CommandEvent forwardedEvent = new CommandEvent(
							this.buttonActions[index]);
					this.buttonActions[index].dispatch(forwardedEvent);
					// A command that consumes its own event is not passed on to the owner's
					// listener.
					if (!forwardedEvent.isConsumed())
						this.owner.getCommandListener().onCommand(
								forwardedEvent);
				}
				found = 1;
			}
	}

	private Button createButton() {
		Button button = new Button();
		button.addListener(this);
		button.setTouchable(false);
		applyStyle(button);
		return button;
	}

	private void applyStyle(Button button) {
		StringBuffer styleName = new StringBuffer();
		styleName.append("SoftButton").append(
				this.dayMode ? "" : "Night");
		button.setStyleName(styleName.toString());
		if ((button != null) && (button.getBackground() != null)) {
			Style padding = button.getPadding();
			padding.setPadding(0, 0, 0, 0);
			padding.setMargin(0, 0, 0, 0);
		}
	}

	public final Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (((this.buttons[0].getText() == null) || (this.buttons[0].getText()
				.equals("")))
				&& ((this.buttons[1].getText() == null) || (this.buttons[1]
						.getText().equals("")))
				&& ((this.buttons[2].getText() == null) || (this.buttons[2]
						.getText().equals("")))) {
			// With every button text null or empty the bar collapses to zero height, as after
			// setButtonAction with null commands.
			size.setHeight(0);
		}
		return size;
	}

	public final void show() {
		int count = this.owner.optionsMenu.items.size();
		// A single menu item goes straight onto the button, more than one shows the close command
		// instead, and an empty menu clears the slot.
		if (count == 1) {
			Command command = (Command) this.owner.optionsMenu.items
					.firstElement();
			setMiddleAction(command);
		} else if (count > 1)
			setMiddleAction(this.closeButton);
		else
			setMiddleAction(null);
	}

	private void setButtonAction(int index, Command command) {
		this.buttonActions[index] = command;
		String label = "";
		ToolkitImage icon = null;
		if (command != null) {
			label = command.getLabel();
			icon = command.getStyle();
		}
		this.buttons[index].setText(label);
		this.buttons[index].setStyle(icon);
	}

	final void setMiddleAction(Command command) {
		setButtonAction(1, command);
	}

	public final void setLeftAction(Command command) {
		setButtonAction(0, command);
		// A command with an image clears the button's padding and margin, as applyStyle does for
		// buttons with a background.
		if ((command != null) && (command.getStyle() != null)) {
			Style padding = this.buttons[0].getPadding();
			padding.setPadding(0, 0, 0, 0);
			padding.setMargin(0, 0, 0, 0);
		}
	}

	public final void setRightAction(Command command) {
		setButtonAction(2, command);
	}

	public final void refreshStyle() {
		super.refreshStyle();
		// A style that is already set is updated in place, so holders of the same Style object
		// see the new values.
		if (this.menuStyle.isSet())
			this.menuStyle.copyFrom(ConfigStore.getInstance().getDefaultStyle(
					"Menu"));
		else
			this.menuStyle = ConfigStore.getInstance()
					.getDefaultStyle("Menu");
		// Each button's padding is replaced with a copy of the bar's own padding style.
		for (int i = 0; i < this.buttons.length; i++)
			this.buttons[i].getPadding().copyFrom(getPadding());
		invalidate();
	}

	public final void setDayMode(boolean dayMode) {
		// Restyling happens only on an actual change of mode; each button then gets the SoftButton
		// or SoftButtonNight style.
		if (this.dayMode != dayMode) {
			this.dayMode = dayMode;
			for (int i = 0; i < this.buttons.length; i++)
				applyStyle(this.buttons[i]);
		}
	}

}
