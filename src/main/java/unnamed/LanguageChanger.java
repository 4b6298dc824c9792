package unnamed;

/**
 * Handler 214: switches the UI language. While a switch runs (switching), the string table of
 * the new language is loaded and the settings remember the language.
 */
public final class LanguageChanger extends ScreenContext {
  public boolean switching;

  public LanguageChanger(int id, ActionTarget owner) {
    super(214, owner);
  }

  /** Loads the string table of the language and stores the choice. */
  public final void setLanguage(String lang) {
    this.switching = true;
    try {
      TextLoader loader = new TextLoader(this.owner.getDataStore(), lang);
      if (loader.load()) {
        Settings3.currentLang = lang;
        Settings3.save(0);
      }
    } finally {
      this.switching = false;
    }
    this.owner.refresh();
  }
}
