/*
 * A form whose text fields are filled in for a chosen country and then handed to the MenuHost.
 * Rows are stored in menuItems at the index equal to their id, rows 4 and 5 may be absent, and an
 * 8-slot command array drives the menu. Showing the form sets needsRefresh; refreshCountry then
 * reloads the country list from MenuHost and calls applyMode, which sets visibility, command
 * states and which field row carries flag 4. Activating row 6, or command 0, gathers the field
 * texts for the current mode and passes them to host.submit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings screen with a row of list items and a command menu. Mode 4 edits the row at index 5 and
 * mode 5 the row at index 3; read-only hosts hide both and the rows at indices 2 and 4.
 */
public final class SettingsForm extends BaseScreen {
  private MenuHost host;
  private FormRow[] menuItems;
  private MenuItem[] iconItems;
  private OptionListScreen optionPanel;
  private String[] countryNames;
  private Image[] countryFlags;
  private AlphabetPicker helpForm;
  private int selectedIndex;
  private String regionCode, languageCode, modeCode, variantCode, tagCode;
  private int currentMode;
  private boolean needsRefresh;
  private char[] titleChars;
  private TextFont textFont;

  /**
   * The header band is the title font height plus 3 pixels, which leaves room for the top rule and
   * for the title drawn at y 2.
   */
  public SettingsForm(int id, ScreenContext handler) {
    super(id, null, 2);
    host = (MenuHost) handler;

    currentMode = 4;
    setTitle(Strings.getString(154), -1);

    titleChars = TextUtil.processText(Strings.getLabel(296));

    textFont = AppSettings.quaternaryIcon;
    setHeaderHeight(textFont.height + 2 + 1);
  }

  public final void initItems() {
    super.initItems();
    super.removeAllItems();

    helpForm = new AlphabetPicker(this, Strings.getString(209));
    AlphabetPicker.initFields(helpForm, this);

    optionPanel = new OptionListScreen(this);
    OptionListScreen.attachTo(optionPanel, this);

    // Each row goes into the slot matching its id. handleMenuCommand and onItemSelected rely on
    // this when they cast rows 1, 2 and 3 without null checks.
    menuItems = new FormRow[7];
    FormRow item;

    (item = new FormRow(this, 0)).setLayout(1, 2, 1, 6);
    menuItems[0] = item;

    InputItem inputItem;
    (inputItem = new InputItem(this, 1, 0)).setLayout(1, 2, 1, 0);
    inputItem.setLabel(Strings.getLabel(207), 0);
    menuItems[1] = inputItem;

    (inputItem = new InputItem(this, 2, 1)).setLayout(1, 2, 1, 0);
    menuItems[2] = inputItem;

    inputItem.setLabel(Strings.getLabel(204), 0);

    (inputItem = new InputItem(this, 5, -1)).setLayout(1, 2, 1, 0);
    inputItem.inputMode = 11;
    inputItem.setLabel(Strings.getLabel(203), 0);
    menuItems[5] = inputItem;

    (inputItem = new InputItem(this, 3, 1)).setLayout(1, 2, 1, 0);
    inputItem.setLabel(Strings.getLabel(206), 0);
    inputItem.setFlag(4, true);
    menuItems[3] = inputItem;

    (inputItem = new InputItem(this, 4, -1)).setLayout(1, 2, 1, 0);
    inputItem.setLabel(Strings.getLabel(202), 0);
    // Row 4 exists only when AppSettings.refreshInterval is not 0; a value of 2 fixes its input
    // mode to 11.
    if (AppSettings.refreshInterval != 0) {
      menuItems[4] = inputItem;
      if (AppSettings.refreshInterval == 2) {
        inputItem.inputMode = 11;
      }
    }

    (item = new FormRow(this, 6)).setLayout(1, 0, 0, 0);
    // The bottom row grows by half the quinaryIcon height plus 1 pixel.
    item.height = item.height + (AppSettings.quinaryIcon.height >> 1) + 1;
    item.setCaption(Strings.getString(359), 1, -1);
    item.setFlag(8, true);
    item.setOffset(((Widget) this).width >> 2, -1);
    menuItems[6] = item;

    for (int i = 0; i < 7; i++) {
      if (menuItems[i] != null) {
        appendItem(menuItems[i]);
      }
    }

    // Spare height goes to the bottom row, at most 30
    int regionWidth;
    // For example, 45 free pixels add 30, 12 add 12, and 1 or fewer add nothing.
    if ((regionWidth = getFreeHeight()) > 1) {
      if (regionWidth > 30) {
        regionWidth = 30;
      }
      menuItems[6].height += regionWidth;
    }

    // Slots 3 and 7 stay empty. The loop uses slot 3 only as the point at which command slots 9
    // and 8 are set, between commands 2 and 4.
    iconItems = new MenuItem[8];
    iconItems[0] = new MenuItem((short) 359);
    iconItems[1] = new MenuItem((short) 390);
    iconItems[2] = new MenuItem((short) 428);
    iconItems[4] = new MenuItem((short) 385);
    iconItems[5] = new MenuItem((short) 386);
    iconItems[6] = new MenuItem((short) 427);
    super.setCommandSlot(6);

    MenuItem iconItem;
    for (int i = 0; i < 8; i++) {
      if ((iconItem = iconItems[i]) == null) {
        if (i == 3) {
          setCommandSlot(9);
          setCommandSlot(8);
        }
      } else {
        addCommand(iconItem);
      }
    }

    super.setCommandSlot(0);
  }

