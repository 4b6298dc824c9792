package app.ui.list.widget;

import app.lookup.BlockCache;
import app.lookup.ImageReference;
import app.lookup.StringTable;
import app.screen.SkinRenderer;
import app.ui.TextArea;
import app.ui.layout2.ItemFactory;
import app.ui.layout2.ListItem;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.Movable;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ItemModel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;

import java.util.Vector;

/**
 * A list component that keeps the offsets of its rows and creates the row cells
 * from a factory only when they are painted. Rendered rows may be cached as images.
 */

public final class VirtualListPanel extends Component implements ActionHandler
{
    // The model containing the data
    private ItemModel model;
    private ItemFactory cellFactory;
    
    public KineticScroller scroller;
    
    // Total height of the list, 1073741823 while it is unknown
    private int cachedExtent = 1073741823;
    /**
     * Stays true until updateExtent has measured every row. While it is set, each complete paint
     * pass refreshes the extent.
     */
    private boolean needsLayout = true;
    
    // The y offset of each row, the table always holds one extra slot for the end
    private Vector rowOffsets = new Vector();
    
    // The cached row images which may or may not be populated
    private Vector rowCells = new Vector();
    
    // True until the first paint with a canvas
    private boolean emptyListPending = true;
    
    // Component painted and resized along with this list
    private Component parentScroll;
    
    private int rowGap = 0;
    
    // The current cell being interacted with
    private ListItem activeCell;
    
    // True while the selection is driven by keys
    private boolean focused;
    
    // True between onEnter and onExit
    private boolean touchActive = false;
    
    // Last known width
    private int lastWidth;
    
    // Margins of the last created cell, used to place cached row images
    private int marginLeft;
    private int marginTop;
    private int marginBottom;
    
    // When true, a width change also clears the row offsets and scrolls back to the top
    public boolean resetOnResize = false;
    
    public VirtualListPanel()
    {
        // Create an empty model
        createModel();
        // createModel must run first, because resetLayout sizes its tables from the model.
        resetLayout();
        setFocused(false);
        setScrollbarVisible(false);
    }
    
    public final boolean update()
    {
        boolean state = super.update();
        
        if (scroller != null)
        {
            // While flinging, this runs at most once per SkinRenderer speed interval. Each run
            // lowers stepCount by scrollSlop, and isAccepted(3) fires once stepCount plus
            // incrementPosition falls below position.
            if (scroller.flinging)
            {
                if (scroller.startTime <= System.currentTimeMillis())
                {
                    scroller.startTime = System.currentTimeMillis() + SkinRenderer.getInstance().speed;
                    scroller.stepCount -= scroller.scrollSlop;
                    
                    if (scroller.stepCount + SkinRenderer.getInstance().incrementPosition < scroller.position)
                    {
                        scroller.isAccepted(3);
                    }
                    
                    final VirtualListPanel list = this;
                    final int index = list.model.getSelectedIndex();
                    Object item;
                    Component cell;
                    
                    // Repaint the selected row if its offset is known
                    if (index < list.rowOffsets.size())
                    {
                        Integer offset;
                        if ((offset = (Integer) list.rowOffsets.elementAt(index)) != null &&
                            (item = list.model.getItem(index)) != null)
                        {
                            int y = offset.intValue();
                            ConfigStore config = ConfigStore.getInstance();
                            int parentWidth = list.getWidth();
                            cell = list.cellFactory.createItem(list, item, index, true);
                            cell.setListCell(true);
                            ListItem listItem = (ListItem) cell;
                            int preferredHeight = cell.getPreferredSize().getHeight();
                            
                            if (list.focused)
                            {
                                listItem.setState((byte) 2);
                            }
                            
                            Style insets = cell.getInsets();
                            int left = insets.getMargin(1);
                            int top = insets.getMargin(0);
                            int right = insets.getMargin(3);
                            int bottom = insets.getMargin(2);
                            
                            // A negative preferred height on a flexible cell is raised to
                            // minHeight, with half the gap added to each of the top and bottom
                            // padding. For example, minHeight 40 and preferred -10 give total 50,
                            // so 25 goes to each side and the height becomes 40.
                            if (preferredHeight < 0)
                            {
                                if (cell.isFlexible())
                                {
                                    int left1 = insets.getPadding(1);
                                    int top1 = insets.getPadding(0);
                                    int right1 = insets.getPadding(3);
                                    int bottom1 = insets.getPadding(2);
                                    
                                    int total = config.getInt(cell.getName(), "minHeight") - preferredHeight;
                                    
                                    // Spread the missing height over the top and bottom padding
                                    insets.setPadding(top1 + total / 2, bottom1 + total / 2, left1, right1);
                                    preferredHeight += total;
                                }
                            }
                            
                            // The repaint rectangle leaves out the cell margins.
                            list.repaintArea(list.getAbsoluteX() + left, y + top + list.getAbsoluteY(), parentWidth - left - right,
                                preferredHeight - top - bottom);
                        }
                    }
                }
            }
        }
        return state;
    }
    
