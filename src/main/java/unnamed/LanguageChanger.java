package unnamed;

/**
 * Handler 214: switches the UI language: the string table of the new language is loaded, the
 * settings remember the language and the screens shown are made again in it. switching marks the
 * menu as opened from the settings (SettingsActions.openLanguageScreen), which gives it its Menu.
 */
public final class LanguageChanger extends ScreenContext {
  public boolean switching;

  public LanguageChanger(int id, ActionTarget owner) {
    super(214, owner);
  }

  /** Loads the string table of the language and stores the choice. */
  public final void setLanguage(String lang) {
    TextLoader loader = new TextLoader(this.owner.getDataStore(), lang);
    if (loader.load()) {
      StoredSettings.currentLang = lang;
      BaseMidlet.m_tmpCurrentLang = lang;
      StoredSettings.setVoice(lang);
      StoredSettings.save(0);
      this.owner.reloadTexts();
    }
  }
}
