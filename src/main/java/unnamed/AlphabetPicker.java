/*
 * Shows country names with flags from a SettingsForm and lets the user narrow the list by letter
 * from the keypad. buildItems reads the names, flags and chosen index through the form's static
 * accessors and records the names array and index it used. onResume rebuilds only when either has
 * changed; otherwise it just enables every row again. A key press picks a letter by cycling
 * through that key's letters, then disables rows whose name starts with a different kind of
 * letter; the first back clears that filter instead of leaving. Choosing a kind 0 row stores it as
 * the form's choice and closes; choosing a kind 1 row asks MenuHost to change the list and reloads
 * it from there.
 */
package unnamed;

final class AlphabetPicker
    extends BaseScreen
{
    private SettingsForm owner;
    private String[] labels;
    /**
     * The form's selection when the rows were last built; onResume compares it to decide whether
     * to rebuild.
     */
    private int  lastIndex;
    private ListItem[] items;
    private ListItem currentItem;
    /**
     * The last key code pressed and how many times in a row; together they pick which of the key's
     * letters is current.
     */
    private int  keyCode;
    private int  keyPressCount;
    private char  lastChar;
    /**
     * Set when a letter filter has disabled at least one row; it makes onBack clear the filter
     * rather than close.
     */
    private boolean  pendingReset;
    private final SettingsForm source;

    private AlphabetPicker(SettingsForm source, String title, byte marker)
    {
        super(2001, title, 1);
        this.source = source;
        this.lastIndex = -1;
        this.setLayout(12);
    }

    protected void buildItems()
    {
        super.clearItems();
        this.items = new ListItem[SettingsForm.getCountryNames(this.source).length];
        for (int  index = 0; index < SettingsForm.getCountryNames(this.source).length; index++) {
            ListItem  item = new ListItem(this, index);
            // A null name ends a group. Every row before it gets label 225 formatted with its name
            // and kind 1, which onItemSelected treats as a row that changes the list rather than a
            // final choice.
            if (SettingsForm.getCountryNames(this.source)[index] == null) {
                for (int  prior = 0; prior < index; prior++) {
                    char[] label = Strings.formatChars(225, "<region>", SettingsForm.getCountryNames(this.source)[prior]);
                    this.items[prior].setLabel(label, 2, -1);
                    (this.items[prior]).kind = 1;
                }
            } else {
                item.padding += 6;
                item.setContent(SettingsForm.getCountryFlags(this.source)[index], SettingsForm.getCountryNames(this.source)[index], 0);
            }
            this.items[index] = item;
        }
        super.setItems(this.items);
        // A negative form index means nothing is chosen, so no row gets focus.
        this.currentItem = SettingsForm.getSelectedIndex(this.source) >= 0 ? this.items[SettingsForm.getSelectedIndex(this.source)] : null;
        this.lastIndex = SettingsForm.getSelectedIndex(this.source);
        this.labels = SettingsForm.getCountryNames(this.source);
    }

    public final void onResume()
    {
        this.pendingReset = false;
        this.keyCode = 0;
        this.keyPressCount = -1;
        this.lastChar = 0;
        // The names array is compared by reference, so any new array from the form forces a
        // rebuild even if the names are the same.
        if (this.lastIndex == SettingsForm.getSelectedIndex(this.source) && this.labels == SettingsForm.getCountryNames(this.source)) {
            for (int  index = 0; index < this.items.length; index++)
                super.setItemEnabled(index, true);
            super.setDirty(false);
        } else {
            this.buildItems();
        }
        super.focusItem(this.currentItem, false);
    }

    /** Each opening starts unfiltered: no letter shown, every country listed, the chosen one focused. */
    protected final void onShowContent()
    {
        super.setItemText(0, null);
        this.onResume();
    }

    protected final void onItemSelected(ListItem item)
    {
        String  name;
        // A kind 0 row is a final choice: the form stores the index, MenuHost selects the name by
        // text, and the screen closes. Choosing row 0 moves the selection to row 1 first.
        if (item.kind == 0) {
            this.currentItem = item;
            MenuHost.selectByName(name = SettingsForm.getCountryNames(this.source)[SettingsForm.setSelectedIndex(this.source, item.index)]);
            if (item.index == 0)
                super.selectItem(1, false);
            super.onBack();
        } else {
            // Other rows reload names and flags only when MenuHost reports a change, then rebuild
            // and keep focus on the last chosen row.
            if (MenuHost.updateSelection(SettingsForm.getCountryNames(this.source)[item.index])) {
                SettingsForm.setSelectedIndex(this.source, super.menuHost.getSelectedIndex());
                SettingsForm.setCountryNames(this.source, MenuHost.getItemNames());
                SettingsForm.setCountryFlags(this.source, MenuHost.getItemIcons());
                this.buildItems();
                super.setDirty(true);
            }
            super.focusItem(this.currentItem, false);
        }
    }

    protected final void onKeyPress(int  state, int  key)
    {
        super.keyRepeater.reset();
        if (state == 2)
            return;
        // Splits the key into its upper modifier bits and its low 16-bit code. A key with modifier
        // value 5242880 skips the letter lookup and acts as back.
        int  modifiers = key & 16711680;
        int  code = key & 65535;
        if (modifiers != 5242880) {
            // A different key restarts the cycle, so the first press of a key gives its first
            // letter. A lookup result of 0 is retried once at the next position.
            if (code != this.keyCode)
                this.keyPressCount = -1;
            this.keyCode = code;
            int  found;
            // repeated presses of the same key cycle through its letters
            if ((found = TextUtil.findCharCode(this.keyCode, 0, ++this.keyPressCount, true)) == 0)
                found = TextUtil.findCharCode(this.keyCode, 0, ++this.keyPressCount, true);
            this.lastChar = (char)found;
            // Only characters above space filter the list; anything else falls through to onBack.
            if (this.lastChar > ' ') {
                this.pendingReset = false;
                super.setItemText(2, String.valueOf(this.lastChar));
                for (int  index = 0; index < SettingsForm.getCountryNames(this.source).length; index++) {
                    // A null name counts as character 0 and is compared like any other.
                    char  first = SettingsForm.getCountryNames(this.source)[index] == null ? 0 : SettingsForm.getCountryNames(this.source)[index].charAt(0);
                    if (TextUtil.sameCharClass(this.lastChar, first)) {
                        super.setItemEnabled(index, true);
                    } else {
                        super.setItemEnabled(index, false);
                        this.pendingReset = true;
                    }
                }
                super.setDirty(true);
                return;
            }
        }
        this.onBack();
    }

    /**
     * While a filter is active, back clears the letter, resets the key cycle and restores every
     * row through onResume; a second back leaves the screen.
     */
    protected final void onBack()
    {
        if (this.pendingReset) {
            this.pendingReset = false;
            this.keyPressCount = -1;
            super.setItemText(0, null);
            this.onResume();
            super.relayout();
            return;
        }
        super.onBack();
    }

    AlphabetPicker(SettingsForm source, String title)
    {
        this(source, title, (byte)0);
    }

    /**
     * Finishes setting up a new picker: lays it out, sets flag 285 and layout mode 3, and records
     * the owning form.
     */
    static void initFields(AlphabetPicker picker, SettingsForm owner)
    {
        picker.layoutContent();
        picker.refresh();
        picker.setFlag(285);
        ((BaseScreen)picker).layoutMode = 3;
        picker.owner = owner;
        picker.setLayout(5);
    }
}