    private void createModel()
    {
        // Setup a default model implementation
        model = new ItemModel();
        model.addListener(this);
    }
    
    public final void setCellFactory(KineticScroller cellFactory)
    {
        this.cellFactory = cellFactory;
        setFocused(false);
    }
    
    /**
     * A null model installs a fresh default model. The listener moves to the new model, so the old
     * one stops driving this list.
     */
    public final void setModel(ItemModel model)
    {
        if (this.model != null) {
            this.model.removeListener(this);
        }
        if (model != null) {
            this.model = model;
            this.model.addListener(this);
        }
        else {
            createModel();
        }
        resetLayout();
    }
    
    /**
     * All offsets become null, meaning unknown. The offset table keeps one extra slot for the end
     * mark, the extent returns to the unknown sentinel, and the scroll returns to the top.
     */
    private void resetLayout()
    {
        rowOffsets.removeAllElements();
        rowCells.removeAllElements();
        int count = model.getSize();
        
        // Allow room for all rows plus the end mark
        rowOffsets.setSize(count + 1);
        rowCells.setSize(count);
        needsLayout = true;
        setFocused(false);
        cachedExtent = 1073741823;
        setNeedsLayout(true);
        Component parent;
        if ((parent = getScrollContainer()) != null) {
            parent.setScrollY(0);
        }
    }
    
    /**
     * @return The underlying data model that backs this virtual list.
     */
    
    /** The component painted in place of the rows while the model is empty (null: none). */
    private Component emptyView;

    public final void setEmptyView(Component view) {
        emptyView = view;
        repaint();
    }

    public final ItemModel getModel() {
        return (model);
    }
    
    public final void addListener(Movable observer) {
        model.addObserver(observer);
    }
    
