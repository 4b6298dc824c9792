/*
 * Lets the user pick a country from a list they can search. The constructor takes the country
 * groups from the config provider, builds the initial list (current country, fallback country, a
 * separator, then the rest), and adds a header with a back button and a search field above a list
 * wrapped in a touch container. Each edit in the search field calls onModelChanged, which swaps
 * visibleCountries for the matches or the full list and shows either the list or a no-match text.
 * Command 1009 hands the chosen country to the app and an optional listener, then closes the
 * screen; command 1007 just closes it.
 */
package inca.app.gui.touch.screens.country;

import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.layout.BorderLayout;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.model.ItemModel;

import app.ui.AnimatedLabel;
import app.ui.ModeTextField;
import app.ui.ModelListener;
import app.ui.TextArea;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.list.widget.VirtualListPanel;
import ui.touch.TouchContainer;
import app.screen.UiFactory;
import app.location2.LocationItem;

import inca.app.PolarisApp;
import inca.app.data.Countries;
import inca.app.resources.Country;
import inca.app.resources.AppConfigProvider;
import inca.app.callbacks.PlaceScreen;

import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen;
import inca.app.gui.touch.screens.search.WhereToScreen;

import java.util.Vector;

public class ChooseCountryScreen extends TouchScreen implements CommandListener, ModelListener {
   private TextArea noMatchLabel;
   /**
    * Static, so it is shared by all instances; -1 means the current list has no separator row.
    */
   private static int separatorIndex = -1;
   VirtualListPanel countryList;
   private ModeTextField searchField;
   /**
    * Backs the list model, so a list index is also an index into this array, which onCommand
    * relies on.
    */
   private Country[] visibleCountries;
   private Country[][] countryGroups;
   private Panel listContainer;
   private CountryListAdapter countryListAdapter;
   private WhereToScreen countryListener;

   public final void setCountryListener(WhereToScreen countryListener) {
      this.countryListener = countryListener;
   }

   public ChooseCountryScreen() {
      super(PolarisApp.instance, 539);
      this.setBackCommand((Command) null);
      this.setName("ChooseCountryScreen");
      // Must be set before resetCountryList runs, since that method walks these groups.
      this.countryGroups = AppConfigProvider.getInstance().getCountries().groups;
      this.resetCountryList();
      Panel header;
      (header = new Panel(new BorderLayout())).setName("HeaderContainer");
      AnimatedLabel titleLabel;
      (titleLabel = new AnimatedLabel(StringTable.get(118))).setFont(4);
      titleLabel.setName("HeaderTitleLabel");
      header.add("Center", titleLabel);
      UiFactory.getInstance2();
      // The back button issues command 1007, which onCommand answers by popping this screen.
      header.add("West", UiFactory.createBackButtonFor(new Command(null, 1007), this, this.interactive));
      String hint = StringTable.get(654);
      ModeTextField textField;
      (textField = new ModeTextField()).setHint(hint);
      textField.resetCursor(true);
      textField.clearPendingReset();
      // Registering this screen routes each text change to onModelChanged.
      textField.setChangeListener((ModelListener) this);
      textField.setFocusable(true);
      this.searchField = textField;
      this.searchField.setName("ChooseCountryScreenTextField");
      this.searchField.setEditingState(true);
      this.noMatchLabel = new TextArea(StringTable.get(120));
      this.noMatchLabel.setName("ChooseCountryNoMatchingCountriesText");
      this.noMatchLabel.setRows(6);
      Panel searchHeader;
      (searchHeader = new Panel(new BorderLayout())).setName("SearchHeaderSub");
      searchHeader.add("Center", this.searchField);
      header.add("South", searchHeader);
      this.setHeaderComponent(header);
      this.initContent();
      this.updateState();
      // Both neighbours point back to the search field, so focus traversal cannot leave it.
      this.searchField.setNextField(this.searchField);
      this.searchField.setPrevField(this.searchField);
      this.setFocus(this.searchField);
      this.countryList = new VirtualListPanel();
      this.countryList.setModel(new ItemModel(this.visibleCountries));
      this.countryList.setName("MyPlacesList");
      // The adapter's constructor reads countryList from this screen, so the list must be created
      // first.
      this.countryListAdapter = new CountryListAdapter(this);
      this.countryList.setCellFactory(this.countryListAdapter);
      this.listContainer = new TouchContainer(this.countryList, true);
      this.setHeader(this.listContainer);
   }

   /** After the header is set: the default gap again and the bounds recomputed under it. */
   private void initContent() {
      this.resetGap();
   }

   /** The carousel opener items take the names of the current day/night state and orientation. */
   private void updateState() {
      this.updateOpeners();
   }

