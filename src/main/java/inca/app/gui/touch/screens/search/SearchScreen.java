/*
 * Shows paged search results in a virtual list and sends each selection on to a child search
 * screen, a filter popup, a details screen or the map. Requests go out through a PageLoader that
 * calls back write with result, data, status or item responses, and writeByte with error codes.
 * After a load, write rebuilds the header and sub-action buttons through updateView and
 * updateSubActions, and flush stops the spinner and settles the state. A parent and its child
 * share state through activeScreen and parentScreen: createChildScreen seeds a child with
 * startSearch, then it runs loadItems. Paging merges a cached copy of the first group with each
 * newly loaded page.
 */
package inca.app.gui.touch.screens.search;

import app.ui.component.ContainerComponent;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.lookup.StringTable;
import app.location2.LocationItem;
import app.map.TileCache2;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.event.Movable;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.Border;
import app.ui.widget.style.Style;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.CenterLayout;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.carousel.Carousel;
import app.ui.AnimatedLabel;
import app.ui.ComboBox;
import app.ui.ModeTextField;
import app.ui.ModelListener;
import app.ui.WaitIndicator;
import app.screen.UiFactory;
import app.text.callback.StreamSink;
import app.ui.layout2.DirectionalItem;
import app.ui.list.widget.ToggleItem;
import app.ui.list.widget.VirtualListPanel;
import ui.touch.TouchContainer;

import inca.app.PolarisApp;
import inca.app.flow.MessageBatcher;
import inca.app.resources.AppConfigProvider;

import inca.app.message.StatusReport;
import inca.app.form.model.Choice;
import inca.app.form.model.ChoiceItem;
import inca.app.form.model.ContainerItem;
import inca.app.form.model.DataResponse;
import inca.app.form.model.Document;
import inca.app.form.model.InputItem;
import inca.app.form.model.Item;
import inca.app.form.model.ItemLink;
import inca.app.form.model.ItemResponse;
import inca.app.form.model.ListItem;
import inca.app.form.model.Page;
import inca.app.form.model.PageResponse;
import inca.app.form.model.ResourceItem;
import inca.app.form.model.SearchSynch;
import inca.app.form.model.SelectItem;
import inca.app.form.model.SeparatorItem;
import inca.app.form.model.SharedElement;
import inca.app.form.model.StatusResponse;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.AboutScreen;
import inca.app.gui.touch.screens.details.WeatherDetailsScreen;
import inca.app.gui.touch.screens.details.DetailsScreen;

import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.gui.builder.ComponentBuilder;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.paging.PageException;
import inca.app.gui.paging.PageListModel;
import inca.app.gui.paging.PageLoader;
import inca.app.paging.PagerView;
import inca.app.addressbook.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Search results screen implementation
 */