    /**
     * Called with a null canvas from computeExtent, this measures rows without drawing. The first
     * call that has a canvas only draws the empty message, so real rows appear from the next
     * paint.
     */
    public final void paint(Surface render)
    {
        // The first paint with a canvas shows the empty list message and requests another paint
        if (emptyListPending && render != null)
        {
            emptyListPending = false;
            
            final Component parent = this;
            final Surface canvas = render;
            
            TextArea empty = new TextArea();
            empty.setFocusEnabled(false);
            empty.setName("MyPlacesEmptyList");
            empty.setX(parent.getX());
            empty.setY(parent.getY());
            empty.setWidth(parent.getWidth());
            empty.setHeight(parent.getHeight());
            empty.setAlignment(2);
            empty.setText(StringTable.get(706));
            empty.paint(canvas);
            
            parent.getScrollContainer().repaint();
            return;
        }
        
        // A list without rows shows the view the screen gave for that case
        if (emptyView != null && model != null && model.getSize() == 0)
        {
            emptyView.setX(getX());
            emptyView.setY(getY());
            emptyView.setWidth(getWidth());
            emptyView.setHeight(getHeight());
            emptyView.paint(render);
            return;
        }

        int index = 0;
        int rows = model.getSize();
        int cachedRows = rowCells.size();
        // Rows are limited to the image table size, so a model that has grown since the last reset
        // is not indexed past it.
        rows = rows < cachedRows ? rows : cachedRows;
        
        // Only attempt to layout some items if there's something to display
        if (rows > 0)
        {
            int extent = getX();
            int n = getY();
            int clipY;
            int clipHeight;
            if (render != null) {
                render.translate(extent, n);
                clipY = render.getClipY();
                clipHeight = render.getClipHeight();
            }
            else {
                clipY = 0;
                clipHeight = Toolkit.getInstance().getViewportHeight(getParent());
            }
            
            int clipBottom = clipY + clipHeight;
            
            int parentWidth = lastWidth = getWidth();
            int left = marginLeft;
            int top = marginTop;
            int right = 0;
            int bottom = marginBottom;
            Style cellInsets = null;
            
            int oldy = getScrollContainer().getScrollY();
            // Row images are cached and offsets recorded only in a drawing pass at a non-negative
            // scroll position. Measuring passes and overscroll never write them.
            boolean standalone = oldy >= 0 && render != null;
            
            // Start at the first visible row
            int first = findRowIndex(oldy);
            Integer firstOffset = null;
            // firstOffset is null only when row 0 itself has no offset. Layout then starts from 0.
            if (first >= 0 && (firstOffset = (Integer) rowOffsets.elementAt(first)) != null) {
                oldy = firstOffset.intValue();
            }
            if (oldy > 0 && firstOffset == null) {
                oldy = 0; // Does not exist in the offset table
            }
            
            ConfigStore config = ConfigStore.getInstance();
            int minHeight = 0;
            int maxHeight = 0;
            
            int selected = model.getSelectedIndex();
            
            int i;
            // The loop ends after the first row whose top lies below the clip.
            for (i = first; i < rows && oldy <= clipBottom; i++)
            {
                boolean canDraw = i == selected;
                int rowHeight = -1;
                Object cellItem;
                // The selected row is rebuilt on every paint unless the touch screen is active. An
                // entry whose image was released also forces a rebuild.
                if (render != null && (touchActive || !canDraw) && (cellItem = rowCells.elementAt(i)) != null)
                {
                    ImageReference icon = (ImageReference) cellItem;
                    if (icon.image == null) {
                        rowHeight = -1;
                    }
                    else {
                        render.drawImage(icon, left, oldy + top);
                        rowHeight = icon.getHeight() + top + bottom;
                    }
                }
                
                if (rowHeight == -1)
                {
                    Object item;
                    if ((item = model.getItem(i)) == null)
                    {
                        // Model is not fully populated - stop the layout here
                        index = 1;
                        break;
                    }
                    Component cell = cellFactory.createItem(this, item, i, canDraw);
                    cell.setListCell(true);
                    
                    // Rows are only cached while every cell has content
                    if (standalone)
                    {
                        Panel damagedArea = (Panel) cell;
                        int piece = damagedArea.getComponentCount();
                        if (piece != 0)
                        {
                            Component child;
                            if (piece == 1 && (child = damagedArea.getComponent(0)) instanceof Panel)
                            {
                                standalone = ((Panel) child).getComponentCount() > 0;
                            }
                        }
                        else
                        {
                            standalone = false;
                        }
                    }
                    
                    if (focused && canDraw)
                    {
                        ((ListItem) cell).setState((byte) 2);
                    }
                    else
                    {
                        ListItem listItem;
                        
                        // Clear a selected state left on the cell
                        if ((listItem = (ListItem) cell).getState() == 2)
                        {
                            listItem.setState((byte) 0);
                        }
                    }
                    
                    Integer offset = (Integer) rowOffsets.elementAt(i);
                    if (standalone && (offset == null || offset.intValue() != oldy))
                    {
                        rowOffsets.setElementAt(new Integer(oldy), i);
                    }
                    
                    // The first created cell supplies the margins and the minimum row height
                    if (cellInsets == null)
                    {
                        cellInsets = cell.getInsets();
                        String cellStyle = cell.getName();
                        
                        left = cellInsets.getMargin(1);
                        top = cellInsets.getMargin(0);
                        right = cellInsets.getMargin(3);
                        bottom = cellInsets.getMargin(2);
                        marginLeft = left;
                        marginTop = top;
                        marginBottom = bottom;
                        
                        minHeight = config.getInt(cellStyle, "minHeight");
                    }
                    
                    cell.setWidth(parentWidth - left - right);
                    Panel damagedArea = (Panel) cell;
                    damagedArea.revalidate();
                    // Layout runs once at the final width to obtain the preferred height, and
                    // again after the height is set.
                    damagedArea.doLayout();
                    
                    if ((rowHeight = cell.getPreferredSize().getHeight()) < minHeight && cell.isFlexible())
                    {
                        rowHeight = minHeight;
                    }
                    // rowHeight includes the vertical margins, but the cell's own height excludes
                    // them.
                    cell.setHeight(rowHeight - top - bottom);
                    cell.setX(left);
                    cell.setY(oldy + top);
                    damagedArea.revalidate();
                    damagedArea.doLayout();
                    
                    // The selected row is not cached unless the touch screen is active
                    if (standalone && (!canDraw || touchActive))
                    {
                        int cellHeight = cell.getHeight();
                        // If no block can be acquired, the cell is drawn directly and not cached.
                        final ToolkitImage icon = BlockCache.acquire(cell.getWidth(), cellHeight);
                        
                        if (icon != null)
                        {
                            cell.paintOnto(icon.getGraphics());
                            rowCells.setElementAt(icon, i);
                            // rowHeight becomes the image height plus the vertical margins, which
                            // matches what a later paint reads back from the cached image.
                            rowHeight = cellHeight + top + bottom;
                            render.drawImage(icon, left, oldy + top);
                        }
                        else
                        {
                            // Render it directly to the output
                            cell.renderTo(render);
                        }
                    }
                    else
                    {
                        // An uncached row clears its slot, so any stale image is not drawn again.
                        rowCells.setElementAt(null, i);
                        if (render != null) {
                            cell.renderTo(render);
                        }
                    }
                }
                // For example, rows 48 high with a gap of 2 get offsets 0, 50 and 100.
                oldy += rowHeight + rowGap;
                maxHeight = maxHeight > rowHeight ? maxHeight : rowHeight;
            }
            
            if (index == 0)
            {
                // Store the end offset
                Integer offset = (Integer) rowOffsets.elementAt(i);
                if (standalone && (offset == null || offset.intValue() != oldy)) {
                    rowOffsets.setElementAt(new Integer(oldy), i);
                }
                
                if (needsLayout) {
                    updateExtent(rows, oldy, maxHeight, i);
                }
            }
            
            if (render != null) {
                render.translate(-extent, -n);
            }
            return;
        }
        
        // No items - ensure the size is reset if exposed for query
        if (needsLayout)
        {
            updateExtent(0, 0, 0, 0);
        }
        
        if (render != null && parentScroll != null) {
            parentScroll.paint(render);
        }
    }
    