   // Fills the list with the current and last country, a separator and then all other countries.
   private void resetCountryList() {
      Countries countryData = AppConfigProvider.getInstance().getCountries();
      // The list with a separator is built unless recentCount is 1, or is 2 with a fallback
      // different from the current country.
      if (countryData.recentCount != 1 && (countryData.recentCount != 2 || countryData.fallback == countryData.current)) {
         this.visibleCountries = new Country[countryData.recentCount + 1];
         int offset = 0;
         this.visibleCountries[offset++] = countryData.current;
         // When fallback and current are the same country it is listed once, and the separator
         // lands at index 1 instead of 2.
         if (countryData.fallback != countryData.current) {
            this.visibleCountries[offset++] = countryData.fallback;
         }

         separatorIndex = offset;
         // an entry without id is shown as the separator row
         this.visibleCountries[separatorIndex] = new Country((String)null, (String)null, 0, 0, 0, 0, 0, 0);
         ++offset;

         // Each group's items are written at item + offset; when an item is the current or
         // fallback country, offset drops by one so later items close the gap. Example: current
         // and fallback differ, so the group starts at 3; with four items and the current one at
         // item 1, the items land at 3, 4 and 5, and the next group starts at 6.
         for(int group = 0; group < this.countryGroups.length; ++group) {
            for(int item = 0; item < this.countryGroups[group].length; ++item) {
               if (this.countryGroups[group][item] != countryData.current && this.countryGroups[group][item] != countryData.fallback) {
                  this.visibleCountries[item + offset] = this.countryGroups[group][item];
               } else {
                  --offset;
               }
            }

            // Moves offset past this group, which keeps the running index contiguous across
            // groups.
            offset += this.countryGroups[group].length;
         }

      } else {
         // No separator row here; only the current country and, when different, the fallback are
         // shown.
         this.visibleCountries = new Country[countryData.recentCount];
         this.visibleCountries[0] = countryData.current;
         if (countryData.fallback != countryData.current) {
            this.visibleCountries[1] = countryData.fallback;
         }

         separatorIndex = -1;
      }
   }

   public final void onCommand(CommandEvent event) {
      Command command;
      if ((command = event.getCommand()) != null) {
         switch(command.getId()) {
         case 1007:
            ScreenStack.popScreen(true);
            break;
         case 1009: {
            System.out.println("set country ");
            Country country;
            // The separator row has a null id, so tapping it does nothing and the screen stays
            // open.
            if ((country = (Country)this.countryList.getModel().getItem(this.countryList.getModel().getSelectedIndex())) != null && country.id != null) {
               LocationItem location = this.app.selectCountry(this.visibleCountries[this.countryList.getSelectedIndex()]);
               // With no current app screen, the map location is set only for an unresolved
               // location. Otherwise the current screen goes back, and if a PlaceScreen is then on
               // top, the place is shown again.
               if (this.app.getCurrentScreen() == null) {
                  if (!location.resolved) {
                     this.app.setMapLocation(location);
                  }
               } else {
                  this.app.getCurrentScreen().onBack();
                  BaseScreen screen;
                  if ((screen = ScreenStack.getCurrent()) instanceof PlaceScreen) {
                     this.app.showPlace((PlaceScreen)screen);
                  }
               }

               if (this.countryListener != null) {
                  this.countryListener.setCountry(country);
               }

               // The screen closes only after a real country was chosen.
               ScreenStack.popScreen(true);
            }
            break;
         }
         default:
            break;
         }
      }

      // The superclass is always called, so commands not handled here still reach the shared
      // command handler.
      super.onCommand(event);
   }

   public final void onAfterShow() {
      super.onAfterShow();
      RoutePlannerScreen.promptRouteSuggestion(this.app);
   }

   public final void onModelChanged(TextValue value) {
      // Text changes made while another component has focus are ignored.
      if (this.getFocusedComponent() == this.searchField) {
         String query = this.searchField.getText();
         if (query.length() > 0) {
            Vector matches = new Vector();
            String lowerQuery = query.toLowerCase();
            // Search results never contain a separator row.
            separatorIndex = -1;

            for(int group = 0; group < this.countryGroups.length; ++group) {
               for(int item = 0; item < this.countryGroups[group].length; ++item) {
                  // Matching is case-insensitive and uses each country's code field.
                  String name = this.countryGroups[group][item].code.toLowerCase();

                  // the query has to match at the start of a word
                  for(int position = name.indexOf(lowerQuery); position >= 0; position = name.indexOf(lowerQuery, position + 1)) {
                     // A match counts only at the start of the text or after a space or hyphen.
                     // Example: in "bosnia-herzegovina" the query "her" is found at 7 after '-',
                     // so it matches, while "osn" is found only after 'b' and does not.
                     if (position == 0 || " -".indexOf(name.charAt(position - 1)) >= 0) {
                        matches.addElement(this.countryGroups[group][item]);
                        // The break adds each country at most once, even if the query occurs
                        // several times in its text.
                        break;
                     }
                  }
               }
            }

            this.visibleCountries = new Country[matches.size()];

            for(int index = 0; index < matches.size(); ++index) {
               this.visibleCountries[index] = (Country)matches.elementAt(index);
            }
         } else {
            // An empty query restores the full list, including the separator.
            this.resetCountryList();
         }

         ItemModel model = new ItemModel(this.visibleCountries);
         this.countryList.setModel(model);
         // An empty result shows the no-match text in the container's center; otherwise the list
         // goes back there. Each is added only if the container does not already hold it.
         if (this.visibleCountries != null && this.visibleCountries.length == 0) {
            if (!this.listContainer.contains(this.noMatchLabel)) {
               this.listContainer.add("Center", this.noMatchLabel);
            }
         } else if (!this.listContainer.contains(this.countryList)) {
            this.listContainer.add("Center", this.countryList);
         }

         if (model.size() > 0) {
            // The first remaining row is preselected so that a selection command has an item to
            // act on.
            model.setSelected(0);
         }

         this.relayout();
      }
   }
}
