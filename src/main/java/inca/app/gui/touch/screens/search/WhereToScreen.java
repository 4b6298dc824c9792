/*
 * Slide-down search entry panel with a text field and go button, a tip, a status row and a country
 * selector. Typing shows or hides the go button. The go command, key code 10 or a direct
 * startSearch call hands the query to the search screen taken from app screen 553 and switches the
 * status row to the searching indicator. showNoResults swaps in a no-results label, and
 * updateContent restores the idle row. setPanelVisible starts an animation that the host screen
 * drives through update, which places the panel at topOffset plus animatedOffset and, once closing
 * has finished, removes it from the screen.
 */
package inca.app.gui.touch.screens.search;

import app.core.io.ContentCallback;
import app.core.io.Filter;
import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animated;
import app.ui.widget.anim.Animation;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.style.Style;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;

import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.AnimatedLabel;
import app.ui.ModelListener;
import app.ui.ModeTextField;
import app.ui.TextArea;
import app.ui.WaitIndicator;
import app.ui.layout2.DirectionalItem;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.Country;
import inca.app.data.Countries;
import inca.app.form.model.ItemLink;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.country.ChooseCountryScreen;

public final class WhereToScreen extends Panel implements ContentCallback, Filter, Animated, CommandListener, ModelListener
{
    private PolarisApp app;

    private BaseScreen screen;

    private SearchScreen searchScreen;

    private WaitIndicator waitIndicator;

    private ModeTextField inputField;

    private DirectionalItem goButton;

    private TextArea tipText;

    private AnimatedLabel searchingLabel;

    private AnimatedLabel noResultsLabel;

    private Panel statusPanel;

    private DirectionalItem countryButton;

    private Countries countryData;

    private AnimatedLabel countryFlag;

    /**
     * Non-null only while a slide is running; update drops it after the frame that reports it
     * finished.
     */
    private Animation animation;

    private boolean open;

    /**
     * Tells updateContent that the status row holds the no-results label and must be rebuilt with
     * the searching label and indicator.
     */
    private boolean showingNoResults = false;

    /**
     * Current animation value, added to topOffset in update; closing starts from it so a close
     * begins where the panel currently is.
     */
    public int animatedOffset;
 
    /**
     * Copied into the search screen each time a search starts.
     */
    public boolean animated = true;

    public int topOffset;

    /**
     * Builds the find row, tip, status row and country button in that order, then onRefresh
     * selects the country from the app's country code. The panel and the country button start
     * disabled until update runs an animation, and the no-results label is added only by
     * showNoResults.
     */
    public WhereToScreen(PolarisApp app, TouchScreen form)
    {
        setName("WhereToComponent");

        this.app = app;
        this.screen = form;
        this.countryData = AppConfigProvider.getInstance().getCountries();

        setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        Panel findPanel = new Panel(new BorderLayout());

        inputField = new ModeTextField("");
        inputField.resetCursor(true);
        inputField.validate();
        inputField.setName("WhereToTextInput");
        inputField.setFocusEnabled(true);
        inputField.setCommandListener(this);
        inputField.validate();
        inputField.setEditingState(true);
        // focus navigation in every direction stays on the input field
        inputField.setNextFocusUp(inputField);
        inputField.setNextFocusDown(inputField);
        inputField.setNextFocusLeft(inputField);
        inputField.setNextFocusRight(inputField);
        inputField.setChangeListener(this);
        findPanel.add("Center", inputField);

        goButton = new DirectionalItem(new Command(null, 100081), this, "WhereToTextGoButton");
        goButton.addItem(2, StringTable.getString(785), 1);
        goButton.setVisible(false);
        findPanel.add("East", goButton);

        addComponent(findPanel);

        tipText = new TextArea(StringTable.getString(560));
        tipText.setAutoGrow(true);
        tipText.setMaxHeight(4);
        tipText.setFocusEnabled(false);
        tipText.setName("WhereToTextTip");
        addComponent(tipText);

        statusPanel = new Panel(new GridLayout(4));

        waitIndicator = new WaitIndicator();
        waitIndicator.setEnabled(false);

        searchingLabel = new AnimatedLabel(StringTable.getString(619));
        searchingLabel.setName("WhereToTextSearching");
        searchingLabel.setEnabled(false);

        // Label and indicator order depends on mirroring: indicator first when mirrored, label
        // first otherwise.
        if (statusPanel.isMirrored())
        {
            statusPanel.addComponent(waitIndicator);
            statusPanel.addComponent(searchingLabel);
        }
        else
        {
            statusPanel.addComponent(searchingLabel);
            statusPanel.addComponent(waitIndicator);
        }
        addComponent(statusPanel);

        countryButton = new DirectionalItem(new Command(null, 100082), this, "WhereToCountryButton");
        countryButton.setFocusable(true);
        countryFlag = new AnimatedLabel();
        countryFlag.setName("WhereToCountryFlag");
        countryButton.add("West", countryFlag);
        countryButton.addNamedItem(4);
        addComponent(countryButton);

        onRefresh();

        setEnabled(false);
        countryButton.setEnabled(false);

        noResultsLabel = new AnimatedLabel(StringTable.getString(398));
        noResultsLabel.setAlignment(AnimatedLabel.CENTER);
        noResultsLabel.setName("WhereToTextNoResults");
    }