    /**
     * When every row was measured, the height is exact. Otherwise the unmeasured rows are
     * estimated at the tallest measured height. For example, 20 rows, 8 measured, 400 high,
     * tallest 50 and gap 0 give 400 + 12 × 50 = 1000. The estimate only grows, unless the extent
     * is unknown.
     */
    private void updateExtent(int count, int height, int maxHeight, int i)
    {
        if (i == count) {
            // All rows were measured
            if (cachedExtent != height)
            {
                // needsLayout is cleared only on the exact path, and only when the height differs
                // from the cached value.
                needsLayout = false;
                cachedExtent = height;
                setNeedsLayout(true);
            }
        }
        else
        {
            // Estimate the height of the rows that were not measured
            int remainder = count - i;
            int available = height + remainder * (maxHeight + rowGap);
            if (cachedExtent == 1073741823 || available > cachedExtent)
            {
                cachedExtent = available;
                setNeedsLayout(true);
            }
        }
    }
    
    public final void onItemsChanged(int operation, int index)
    {
        int old;
        
        switch (operation)
        {
            // Row removed
            case 0:
            {
                // setSize down and back up clears every offset from index on and shortens the
                // table by the removed row. The removed row's image is released first.
                old = rowOffsets.size();
                rowOffsets.setSize(index);
                rowOffsets.setSize(old - 1);
                ImageReference entry;
                if ((entry = (ImageReference) rowCells.elementAt(index)) != null) {
                    entry.image = null;
                }
                rowCells.removeElementAt(index);
                
                // Mark the layout as invalid
                cachedExtent = 1073741823;
                needsLayout = true;
                break;
            }
            
            // Row inserted
            case 1:
                // Null slots shift later rows down. Their offsets are kept until the next paint
                // rewrites them.
                rowOffsets.insertElementAt(null, index);
                rowCells.insertElementAt(null, index);
                needsLayout = true;
                break;
            
            // Row changed
            case 2:
                // Offsets from index on are forgotten, and the changed row loses its cached image.
                old = rowOffsets.size();
                rowOffsets.setSize(index);
                rowOffsets.setSize(old);
                rowCells.setElementAt(null, index);
                
                // Mark the layout as invalid
                cachedExtent = 1073741823;
                needsLayout = true;
                break;
            
            default:
                break;
        }
        
        getScrollContainer().repaint();
    }
    