  /** The heading band above the rows (the list paints from contentTop down): the background, then paintHeader. */
  protected final void paintBackground(Graphics graphics) {
    graphics.setColor(this.backgroundColor);
    graphics.fillRect(0, 0, this.width, this.contentTop);
    super.paintBackground(graphics);
    graphics.setColor(this.textColor);
    paintHeader(graphics);
  }

  protected final void paintHeader(Graphics graphics) {
    graphics.drawLine(0, 0, ((Widget) this).width, 0);
    int x = ((Widget) this).width >> 1;
    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on half the width.
    textFont.drawChars(titleChars, graphics, x, 2, 17);
  }

  /**
   * When includeData is true, the selection also moves to the first row and row 1 gets the focus.
   * Both refreshCountry and mode changes pass true.
   */
  private void applyMode(boolean includeData) {
    for (int i = 0; i < 8; i++) {
      setItemVisible(i, true);
    }

    // A read-only host hides field rows 2 to 5 and disables both mode commands.
    if (this.host.isReadOnly()) {
      setItemVisible(5, false);
      setItemVisible(2, false);
      setItemVisible(3, false);
      setItemVisible(4, false);
      iconItems[4].setEnabled(false);
      if (iconItems[5] != null) {
        iconItems[5].setEnabled(false);
      }
    } else {
      switch (currentMode) {
        case 4:
          // The command for the active mode is disabled and the other one is enabled.
          // host.currentMode becomes 0 for mode 4 and 1 for mode 5.
          iconItems[4].setEnabled(false);
          if (iconItems[5] != null) {
            iconItems[5].setEnabled(true);
          }

          menuItems[3].setFlag(4, true);
          if (menuItems[5] != null) {
            menuItems[5].setFlag(4, false);
          }

          host.currentMode = 0;
          break;
        case 5:
          iconItems[5].setEnabled(false);
          if (iconItems[4] != null) {
            iconItems[4].setEnabled(true);
          }

          menuItems[3].setFlag(4, false);
          if (menuItems[5] != null) {
            menuItems[5].setFlag(4, true);
          }

          host.currentMode = 1;
      }
    }

    layoutItems();
    super.setModified(false);
    if (includeData) {
      super.setSelection(0, false);
      super.setItemFocus(1, true);
    }
  }

  protected final boolean updateIconState() {
    ListItem item = getSelectedItem();
    boolean enabled = false;
    short flag;
    // Command 1 is enabled only for an input row whose padding is 0 to 3 and for which MenuHost
    // offers option names, looked up with padding == 1. The method always returns true.
    if (item != null && item.isType(3) && (flag = ((InputItem) item).padding) > -1 && flag < 4) {
      enabled = true;
      if (MenuHost.getOptionNames(flag == 1) == null) {
        enabled = false;
      }
    }

    iconItems[1].setEnabled(enabled);
    return true;
  }

  public final void resetMenuItems() {
    super.resetMenuItems();
    for (int i = 0; i < 7; i++) {
      ListItem item;
      if ((item = menuItems[i]) != null && item.isType(3)) {
        item.setText((String) null);
      }
    }

    // Forces the next refreshCountry to reload the country data and reapply the mode.
    needsRefresh = true;
  }

  /** Each time the form is shown it takes the country of the last search (or the one chosen in the picker) and the focus goes to its first field. */
  protected void onShow() {
    super.onShow();
    needsRefresh = true;
    refreshCountry();
  }

  public final void refreshCountry() {
    // Runs only once for each time needsRefresh is set, because the flag is cleared after
    // applyMode.
    if (needsRefresh) {
      if (AppSettings.verbose) {
        menuItems[0].setText("** Israel **");
      } else {
        selectedIndex = MenuHost.getSelectedIndex();
        countryNames = MenuHost.getItemNames();
        countryFlags = MenuHost.getItemIcons();
        // A negative index leaves row 0 showing its previous image and text.
        if (selectedIndex >= 0) {
          menuItems[0].setImage(countryFlags[selectedIndex], true);
          menuItems[0].setText(countryNames[selectedIndex]);
        }

        // Input mode is fixed to 11 for US, DE and FR
        if (menuItems[4] != null) {
          if (MenuHost.getLastSelection().equals("DE--") || MenuHost.getLastSelection().equals("FR--") || MenuHost.getLastSelection().startsWith("US")) {
            ((InputItem) menuItems[4]).inputMode = 11;
          } else {
            ((InputItem) menuItems[4]).inputMode = AppSettings.refreshInterval;
          }
        }
      }

      // needsRefresh is true at this point, so the selection is always reset to the first row.
      applyMode(needsRefresh);
      needsRefresh = false;
    }
  }