    /**
     * The panel is as wide as the smaller screen dimension: 480 on a 480x800 screen.
     */
    public Style getInsets()
    {
        Style i = super.getInsets();
        Toolkit tk = Toolkit.getInstance();

        int as = Math.min(tk.getScreenWidth(), tk.getScreenHeight());
        // Each insets query also resets the preferred width, so the width follows the current
        // screen dimensions.
        setPreferredWidth(as);

        return i;
    }

    /**
     * Returns the status row to idle: when no-results was showing, the row is rebuilt
     * label-then-indicator and laid out again. The label, the indicator and the row are then
     * disabled and the indicator is stopped.
     */
    public void updateContent()
    {
        if (showingNoResults)
        {
            showingNoResults = false;
            noResultsLabel.setEnabled(false);

            statusPanel.removeAll();

            statusPanel.addComponent(searchingLabel);
            statusPanel.addComponent(waitIndicator);

            relayout();
        }
        searchingLabel.setEnabled(false);

        waitIndicator.setEnabled(false);
        waitIndicator.stop();
        statusPanel.setEnabled(false);
    }


    public void showNoResults()
    {
        waitIndicator.setEnabled(false);
        waitIndicator.stop();

        showingNoResults = true;

        statusPanel.removeAll();

        noResultsLabel.setEnabled(true);
        statusPanel.addComponent(noResultsLabel);

        statusPanel.setEnabled(true);

        // Dropping the reference means a later reset does not call resetSearch on this search.
        searchScreen = null;

        relayout();
    }

    public void setTitle(String s)
    {
        inputField.initHint(s, "WhereToTextInput");
    }


    /**
     * Returns early when the state is unchanged. Opening starts from the running animation's value
     * if there is one, otherwise from -height, so a 200-high panel slides from -200 to 0. Closing
     * runs from animatedOffset to -height. Each call registers this panel with the screen so
     * update is driven.
     */
    public void setPanelVisible(boolean open)
    {
        if (this.open == open)
            return;

        this.open = open;

        int duration = AnimationConfig.getAnimDuration("WhereToComponent");

        int start, end;
        if (open)
        {
            setInteractive(true);

            screen.setFocus(inputField);

            if (animation != null)
            {
                start = animation.getValue();
                animation = null;
            }
            else
            {
                start = -getHeight();
            }

            end = 0;
            animation = Animation.create(start, end, duration);
        }
        else
        {
            start = animatedOffset;
            end = -getHeight();
            animation = Animation.create(start, end, duration);
        }
        screen.setActionListener((Animated) this);

        animation.start();
    }


    public boolean update()
    {
        if (animation != null)
        {
            setEnabled(true);
            countryButton.setEnabled(true);

            // Finished is read before the value, so the frame that reports finished still moves
            // the panel to the final position before the animation is dropped.
            boolean finished = animation.isFinished();
            animatedOffset = animation.getValue();
            int lastY = getY();

            setY(topOffset + animatedOffset);
            if (finished)
                animation = null;

            // The repainted area covers the vertical move as well: it is added when opening and
            // subtracted when closing. From Y 0 to Y 10 while opening, a height of 120 becomes
            // 130.
            int da = getY() - lastY;

            int height = getHeight();
            if (open)
                height += da;
            else
                height -= da;
            screen.repaint(getX(), lastY, getWidth(), height);
        }
        else
        {
            // With no animation left, a closed panel is disabled, its area repainted, and it is
            // removed from the screen and from the screen's animations. The method always returns
            // false.
            screen.isFirstChild(this);
            if (!open)
            {
                setEnabled(false);
                countryButton.setEnabled(false);

                screen.repaint(getX(), getY(), getWidth(), getHeight());
                screen.removeFromCenter(this);
                setVisible(false);
                screen.removeAnimation(this);
            }
        }

        return false;
    }