    /**
     * Set the number of pixels between rows.
     * 
     * @param y The number of pixels to insert between rows.
     */
    
    public final void setRowGap(int y) {
        rowGap = y;
    }
    
    /**
     * @param associate The component that is painted and resized along with this panel.
     */
    
    public final void setParentScroll(Component associate) {
        parentScroll = associate;
    }
    
    /**
     * Invalidates all row positions and cached row images.
     */
    
    public final void resetRows()
    {
        // Existing offsets survive, and only the table lengths follow the model. Every cached
        // image is dropped, and the extent is not reset.
        rowOffsets.setSize(model.getSize() + 1);
        rowCells.removeAllElements();
        rowCells.setSize(model.getSize() + 1);
        needsLayout = true;
    }
    
    /**
     * Selects a row and optionally scrolls it into view.
     * 
     * @param index The index of the row object to select.
     * @param hasFocus If the selected row should be scrolled into view.
     */
    
    public final void selectRow(int index, boolean hasFocus)
    {
        // Selecting the current row again does nothing, including no scroll.
        if (index == model.getSelectedIndex()) {
            return;
        }
        // The last offset slot is the end mark, so valid rows are 0 to size minus 2.
        if (index >= 0 && index < rowOffsets.size() - 1)
        {
            model.setSelectedIndex(index);
            Integer offset;
            if (hasFocus && (offset = (Integer) rowOffsets.elementAt(index)) != null)
            {
                boolean exists = index <= rowOffsets.size() - 2;
                Integer y2 = exists ? (Integer) rowOffsets.elementAt(index + 1) : null;
                if (exists)
                {
                    int bottom;
                    if (y2 == null)
                    {
                        // The next row is not measured yet - use the preferred height of the list
                        bottom = getPreferredSize().getHeight();
                    }
                    else
                    {
                        bottom = y2.intValue();
                    }
                    
                    super.scrollToVisible(new Bounds(getX(), offset.intValue(), 1, bottom - offset.intValue()), this);
                }
            }
        }
    }
    
    /**
     * @param row The index of the row to select.
     */
    
    public final void setSelectedIndex(int row)
    {
        selectRow(row, false);
    }
    
    /**
     * @return The model row index of the selected item.
     */
    
    public final int getSelectedIndex() {
        return (model.getSelectedIndex());
    }
    
    /**
     * Returns the row on screen for the given coordinate.
     */
    
    private int rowAt(int y) {
        return (findRowIndex(y - getAbsoluteY()));
    }
    
