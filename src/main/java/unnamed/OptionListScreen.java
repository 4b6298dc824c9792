package unnamed;

/**
 * A list of option strings; choosing one writes it back into the owning form under the stored mode
 * and closes the list.
 */
final class OptionListScreen extends BaseScreen {
   private SettingsForm owner;
   private int mode;
   private String[] options;

   /**
    * The owner is set only in attachTo, which must run before any item is selected.
    */
   private OptionListScreen(SettingsForm form, byte unused) {
      super(2003, null, 1);
      this.setMode(12);
   }

   protected final void onItemSelected(ListItem item) {
      String option = this.options[item.index];
      this.owner.setItemText(option, this.mode);
      super.onBack();
   }

   public final void reload() {
      super.refreshItems();
   }

   OptionListScreen(SettingsForm form) {
      this(form, (byte)0);
   }

   void attachTo(SettingsForm form) {
      super.init();
      super.refresh();
      super.setCapacity(285);
      this.owner = form;
      this.setMode(5);
   }

   void loadOptions(int optionMode) {
      this.mode = optionMode;
      // Modes 2 and 3 share one option set, and every other mode uses the other set.
      this.options = MenuHost.getOptionNames(optionMode == 2 || optionMode == 3);
      this.setTitle(Strings.get(174), -1);
      // A null option list still shows the screen, with no items.
      super.clearItems();
      if (this.options != null) {
         ListItem[] items = new ListItem[this.options.length];

         for(int i = 0; i < this.options.length; ++i) {
            items[i] = new ListItem(this, i, null, this.options[i], 1);
         }

         super.addItems(items);
      }

      this.screenManager.show(this);
   }

   /** Adds the canvas's standard command of this index (select, close), as the country picker's setLayout. */
   protected final void setMode(int slot) {
      this.addCommand(slot);
   }

   /** Binds the panel to its form (the form's call form). */
   static void attachTo(OptionListScreen panel, SettingsForm form) {
      panel.attachTo(form);
   }

   /** Loads the options of a mode into the panel (the form's call form). */
   static void loadOptions(OptionListScreen panel, int optionMode) {
      panel.loadOptions(optionMode);
   }
}
