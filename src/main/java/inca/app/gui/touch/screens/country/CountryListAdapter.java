/*
 * Draws the rows of the country list. Two sets of labels are kept: index 0 for the selected row
 * and index 1 for normal rows. createSelectedContent and createNormalContent build the row panels,
 * and configureItem refills a row for each item shown. A Country with a null id is drawn as a
 * hidden separator row, and the row whose code equals the resolved current country gets an extra
 * icon. Command id 1009 passed to ListRow is the one ChooseCountryScreen treats as a selection.
 */
package inca.app.gui.touch.screens.country;

import app.lookup.StringTable;
import app.lookup.BitmapCache;

import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;

import app.ui.AnimatedLabel;
import app.ui.list.widget.VirtualListPanel;
import app.ui.layout2.ListRow;
import app.ui.layout2.ListItem;

import inca.app.data.Countries;
import inca.app.resources.Country;
import inca.app.resources.AppConfigProvider;

public final class CountryListAdapter extends ListRow {
   private Countries countryData;
   private AnimatedLabel[] nameLabels;
   private AnimatedLabel[] separatorLabels;
   private AnimatedLabel[] flagLabels;
   private AnimatedLabel selectedIcon;
   private String currentCountryCode;

   public CountryListAdapter(ChooseCountryScreen screen) {
      // The screen's countryList must already exist when this adapter is built.
      super(screen, screen.countryList, 1009, 1010);
      this.nameLabels = new AnimatedLabel[2];
      this.separatorLabels = new AnimatedLabel[2];
      this.flagLabels = new AnimatedLabel[2];
      // The current country code is resolved once here, so the icon does not follow later changes
      // until a new adapter is made.
      this.currentCountryCode = screen.app.resolveCountry(true).code;
      this.countryData = AppConfigProvider.getInstance().getCountries();
   }

   protected final Panel createNormalContent(Object item) {
      // Normal rows use label set 1 and selected rows label set 0, matching the index chosen in
      // configureItem.
      return this.buildRow(1);
   }

   protected final Panel createSelectedContent(Object item) {
      return this.buildRow(0);
   }

   /**
    * Each call replaces the labels at this index, so they belong to the row panel built most
    * recently for that state.
    */
   private Panel buildRow(int index) {
      (this.separatorLabels[index] = new AnimatedLabel(StringTable.get(119))).setFont(4);
      this.separatorLabels[index].setName("SearchSeperator");
      this.nameLabels[index] = new AnimatedLabel();
      this.flagLabels[index] = new AnimatedLabel();
      this.nameLabels[index].setName("ChangeCountryListCountryName");
      this.flagLabels[index].setName("ChangeCountryListCountryFlag");
      Panel row;
      (row = new Panel(new BorderLayout())).add("Center", this.nameLabels[index]);
      row.add("West", this.flagLabels[index]);
      return row;
   }

   protected final void styleItem(ListItem listItem, Object item) {
      Country country;
      if ((country = (Country)item) != null && country.id == null) {
         listItem.setName("ShkListSeparatorItem");
      } else {
         listItem.setName("ShkListItem");
      }
   }

   protected final void configureItem(VirtualListPanel list, Panel row, Object item, int position, boolean selected) {
      int index = selected ? 0 : 1;
      // The row is emptied first, so each item lays out its children from scratch whatever was
      // shown before.
      row.removeAll();
      Country country;
      if ((country = (Country)item) != null) {
         // a country without id stands for the separator row
         if (country.id == null) {
            // Separator rows are hidden, keep no flag image and carry only the separator label.
            row.setVisible(false);
            if (this.nameLabels[index].getParent() != null) {
               row.remove(this.nameLabels[index]);
            }

            if (this.separatorLabels[index].getParent() == null) {
               row.add("Center", this.separatorLabels[index]);
            }

            this.flagLabels[index].setImage((ToolkitImage)null);
         } else {
            row.setVisible(true);
            if (this.nameLabels[index].getParent() != null) {
               row.remove(this.nameLabels[index]);
            }

            if (!row.contains(this.nameLabels[index])) {
               row.add("Center", this.nameLabels[index]);
            }

            if (this.flagLabels[index].getParent() != null) {
               row.remove(this.flagLabels[index]);
            }

            this.flagLabels[index].setImage(this.countryData.getFlag(country));
            row.add("West", this.flagLabels[index]);
            if (this.separatorLabels[index].getParent() != null) {
               row.remove(this.separatorLabels[index]);
            }

            this.nameLabels[index].setSelected(selected);
            this.flagLabels[index].setImage(this.countryData.getFlag(country));
            this.nameLabels[index].setText(((Country)item).code);
            // Each matching row gets a new icon label, placed on the east side of the row.
            if (this.currentCountryCode.equals(((Country)item).code)) {
               this.selectedIcon = new AnimatedLabel(BitmapCache.loadBitmap("/i/settings/settings_btn_icon.png"));
               this.selectedIcon.setName("CountryListListimg");
               row.add("East", this.selectedIcon);
            }
         }
      }

   }

   public final Component getContent() {
      // Returns no extra content component.
      return null;
   }

   /**
    * No row in this list shows an arrow.
    */
   protected final boolean hasArrow(Object item) {
      return false;
   }
}