    /**
     * This scans linearly and stops at the first unknown offset. It returns the last row whose top
     * is at or above y, and 0 when y lies above every row. For example, offsets 0, 50 and 100 with
     * y 75 give row 1. Because the scan may reach the end mark, the result can equal the row
     * count.
     */
    private int findRowIndex(int y)
    {
        int rows;
        if ((rows = model.getSize()) == 0) {
            return (-1); // No rows
        }
        
        // Find the first row whose offset is unknown or below y
        int row;
        Integer off;
        for (row = 0; row < rows + 1 && (off = (Integer) rowOffsets.elementAt(row)) != null && off.intValue() <= y; row++) {}
        
        // Step back to the row that contains y
        if (row > 0) {
            row--;
        }
        return (row);
    }
    
    public final void startDrag(int x, int y)
    {
        setFocused(false);
        
        int row;
        if ((row = rowAt(y)) < 0) {
            return;
        }
        y -= getAbsoluteY();
        x -= getAbsoluteX();
        
        // The row is selected first, because the offset lookup below uses the selected index.
        selectRow(row, false);
        
        // Create a new cell for the touched row
        activeCell = cellFactory.createItem(this, model.getItem(row), row, true);
        
        Integer offset;
        if (activeCell != null && (offset = (Integer) rowOffsets.elementAt(model.getSelectedIndex())) != null)
        {
            // Use this list's width and the preferred height of the cell
            activeCell.setWidth(getWidth());
            activeCell.setHeight(activeCell.getPreferredSize().getHeight());
            activeCell.setX(0);
            activeCell.setY(offset.intValue());
            activeCell.revalidate();
            activeCell.doLayout();
            
            // Forward the event to the touched child, if any
            Component target;
            // A child under the point replaces activeCell, so later drag events go straight to it.
            if ((target = activeCell.getComponentAt(x, y)) != null) {
                activeCell = (ListItem) target;
            }
            activeCell.onPointerDown(x, y);
            getScrollContainer().repaint();
        }
    }
    
    public final void finishDrag(int x, int y)
    {
        setFocused(false);
        if (activeCell != null)
        {
            // Forward the event with coordinates relative to the list
            activeCell.onPointerUp(x - getAbsoluteX(), y - getAbsoluteY());
            activeCell = null;
        }
    }
    
    public final void cancelDrag(int x, int y)
    {
        setFocused(false);
        if (activeCell != null)
        {
            activeCell.cancelDrag(x - getAbsoluteX(), y - getAbsoluteY());
            activeCell = null;
            getScrollContainer().repaint();
        }
    }
    
    public final void onEnter()
    {
        setFocused(false);
        // While touch is active, the selected row is also drawn from and stored in the cache.
        touchActive = true;
        super.onEnter();
    }
    
    public final void onExit()
    {
        setFocused(false);
        touchActive = false;
        super.onExit();
        
        // How many rows?
        int rows = model.getSize();
        
        // Select the row at the current scroll position
        int i;
        // findRowIndex can return the end-mark slot, which equals the row count, so it is clamped
        // to the last row.
        if ((i = findRowIndex(getScrollContainer().getScrollY())) >= rows)
        {
            i = rows - 1;
        }
        selectRow(i, false);
    }
    
    /**
     * @return Is the touch pad currently being held or not.
     */
    
    public final boolean isTouchActive() {
        return (touchActive);
    }
    
    /**
     * Resizes the parent scroll component along with this list.
     */
    
    public final void setWidth(int x)
    {
        if (parentScroll != null) {
            parentScroll.setWidth(x);
        }
        super.setWidth(x);
    }
    
    /**
     * @see VirtualListPanel#setWidth(int)
     */
    
    public final void setHeight(int y)
    {
        if (parentScroll != null) {
            parentScroll.setHeight(y);
        }
        super.setHeight(y);
    }
    