  public final void resetState() {
    super.resetState();
    // Only the field is reset; visibility and command states follow on the next applyMode.
    currentMode = 4;

    ListItem item;
    for (int i = 0; i < 7; i++) {
      if ((item = menuItems[i]) != null && item.isType(3)) {
        item.setText((String) null);
      }
    }

  }

  public final void onItemSelected(MenuItem item) {
    // Commands are matched by identity against iconItems. An unknown item falls through to the
    // base handler.
    int idx = -1;
    for (int i = 0; i < 8; i++) {
      if (item == iconItems[i]) {
        idx = i;
        break;
      }
    }

    ListItem listItem;
    short flag;
    switch (idx) {
      case 0:
        handleMenuCommand(menuItems[6]);
        return;
      case 1:
        // A selected row that is not an input leaves the menu open; with no selection at all the
        // menu is closed.
        if ((listItem = getSelectedItem()) != null) {
          if (!listItem.isType(3)) {
            break;
          }

          if ((flag = ((InputItem) listItem).padding) > -1 && flag < 4) {
            OptionListScreen.loadOptions(optionPanel, listItem.id);
          }
        } else {
          super.closeMenu();
        }
        return;
      case 2:
        // Set before showing the picker so that returning to this form reloads the chosen country.
        needsRefresh = true;
        screenManager.showScreen(helpForm);
        return;
      case 4:
      case 5:
        // Choosing the mode that is already active only closes the menu.
        if (idx != currentMode) {
          currentMode = idx;
          applyMode(true);
        }

        super.closeMenu();
        return;
      case 6:
        // The selected row is remembered so the cursor returns to it after the fields are cleared
        // and the layout is redone.
        listItem = getSelectedItem();
        setModified(false);

        ((InputItem) menuItems[1]).setText((String) null);
        ((InputItem) menuItems[2]).setText((String) null);
        if (menuItems[5] != null) {
          ((InputItem) menuItems[5]).setText((String) null);
        }

        if (menuItems[4] != null) {
          ((InputItem) menuItems[4]).setText((String) null);
        }

        ((InputItem) menuItems[2]).setText((String) null);
        ((InputItem) menuItems[3]).setText((String) null);

        updateLayout();
        setSelectedItem(listItem, true);
        return;
      case 7:
        screenManager.runAction(601, 0);
        return;
      default:
        super.onItemSelected(item);
        break;
    }
  }

  protected final void handleMenuCommand(ListItem item) {
    switch (item.id) {
      case 0:
        needsRefresh = true;
        screenManager.showScreen(helpForm);
        break;
      case 1:
      case 2:
      case 3:
        OptionListScreen.loadOptions(optionPanel, item.id);
        break;
      case 6:
        // All five values are nulled first, so none carries over from an earlier submit or from
        // the other mode.
        regionCode = languageCode = modeCode = variantCode = tagCode = null;
        regionCode = ((InputItem) menuItems[1]).text;
        if (AppSettings.refreshInterval != 0) {
          tagCode = ((InputItem) menuItems[4]).text;
        }

        // Mode 4 sends rows 2 and 5, and mode 5 sends rows 2 and 3. For example, in mode 5
        // modeCode stays null and variantCode comes from row 3. Any other currentMode sends only
        // region and tag.
        switch (currentMode) {
          case 4:
            languageCode = ((InputItem) menuItems[2]).text;
            if (menuItems[5] != null) {
              modeCode = ((InputItem) menuItems[5]).text;
            }
            break;
          case 5:
            languageCode = ((InputItem) menuItems[2]).text;
            variantCode = ((InputItem) menuItems[3]).text;
        }

        host.submit(regionCode, languageCode, modeCode, variantCode, tagCode);
        break;
      default:
        break;
    }

  }

  /**
   * An index outside 0 to 6, or an absent row, is ignored.
   */
  final void setItemText(String text, int index) {
    ListItem listItem = null;
    if (index >= 0 && index < 7) {
      listItem = menuItems[index];
    }

    if (listItem != null) {
      listItem.setText(text);
    }

  }

  // Static accessors for the form's country data
  static String[] getCountryNames(SettingsForm form) {
    return form.countryNames;
  }

  static Image[] getCountryFlags(SettingsForm form) {
    return form.countryFlags;
  }

  static int getSelectedIndex(SettingsForm form) {
    return form.selectedIndex;
  }

  /**
   * Each setter returns the value it stored, so it can be used inside an expression.
   */
  static int setSelectedIndex(SettingsForm form, int selectedIndex) {
    form.selectedIndex = selectedIndex;
    return selectedIndex;
  }

  static String[] setCountryNames(SettingsForm form, String[] countryNames) {
    form.countryNames = countryNames;
    return countryNames;
  }

  static Image[] setCountryFlags(SettingsForm form, Image[] countryFlags) {
    form.countryFlags = countryFlags;
    return countryFlags;
  }
}
