/*
 * Presents the available languages as an icon OptionGroup inside a CarouselScreen and hands the
 * user's choice to a LanguageChanger. setup creates the changer, which calls addLanguage for each
 * entry and then show. icons and languages are parallel vectors, so the option index picked in
 * onChanged selects the Language at the same position.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.layout.CarouselScreen;
import app.ui.layout.DialogScreen;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;

import inca.app.data.Language;

import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import inca.app.gui.touch.screens.cameraReport.SelectionListener;

import java.util.Vector;

public class LanguageSelectScreen implements SelectionListener {

   private OptionGroup listScreen;
   private CarouselScreen navigator;

   private LanguageChanger changer;
   private OptionGroup selected = null;
   private LanguageSelectListener closeListener;
   private Vector icons;
   private Vector languages;
   /**
    * Index of the entry marked current; it stays 0 when no entry is marked.
    */
   private int currentIndex = 0;
   /**
    * Number of entries added so far, which is also the index the next entry receives.
    */
   private int languageCount;

   private boolean canGoBack;
   private boolean confirmed;
   private int pageIndex;


   public void addLanguage(Language language, String code, boolean isCurrent) {
      // The icon path is built from the code, so code "de" loads /i/languages/lang_de.png.
      ToolkitImage icon = BitmapCache.loadBitmap("/i/languages/lang_" + code + ".png");
      if(isCurrent) {
         // Example: if the third entry added is current, languageCount is 2 here, so currentIndex
         // becomes 2.
         this.currentIndex = this.languageCount;
      }

      this.languages.addElement(language);
      this.icons.addElement(icon);
      ++this.languageCount;
   }

   public void setConfirmed(boolean confirmed) {
      this.confirmed = confirmed;
      // On a screen that can go back, an unconfirmed result closes out the last selected group.
      if(this.canGoBack && !this.confirmed) {
         this.applySelection(this.selected);
      }

   }

   public void show() {
      if(this.listScreen == null) {
         this.listScreen = new OptionGroup(this.icons, this.currentIndex, this);
      } else {
         this.listScreen.setOptions(this.icons, this.currentIndex, this);
      }

      // Without a way back, the top bar button gets a close identifier instead.
      if(!this.canGoBack) {
         this.listScreen.backButtonId = "TopBarBackBtnClose";
      }

      this.listScreen.build(this.navigator, this.pageIndex);
   }

   public LanguageSelectScreen() {
      this.languages = new Vector();
   }

   public void open(CarouselScreen navigator, boolean canGoBack) {
      // A page index of -1 and no existing list make show build a new OptionGroup.
      this.setup(navigator, canGoBack, -1, (OptionGroup)null);
   }

   public void setup(CarouselScreen navigator, boolean canGoBack, int pageIndex, OptionGroup listScreen) {
      this.navigator = navigator;
      this.canGoBack = canGoBack;
      this.pageIndex = pageIndex;
      this.listScreen = listScreen;
      // The icon list is reset on each setup, then loadLanguages fills it through addLanguage and
      // finally calls show.
      this.icons = new Vector();
      // canGoBack becomes the changer's initial-setup flag.
      this.changer = new LanguageChanger(canGoBack);
      this.changer.loadLanguages(this);
   }

   public void onChanged(OptionGroup group, boolean closed) {
      this.selected = group;
      if(closed) {
         // Closing applies the selection only on a screen that can go back with nothing confirmed;
         // otherwise string 311 is shown with a command of id 100070.
         if(this.canGoBack && !this.confirmed) {
            this.applySelection(group);
         } else {
            DialogScreen.create(StringTable.getString(311), new Command(StringTable.getString(19), 100070), null);
         }
      } else {
         // Picking an option starts the change, telling the changer whether it matches
         // currentIndex, and then closes the list.
         this.changer.changeLanguage(group.getSelectedIndex() == this.currentIndex, (Language)this.languages.elementAt(group.getSelectedIndex()));
         this.applySelection(group);
      }

   }

   public void applySelection(OptionGroup group) {
      this.navigator.removeFromCenter(group);
      this.navigator.resetMenu();
      this.navigator.setBounds(group.getX(), group.getY(), group.getWidth(), group.getHeight());
      // The close listener fires at most once, after which both the listener and the navigator are
      // dropped.
      if(this.closeListener != null) {
         this.closeListener.onClose();
         this.closeListener = null;
         this.navigator = null;
      }

   }

   public void restore() {
      this.listScreen.build(this.navigator);
   }

   public void setCloseListener(LanguageSelectListener listener) {
      this.closeListener = listener;
   }
}