    protected final Dimension calcPreferredSize()
    {
        Component parent = getParent();
        int width = 0;
        if (parent != null)
        {
            Style in = parent.getInsets();
            width = parent.getWidth() - in.getPadding(1) - in.getPadding(3);
            
            // Does this have its own insets?
            Style in2 = getInsets();
            if (in2 != null)
            {
                // Adjust the width
                width -= in2.getMargin(1) + in2.getMargin(3);
            }
        }
        
        // An unknown extent triggers a measuring paint without a canvas, which fills cachedExtent
        // through updateExtent.
        if (cachedExtent == 1073741823 && model.getSize() > 0)
        {
            // Measure the visible rows without a canvas
            paint((Surface) null);
        }
        
        return (new Dimension(width, cachedExtent));
    }
    
    public final void onScrolled(int dx, int dy)
    {
    }
    public final void onScrollEnd(int dx, int dy)
    {
    }
    
    public final void onPointerMoved(int dx, int dy)
    {
    }
    
    /**
     * Focus stays inside the list until the last row is selected.
     */
    public final Component nextFocusTarget()
    {
        // Drop out of the list upon reaching the last row
        if (model != null && model.getSelectedIndex() == model.getSize() - 1) {
            return (super.nextFocusTarget());
        }
        return (this);
    }
    
    public final Component prevFocusTarget()
    {
        // Drop out of the list upon reaching the first row
        if (model != null && model.getSelectedIndex() == 0) {
            return (super.prevFocusTarget());
        }
        return (this);
    }
    
    public final void handleKey(int code)
    {
        // Action 1 moves the selection back and action 6 forward, both clamped to the rows.
        // Actions 5, 2 and 8 go to a freshly built cell of the selected row. Any other code
        // returns without changing focus or selection.
        int tkCode = Toolkit.getInstance().getGameAction(code);
        
        int selected = model.getSelectedIndex();
        if (tkCode == 1)
        {
            selected--;
            if (selected < 0) {
                selected = 0;
            }
        }
        else if (tkCode == 6)
        {
            selected++;
            
            int rows;
            if (selected >= (rows = model.getSize())) {
                selected = rows - 1;
            }
        }
        else
        {
            if (tkCode != 5 && tkCode != 2 && tkCode != 8)
            {
                return;
            }
            
            // Forward the key to the selected cell
            activeCell = cellFactory.createItem(this, model.getItem(selected), selected, true);
            activeCell.handleKeyPress(code);
        }
        
        setFocused(true);
        selectRow(selected, true);
        getScrollContainer().repaint();
    }
    
    public final void handlePress(int code)
    {
        int tk = Toolkit.getInstance().getGameAction(code);
        if (!(tk == 5 ||
            tk == 2 ||
            tk == 8))
        {
            return;
        }
        
        int index = model.getSelectedIndex();
        activeCell = cellFactory.createItem(this, model.getItem(index), index, true);
        activeCell.handleKeyRelease(code);
        getScrollContainer().repaint();
    }
    
    /**
     * The scroller is told only when the focus state actually changes.
     */
    public final void setFocused(boolean flag)
    {
        if (focused != flag)
        {
            // Tell the scroller whether key navigation is active
            if (cellFactory != null)
            {
                if (cellFactory instanceof KineticScroller)
                {
                    KineticScroller scroller = (KineticScroller) cellFactory;
                    scroller.setDragging(flag);
                }
            }
            focused = flag;
        }
    }
    
    public final void onLayoutChanged()
    {
        super.onLayoutChanged();
        
        // If the width has changed then drop the cached row images since the rows
        // may need to reflow
        int w = getWidth();
        // A width change drops every cached image, since rows may reflow. Offsets are kept unless
        // resetOnResize is set.
        if (lastWidth != w)
        {
            int count = model.getSize();
            lastWidth = w;
            rowCells.removeAllElements();
            rowCells.setSize(count);
            if (resetOnResize)
            {
                rowOffsets.removeAllElements();
                rowOffsets.setSize(count + 1);
                needsLayout = true;
                
                // Scroll back to the top
                Component root;
                (root = getScrollContainer()).setScrollY(0);
            }
        }
    }
}
