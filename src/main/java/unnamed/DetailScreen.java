/*
 * Shows one text at a time from the NavController's queue, laid out to the screen width and
 * centred vertically when it is short. Each advance (accepts, a menu command or key 2) loads the
 * next queue item, restarts the timer with context.extra and redoes the layout. When no further
 * text loads, the screen goes back, or with totalCount -1 on key 2 the context is finished. start
 * sets the title, first text, timer and buttons, and release cancels the timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DetailScreen extends ScrollableList implements ItemFilter {

	private MenuItem closeCommand;
	private ScreenTimer loader;
	private NavController context;
	private TextLayout textBox;
	private TextFont palette;

	public DetailScreen(ScreenContext controller) {
		super(2, AppSettings.serverName);
		this.palette = AppSettings.quinaryIcon;
		this.context = (NavController) controller;
		this.textBox = new TextLayout();
	}

	public final void init() {
		super.init();
		this.closeCommand = new MenuItem((short) 352, -1);
	}

	public final void start() {
		super.setTitle(this.context.streetName, -1);
		this.loadText();
		if (this.context.extra > 0) {
			// The timer is started only when extra is positive; a null loader is what release
			// cancels otherwise.
			this.loader = Scheduler.schedule(null, this, this.context.extra);
		}
		this.started = true;
		this.setupHeader();

		// The close command of an earlier showing goes first (start runs at each showing).
		this.clearButtons();
		// totalCount picks the buttons: -1 gives mode -1, 1 gives mode 7 plus the close command,
		// and any other count gives mode 7 alone.
		if (this.context.totalCount == -1) {
			this.setMode(-1);
		} else if (this.context.totalCount == 1) {
			this.setMode(7);
			this.addCommand(this.closeCommand);
		} else {
			this.setMode(7);
		}
	}

	private boolean loadText() {
		String text = this.context.nextQueueItem();
		if (text != "") {
			this.textBox.setText(text);
			// The lines leave 18 and 12 pixels of margin, so on a 240-pixel screen the text gets 210.
			TextUtil.layoutText(this.textBox, this.palette, 500,
					this.width - 18 - 12);
			return true;
		} else {
			return false;
		}
	}

	protected final void paintContent(Graphics g) {
		int top = 0;
		if (super.beginPaint(g) && this.textBox.rewind()) {
			int textHeight;
			// center the text vertically when it fits
			if ((textHeight = (this.textBox.charCount + 2) * this.palette.lineHeight) < this.getVisibleHeight()) {
				top = (this.getVisibleHeight() - textHeight) / 2;
			}

			g.setColor(this.textColor);
			top = drawRows(this.textBox, this.palette, 6, top, this.palette.lineHeight, true);
		}

		super.paintItems(g, top);
	}

	public final boolean accepts(int value) {
		if (this.loadText()) {
			this.loader = Scheduler.schedule(null, this, this.context.extra);
			this.updateLayout();
		} else {
			this.screenManager.back(true);
		}

		// Always returns false, after either loading the next text or going back.
		return false;
	}

	public final void release() {
		Scheduler.cancel(this.loader);
		this.loader = null;
	}

	public final void onCommand(MenuItem command) {
		if (this.loadText()) {
			// The old timer is cancelled before a new one is scheduled, so only one runs at a
			// time.
			Scheduler.cancel(this.loader);
			this.loader = Scheduler.schedule(null, this, this.context.extra);
			this.updateLayout();
		} else {
			this.screenManager.back(true);
		}

		// The close command still advances or goes back first, and only then calls the base
		// onBack.
		if (command == this.closeCommand) {
			super.onBack();
		}

	}

	protected final void onKey(int key) {
		if (key == 2) {
			if (this.loadText()) {
				Scheduler.cancel(this.loader);
				this.loader = Scheduler.schedule(null, this, this.context.extra);
				this.updateLayout();
			} else if (this.context.totalCount == -1) {
				this.context.finish();
			} else {
				this.screenManager.back(true);
			}
		}

	}

	protected final void onBack() {
		this.screenManager.back(true);
	}
}