    /**
     * Hides at once without animating or repainting, and takes the panel out of the screen's
     * center.
     */
    public void collapse()
    {
        screen.isFirstChild(this);

        open = false;
        setEnabled(false);
        countryButton.setEnabled(false);
        screen.removeFromCenter(this);
        setVisible(false);
    }

    /**
     * Events from the input field only toggle the go button. Command 100082 opens the country
     * chooser (screen 539) with this panel as listener, and 100081 starts a search. Other ids
     * return without consuming the event.
     */
    public void onCommand(CommandEvent event)
    {
        Object source = event.getSource();
        if (source == inputField)
        {
            goButton.setVisible(inputField.getText().length() > 0);
            event.consume();
            return;
        }

        Command command = event.getCommand();
        switch (command.getId())
        {
            case 100082:
                {
                    ChooseCountryScreen screen = (ChooseCountryScreen) app.getScreen(539);
                    screen.setCountryListener(this);
                    screen.onAttach();
                }
                break;

            case 100081:
                startSearch(null);
                break;

            default:
                return;
        }

        event.consume();
    }

    /**
     * Resets only a search started here that showNoResults has not already released.
     */
    public void reset()
    {
        if (searchScreen != null)
        {
            searchScreen.resetSearch();
            searchScreen = null;
        }
    }

    /**
     * Empty text returns with nothing changed. Otherwise input is locked, navigation reset and the
     * search screen configured with an optional pending link, the animated flag, the query and
     * this panel as action listener. updateContent first restores the idle status row, then the
     * searching state is enabled, and stopping before starting restarts the indicator. The search
     * runs last, after the searching state is laid out.
     */
    public void startSearch(ItemLink destination)
    {
        String query;
        if ((query = inputField.getText()).length() == 0)
            return;

        setInteractive(false);

        app.resetNavigation();
 
        searchScreen = (SearchScreen) app.getScreen(553);
        if (destination != null)
            searchScreen.setPendingLink(destination);

        searchScreen.animated = this.animated;
 
        searchScreen.setQuery(query);
        searchScreen.setActionListener(this);

        updateContent();
        searchingLabel.setEnabled(true);
        waitIndicator.setEnabled(true);
        waitIndicator.stop();
        waitIndicator.start(true);
        statusPanel.setEnabled(true);

        relayout();
        invalidate();

        searchScreen.runSearch();
    }

    public boolean isAccepted(int keyCode)
    {
        return false;
    }

    public void dispatchKeyReleased(int keyCode)
    {
        if (keyCode == 10)
            startSearch(null);
    }

    /**
     * Syncs the selected country with the app's code, then returns the status row to idle.
     */
    public void onRefresh()
    {
        countryData.select(app.getCountryCode());
        setCountry(countryData.current);
        updateContent();
    }

    public void setCountry(Country country)
    {
        // The country button shows the country code next to the flag image from the country data.
        countryButton.addSizedItem(2, country.code, 1, 1);

        countryFlag.setImage(countryData.getFlag(country));
        countryFlag.setAlignment(AnimatedLabel.CENTER);
        countryButton.revalidate();
    }

    public void showInput()
    {
        setInteractive(true);
        updateContent();
    }

    /**
     * Also shows the go button whenever input is enabled, even with empty text, as in showInput.
     */
    private void setInteractive(boolean interactive)
    {
        inputField.setFocusEnabled(interactive);
        goButton.setVisible(interactive);
        countryButton.setVisible(interactive);
    }

    public void setSearchText(String text)
    {
        inputField.setText(text);
        // After setting the text, the go button is shown only when the field is non-empty.
        goButton.setVisible(inputField.getText().length() > 0);
    }

    public void onModelChanged(TextValue value)
    {
        // Any text change returns the status row to idle, which also clears a showing no-results
        // label.
        updateContent();
    }

}
