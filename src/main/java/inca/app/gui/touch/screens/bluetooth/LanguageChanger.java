/*
 * Drives language selection: loadLanguages fills a LanguageSelectScreen from the configured
 * language list and shows it, and changeLanguage shows a progress dialog and starts an
 * inca.app.flow.LanguageChanger whose callbacks report the outcome. onTimerFired maps a status
 * code to a message and records in errorShown and rollbackRequired what should follow. It then
 * posts the message to the UI thread, where onEvent opens a result dialog with this object as its
 * listener. refresh applies those flags to the screen and shuts the app down when a rollback is
 * required.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.async.CallbackTask;
import app.async.UiEventListener;

import app.core.io.TimerListener;

import app.lookup.ServerParams;
import app.lookup.StringTable;

import app.text.callback.Repaintable;

import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

import app.ui.widget.Command;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import inca.app.PolarisApp;

import inca.app.addressbook.AppSettings;

import inca.app.resources.AppConfigProvider;
import inca.app.data.Language;
import inca.app.data.Languages;
import inca.app.resources.ResourceUpdater;

public final class LanguageChanger implements TimerListener, app.core.io.Sink, UiEventListener, CommandListener, Repaintable {

    /**
     * Keep a reference to the application
     */
    private PolarisApp app;

    /**
     * A reference to the screen that initiated this instance
     */
    private LanguageSelectScreen screen;

    /**
     * Available languages
     */
    private Language[] languages;

    /**
     * Code of the language being switched to
     */
    private String languageCode;

    private String pendingLanguage;

    /**
     * Checked in refresh() once the result dialog is closed
     */
    private boolean rollbackRequired = false;

    /**
     * Passed in from LanguageSelectScreen as its canGoBack flag; when true, picking the current
     * language again is refused and the flow changer gets this object as a listener.
     */
    private boolean isInitialSetup = false;

    /**
     * Sticky: once showDialog sets it true it stays true, and refresh hands it to the screen as
     * the confirmed state.
     */
    private boolean errorShown = false;

    public LanguageChanger(boolean isInitialSetup) {
        this.isInitialSetup = isInitialSetup;

        app = PolarisApp.getInstance();
    }

    /**
     * Request language list
     *
     * @param languages component for displaying available languages
     */
    public final void loadLanguages(LanguageSelectScreen languages) {

        this.screen = languages;

        // A null list adds no entries, but the screen is still shown below.
        Languages langList = AppConfigProvider.getInstance().getLanguages();

        if (langList != null) {
            this.languages = langList.entries;

            String inputLanguage = PolarisApp.getFirstLanguage();

            // An entry is marked active if its code equals the app's first language or any alias
            // equals the device country code; several entries may match, and the screen keeps the
            // last one.
            for (int i = 0; i < this.languages.length; i++) {

                String languageAlias;

                boolean activ = false;
                
                String[] aliases = this.languages[i].aliases;

                if ((languageAlias = this.languages[i].code).equals(inputLanguage)) {
                    activ = true;
                }
                if (aliases != null) {
                    String country = app.getCountryCode();

                    for (int j = 0; j < aliases.length; j++) {
                        if (aliases[j].equals(country)) {
                            activ = true;
                        }
                    }
                    this.screen.addLanguage(this.languages[i], languageAlias, activ);
                } else {
                    this.screen.addLanguage(this.languages[i], languageAlias, activ);
                }
            }
        }
        
        this.screen.show();
    }

    /**
     * Refresh screen.
     */
    public final void refresh() {
        // A true errorShown marks the screen confirmed, so setConfirmed leaves the selection open;
        // false lets a screen that can go back close its selection.
        screen.setConfirmed(this.errorShown);
        if (this.rollbackRequired) {
            this.app.shutdown(false);
        }
    }

    /**
     * Shows the result dialog matching the given status.
     *
     * @param eventType status code
     */
    public final void onTimerFired(int eventType) {

        // Nothing happens until loadLanguages has attached a screen; clearing app.languageChanger
        // means a later command with id 1 no longer calls checkResult on the finished flow.
        if (this.screen != null) {
            this.app.languageChanger = null;

            // Example: status 0 resets the stored settings and asks for both a reset and a
            // rollback, so refresh will shut the app down; 2 and 3 ask for neither; an unknown
            // status posts a null message, which opens no dialog.
            switch (eventType) {
                case 0:
                    // The three settings are written together while holding AppSettings.lock.
                    synchronized (AppSettings.lock) {
                        AppSettings.autoRefresh = true;
                        AppSettings.homeCountry = null;
                        AppSettings.settingsLoaded = true;
                    }
                    showDialog(StringTable.getFormatted(126, "<app_name>", ServerParams.serverAddress), true, true);
                    break;
                case 1:
                case 4:
                    showDialog(StringTable.getString(311), true, false);
                    break;
                case 2:
                case 3:
                    showDialog(StringTable.getString(311), false, false);
                    break;
                default:
                    showDialog(null, false, false);
                    break;
            }
        }
    }

    /**
     * Display a dialog screen containing results
     */
    private void showDialog(String message, boolean reset, boolean rollback) {

        // errorShown can only move from false to true, while rollbackRequired always takes the
        // latest value.
        if (!errorShown) {
            this.errorShown = reset;
        }
        this.rollbackRequired = rollback;
        // The dialog is built on the UI thread by onEvent, which reacts to event id 0 with the
        // message as its data.
        PolarisApp.postOnUi(new CallbackTask(0, this, message));
    }

    public final void onEvent(int eventId, Object data) {
        if (eventId == 0) {

            // The overlay is hidden even for a null message, but then no dialog is created, so
            // refresh is not called back through this path.
            ScreenStack.hideOverlay();

            DialogScreen dialog = null;
            if (data != null) {
                dialog = new DialogScreen((String) data, false);
            }

            if (dialog != null) {
                dialog.addDialogListener((Repaintable) this);
                dialog.refresh();
            }
        }
    }

    /**
     * Change the language
     *
     * @param isCurrent whether the language is the one currently selected
     * @param language target language
     */
    public final void changeLanguage(boolean isCurrent, Language language) {

        this.pendingLanguage = null;
        this.languageCode = language.code;

        // Example: during initial setup, picking the entry already marked current before any
        // result was shown only displays string 254 and starts no change.
        if (this.isInitialSetup && isCurrent && !errorShown) {
            DialogScreen.createSimple(StringTable.getString(254), false);
        } else {
            String langName = language.name;
            BorderedWidget progressBar = new BorderedWidget(StringTable.getString(23), 1);
            progressBar.setStyleHandler(this);

            DialogScreen.create(StringTable.getFormatted(150, "<language>", langName), null, progressBar);

            // Only during initial setup is this object given to the flow changer as a listener.
            if (!this.isInitialSetup) {
				app.languageChanger = new inca.app.flow.LanguageChanger(app);
            } else {
                app.languageChanger = new inca.app.flow.LanguageChanger(app, this);
            }
            app.languageChanger.startLanguageChange(this.languageCode, null);
        }
    }

    public final void onCommand(CommandEvent event) {
        Command cmd = event.getCommand();
        if (cmd != null) {
            // Command id 1 stops the resource update, lets a running flow check its result, hides
            // the overlay and consumes the event; any other command is left unconsumed.
            if (cmd.getId() == 1) {
                ResourceUpdater.stopped = true;
                if (app.languageChanger != null) {
                    app.languageChanger.checkResult();
                }
                ScreenStack.hideOverlay();
                event.consume();                
            }
        }
    }

    /**
     * Handles a language change that did not succeed.
     *
     * @param eventType status code
     */
    public final void onTimerCancelled(int eventType) {

        ScreenStack.popScreen(true);

        // Status 0 re-registers this object as a timer listener and waits for a further callback
        // instead of reporting a failure.
        if (eventType == 0) {
            app.getTimer().addListener(this);
            return;
        }

        // Every other status shows the same string 312; only the log line differs, with 2 and 3
        // logged as rollback possible or no change.
        if (eventType != 2 && eventType != 3) {
            System.out.println("IRREVERSIBLE ERROR: Voice not changed");
            DialogScreen.createSimple(StringTable.getString(312), false);
        } else {
            DialogScreen.createSimple(StringTable.getString(312), false);
            System.out.println("FAILURE_CAN_ROLLBACK || NO_CHANGE: Voice not changed");
        }
    }

    public final void showError(byte statusCode, String err) {

        // Both arguments are ignored; every error shows string 312.
        DialogScreen.createSimple(StringTable.getString(312), false);
    }

    public final void startSync() {
        // The current screen is closed before string 127 is shown.
        ScreenStack.popScreen(true);

        DialogScreen.createSimple(StringTable.getString(127), false);
    }
}