public class SearchScreen extends TouchScreen implements Filter, CommandListener, ActionHandler, Movable,
        ModelListener, StreamSink, PagerView {
    protected VirtualListPanel resultList; // Search list.
    private PageLoader loader; // asynchronous loader
    private PageListModel itemList; // list model
    private TimerNode timer; // timer for refreshing the search after the query changed
    /**
     * Handler set through setActionListener. flush, writeByte and the back command collapse it.
     * flush asks it to show its input when mode is 1 and the list is empty. onDetach drops it.
     */
    private WhereToScreen popupHandler = null;

    /**
     * lastQuery is the query of the finished load, and flush sets it from getQuery. pendingQuery
     * is the query sent with the next request and is cleared by flush. updateView puts
     * pendingQuery, or lastQuery when that is null, in place of the "{ST}" placeholder.
     */
    private String lastQuery = null; // previous query
    private String pendingQuery = null; // new query

    /**
     * baseResult is the latest full response: it is passed back to the loader for paging, and
     * getQuery reads its subject. result is what the header, sub-actions and deletions read. It
     * can be a single section cut out by startSearch, and flush restores it from baseResult once
     * fromCache is set.
     */
    private PageResponse baseResult = null;
    private PageResponse result = null;

    /**
     * This may point at this very screen (onAction sets it so), which is why closeChild removes it
     * from the stack only when it is a different screen.
     */
    private SearchScreen activeScreen = null; // the child search screen
    /**
     * True while a row tapped through list events has opened a child. A second tap first cleans up
     * the previous child, and command 1032 or onResumed ends the mode.
     */
    private boolean selecting;
    /**
     * Group row whose changed flag is raised while its child is open. The flag is lowered again
     * when the selection ends or another group is chosen.
     */
    private Document selectedGroup = null; // selected group
    private static Border sharedState = null;

    private Vector childScreens = new Vector(); // storing the child screen list

    private String title = null;
    private static boolean debugEnabled = false;

    private ItemLink pendingLink = null;
    /**
     * Set by every callback in write and by writeByte. A loaded first page with offset 0 sets it,
     * and a merged page with offset 1 clears it.
     */
    private boolean resultsLoaded = false; // results were already loaded for this screen
    private boolean busy = false;
    /**
     * Offset of the page last requested by a paging call in loadItems, compared with pageOffset in
     * write to decide whether a merge is needed.
     */
    private int baseOffset = 0; // base paging offset
    /**
     * Delay handed to IncaTimer when the query changes. A value of zero or less disables the
     * restart timer.
     */
    private int refreshPeriod; // refresh period

    //Popup fields
    private SearchFiltersComponent popup = null;
    /**
     * Cleared together with popup, pendingAction and pendingItem whenever a popup closes.
     */
    private ModeTextField pendingPopup;
    private ComboBox pendingAction;

    //Paging 
    private int savedAnchor = -1;
    /**
     * Both values are -1 until the first paging call in loadItems captures them from the model.
     * setAnchor and setOffset put them back to -1 so the next paging call captures them again.
     */
    private int savedOffset = -1;
    /**
     * Stored and returned through setCachedCount and getCachedCount for the pager.
     */
    private int tabIndex = -1;

    private String searchQuery = "";
    private String subtitle;
    private String tip;

    //Header
    private Panel headerPanel;
    private Panel centerPanel;
    private Panel headerInner;
    private Component headerTemplate;
    private AnimatedLabel queryLabel;
    private DirectionalItem backButton;
    private ToolkitImage sourceId;

    private AnimatedLabel subtitleLabel;
    private AnimatedLabel tipLabel;
    private AnimatedLabel tipIcon;
    private WaitIndicator searchAnim;
    private Panel endPanel;
    private boolean animating = false;

    private Panel contentView;
    /**
     * Item whose popup is open. onAction, applyFilters and validateFilters read it before the
     * selected row. openCategory reuses it when called with null.
     */
    private Item pendingItem;
    private String filterName = null;
    /**
     * Set only by createChildScreen. logAudit, flush and applyFilters use it to reach the screen
     * that opened this one.
     */
    private SearchScreen parentScreen = null;
    /**
     * ItemResponse that arrived while the loader was still busy. flush opens it once the load has
     * ended.
     */
    private ItemResponse deferredResult = null;
    /**
     * Copy of baseResult reduced to a deep copy of its first section. loadItems takes it before a
     * request, write merges new pages against it, and command 1023 restores it. flush drops it.
     */
    private PageResponse cachedResult;
    //pending actions that do not fit in the sub actions panel
    private Vector pendingResults = new Vector();
    /**
     * When true, a load that finishes while the screen is hidden attaches the screen. DataResponse
     * handling and onResumed turn it off.
     */
    private boolean autoLoad = true;
    /**
     * Offset argument of the last write call, or 3 after a DataResponse. flush uses the value 1 to
     * open the popup handler's input on an empty list.
     */
    private int mode = -1;

    /**
     * Set by a first-page write (offset 0). From then on, flush copies baseResult into result,
     * which undoes any section narrowing.
     */
    private boolean fromCache = false;

    /**
     * hasMore and canPage are only set by the backward and forward paging branches of loadItems.
     * The pager reads them through hasMore() and canPage().
     */
    private boolean hasMore = false;
    private boolean canPage = false;

    private SearchListAdapter adapter;

    private Panel subActions;
    private Panel subPanel;
    private DirectionalItem subActionButton;
    private SearchFiltersScreen morePopup;
    private Panel tipPanel;

    /**
     * Start offset of the page currently shown. runSearch sends it with the request, a fresh load
     * resets it to 0, and write lowers it by the count mergeGroups returns.
     */
    public int pageOffset = 0;

    /**
     * Copied to each child. onEnter registers the screen with the app only when it is true.
     */
    public boolean animated = true;
    //commands
    private Command searchCommand = new Command(null, 1033);

    public SearchScreen() {
        // Screen id 553 is the same id createChildScreen asks the app for, so parent and child are
        // screens of this class.
        super(PolarisApp.instance, 553);
        setName("SearchScreen");
        popup = null;
        pendingPopup = null;
        pendingQuery = null;
        lastQuery = null;
        // The restart delay and timer node are set again in startSearch, so a reused screen starts
        // with fresh values.
        refreshPeriod = AppSettings.historyLimit;

        timer = new TimerNode(555);

        app.getRenderer();

        //floating screen support
        if (isFloating()) {
            // A floating screen listens to the map view through its style.
            getStyle().setListener(app.getMapView());
        }

        //continue initialize
        buildView();
    }

    /**
     * Builds the header, the sub-header and the result list once, then hands the header to the
     * base screen. updateView later moves the same panels around instead of creating new ones.
     */
    private void buildView() {

        // Header texts start blank. queryLabel gets a single space so the label is not created
        // empty, and updateView replaces these values from the result.
        searchQuery = " ";
        subtitle = "";
        tip = "";

        // Without a template, the header row is the back button on the west, the title column in
        // the center and the spinner panel on the east. updateView rebuilds this row on every
        // call.
        headerPanel = new Panel(new CenterLayout());
        headerInner = new Panel(new BorderLayout());
        centerPanel = new Panel(new BorderLayout());
        endPanel = new Panel(new BorderLayout());
        centerPanel.add("Center", headerInner);
        endPanel.setName("SearchAnimSprite");

        centerPanel.setName("SearchHeaderCenterCont");
        headerInner.setName("SearchHeaderInerCenterCont");
        headerPanel.setName("HeaderContainer");
        queryLabel = new AnimatedLabel(searchQuery);
        queryLabel.setName("SearchHeaderTitle");
        backButton = UiFactory.getInstance().createBackButton(1033, this, true);
        searchAnim = new WaitIndicator();

        endPanel.add("Center", searchAnim);
        headerInner.add("North", queryLabel);

        if (backButton != null) {
            headerPanel.add("West", backButton);
        }
        headerPanel.add("Center", centerPanel);
        headerPanel.add("East", endPanel);

        // subPanel holds the tip row and the sub-action buttons. updateView adds it to the north
        // of the content pane when it has no parent yet.
        subPanel = new Panel(new BorderLayout());
        tipPanel = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        tipPanel.setName("SearchHeaderTipCont");

        subtitleLabel = new AnimatedLabel(subtitle);
        subtitleLabel.setName("SearchHeaderSubTitle");
        buildSubHeader();
        buildSubHeader();

        //main list
        resultList = new VirtualListPanel();
        // The model is built with this screen as its PagerView, so the paging getters and setters
        // at the end of this class serve it.
        itemList = new PageListModel(this);

        resultList.setModel(itemList);
        resultList.setName("MyPlacesList");
        // The adapter builds the list cells. write and openLink reset it before new rows arrive.
        adapter = new SearchListAdapter(getScreenId(), this);
        resultList.setCellFactory(adapter);
        resultList.getModel().addListener((Movable) this);
        resultList.setKeyFocus(true);

        tipLabel = new AnimatedLabel(" ");
        tipLabel.setName("SearchHeaderTip");

        tipIcon = new AnimatedLabel();
        tipIcon.setName("SearchHeaderTipIcon");

        tipIcon.setIcon(BitmapCache.load(":r/i/search/search_tip_pointer.png"));

        tipPanel.append(tipIcon);

        tipPanel.append(tipLabel);

        // The list is wrapped in a touch container, and this container is what gets scrolled back
        // to the top when a first page loads.
        contentView = new TouchContainer(resultList, true);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setScrollEnabled(false);
        getContentPane().setSelectable(false);

        if (!isFloating()) {
            getContentPane().setName("SearchListContainer");
        }

        add((Object) "Center", (Component) this.contentView);

        // The loader reports to this screen through the StreamSink methods write and writeByte.
        // onAction may move a child's loader over to its parent.
        loader = new PageLoader(app);

        loader.addListener(this);
        setHeader(headerPanel, (byte) 1);
        attachSearchCommand();
    }

    /**
     * Builds the grid that holds the sub-action buttons and the "more" button, whose command 1037
     * opens SearchFiltersScreen with the actions kept in pendingResults. buildSubActions appends
     * that button only when there are three or more actions.
     */
    private void buildSubHeader() {
        subActions = new Panel(new GridLayout(36));
        subActionButton = new DirectionalItem(new Command(null, 1037), this, "SearchHeaderSubActionBtn");

        subActionButton.addItem(2, StringTable.get(616), 1);
        subActions.setName("SearchHeaderSub");
    }

    /**
     * Set the state of the header
     * @param state true to take the texts from the current result
     */
    private void updateView(boolean state) {

        // With state true, the title, subtitle and source icon are read from result first. Only
        // the first "{ST}" is replaced: the title "Results for {ST}" with query "pizza" becomes
        // "Results for pizza". With state false, the fields already set by write are shown as they
        // are.
        if (state) {
            SearchSynch search = null;
            if (result != null && null != (search = result.search)) {
                searchQuery = search.title;

                String query = pendingQuery;
                if (query == null) {
                    query = lastQuery;
                }

                // the title may contain a "{ST}" placeholder for the query
                String text;
                if (query == null) {
                    text = searchQuery;
                } else {
                    String placeholder = "{ST}";
                    text = searchQuery;
                    int index = searchQuery.indexOf(placeholder);
                    if (index >= 0) {
                        text = searchQuery.substring(0, index) + query
                                + searchQuery.substring(index + placeholder.length());
                    }
                }
                searchQuery = text;
                subtitle = search.suffix;
                sourceId = search.source;
            }

            // The subtitle is kept only for a dirty search and then gets the unread count in
            // front: 3 unread and the suffix "new" give "3 new". An unread count of zero, a clean
            // search or a missing search clears the subtitle.
            if (search != null && search.dirty) {
                int count;
                if ((count = itemList.getUnreadCount()) == 0) {
                    subtitle = "";
                } else {
                    subtitle = count + " " + subtitle;
                }
            } else {
                subtitle = "";
            }
        }

        boolean showTip = false;

        queryLabel.setText(searchQuery);
        queryLabel.setIcon(sourceId);

        revalidate(contentView);

        subtitleLabel.setText(subtitle);

        // The subtitle label is attached to or detached from the title column, so an empty
        // subtitle takes no height.
        if (subtitle.length() > 0) {
            if (subtitleLabel.getParent() == null) {
                headerInner.add("South", subtitleLabel);
            }
        } else {
            if (subtitleLabel.getParent() != null) {
                headerInner.remove(subtitleLabel);
            }
        }

        tipLabel.setText(tip);

        // A non-empty tip activates its label and puts the tip row below the sub-actions.
        if (tip.length() > 0) {
            showTip = true;

            tipLabel.setActive(true);
        }

        if (showTip) {
            if (tipPanel.getParent() == null) {
                subPanel.add("South", tipPanel);
            }
        } else {
            if (subPanel.getParent() != null) {
                subPanel.remove(tipPanel);
            }
        }

        //action button
        if (subActions.getParent() != null) {
            // The sub-actions are detached and emptied before updateSubActions refills them, so
            // buttons from the previous selection do not remain.
            subPanel.remove(subActions);
        }

        //clean the anim panel
        if (endPanel.getParent() != null) {
            // The spinner panel sits in the header row in one layout and inside the center panel
            // in the other, so it is detached from whichever parent holds it before the header is
            // rebuilt.
            endPanel.getParent().remove(endPanel);
        }

        //add action panel
        subActions.removeAll();

        // buildSubActions may already have placed subActions in subPanel, in which case the parent
        // check keeps it from being added a second time.
        if (updateSubActions() && subActions.getParent() == null) {
            subPanel.add("North", subActions);
        }

        if (subPanel.getParent() == null) {
            getContentPane().add("North", subPanel);
        }

        // With a template, the template goes on top and the title column with the spinner sits
        // below it, and the ...WithTemplate names select different styles. Without one, the plain
        // west, center and east row is rebuilt.
        headerPanel.removeAll();

        if (headerTemplate != null) {
            headerPanel.setName("HeaderContainerWithTemplate");
            centerPanel.setName("SearchHeaderCenterContWithTemplate");
            endPanel.setName("SearchAnimSpriteWithTemplate");
            headerInner.setName("SearchHeaderInerCenterContWithTemplate");

            centerPanel.add("East", endPanel);
            headerPanel.add("South", centerPanel);

            headerPanel.add("North", headerTemplate);
            endPanel.setStretched(true);
            applyHeaderStyle(true);
        } else {
            headerPanel.setName("HeaderContainer");
            centerPanel.setName("SearchHeaderCenterCont");
            endPanel.setName("SearchAnimSprite");
            headerInner.setName("SearchHeaderInerCenterCont");
            endPanel.setStretched(false);
            if (backButton != null) {
                headerPanel.add("West", backButton);
            }
            headerPanel.add("Center", centerPanel);
            headerPanel.add("East", endPanel);
            applyHeaderStyle(false);
        }

        refresh(getContentPane());
        requestLayout();
    }

    /**
     * A template header takes its measured preferred height, after the old fixed height is
     * cleared. A plain header takes the extent of the ninth border part when the style's border
     * defines one, and otherwise keeps its height.
     */
    private void applyHeaderStyle(boolean template) {
        if (template) {
            headerPanel.clearHeight();
            headerPanel.setHeight(headerPanel.getPreferredSize().getHeight());
            return;
        }

        Style containerInsets = headerPanel.getStyle();
        Border containerBorder = containerInsets.getBorder();
        if (containerBorder != null && containerBorder.parts != null && containerBorder.parts[8] != null) {
            headerPanel.setHeight(containerBorder.parts[8].getExtent());
        }
    }

    /**
     * Load a new screen
     * @param query
     * @param subtitle
     * @param sourceId
     * @param saveQuery
     * @param link
     * @param baseResult
     */
    private void startSearch(String query, String subtitle, ToolkitImage sourceId, String saveQuery, ItemLink link,
            PageResponse baseResult) {
        // Prepares the screen for a new load without sending a request. When a link is given,
        // result becomes a PageResponse that wraps only the base section whose name equals the
        // link's name. When no section matches, result stays null. The header texts and
        // pendingQuery are then set, and updateView(true) may still replace the title from result.
        refreshPeriod = AppSettings.historyLimit;
        timer = new TimerNode(555);

        this.baseResult = baseResult; // used for paging
        result = null;
        pendingLink = link;
        if (pendingLink != null) {
            PageResponse pageResponse = this.baseResult;
            String key = pendingLink.name;
            PageResponse myResult = null;
            if (key != null && pageResponse != null) {
                if (null != pageResponse.search) {
                    if (null != pageResponse.search.sections) {
                        Vector gr = pageResponse.search.sections;
                        for (int i = 0; i < gr.size(); i++) {
                            Object o = gr.elementAt(i);
                            Document t;
                            // Null entries are skipped. The name match is case-sensitive here,
                            // while findGroup ignores case.
                            if (o != null && (t = (Document) o).name.equals(key)) {
                                SearchSynch source = pageResponse.search;
                                SearchSynch ss = new SearchSynch(t, source.subject, source.label, source.description,
                                        source.url, source.updateUrl, source.results);
                                myResult = new PageResponse(ss);
                                break;
                            }
                        }
                    }
                }
            }
            result = myResult;
        }

        this.sourceId = sourceId;
        this.searchQuery = query;
        this.subtitle = subtitle;
        pendingQuery = saveQuery;

        updateView(true);
    }

    /**
     * Attach default search screen command
     */
    private void attachSearchCommand() {
        // Re-adds the command with id 1033, which onCommand treats as "back". attachSearchCommand
        // is called again whenever a selection ends.
        addCommand(searchCommand);
    }

    /**
     * @param key
     * @return true if the key was handled by the list
     */
    public final boolean consumesKey(int key) {
        // Navigation keys go to the list only when it has rows. The list gets key focus first so
        // it reacts to the press.
        if (resultList.getModel().size() > 0) {
            if (key == BaseScreen.ORIENT_TOP || key == BaseScreen.ORIENT_BOTTOM || key == BaseScreen.ORIENT_RIGHT
                    || key == BaseScreen.ORIENT_LEFT || key == BaseScreen.ORIENT_CENTER) {
                resultList.setKeyFocus(true);
                resultList.keyPressed(key);
                return true;
            }
        }
        return false;
    }

    /**
     * @param key
     * @return true if the key release was handled
     */
    public final boolean consumesKeyRelease(int key) {
        // Releasing the center key on an empty list starts a search. With rows, releases of top,
        // bottom and center go to the list, and every other key is left unhandled.
        if (key == BaseScreen.ORIENT_CENTER && resultList.getModel().size() <= 0) {
            runSearch();
            return true;
        }

        if (resultList.getModel().size() > 0) {
            if (key == BaseScreen.ORIENT_TOP || key == BaseScreen.ORIENT_BOTTOM || key == BaseScreen.ORIENT_CENTER) {
                setKeyFocus(true);
                resultList.keyReleased(key);
                return true;
            }
        }

        if (key == BaseScreen.SOFT_RIGHT || key == BaseScreen.SOFT_LEFT) {
            return false;
        }

        return false;
    }

    /**
     * The animating flag makes start and stop idempotent, so nested loads do not reset the spinner
     * twice.
     */
    private void startAnimation() {
        if (animating) {
            return;
        }

        animating = true;
        searchAnim.setRunning(true);

        searchAnim.reset();

        searchAnim.setActive(true);
    }

    private void stopAnimation() {
        if (!animating) {
            return;
        }

        animating = false;

        // After stopping, the spinner's parent is laid out again so the spinner area is redrawn.
        if (searchAnim != null) {
            searchAnim.reset();
            searchAnim.setRunning(false);
            Component comp = searchAnim.getParent();
            if (comp != null) {
                comp.requestLayout();
            }
        }
    }

    /**
     * Refresh the screen state from the current result.
     */
    public final void flush() {
        // Runs when a load ends, fails or is reset. It stops the parent's and this screen's
        // spinners, cancels the loader, moves the current query into lastQuery and redraws the
        // header. It can also attach the screen or open a deferred item.
        if (parentScreen != null) {
            parentScreen.stopAnimation();
        }

        if (popupHandler != null) {
            popupHandler.collapse();
        }

        stopAnimation();

        // Dropping the cached copy makes the next paging call in loadItems take a new one from
        // baseResult.
        cachedResult = null; // cached list before filters applied

        if (fromCache) {
            result = baseResult;
        }

        if (itemList != null) {
            itemList.clear();
            new Vector();
            itemList.size();
        }

        loader.cancelRequest(app);

        // lastQuery comes from getQuery, which is the subject of baseResult, or the title text
        // when there is no base result.
        lastQuery = getQuery();
        pendingQuery = null;

        if (resultList.getModel().size() > 0 && resultList.getSelectedIndex() == 0) {
            resultList.selectRow(0, true);
        }

        updateView(true);

        // A screen that loaded in the background and is not current attaches itself once it has
        // rows, unless a popup is open. With no rows and mode 1, the popup handler shows its input
        // instead.
        if (autoLoad && !isVisible() && ScreenStack.getCurrent() != this && popup == null) {
            if (itemList.size() > 0) {
                onAttach();
            } else if (1 == mode && popupHandler != null) {
                popupHandler.showInput();
            }
        }

        //open the item that arrived while loading
        if (deferredResult != null) {
            // The item is opened here because openDeferred held it back while the loader was busy.
            openDeferred(deferredResult);
            deferredResult = null;
        }
    }

    /**
     * Return true if the list shows groups
     * @return
     */
    private boolean hasSelectedGroup() {
        // True when the model reports several pages, which is the case in which its rows are
        // Document groups.
        PageListModel model;
        if ((model = (PageListModel) resultList.getModel()) != null && model.hasMultiplePages()) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches by command id and by source. Back, more, search and select commands return early.
     * List-sourced events open a child. With a popup open, cancel and OK commands act on the
     * popup. Remaining ids go through the switch, after which a layout is requested and the event
     * consumed.
     */
    public final void onCommand(CommandEvent event) {

        Command command;

        // Command 1039 is only logged and consumed.
        if ((command = event.getCommand()) != null && command.getId() == 1039) {
            System.out.println("filter city street ....");
            event.consume();
            return;
        }

        // Back (1033) has three cases: an open "more" popup is closed; with no popup the search is
        // reset, the screen is popped, and a map screen (id 501) that is now on top gets an audit
        // and the query for its WhereTo box; an open popup is closed and the menu reset. In each
        // case the child is closed.
        if (command != null && 1033 == command.getId()) {
            if (morePopup != null && morePopup.isVisible()) {
                closeMorePopup();
            } else if (popup == null) {
                if (this.popupHandler != null) {
                    popupHandler.collapse();
                }

                resetSearch();

                ScreenStack.popScreen(true);

                BaseScreen topScreen;
                if ((topScreen = ScreenStack.peekTop()) != null && topScreen.screenId == 501) {
                    logAudit(3, null);
                    ((MapScreen) topScreen).getWhereTo().setSearchText(getQuery());
                    ((MapScreen) topScreen).showWhereTo();
                }
            } else {
                closePopup();
                popup = null;
                pendingAction = null;
                resetMenu();
            }

            closeChild();

            event.consume();

            return;
        }

        // Opens the "more" screen with the actions that buildSubActions moved to pendingResults
        // because they did not fit.
        if (command != null && command.getId() == 1037) {
            morePopup = new SearchFiltersScreen(app, this, pendingResults);

            setPopUp(morePopup);

            event.consume();

            return;
        }

        if (command != null && command.getId() == 1031) {
            runSearch();

            event.consume();

            return;
        }

        // Selection: command 1036, or 1035 on a group row. In a group list, the chosen Document
        // gets the changed flag, after the previous group is cleared when a child is active, and a
        // child screen opens for it.
        if (command != null && (command.getId() == 1036
                || command.getId() == 1035 && getSelectedEntry() instanceof Document)) {
            closeChild();

            if (hasSelectedGroup()) {
                PageListModel md = (PageListModel) this.resultList.getModel();
                Object entry;
                if ((entry = md.getItem(this.resultList.getSelectedIndex())) instanceof Document) {
                    if (selectedGroup != null && selectedGroup.changed && activeScreen != null) {
                        selectedGroup.changed = false;
                        cleanupSelection();
                    }
                    selectedGroup = (Document) entry;
                    if (selectedGroup != null) {
                        selectedGroup.changed = true;
                        resultList.resetRows();
                    }
                }

                activeScreen = openSelectedScreen();

                System.out.println("pressed the grp");
                event.consume();
                return;
            }

            // For a flat list the entry type decides. A ListItem opens its popup. A SelectItem
            // with level 1 opens a child, and any other SelectItem goes to the map after an audit
            // of type 1.
            Item entry;
            if ((entry = (Item) getSelectedEntry()) instanceof ListItem) {
                openLocation((ListItem) entry);
                event.consume();
                return;
            }

            if (entry instanceof SelectItem) {
                System.out.println("pressed the item location");

                Item selectedItem;
                if ((selectedItem = (SelectItem) entry).level == 1) {
                    openChildFor(new ItemLink(selectedItem));
                } else {
                    LocationItem location;
                    if ((location = selectedItem.data) != null) {
                        logAudit(1, location);
                        openLocationItem(location);
                    }
                }
                event.consume();
                return;
            }

            // A ResourceItem opens the category popup. Input and choice items are first offered to
            // handleSpecialItem. After that, a single-line input opens a child, and other inputs
            // and choices reload this screen with their link.
            if (!(entry instanceof InputItem) && !(entry instanceof ChoiceItem)) {
                if (entry instanceof ResourceItem) {
                    openCategory((ResourceItem) entry);
                }
            } else {
                if (this.handleSpecialItem(entry)) {
                    event.consume();
                    return;
                }

                ItemLink link = new ItemLink(entry.name, entry);

                if (entry instanceof InputItem && ((InputItem) entry).singleLine) {
                    openChildFor(link);
                } else {
                    openLink(link);
                }
            }
        }

        // Command 1035 on a SelectItem logs an audit of type 2, marks the place as history and
        // stores it under type byte 62, the same type loadRecentAndSaved reads first. The place
        // then goes to the details screen 540.
        if (command != null && command.getId() == 1035) {
            System.out.println("pressed the next .... ");
            Object selected;
            if ((selected = getSelectedEntry()) instanceof SelectItem) {
                Item entry = (SelectItem) selected;
                logAudit(2, entry.data);

                System.out.println(entry.data.getDisplayName());

                entry.data.setFromHistory(true);

                app.addressBook.storeEntry(entry.data, (byte) 62);

                WeatherDetailsScreen detailsScreen = (WeatherDetailsScreen) app.getScreen(540);
                detailsScreen.setActionListener(entry.data);
            }

            event.consume();

            return;
        }

        Object component;

        // A click coming from the list itself cleans up any previous child and remembers a chosen
        // group row. It then opens a child for the selected entry without consuming the event.
        if ((component = event.getSource()) == resultList) {
            if (selecting) {
                if (selectedGroup != null) {
                    selectedGroup.changed = false;
                }
                cleanupSelection();
            }
            selecting = true;

            PageListModel md;
            Object entry;
            if ((md = (PageListModel) this.resultList.getModel()) != null
                    && (entry = md.getItem(this.resultList.getSelectedIndex())) instanceof Document) {
                selectedGroup = (Document) entry;
                if (selectedGroup != null) {
                    selectedGroup.changed = true;
                    if (resultList.getModel() != null) {
                        resultList.resetRows();
                    }
                }
            }

            activeScreen = openSelectedScreen();

            return;
        }

        // Sub-action buttons are PageException commands that carry the SharedElement they were
        // built from, and the switch below reads its name, item and text.
        SharedElement element = null;
        if (command instanceof PageException) {
            element = ((PageException) command).element;
        }

        boolean consumeEvent;

        // While a popup is open: cancel or back drops the popup and cancels the child's load; OK
        // or 1007 runs onAction unless the popup is a non-modal filter component; 1016 shows the
        // selected entry on the map. Other ids fall through to the switch.
        if (popup != null) {
            if (BaseScreen.cancelCommand == command || 1033 == command.getId()) {
                pendingPopup = null;
                popup = null;

                if (activeScreen != null) {
                    activeScreen.loader.cancelRequest(app);
                }

                consumeEvent = true;
            } else if (command.getId() == 1007
                    || BaseScreen.okCommand == command
                    || BaseScreen.okCommand.getId() == command.getId()) {

                if (popup instanceof SearchFiltersComponent && !popup.isModal()) {
                    consumeEvent = true;
                } else {
                    onAction(command);
                    consumeEvent = true;
                }

            } else if (command.getId() == 1016) {
                openLocationItem(((Item) getSelectedEntry()).data);
                consumeEvent = true;
            } else {
                consumeEvent = false;
            }
        } else {
            consumeEvent = false;
        }

        if (consumeEvent) {
            return;
        }

        // Sub-action ids are the element kind plus 1006, so kind 12 arrives as 1018, kind 13 as
        // 1019 and kind 14 as 1020.
        switch (command.getId()) {
            case 1007:
                openLink(new ItemLink(element.name, element.item));
                break;
            case 1013:
                ScreenStack.refreshTop();
                app.setMinimized(false);
                break;
            case 1018: {
                // delete the selected entry from the history and from the shown result
                SelectItem selectedItem = (SelectItem) getSelectedEntry();
                // Deletes the selected history entry from the address book and from the first page
                // of the shown result that contains it. The labelled break stops both loops after
                // the first removal. This relies on result being set.
                LocationItem location = selectedItem.data;
                app.addressBook.removeFromList(location.getLabel(), location.getRouteType());

                PageResponse pageResponse = result;
                if (pageResponse.search != null && null != pageResponse.search.sections) {
                    removal:
                    for (int i = 0; i < pageResponse.search.sections.size(); i++) {
                        Document t = (Document) pageResponse.search.sections.elementAt(i);
                        for (int j = 0; j < t.pages.size(); j++) {
                            Page container = (Page) t.pages.elementAt(j);
                            if (container.items != null && container.items.removeElement(selectedItem)) {
                                break removal;
                            }
                        }
                    }
                }

                itemList.refresh();
                updateSubActions();
                break;
            }
            // An item of type 1 is passed to handleSpecialItem, and if that declines a level-1
            // item reloads this screen with its link. A type-5 item that handleSpecialItem
            // declines opens its category popup.
            case 1019: {
                closeMorePopup();
                Item entry = element.item;

                if (1 == entry.type) {
                    if (!handleSpecialItem(entry)) {
                        if (1 == entry.level) {
                            openLink(new ItemLink(entry));
                            break;
                        }
                        System.out.println("Processing next step:" + entry.level + " is not implemented");
                    }
                    break;
                }

                if (!handleSpecialItem(entry) && 5 == entry.type) {
                    pendingItem = entry;
                    openCategory((ResourceItem) pendingItem);
                }
                break;
            }
            case 1020:
                if (element != null && element.text != null && element.text.length() > 0
                        && (element.text == null || element.text.equals("") || element.text.equals("aboutSearch"))) {
                    AboutScreen about = (AboutScreen) app.getScreen(549);
                    about.onAttach();
                }
                break;
            case 1021:
                if (getSelectedEntry() instanceof Item && null != ((Item) getSelectedEntry()).data) {
                    ((WeatherDetailsScreen) app.getScreen(140)).loadPlaceWithParams(((Item) getSelectedEntry()).data,
                            ((Item) getSelectedEntry()).data.attributes);
                }
                break;
            // Pops two screens, the first with false and the second with true.
            case 1022:
                ScreenStack.popScreen(false);
                ScreenStack.popScreen(true);
                break;
            // Restores the cached first-group copy as both result and base result before leaving
            // the screen.
            case 1023: {
                if (cachedResult != null) {
                    result = baseResult = cachedResult;
                }

                ScreenStack.popScreen(true);
                break;
            }
            case 1026:
                AppConfigProvider.getInstance().getCache().clear();
                break;
            // Ends selection mode: clears the group flag, closes the child and restores the search
            // command.
            case 1032:
                if (selectedGroup != null) {
                    selectedGroup.changed = false;
                }

                selecting = false;
                cleanupSelection();
                attachSearchCommand();
                break;
            // 100034 is the id of the dialog button built by showMessage, so dismissing an error
            // or status message stops the spinner.
            case 100034:
                if (filterName != null) {
                    filterName.equals("ContentPortalFilter");
                }
                stopAnimation();
                break;
            default:
                break;
        }

        // Ids handled by the switch, and unknown ids that reach it, end with a layout request and
        // a consumed event.
        requestLayout();
        event.consume();
    }

    /**
     * Stops the spinner and closes any child screen. It is used whenever a selection is replaced
     * or dropped.
     */
    private void cleanupSelection() {
        stopAnimation();
        closeChild();
    }

    /**
     * Called when a key is hit
     * @param key
     * @return
     */
    public final boolean isAccepted(int key) {
        // Called for each key. With the screen visible and a non-empty query, screen 121 reloads
        // its first page with the query and no link, and any other screen runs a fresh search. An
        // empty query with rows resets the search. It returns false on every path.
        String query = getQuery();
        if (isVisible() && query.length() > 0) {
            if (getScreenId() == 121) {
                pendingQuery = query;
                loadItems(false, false);
            } else {
                runSearch();
            }
        } else if (resultList.getModel().size() > 0) {
            resetSearch();
        }
        return false;
    }

    /**
     * Return a group of the current result by its id
     * @param groupId
     * @return
     */
    private Document findGroup(String groupId) {
        // Case-insensitive lookup by name among the sections of result. Returns null when there is
        // no result, no search or no match.
        if (result == null) {
            return null;
        }
        SearchSynch sourceSearchSynch = result.search;

        for (int i = 0; sourceSearchSynch != null && sourceSearchSynch.sections != null
                && i < sourceSearchSynch.sections.size(); i++) {

            Document container = (Document) sourceSearchSynch.sections.elementAt(i);

            if (container.name.equalsIgnoreCase(groupId)) {
                return container;
            }
        }

        return null;
    }

    /**
     * Refills the "recent" group, but only when bit 1 of its revision is set. Its pages are
     * replaced by one page holding up to limit entries of type 62, then up to limit entries of
     * type 60, matching pendingQuery. With limit 40, 50 matches of the first type and 10 of the
     * second give 40 + 10 = 50 rows.
     */
    private void loadRecentAndSaved(int limit) {
        String[] props = {"SN", "Des", "FD"};

        Document recentGroup = this.findGroup("recent");
        if (recentGroup != null && (recentGroup.revision & 1) == 1) {
            recentGroup.pages.removeAllElements();

            Page children = new Page("recent_saved", "Recent and Saved prefixes");
            recentGroup.pages.addElement(children);

            Vector temp = new Vector();

            Vector items = app.addressBook.searchEntries(pendingQuery, (byte) 62, props);

            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size() && i < limit; i++) {
                    LocationItem li = (LocationItem) items.elementAt(i);
                    temp.addElement(new SelectItem(li, 1));
                }
            }

            items = app.addressBook.searchEntries(pendingQuery, (byte) 60, props);

            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size() && i < limit; i++) {
                    LocationItem li = (LocationItem) items.elementAt(i);
                    temp.addElement(new SelectItem(li, 2));
                }
            }

            children.setItems(temp, temp.size(), false);
        }
    }

    /**
     * Called when search completes
     * @param response
     * @param offset
     */
    public final void write(Object response, int offset) {
        // Loader callback for a response with its offset. Offset 0 is a first page, offset 1 a
        // page to merge, and the offset is stored in mode. Page responses update results and the
        // header. Data, status and item responses open a location, a message or a details screen.
        this.mode = offset;

        if (response instanceof PageResponse) {

            if (adapter != null) {
                adapter.reset();
            }

            // Only a first page updates the header texts, sets fromCache and marks results as
            // loaded.
            boolean loadedItems = false;
            if (offset == 0) {
                loadedItems = true;
                resultsLoaded = true;
                fromCache = true;
            }
            PageResponse pageResponse = (PageResponse) response;

            int oldSize = itemList.size();

            // When a result is already shown and this is not a merge, only baseResult is replaced,
            // so a section narrowed by startSearch stays on screen. Otherwise both are replaced.
            if (this.result != null && 1 != offset) {
                baseResult = (PageResponse) response;
            } else {
                baseResult = pageResponse;
                result = pageResponse;
            }

            // A merge runs only for a single-group list with a cached copy whose requested offset
            // differs from the shown one. Loading earlier rows (pageOffset above baseOffset)
            // merges backwards, with 300 as the last argument. result points at the cache during
            // the call, and pageOffset is lowered by the returned count, so 100 with a returned 40
            // becomes 60.
            if (1 == offset) {
                if (!itemList.hasMultiplePages() && cachedResult != null && pageOffset != baseOffset) {
                    Document cachedDocument = (Document) cachedResult.search.sections.elementAt(0);
                    Document document = (Document) result.search.sections.elementAt(0);

                    PageResponse backupResult = result;
                    result = cachedResult;
                    int diff = itemList.mergeGroups(cachedDocument, document, pageOffset > baseOffset, 300);
                    result = backupResult;

                    pageOffset -= diff;
                }
                resultsLoaded = false;
            }

            // The header texts go to the open child when there is one, otherwise to this screen.
            // The tip comes from the search's updateUrl field, and an existing subtitle is kept.
            if (loadedItems && pageResponse != null && null != pageResponse.search) {

                SearchScreen parent = this;

                if (activeScreen != null) {
                    parent = activeScreen;
                }

                SearchSynch searchsource = pageResponse.search;
                parent.sourceId = searchsource.source;
                parent.tip = searchsource.updateUrl;
                parent.searchQuery = searchsource.title;
                if (parent.subtitle == null || 0 >= parent.subtitle.trim().length() || 1 == offset) {
                    parent.subtitle = searchsource.suffix;
                }

                //Update the header template
                Panel header;
                // A non-empty url names a header layout file (url + ".bin") that is built with
                // PROVIDER_NAME as its only parameter. A built header with no height counts as no
                // template.
                String dataUrl = pageResponse.search.url;
                if (dataUrl != null && dataUrl.length() > 0) {
                    ContainerComponent bin = DetailsScreen.loadScreenData(dataUrl + ".bin");

                    ComponentBuilder builder = new ComponentBuilder();
                    Hashtable table = new Hashtable();
                    table.put("PROVIDER_NAME", "zagat");
                    Component comp;
                    if ((comp = builder.build(bin, table, null, false)) != null
                            && comp.getPreferredSize().getHeight() <= 0) {
                        comp = null;
                    }
                    header = (Panel) comp;
                } else {
                    header = null;
                }

                parent.headerTemplate = header;

                updateView(false);
                contentView.resetScroll();
            }

            //Write the recent and saved before the action to be sure they do not overlap
            loadRecentAndSaved(40);

            //update action panel
            if (itemList.hasMultiplePages()) {
                itemList.refresh();
                updateSubActions();
            }

            // Like flush, a screen loaded while hidden attaches itself once it has rows, except
            // when the current screen has id 554.
            boolean hasFocus = false;
            if (autoLoad && !isVisible() && ScreenStack.getCurrent() != this
                    && ScreenStack.getCurrent().getScreenId() != 554 && itemList.size() > 0) {
                hasFocus = true;
                onAttach();
            }

            // A visible list that grew is laid out again. When the screen was just attached, the
            // attach handles layout instead.
            int newSize = itemList.size();

            if (isVisible() && newSize > oldSize && !hasFocus) {
                requestLayout();
            }
            return;
        }

        // A data response opens its location at once. autoLoad is turned off first so the flush
        // does not also attach this screen.
        if (response instanceof DataResponse) {
            resultsLoaded = true;
            DataResponse dr = (DataResponse) response;
            this.mode = 3;
            autoLoad = false;

            flush();

            //open the location item
            LocationItem item = dr.payload;
            if (item != null) {
                openLocationItem(item);
            }
            return;
        }

        if (response instanceof StatusResponse) {
            resultsLoaded = true;
            StatusResponse statusResponse = (StatusResponse) response;

            // A status for a hidden screen that is not auto-loading, or one with a non-zero level,
            // is written into the matching group's summary with revision bit 0x10. That happens
            // only in a multi-page list. Otherwise the user sees a message, or a details screen
            // when a layout file exists for the status detail.
            if (!isVisible() && !autoLoad || statusResponse.level != 0) {
                if (itemList.hasMultiplePages()) {
                    Document document = itemList.findItemByKey(statusResponse.code);
                    if (document != null) {
                        document.summary = statusResponse.message;
                        document.revision |= 0x10;
                    }
                }
            } else {
                if (statusResponse.detail == null || statusResponse.detail.length() <= 0
                        || !ImageCache.exists(statusResponse.detail + ".bin")) {
                    showMessage(statusResponse.message);
                    return;
                }
                LocationItem item = new LocationItem(true);
                item.setExtendedText(statusResponse.detail);
                WeatherDetailsScreen details = (WeatherDetailsScreen) app.getScreen(540);
                details.loadPlaceFromScreen(item, null, this);
            }
            return;
        }

        // Item responses go through openDeferred, so they wait until the current load ends.
        if (response instanceof ItemResponse) {
            resultsLoaded = true;
            openDeferred((ItemResponse) response);
        }
    }

    /**
     * Called when server error occurs
     * @param messageId
     */
    public final void writeByte(byte messageId) {
        // Loader error callback. The target screen is the open child or this one. A hidden parent
        // with a different child open returns without action.
        boolean hadFocus = false;
        if (popupHandler != null) {
            popupHandler.collapse();
            hadFocus = true;
        }
        SearchScreen screen = this;
        if (activeScreen != null) {
            screen = activeScreen;
        }
        if (activeScreen != null && this != activeScreen && !isVisible()) {
            return;
        }

        // With a popup on screen only the spinner stops, so the popup's state stays. Otherwise the
        // target is flushed. The message from TileCache2 is shown when the screen is visible or a
        // popup or handler was involved.
        if (popup != null && popup.isVisible()) {
            stopAnimation();
            hadFocus = true;
        } else {
            screen.flush();
        }

        screen.resultsLoaded = true;
        if (hadFocus || isVisible()) {
            showMessage(TileCache2.getErrorMessage(messageId, (String) null));
        }
    }

    /**
     * Keeps the selection off empty and special rows. When the two indexes differ and no item
     * exists at index, the selection goes back to itemId. A special row is skipped in the
     * direction of travel: from 2 to a special row 3 in a 10-row list, row 4 is selected. Any
     * other move in a single-group list asks loadItems for paging.
     */
    public final void onSelectionChanged(int itemId, int index) {
        if (itemId != index && null == itemList.getItem(index)) {
            resultList.setSelectedIndex(itemId);
        } else if (itemList.isSpecialAt(index)) {
            if (itemId < index) {
                if (index + 1 < itemList.size()) {
                    this.resultList.selectRow(index + 1, true);
                } else {
                    resultList.setSelectedIndex(index - 1);
                }
            } else {
                if (index <= 0) {
                    resultList.setSelectedIndex(1);
                } else {
                    this.resultList.selectRow(index - 1, true);
                }
            }
        } else {
            if (itemId != index) {
                if (!itemList.hasMultiplePages()) {
                    loadItems(false, true);
                }
            }
        }
    }

    /**
     * Create the sub actions panel from the selected item, its page and the result
     * @return whether sub actions were added to the container
     */
    private boolean updateSubActions() {
        // Buttons are appended in order from the selected item's attributes (skipped for
        // SelectItem), its page's attributes and the result's own action list. The return value
        // comes from the last buildSubActions call made.
        boolean added = false;

        subActions.removeAll();

        Object selected = getSelectedEntry();

        if (result != null && null != result.search) {
            SearchSynch ss = result.search;

            boolean hasSelectedItemActions = false;

            if (selected != null && !(selected instanceof Document) && !(selected instanceof SeparatorItem)) {
                Item selectedItem = (Item) selected;
                if (selectedItem.attributes != null && selectedItem.attributes.size() > 0) {
                    hasSelectedItemActions = true;
                }
                if (!(selectedItem instanceof SelectItem)) {
                    buildSubActions(selectedItem.attributes);
                }
                Page selectedPage;
                if ((selectedPage = itemList.getSectionAt(resultList.getSelectedIndex())) != null) {
                    if (selectedPage.attributes != null && selectedPage.attributes.size() > 0 && hasSelectedItemActions) {
                        // The menu command is added when both the item and its page have actions
                        // and the last command is not already 1001.
                        if (getCommandCount() > 0 && 1001 != getCommand(getCommandCount() - 1).getId()) {
                            addCommand(menuCommand);
                        }
                    }
                    added = buildSubActions(selectedPage.attributes);
                }
            }

            // The result's own actions are read even when no row is selected.
            if (ss.results != null) {
                added = buildSubActions(ss.results);
            }
        }

        return added;
    }

    /**
     * Build the sub actions panel from the list of next steps
     * @param actions the list of next steps
     * @return true if any action was added
     */
    private boolean buildSubActions(Vector actions) {
        // Turns shared elements into PageException buttons with id kind + 1006. Kind 13 gives
        // 1019, for example. Kinds 5 and 8, and 0, 1, 6, 7, 15, 18, 19 and 20 are left out.
        // Display names are localized on the shared element itself.
        AppConfigProvider cfg = AppConfigProvider.getInstance();

        Vector subActionCmds = new Vector();
        for (int i = 0; actions != null && i < actions.size(); i++) {

            SharedElement nextSearch = (SharedElement) actions.elementAt(i);
            if (5 != nextSearch.kind && 8 != nextSearch.kind) {
                PageException actionItem;
                if (nextSearch.item != null) {
                    actionItem = new PageException(nextSearch.displayName, nextSearch.kind + 1006);
                } else {
                    actionItem = new PageException(nextSearch.displayName, nextSearch.kind + 1006);
                }

                if (nextSearch.kind != 0 && 6 != nextSearch.kind && 7 != nextSearch.kind
                        && 1 != nextSearch.kind && 18 != nextSearch.kind && 19 != nextSearch.kind
                        && 20 != nextSearch.kind && 15 != nextSearch.kind) {
                    actionItem.element = nextSearch;

                    if (cfg != null) {
                        actionItem.element.displayName = cfg.getLocalizer().localize(actionItem.element.displayName);
                    }

                    subActionCmds.addElement(actionItem);
                }
            }
        }

        // pendingResults is emptied on every call, so the "more" screen only lists the overflow of
        // the latest call.
        pendingResults.removeAllElements();

        boolean addedActions;
        if (subActionCmds.size() > 0) {
            addedActions = true;
        } else {
            addedActions = false;
        }

        // The sub-action row is detached when nothing is left and attached below the tip row when
        // there are actions.
        if (subActionCmds.size() == 0 && subActions.getParent() != null) {
            subActions.getParent().remove(subActions);
        }

        if (subActionCmds.size() > 0 && subActions.getParent() == null) {
            subPanel.add("South", subActions);
        }

        if (subActionCmds.size() < 3) {
            int size = subActionCmds.size();
            for (int index = 0; index < size; index++) {
                Command cmd = (Command) subActionCmds.elementAt(index);
                DirectionalItem t = new DirectionalItem(cmd, this, "SearchHeaderSubActionBtn");
                Component item = t;
                t.addItem(2, cmd.getLabel(), 1);

                //width = 1/size - paddings
                Style insets = item.getStyle();
                // Fewer than three buttons share the width equally, each minus its margins at
                // indices 3 and 1 taken up to twice. Width 480, two buttons and margins 4 and 4
                // give 480 / 2 - 2 * 8 = 224.
                item.setWidth(getWidth() / size - Math.min(size, 2) * (insets.getMargin(3) + insets.getMargin(1)));

                subActions.append(item);
            }
        } else {
            // show the first action and the "more" button, the others go to the pending list
            Command cmd = (Command) subActionCmds.elementAt(0);
            // With three or more actions, the first one and the "more" button each take half the
            // width. The rest go to pendingResults for the SearchFiltersScreen that command 1037
            // opens.
            DirectionalItem t = new DirectionalItem(cmd, this, "SearchHeaderSubActionBtn");
            Component item = t;
            t.addItem(2, cmd.getLabel(), 1);

            Style insets = item.getStyle();
            item.setWidth(getWidth() / 2 - 2 * (insets.getMargin(3) + insets.getMargin(1)));
            subActions.append(item);

            subActionButton.setWidth(getWidth() / 2 - 2 * (insets.getMargin(3) + insets.getMargin(1)));
            subActions.append(subActionButton);

            for (int j = 1; j < subActionCmds.size(); j++) {
                Object there = subActionCmds.elementAt(j);
                pendingResults.addElement(there);
            }
        }

        return addedActions;
    }

    /**
     * Open a user selected result in its own screen
     * @return
     */
    private SearchScreen openSelectedScreen() {
        // Special items are handled in place and open no child. Otherwise a group or item is
        // turned into a link for a new child screen.
        Object entry = getSelectedEntry();

        if (handleSpecialItem(entry)) {
            return null;
        }

        boolean existResult = false;

        // reuse an existing screen
        if (entry instanceof Document) {
            Document category = (Document) entry;

            for (int i = 0; i < childScreens.size(); i++) {
                SearchScreen nextScreen = (SearchScreen) childScreens.elementAt(i);

                if (((String) null).equalsIgnoreCase(category.name)) {
                    if (!nextScreen.resultsLoaded && nextScreen.result != null) {
                        PageResponse pageResponse = new PageResponse(nextScreen.result.search);

                        if (pageResponse != null) {
                            SearchScreen screen = (SearchScreen) app.getScreen(120);
                            screen.filterName = filterName;
                            SearchSynch ss = pageResponse.search;
                            screen.startSearch(ss.title, ss.suffix, ss.source, ss.subject, null, pageResponse);
                            screen.result = pageResponse;
                            screen.flush();
                            screen.lastQuery = nextScreen.lastQuery;
                            screen.pendingQuery = nextScreen.pendingQuery;
                            screen.pendingLink = nextScreen.pendingLink;
                            screen.onAttach();

                            existResult = true;
                        }
                    }
                    break;
                }
            }
        }

        if (existResult) {
            return null;
        }

        // Entries that are neither groups nor items give a null link.
        ItemLink nextStep = null;

        if (entry instanceof Document) {
            nextStep = new ItemLink((Document) entry);
        } else if (entry instanceof Item) {
            nextStep = new ItemLink((Item) entry);
        }
        return openChildFor(nextStep);
    }

    /**
     * Returns null while the open child is still loading, so taps during a load start nothing.
     */
    private SearchScreen openChildFor(ItemLink nextStep) {
        //loading is running, dont take any other command
        if (activeScreen != null && activeScreen.loader.loading) {
            return null;
        }

        // The spinner runs on this screen while the child loads its first page from the link.
        startAnimation();
        activeScreen = createChildScreen(nextStep);
        activeScreen.loadItems(true, false);

        return activeScreen;
    }

    /**
     * Open and execute the step for the given link in this screen
     */
    private void openLink(ItemLink nextStep) {
        // Reloads this same screen with the link and the last query, starting from the first page.
        pendingLink = nextStep;
        pendingQuery = lastQuery;

        if (adapter != null) {
            adapter.reset();
        }

        loadItems(true, false);
    }

    /**
     * Returns true for items of level 4, 3 or 2, which are handled here. Level 3 goes to the map
     * and level 2 to the map results screen 544. Level 4 items open a popup or a details screen,
     * and level 4 types without a case are consumed without action.
     */
    private boolean handleSpecialItem(Object entry) {
        if (!(entry instanceof Item)) {
            return false;
        }

        Item item = (Item) entry;

        if (4 == item.level) {
            switch (item.type) {
                case 2:
                case 7: {
                    ContainerItem itemC;
                    // Multi-mode containers open the filter popup in mode 4, and mode 0 containers
                    // open the list item popup.
                    if ((itemC = (ContainerItem) item).mode == ContainerItem.MODE_MULTI) {
                        cleanupSelection();
                        pendingItem = itemC;
                        popup = new SearchFiltersComponent(4, itemC, this);
                        setPopUp(popup);
                        break;
                    }
                    if (itemC.mode == 0) {
                        openLocation((ListItem) item);
                    }
                    break;
                }
                case 5:
                    openCategory((ResourceItem) item);
                    break;
                case 9: {
                    ChoiceItem choiceItem = (ChoiceItem) item;
                    String dataUrl;
                    // A choice whose key names a stored layout file opens the details screen with
                    // each choice's option and extra as place attributes. Otherwise the choice
                    // popup opens in mode 1.
                    if ((dataUrl = choiceItem.key) != null && dataUrl.length() > 0
                            && ImageCache.exists(dataUrl + ".bin")) {
                        pendingItem = choiceItem;
                        LocationItem place = new LocationItem(true);
                        place.setExtendedText(dataUrl);
                        //Add properties
                        int popupChoices = choiceItem.choices.size();

                        for (int i = 0; i < popupChoices; i++) {
                            String key = ((Choice) choiceItem.choices.elementAt(i)).option;
                            String keyValue = ((Choice) choiceItem.choices.elementAt(i)).extra;
                            place.attributes.put(key, keyValue);
                        }

                        place.setFromHistory(true);

                        WeatherDetailsScreen details = (WeatherDetailsScreen) app.getScreen(540);
                        details.loadPlaceFromScreen(place, null, this);
                        break;
                    }

                    pendingItem = choiceItem;
                    popup = new SearchFiltersComponent(1, choiceItem, this);
                    setPopUp(popup);
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        if (3 == item.level) {
            logAudit(1, item.data);
            openLocationItem(item.data);
            return true;
        }

        if (2 == item.level) {
            LocationItem loc = app.getCurrentLocation(false);

            MapSearchResultsScreen dirScreen = (MapSearchResultsScreen) app.getScreen(544);
            // The local results use the current location, the last query and the downloads
            // collected from the base result, so this branch relies on baseResult being set.
            dirScreen.loadLocalResults(loc, lastQuery, baseResult.collectDownloads(), (byte) 2);
            return true;
        }

        return false;
    }

    /**
     * Copies the pending choice form and fills each choice whose option name is in the table. A
     * text field gives its text, and a toggle gives "true" or "false". Other holders are skipped,
     * and unnamed choices keep their value. A child then opens with the filled form, and the
     * parent's selection mode ends.
     */
    public final void applyFilters(Hashtable filters) {

        ItemLink link;
        if (pendingItem != null && pendingItem instanceof ChoiceItem) {
            ChoiceItem form = new ChoiceItem((ChoiceItem) pendingItem);

            for (int i = 0; i < form.choices.size(); i++) {
                String name = ((Choice) form.choices.elementAt(i)).option;

                if (filters.containsKey(name)) {
                    Object data;
                    Choice choice;
                    String value;
                    if ((data = filters.get(name)) instanceof ModeTextField) {
                        TextValue field = (ModeTextField) data;
                        choice = (Choice) form.choices.elementAt(i);
                        value = field.getText();
                    } else {
                        if (!(data instanceof ToggleItem)) {
                            continue;
                        }
                        ToggleItem field = (ToggleItem) data;
                        choice = (Choice) form.choices.elementAt(i);
                        value = field.isSelected() ? "true" : "false";
                    }
                    choice.extra = value;
                }
            }
            link = new ItemLink(form);
        } else {
            link = null;
        }
        openChildFor(link);

        activeScreen.filterName = "ContentPortalFilter";

        if (parentScreen != null) {
            if (parentScreen.selectedGroup != null) {
                parentScreen.selectedGroup.changed = false;
            }

            parentScreen.selecting = false;
            parentScreen.attachSearchCommand();
        }
    }

    /**
     * shortcut helper for get the selected item from the model
     * @return
     */
    private Object getSelectedEntry() {
        // The row at the list's selected index, as held by the model.
        return itemList.getItem(resultList.getSelectedIndex());
    }

    /**
     * Create the child search screen for the given link
     * @param link
     * @return
     */
    private SearchScreen createChildScreen(ItemLink link) {
        // Gets a screen of this class from the app, copies the animation and filter settings, and
        // seeds it with this screen's query and base result. parentScreen is set only after
        // startSearch, so startSearch cannot reach the parent.
        SearchScreen child = (SearchScreen) app.getScreen(553);

        child.animated = animated;

        child.filterName = filterName;
        child.startSearch("", "", null, getQuery(), link, baseResult);

        child.parentScreen = this;
        return child;
    }

    /**
     * Open the popup for a list item
     * @param item
     */
    private void openLocation(ListItem item) {
        // The popup for a list item opens in mode 2, and any child is closed afterwards.
        pendingItem = item;
        popup = new SearchFiltersComponent(2, item, this);
        setPopUp(popup);

        cleanupSelection();
    }

    /**
     * Show the select category components
     * @param item the category, or null for the pending one
     */
    private void openCategory(ResourceItem item) {

        // A null argument reuses the pending item, so the same category popup can be opened again
        // in mode 3.
        if (item == null) {
            item = (ResourceItem) pendingItem;
        } else {
            pendingItem = item;
        }

        popup = new SearchFiltersComponent(3, item, this);
        setPopUp(popup);
    }

    /**
     * Open a location item and display it on the map screen
     * @param item
     */
    private void openLocationItem(LocationItem item) {
        // The screen's own child and popup references are cleared even when item is null.
        app.mapRequested = true;
        if (item != null) {
            item.setFromHistory(true);
            item.setUpdatedTime();

            // The map placement is added before the popup is closed. Without a place picker, the item is
            // recorded in history, the stack is cleared and the map screen shows it.
            app.applyPlacement(new MapPlacement(item, (byte) 1, true), true);
        }

        activeScreen = null;
        popup = null;
        closePopup();

        // Without a place picker, a null item returns to the main screen. A real item replaces the
        // displayed entry, clears the stack and is handed to the map screen as its pending place.
        // With a picker, the picker gets the item.
        if (app.getPlaceScreen() == null) {
            if (item == null) {
                app.goToMain(true);
                return;
            }
            app.addressBook.replaceDisplayedEntry(item, false, !app.navigationStarted);
            ScreenStack.clearStack();
            MapScreen screen = (MapScreen) app.getScreen(501);
            screen.setPendingPlace(item);
            return;
        }
        app.getPlaceScreen().onPlaceSelected(item);
    }

    /**
     * Returning to this screen ends any group highlight and selection mode, and requests a layout
     * only if one of them was active.
     */
    public final void onResumed() {
        boolean layoutChanged = false;
        if (selectedGroup != null) {
            selectedGroup.changed = false;
            layoutChanged = true;
        }

        if (selecting) {
            if (selectedGroup != null) {
                selectedGroup.changed = false;
            }
            selecting = false;
            attachSearchCommand();
            layoutChanged = true;
        }

        if (layoutChanged) {
            requestLayout();
        }

        // Turning off autoLoad keeps later results from attaching the screen again, since it is
        // already shown.
        autoLoad = false;

        updateView(true);

        itemList.refresh();
        int size;
        // A selection outside the refreshed model is moved to the first row.
        if ((size = itemList.size()) > 0) {
            if (itemList.getCurrentIndex() < 0 || itemList.getCurrentIndex() >= size) {
                itemList.setSelectedIndex(0);
            }
        }

        super.onResumed();
    }

    public final byte getActionListMode() {
        // Returns 10 when the action list setting is on, otherwise -1.
        if (AppSettings.useActionList) {
            return 10;
        }
        return -1;
    }

    public final void onEnter() {
        // Registration with the app happens only for animated screens, matching the unregister
        // call in onDetach.
        if (animated) {
            app.register(this);
        }
        super.onEnter();
    }

    public final void onDetach() {
        // Leaving the screen closes the child, cancels the load and forgets the popup handler.
        closeChild();

        resetSearch();
        app.unregister(this);
        popupHandler = null;

        super.onDetach();
    }

    /**
     * Timer callback: restarts the search when the query changed
     */
    public final void onItemsChanged(int gained, int lost) {
        // Ignored while a popup is open. A changed query during a running load flushes that load,
        // and lastQuery is then restored because flush overwrites it, so the change is still seen
        // when the timer fires.
        if (popup == null) {
            IncaTimer.cancel(timer);
            if (!getQuery().equals(lastQuery)) {
                if (loader.loading) {
                    String newQuery = lastQuery;
                    flush();
                    lastQuery = newQuery;
                }

                if (refreshPeriod > 0) {
                    //restart time
                    IncaTimer.schedule(timer, this, refreshPeriod);
                }
            }
        }
    }

    /**
     * Return the query of the base result, or the title text if there is no result.
     * @return
     */
    private String getQuery() {
        // Reads the subject of the base result's search, which must exist once a base result is
        // set. Without a base result, the title label text is used.
        String query;
        if (this.baseResult != null) {
            query = this.baseResult.search.subject;
        } else {
            query = queryLabel.getText();
        }
        return query;
    }

    /**
     * Opens the item now when no load is running or the loader is finished. Otherwise it is stored
     * for flush.
     */
    private void openDeferred(ItemResponse itemResponse) {
        if (!loader.loading || loader.finished) {
            openLocationItem(itemResponse.item.data);
        } else {
            deferredResult = itemResponse;
        }
    }

    /**
     * Runs the popup's OK action. It is ignored while a child is loading. The pending item, or
     * else the selected row, decides whether a child screen opens or this screen reloads.
     */
    protected final void onAction(Command action) {
        if (activeScreen != null && activeScreen.loader.loading) {
            return;
        }

        Item item;

        if (pendingItem != null) {
            item = pendingItem;
        } else {
            item = (Item) getSelectedEntry();
        }

        // Containers (types 2 and 7): a multi-mode container reloads this screen with the popup's
        // link and an empty query. A mode 0 container opens a child whose loader reports to this
        // screen instead of the child, and then the popup closes.
        if (5 != item.type && 9 != item.type) {
            if (2 == item.type || 7 == item.type) {
                ContainerItem container = (ContainerItem) item;
                ItemLink nextStep = popup.buildResult(action);

                if (container.mode == ContainerItem.MODE_MULTI) {
                    pendingLink = nextStep;
                    activeScreen = this;
                    activeScreen.pendingQuery = "";
                } else if (container.mode == 0) {
                    activeScreen = createChildScreen(nextStep);
                    SearchScreen screen = this;
                    if (screen != null) {
                        activeScreen.loader.removeListener(activeScreen);
                        activeScreen.loader.addListener(screen);
                    }
                    closePopup();
                }
            }
        } else {
            // A choice (type 9) opens a child tagged with the portal filter. A resource (type 5)
            // reloads this screen with its last query and the popup's link.
            ItemLink nextStep = popup.buildResult(action);
            if (9 == item.type) {
                activeScreen = openChildFor(nextStep);
                activeScreen.filterName = "ContentPortalFilter";
            } else {
                activeScreen = this;
                activeScreen.pendingQuery = activeScreen.lastQuery;
                activeScreen.pendingLink = nextStep;
            }
        }

        // The spinner only starts for a different screen. When this screen reloads itself,
        // loadItems starts it.
        if (this != activeScreen) {
            startAnimation();
        }
        activeScreen.loadItems(true, false);
    }

    /**
     * Start search with click or enter
     */
    public final void runSearch() {
        // Drops any deferred item and resets child screens, then requests 40 results for the
        // current query at the current page offset with no link.
        deferredResult = null;
        clearChildren();
        pendingQuery = getQuery();
        startAnimation();

        this.loader.startRequest(pendingQuery, this.pageOffset, 40, null, baseResult, (byte) 2);
    }

    /**
     * Cancel loading and restore the last query
     */
    public final void resetSearch() {
        // A blank current query also clears lastQuery, so pendingQuery becomes empty rather than
        // an old query.
        clearChildren();

        stopAnimation();

        loader.cancelRequest(app);

        if (getQuery().length() <= 0) {
            lastQuery = "";
        }
        pendingQuery = lastQuery;

        BaseScreen current;

        // The flush is skipped when there is no current screen or when the current screen has id
        // 153.
        if ((current = ScreenStack.getCurrent()) != null && current.getScreenId() != 153) {
            flush();
        }
    }

    /**
     * Close the child screen if any is active
     */
    private void closeChild() {
        // Resets the child's search, removes it from the stack unless it is this screen, and
        // forgets it.
        if (activeScreen != null) {
            activeScreen.resetSearch();

            if (activeScreen != this) {
                ScreenStack.removeScreen(activeScreen, true);
            }
            activeScreen = null;
        }
    }

    /**
     * Reset all child screens
     */
    private void clearChildren() {
        // Each stored child is reset before the list is emptied.
        for (int i = 0; i < childScreens.size(); i++) {
            SearchScreen screen = (SearchScreen) childScreens.elementAt(i);
            screen.resetSearch();
        }
        childScreens.removeAllElements();
    }

    /**
     * updateView(true) replaces the given text again whenever result carries a search.
     */
    public final void setQuery(String query) {
        searchQuery = query;
        updateView(true);
    }

    /**
     * Load items by calling the loader.
     * @param advance pass the pending link to the loader
     * @param movePanel load the next page instead of starting over
     */
    private void loadItems(boolean advance, boolean movePanel) {
        //Dont load if already loading or if panel is not shown
        if (movePanel && (loader.loading || !isVisible())) {
            // Paging calls (movePanel true) are dropped while a load runs or the screen is hidden,
            // and the "recent" group is never paged.
            return;
        }

        //dont do paging for recents
        if (movePanel && pendingLink != null && pendingLink.name.equalsIgnoreCase("recent")) {
            return;
        }

        //Handle recents
        if (pendingLink != null && pendingLink.name.equalsIgnoreCase("recent")
                && baseResult != null && null != baseResult.search) {
            // The "recent" group is built locally from a copy of the group and sent through write
            // as a first page. The loader's loading flag is raised around write and flush so item
            // responses wait, and no server request is made.
            SearchSynch ss = baseResult.search;
            Document recent = findGroup("recent");
            Document recentCopy = recent != null ? new Document(recent) : null;

            if (recentCopy != null) {
                startAnimation();

                ss = new SearchSynch(recentCopy, ss.groupId, recentCopy.name, ss.source, ss.subject, ss.description, ss.url, ss.updateUrl,
                        ss.results);

                this.result = new PageResponse(ss);

                loader.loading = true;
                write(result, 0);
                flush();
                loader.loading = false;
            }

            return;
        }

        // Page size for server requests. A fresh load starts at offset 0 and selects the first
        // row, while a paging call moves the offset around the current index.
        int count = 50;
        boolean proceed = false;

        ItemLink currentLink = null;

        // Only an advancing load sends the pending link. Paging and query reloads send no link.
        if (advance) {
            currentLink = pendingLink;
        }

        if (!movePanel) {
            proceed = true;
            itemList.currentIndex = -1;
            pageOffset = 0;
            baseOffset = 0;
            if (0 != resultList.getSelectedIndex()) {
                resultList.selectRow(0, isVisible());
            }
            hasMore = false;
        } else if (itemList.getCurrentIndex() >= 0) {
            // Anchor and offset are taken from the model once and kept until setAnchor or
            // setOffset resets them.
            if (-1 == savedAnchor) {
                savedAnchor = itemList.getHeaderCount() + itemList.getVisibleCount();
            }

            if (-1 == savedOffset) {
                savedOffset = itemList.getPendingCount();
            }

            int offset = pageOffset;
            // Loading backwards: pageOffset 120 and current index 100 give 100 - 50 = 50, which is
            // positive and below 120, so the new offset is 70. hasMore is set only when the model
            // has no divider flag.
            if (pageOffset > itemList.getCurrentIndex() - count && itemList.getCurrentIndex() - count > 0) {
                canPage = true;
                if (!itemList.hasDividerFlag()) {
                    hasMore = true;
                }
                offset = pageOffset - count;
            } else if (itemList.hasDividerFlag() && pageOffset + savedOffset < itemList.getCurrentIndex() + count) {
                // Loading forwards continues at pageOffset + savedOffset when the model has its
                // divider flag and that point is within one page of the current index.
                canPage = false;
                offset = pageOffset + savedOffset;
            }

            // A negative offset shrinks the page: offset -20 gives a count of 30 starting at 0.
            if (offset < 0) {
                count = offset + count;
                offset = 0;
            }

            // A request is made only when the offset actually moves, and then the last query is
            // sent again.
            if (offset != pageOffset) {
                baseOffset = offset;
                pendingQuery = lastQuery;
                proceed = true;
            }
        }

        if (proceed) {

            startAnimation();

            // keep a copy with only the first group header for merging the next page
            if (baseResult != null && null != baseResult.search && null != baseResult.search.sections
                    && baseResult.search.sections.size() <= 1) {
                // Before a request on a result with at most one section, a copy is kept with only
                // a deep copy of that first section. write merges the next page against it.
                cachedResult = baseResult != null && null != baseResult.search
                        && null != baseResult.search.sections
                        ? new PageResponse(baseResult) : null;
                SearchSynch ss;
                if ((ss = cachedResult.search).sections != null) {
                    if (ss.sections.size() > 0) {
                        Document category = Document.deepCopy((Document) ss.sections.elementAt(0));
                        ss.sections.removeAllElements();
                        ss.sections.addElement(category);
                    } else {
                        ss.sections.removeAllElements();
                    }
                }
            }

            deferredResult = null;

            // The request carries the query, start offset, count, optional link and base result.
            // Its answer arrives in write or writeByte.
            loader.startRequest(pendingQuery, baseOffset, count, currentLink, baseResult, (byte) 2);
        }
    }

    /**
     * Clears the "more" popup layer and resets the menu only if it is showing, then forgets the
     * popup.
     */
    private void closeMorePopup() {
        if (morePopup != null && morePopup.isVisible()) {
            clearPopUp();
            resetMenu();
        }

        morePopup = null;
    }

    /**
     * Hide the popup if it is visible and return to search screen
     */
    protected final void closePopup() {
        // Forgets the popup and all pending popup state even when the popup was not visible.
        if (popup != null && popup.isVisible()) {
            clearPopUp();
            resetMenu();
        }
        popup = null;

        pendingPopup = null;
        pendingAction = null;
        pendingItem = null;
    }

    /**
     * The result the header and sub-actions read, which may be a single section of the base
     * result.
     */
    public final PageResponse getResponse() {
        return result;
    }

    /**
     * Returns the index stored through setCachedCount.
     */
    public final int getCachedCount() {
        return this.tabIndex;
    }

    public final void setCachedCount(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Resets the captured anchor to -1 so the next paging call captures it again.
     */
    public final void setAnchor(int savedAnchor) {
        this.savedAnchor = -1;
    }

    /**
     * Resets the captured page offset to -1 so the next paging call captures it again.
     */
    public final void setOffset(int savedOffset) {
        this.savedOffset = -1;
    }

    public final Component getList() {
        return resultList;
    }

    /**
     * Set by the backward paging branch of loadItems and cleared by a fresh load.
     */
    public final boolean hasMore() {
        return hasMore;
    }

    /**
     * Set by the backward paging branch and cleared by the forward one.
     */
    public final boolean canPage() {
        return canPage;
    }

    public final void onCarousel(Carousel carousel) {
    }

    /**
     * Check that all required filter fields are filled
     * @param inputs
     * @return false if a required field is empty
     */
    public final boolean validateFilters(Hashtable inputs) {
        // Every selected choice backed by a text field must hold non-blank text. The first empty
        // one shows an alert built from string 559, with the localized option name in place of
        // "<searchTextEditOption>", and returns false.
        if (pendingItem != null && pendingItem instanceof ChoiceItem) {
            ChoiceItem form = (ChoiceItem) pendingItem;

            for (int i = 0; i < form.choices.size(); i++) {
                Choice item;

                if ((item = (Choice) form.choices.elementAt(i)).selected) {
                    String name = ((Choice) form.choices.elementAt(i)).option;
                    Object holder;
                    if (inputs.containsKey(name) && (holder = inputs.get(name)) instanceof ModeTextField) {
                        String value = ((ModeTextField) holder).getText();
                        if (value == null || 0 >= value.trim().length()) {
                            String error = StringTable.format(559, "<searchTextEditOption>",
                                    AppConfigProvider.getInstance().getLocalizer().localize(item.option));
                            PolarisApp.showAlert(error);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows a dialog whose single button sends 100034 back to onCommand, where the spinner is
     * stopped.
     */
    private void showMessage(String message) {
        Command action = new Command(StringTable.get(2), 100034);
        DialogScreen d = new DialogScreen(message, action, null);
        d.setCommandListener(this);
        d.show();
    }

    /**
     * Registers the WhereTo handler that flush, writeByte and onCommand collapse or ask for input.
     */
    public final void setActionListener(WhereToScreen handler) {
        popupHandler = handler;
    }

    /**
     * After the base layout, a popup on the layer named "PopUp" is sized to its preferred size and
     * placed at the origin. If that layer's index is 9, the bit tested in currentIndex is 512. The
     * "more" popup also refreshes its content first.
     */
    public final int nextIndex(Panel parent, int action, int currentIndex) {
        super.nextIndex(parent, action, currentIndex);
        LayersContainer layout = getCenter();

        boolean showingPopup;

        if (showingPopup = popup != null && (currentIndex & 1 << layout.getLayerIndex((Object) "PopUp")) != 0) {
            popup.setSize(popup.getPreferredSize());
            popup.relayout();
            popup.setX(0);
            popup.setY(0);
        }

        if (showingPopup = morePopup != null && (currentIndex & 1 << layout.getLayerIndex((Object) "PopUp")) != 0) {
            morePopup.updateContent();
            morePopup.setSize(morePopup.getPreferredSize());
            morePopup.layoutContent();
            morePopup.setX(0);
            morePopup.setY(0);
        }

        return 0;
    }

    /**
     * Spreads the new width over the sub-action buttons like buildSubActions. With no buttons the
     * loop does not run, so there is no division by zero.
     */
    public final void updateSize(int width, int height) {
        int actionCount = subActions.getComponentCount();

        for (int i = 0; i < actionCount; i++) {
            Component comp = subActions.getComponent(i);

            Style insets = comp.getStyle();

            comp.setWidth(width / actionCount - Math.min(actionCount, 2) * (insets.getMargin(3) + insets.getMargin(1)));
        }

        super.updateSize(width, height);
    }

    public final void onModelChanged(TextValue valueChanged) {
    }

    public final void setPendingLink(ItemLink link) {
        pendingLink = link;
    }

    /**
     * Names of the screen's layers, including "PopUp", which nextIndex looks up.
     */
    protected final String[] getKeyLabels() {
        return new String[]{"Center", "Notification", "Tooltip", "Widget",
                "Header", "Carousel", "CarouselOpener", "Banner",
                "CustLayer", "PopUp", "DialogScreen"};
    }

    /**
     * Send an audit report for the given action. A location is reported only once per type,
     * tracked by the "auditMask" property.
     * @param type
     * @param loc
     */
    private void logAudit(int type, LocationItem loc) {
        // Logs an audit report when search auditing is on. A null location is logged every time.
        // Types above 31 are not logged, since their bit would not fit in an int. Otherwise each
        // type is logged once per location, through a bit mask stored as a decimal string.
        MessageBatcher dispatcher = MessageBatcher.getInstance();

        if (AppSettings.searchAuditEnabled) {
            boolean shouldLog;
            if (loc == null) {
                shouldLog = true;
            } else if (type > 31) {
                shouldLog = false;
            } else {
                Hashtable props = loc.attributes;
                int bit = 1 << type;
                int mask = 0;

                if (props.containsKey("auditMask")) {
                    mask = Integer.parseInt((String) props.get("auditMask"));
                }

                shouldLog = false;
                // A stored mask "2" and type 2 give bit 4. The bit is not set yet, so the mask
                // becomes "6" and the report is sent.
                if ((mask & bit) == 0) {
                    props.put("auditMask", "" + (mask + bit));
                    shouldLog = true;
                }
            }

            if (shouldLog) {
                StatusReport report = new StatusReport(3, type, loc);
                report.putField(new Integer(502), getQuery());

                VirtualListPanel parentList;
                PageListModel parentModel;

                // When the parent shows groups, the report also carries the parent's selected
                // group name and its row index.
                if (parentScreen != null && parentScreen.hasSelectedGroup()
                        && (parentList = parentScreen.resultList) != null
                        && (parentModel = (PageListModel) parentList.getModel()) != null) {
                    int groupIndex = parentList.getSelectedIndex();
                    Document group;
                    if ((group = (Document) parentModel.getItem(groupIndex)) != null) {
                        report.putField(new Integer(503), group.name);
                        report.putField(new Integer(505), "" + groupIndex);
                    }
                }

                report.putField(new Integer(504), "" + resultList.getSelectedIndex());
                dispatcher.add(report);
            }
        }
    }
}
