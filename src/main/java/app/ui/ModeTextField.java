package app.ui;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.lookup.TextLayout;
import app.screen.SkinRenderer;
import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.OptionsMenu;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.anim.Animated;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.TextField;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.text.ArrayGuard;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.InputListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.widget.TextValue;
import app.text.font.BitmapFontBase;

import java.util.Hashtable;

public class ModeTextField extends TextField implements Filter, CommandListener, InputListener {
    private static int blinkSpeed = ConfigStore.getInstance().getInt("TMTextField", "BLINK_SPEED");
    private static int highlightColor = ConfigStore.getInstance().getColor("TMTextField", "TEXT_FIELD_HIGHTLIGHT_COLOR");
    private static int opacity = ConfigStore.getInstance().getInt("TMTextField", "TEXT_FIELD_OPACITY");
    private static int maxLength = Integer.MAX_VALUE;
    private static String numericMode = "123";
    private static boolean debugMode = false;
    private static boolean defaultNumeric = false;
    private TextValue hintText = null;
    public TextLayout hintBuffer;
    private int modeFlag;
    public BitmapFontBase hintFont;
    public int hintColor;
    public boolean hasHintFont;
    public TextLayout wordTable;
    private int visibleCount = 0;
    public int scrollOffset = 0;
    public boolean wrapEnabled = true;
    private boolean forceAllowed = false;
    private ModelListener changeListener;
    private static String[] modeNames;
    private static String[] modeValues;
    private String predictedText = "";
    private boolean editingFlag = false;
    private boolean autoCompleteDirection = false;
    private BorderedWidget leftSoftKeyAction;
    private BorderedWidget rightSoftKeyAction;
    private BorderedWidget clearAction;
    private String[] symbolNames;
    private boolean pendingReset = false;
    private boolean cursorVisible = true;
    private int maxChars = maxLength;
    private long lastEditTime = 0;
    private ToolkitImage currentSymbol;
    private TimerNode timerTask;
    private BaseScreen boundScreen;
    private BorderedWidget insertAction;
    private String pendingInsert = null;
    private boolean blinkRegistered;
    private String autoCompleteText;
    private String autoCompleteBase;
    private String autoCompleteSuffix;
    private String autoCompleteWord;
    private Animation autoCompleteTimer;
    private int lastAutoCompleteIndex = -1;
    private int cursorStart;

    public ModeTextField() {
        this("");
    }

    public ModeTextField(String text) {
        setName("TMTextField");
        hintBuffer = null;
        hasHintFont = true;
        addInputListener(this);
        setEditable(false);
        setCaret(getText().length());
        setSymbolsWithValues(modeNames, modeValues);
        setMaxWidth(500);
        lastEditTime = System.currentTimeMillis();
        cursorStart = 0;
        leftSoftKeyAction = new BorderedWidget(StringTable.get(517));
        rightSoftKeyAction = new BorderedWidget(StringTable.get(516));
        insertAction = new BorderedWidget(StringTable.get(543));
        leftSoftKeyAction.setStyleHandler(this);
        rightSoftKeyAction.setStyleHandler(this);
        insertAction.setStyleHandler(this);
        clearAction = new BorderedWidget(StringTable.get(555));
        clearAction.setStyleHandler(this);
        setText(text);
    }

    public void setText(String newText) {
        boolean newOne = false;
        String oldText= getText();
        if (oldText== null || !oldText.equals(newText))
            newOne = true;
        if (newOne) {
            if (maxChars > 0 && maxChars < newText.length())
                newText = newText.substring(0, maxChars);
            if (debugMode && !newText.equals(""))
                getText().equals("");
            Style style = getStyle();
            int width = getWidth();
            if (width <= 0)
                width = Toolkit.getInstance().getAvailableWidth(getScreen());
            width -= style.getInset(3) + style.getInset(1);
            if (isSingleWord()) {
                predictedText = ArrayGuard.guard(newText);
                if (cursorVisible) {
                    lastEditTime = 0;
                    predictedText = SkinRenderer.getInstance().ellipsize(predictedText, width, style.getFont());
                }
            } else {
                int caret = getCaretPosition();
                int oldIdxChar = runIndexOf(autoCompleteDirection ? caret + 1 : caret - 1);
                wordTable.setText(newText);
                int maxLines = 1000;
                if (!forceAllowed && !isScrollable())
                    maxLines = getVisibleLines();
                visibleCount = DistanceFormat.wrapText(wordTable, style.getFont(), maxLines, width);
                int newIdxCaret = runIndexOf(caret);
                if (visibleCount > scrollOffset + getVisibleLines() && newIdxCaret > oldIdxChar && (oldIdxChar == scrollOffset || oldIdxChar + 1 == scrollOffset + getVisibleLines()))
                    scrollOffset++;
                else if (((oldIdxChar > newIdxCaret && oldIdxChar == scrollOffset) || visibleCount < scrollOffset + getVisibleLines()) && scrollOffset > 0)
                    scrollOffset--;
            }
            if (maxChars > 0 && maxChars < newText.length())
                super.setText(newText.substring(0, maxChars));
            else
                super.setText(newText);
            autoCompleteDirection = false;
            autoCompleteSuffix = null;
        }
    }

    public final void setHint(String hintText) {
        initHint(hintText, "TMTextField");
    }

    public final void initHint(String hintText, String mode) {
        if (hintBuffer == null)
            hintBuffer = new TextLayout();
        hintBuffer.setText(hintText);
        hasHintFont = true;
        hintActive = false;
        if (hintFont == null) {
            ConfigStore instance = ConfigStore.getInstance();
            hintFont = (BitmapFontBase) instance.getFont(mode, "hintFont");
            hintColor = instance.getColor(mode, "hintColor");
        }
    }

    public final void setEditingState(boolean shouldEdit) {
        if (shouldEdit) {
            hintActive = true;
            hintBuffer = null;
            String string = ((BitmapFontBase) getStyle().getFont()).getName();
            BitmapFontBase newFont = BitmapFontBase.create(new StringBuffer().append(string).append(",opacity=").append(opacity).toString());
            newFont.setTranslucent(true);
            newFont.setColor(highlightColor);
            getStyles().setFont(newFont);
            setCaret(0);
        } else {
            hintActive = false;
            getStyle().setFont(ConfigStore.getInstance().getFont(getName(), null));
        }
    }

    public final void setMaxLines(int maxLines) {
        if (maxLines > 1 && wordTable == null)
            wordTable = new TextLayout();
        super.setMaxLines(maxLines);
    }

    public final void setCaretLimit(int charLimit) {
        maxChars = charLimit;
        String searchString = getText();
        if (searchString != null && searchString.length() > charLimit)
            setText(searchString.substring(0, charLimit));
        setCursor(charLimit);
    }

    public final void setFocusState(boolean focusState) {
        super.setFocusState(focusState);
        modeFlag = focusState ? BaseScreen.ORIENT_LEFT : BaseScreen.ORIENT_RIGHT;
    }

    protected final void resetCursor() {
        if (isFocused() && isVisible()) {
            if (timerTask == null || !timerTask.isRunning())
                timerTask = IncaTimer.schedule(123, this, blinkSpeed);
        }
        boundScreen = (BaseScreen) getScreen();
    }

    public final void setEnabledState(boolean enabledState) {
        super.setEnabledState(enabledState);
    }

    public final void setColumns(int columns) {
        super.setColumns(columns);
        if ((getColumns() & 3) != 0) {
            setSymbolsWithValues(new String[] { numericMode }, new String[] { "/i/gui/txt_area_im/input_mode_123.png" });
            setMaxWidth(100);
        }
    }

    protected final Object resolveEdge(Object settings, Object flags, Object defaults) {
        if ((getFlags() & 3) == 0)
            return null;
        return null;
    }

    protected final void applyEdges(Object edgeInfo, Object edgeSizes, Object edgeOffsets, Object edgeHidden) {
    }

    public final void notifyChange() {
        super.notifyChange();
        if (changeListener != null)
            changeListener.onModelChanged(this);
    }

    public final int getWordIndex() {
        return runIndexOf(getCaretPosition());
    }

    // Returns the wrapped line that holds the given caret position.
    private int runIndexOf(int caret) {
        if (isSingleWord() || wordTable.lineCount == 0)
            return 0;
        int i = 0;
        wordTable.reset();
        for (;i < wordTable.lineCount; i++) {
            wordTable.skipRun();
            if (caret < wordTable.charOffset)
                return i;
        }
        return i - 1;
    }

    public final void handleNavigation(int key) {
        if (key == BaseScreen.SOFT_RIGHT)
            return;
        if (hintActive && key != BaseScreen.ORIENT_LEFT
                && key != BaseScreen.ORIENT_RIGHT
                && key != BaseScreen.ORIENT_TOP
                && key != BaseScreen.ORIENT_BOTTOM) {
            return;
        }
        lastEditTime = 0;
        int i = getInputMode();
        modeFlag = getInputMode() == 3 ? BaseScreen.ORIENT_LEFT : BaseScreen.ORIENT_RIGHT;
        if (autoCompleteText != null && key == modeFlag) {
            autoCompleteBase = autoCompleteWord;
            autoCompleteText = null;
            autoCompleteWord = null;
            autoCompleteSuffix = null;
            autoCompleteTimer = Animation.create(getText().length(), autoCompleteBase.length(), AnimationConfig.getAnimDuration("AutoCompleteTime"));
            autoCompleteTimer.start();
            if (timerTask == null || !timerTask.isRunning())
                timerTask = IncaTimer.schedule(123, this, blinkSpeed);
            markDirty(true);
        } else if (getVisibleLines() <= 1 || key != BaseScreen.ORIENT_BOTTOM
                && key != BaseScreen.ORIENT_TOP
                && key != BaseScreen.ORIENT_RIGHT
                && key != BaseScreen.ORIENT_LEFT) {
            if (getText().length() >= maxChars && handleKeyChar(0, key, false) != '\u0000')
                return;
            super.handleNavigation(key);
        } else {
            if (!hasText()) {
                super.handleNavigation(key);
                return;
            }
            int wordIndex = getWordIndex();
            int caret = getCaretPosition();
            if (key == BaseScreen.ORIENT_BOTTOM && wordIndex < wordTable.lineCount - 1) {
                setCaret(findWordOffset(wordIndex, false));
                if (wordIndex + 1 - scrollOffset >= getVisibleLines())
                    scrollOffset++;
                markDirty(true);
            } else if (key == BaseScreen.ORIENT_TOP && wordIndex > 0) {
                setCaret(findWordOffset(wordIndex, true));
                if (wordIndex == scrollOffset)
                    scrollOffset--;
                markDirty(true);
            } else if ((key != BaseScreen.ORIENT_RIGHT || i != 3) && (key != BaseScreen.ORIENT_LEFT || i != 1)) {
                if ((key != BaseScreen.ORIENT_RIGHT || i != 1) && (key != BaseScreen.ORIENT_LEFT || i != 3)) {
                    if ((key != BaseScreen.ORIENT_BOTTOM || getActiveChild() != this)
                            && (key != BaseScreen.ORIENT_TOP || getTopLevelChild() != this)
                            && forceAllowed) {
                        super.handleNavigation(key);
                    }
                } else {
                    boolean bl = caret == getText().length();
                    if (wordIndex + 1 - scrollOffset == getVisibleLines() && wordTable.lineCount > getVisibleLines() && bl)
                        scrollOffset = scrollOffset + getVisibleLines() == wordTable.lineCount ? 0 : scrollOffset + 1;
                    setCaret(bl ? 0 : caret + 1);
                    markDirty(true);
                }
            } else if (wordIndex == scrollOffset && caret == wordTable.offsetBefore(caret)) {
                if (caret == 0) {
                    setCaret(getText().length());
                    int num = wordTable.lineCount - getVisibleLines();
                    if (num > 0)
                        scrollOffset = num;
                } else {
                    scrollOffset--;
                    setCaret(caret - 1);
                }
                markDirty(true);
            } else {
                setCaret(caret - 1);
                markDirty(true);
            }
        }
    }

    public final void handleKey(int keyId) {
        if (keyId == BaseScreen.SOFT_RIGHT) {
            closeEditing();
            return;
        }
        if (hintActive) {
            if (keyId == BaseScreen.ORIENT_TOP || keyId == BaseScreen.ORIENT_BOTTOM)
                return;
            editingActive = false;
            setEditingState(false);
            if (keyId == BaseScreen.ORIENT_LEFT || keyId == BaseScreen.ORIENT_RIGHT)
                return;
            setText("");
        }
        boolean bl = wasEditing;
        if (getVisibleLines() <= 1 || keyId != BaseScreen.ORIENT_RIGHT && keyId != BaseScreen.ORIENT_LEFT)
            super.handleKey(keyId);
        if (getText().length() >= maxChars && handleKeyChar(0, keyId, false) != '\u0000')
            return;
        if (!bl && (getColumns() & 3) == 0 && !getModeName().equals(numericMode))
            return;
        Hashtable hashtable = (Hashtable) modeTable.get(numericMode);
        String string = (String) hashtable.get(new Integer(keyId));
        int num = string == null ? 0 : string.length();
        if (num == 1)
            notifyChange();
    }

    // Finds the caret offset on the neighbouring line closest in width to the current caret.
    private int findWordOffset(int wordIndex, boolean cursorAtStart) {
        int currentCursor = getCaretPosition();
        int wordStart = wordTable.offsetBefore(currentCursor);
        String string = getText();
        FontBase font = getStyle().getFont();
        int currentWidth = font.measureRun(string, wordStart, currentCursor - wordStart);
        int nextWidth = 0;
        if (cursorAtStart)
            wordIndex--;
        else
            wordIndex++;
        int count = 0;
        String nextWord = wordTable.getRunText(wordIndex);
        while (count + 1 < (wordTable.runLengths[wordIndex] & 0xFFF) && nextWidth < currentWidth) {
            int num14 = nextWidth;
            count++;
            nextWidth = font.measureRun(nextWord, 0, count);
            if (Math.abs(currentWidth - num14) < Math.abs(currentWidth - nextWidth))
                break;
        }
        return count + wordTable.offsetAfter(wordIndex);
    }

    public final boolean update() {
        boolean needRefresh = super.update();
        if (autoCompleteTimer != null) {
            boolean completed = autoCompleteTimer.isDone();
            int completedTime;
            if (autoCompleteBase != null && (completedTime = autoCompleteTimer.getCurrentValue()) != lastAutoCompleteIndex) {
                lastAutoCompleteIndex = completedTime;
                setText(autoCompleteBase.substring(0, lastAutoCompleteIndex));
                setCaret(getText().length());
                needRefresh = true;
            }
            if (completed) {
                autoCompleteTimer = null;
                lastAutoCompleteIndex = -1;
            }
        }
        return needRefresh;
    }

    public final void onFocusGained(Component parent) {
        if (debugMode)
            getText().equals("");
        timerTask = IncaTimer.schedule(123, this, blinkSpeed);
        Dispatcher dispatcher;
        if ((dispatcher = getScreen()) != null)
            dispatcher.clearCommand((Animated) null);
        lastEditTime = System.currentTimeMillis();
    }

    public final void setInsertCommand(String procedure) {
        Dispatcher dispatcher;
        if (!blinkRegistered && (dispatcher = (BaseScreen) getScreen()) != null) {
            if (procedure != null) {
                pendingInsert = procedure;
                dispatcher.addCommand(insertAction, 0);
                blinkRegistered = true;
            }
        }
    }

    public final void onFocusLost(Component parent) {
        if (debugMode)
            getText().equals("");
        IncaTimer.cancel(timerTask);
        if (getScreen() != null)
            getScreen().clearCommand((Animated) null);
        lastEditTime = 0;
        if (!OptionsMenu.active)
            unregisterBlink();
    }

    protected final void releaseTimer() {
        unregisterBlink();
        IncaTimer.cancel(timerTask);
        timerTask = null;
    }

    private void unregisterBlink() {
        Dispatcher screen;
        if ((screen = (BaseScreen) getScreen()) != null) {
            if (blinkRegistered) {
                screen.removeCommand(insertAction);
                blinkRegistered = false;
            }
        }
    }

    public final void setSymbols(String[] modesTable) {
        super.setSymbols(modesTable);
        symbolNames = new String[modesTable.length];
        for (int i = 0; i < modesTable.length; i++) {
            String mode = null;
            for (int j = 0; mode == null && j < modeNames.length; j++) {
                if (modesTable[i].equals(modeNames[j]))
                    mode = modeValues[j];
            }
            symbolNames[i] = mode;
        }
    }

    public final void setSymbolsWithValues(String[] modeNames, String[] modeValues) {
        super.setSymbols(modeNames);
        symbolNames = modeValues;
        currentSymbol = BitmapCache.getBitmap(symbolNames[0]);
        boolean rtl = false;
        if (getInputMode() == 3)
            rtl = true;
        leftKeyCode = rtl ? 2 : 5;
        rightKeyCode = rtl ? 5 : 2;
    }

    public static void setModeLists(String[] modes, String[] symbols, boolean alwaysNumeric) {
        modeNames = modes;
        modeValues = symbols;
        defaultNumeric = !alwaysNumeric;
    }

    public final void selectMode(String modeName) {
        super.selectMode(modeName);
        lastEditTime = System.currentTimeMillis();
        String[] modes = getModeNames();
        int j;
        for (j = 0; j < modes.length && !modeName.equals(modes[j]); j++) {
        }
        if (j == modes.length)
            currentSymbol = null;
        else
            currentSymbol = BitmapCache.loadBitmap(symbolNames[j]);
    }

    public final ToolkitImage getCurrentSymbol() {
        return currentSymbol;
    }

    public final boolean isAlwaysFalse() {
        return false;
    }

    public final void paint(Surface canvas) {
        if (!Toolkit.getInstance().isHidden(this)) {
            SkinRenderer.getInstance().paintTextCell(canvas, this);
            if (focusFlag && isVisible())
                SkinRenderer.getInstance().paintCaret(canvas, this);
        }
    }

    protected final void onLayoutDone() {
    }

    public final int getVisibleCount() {
        return visibleCount;
    }

    protected final boolean acceptsInput(int keyCode) {
        return false;
    }

    public final boolean isAccepted(int keyId) {
        if (update()) {
            drawDimensions(getX(), getY(), getWidth(), getHeight());
        }
        if (!isVisible() && (autoCompleteTimer == null || autoCompleteTimer.isDone()))
            return false;
        return true;
    }

    public final boolean isSingleWord() {
        if (getVisibleLines() == 1)
            return true;
        else
            return false;
    }

    protected final void handleClear() {
        if (hintActive) {
            setEditingState(false);
            setText("");
        } else {
            super.handleClear();
            autoCompleteDirection = true;
            autoCompleteText = null;
            autoCompleteWord = null;
        }
        autoCompleteSuffix = null;
    }

    // Returns 3 for right-to-left text and 1 for left-to-right text.
    public final int getInputMode() {
        int type = 0;
        String text = getText();
        if (text.length() > 0) {
            for (int i = 0; i < text.length(); i++) {
                type = ArrayGuard.getDirection(text.charAt(i));
                if (type == 3 || type == 1)
                    return type;
            }
        }
        return defaultNumeric ? 3 : 1;
    }

    public final String getPredictedText() {
        return predictedText;
    }

    public final boolean hasText() {
        if (getText().length() > 0)
            return true;
        else
            return false;
    }

    protected final boolean allowsWordWrap() {
        if (autoCompleteTimer != null)
            return false;
        else
            return super.allowsWordWrap();
    }

    public final void setForceAllowed(boolean allowed) {
        forceAllowed = allowed;
    }

    /**
     * Sets the auto-complete direction the next text change starts from (cleared again by
     * setText); ShareLocationScreen sets it after prefilling an address.
     */
    public final void setAutoCompleteMode(boolean forward) {
        autoCompleteDirection = forward;
    }

    protected final Dimension createPainterState() {
        return SkinRenderer.getInstance().createTextFieldState(this, false);
    }

    protected final void paintBackground(Surface canvas) {
        float scale = getContentSize().getHeight();
        float scroll = (float) scrollOffset / (visibleCount - getVisibleLines());
        float darkness = getHeight() / scale;
        SkinRenderer.getInstance().paintComboTrack(canvas, this, scroll, darkness);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public final void pointerReleased(int x, int y) {
        if (isPressed()) {
            getScreen().requestFocus(this);
            closeEditing();
            activate();
        }
    }

    public final void pointerPressed(int x, int y) {
        if (containsPoint(x, y)) {
            int xPos = x;
            Component parent = this;
            String text = getText();
            int length = text.length();
            FontBase font = parent.getStyle().getFont();
            int relative = xPos - parent.getX();
            int newCaret;
            if (font.measureText(text) < relative) {
                newCaret = length;
            } else {
                newCaret = 0;
                for (int count = 0; count < length && relative > font.measureRun(text, 0, count); count++) {
                    newCaret = count;
                }
            }
            setCaret(newCaret);
            super.pointerPressed(x, y);
        }
    }

    public final void onCommand(CommandEvent event) {
        if (event.getSource() == leftSoftKeyAction) {
            String[] modeNames = getModeNames();
            for (int i = 0; i < modeNames.length; i++) {
                if (!modeNames[i].equals(numericMode)) {
                    selectMode(modeNames[i]);
                    break;
                }
            }
            unregisterBlink();
        } else if (event.getSource() == rightSoftKeyAction) {
            selectMode(numericMode);
            unregisterBlink();
        } else if (event.getSource() == insertAction) {
            if (pendingInsert != null) {
                String text = getText();
                if (text.length() + pendingInsert.length() < maxChars) {
                    int cursor = getCaretPosition();
                    StringBuffer sb = new StringBuffer();
                    if (cursor > 0)
                        sb.append(text.toCharArray(), 0, cursor);
                    sb.append(pendingInsert);
                    if (text.length() > 0)
                        sb.append(text.toCharArray(), cursor, text.length() - cursor);
                    setText(sb.toString());
                    setCaret(cursor + pendingInsert.length());
                }
            }
        } else if (event.getSource() == clearAction)
            handleClear();
    }

    public final void setChangeListener(ModelListener listener) {
        changeListener = listener;
    }

    public final String getAutoCompleteSuffix() {
        if (autoCompleteSuffix == null) {
            if (autoCompleteText != null && predictedText != null && autoCompleteText.length() > predictedText.length()) {
                if (getInputMode() == 1)
                    autoCompleteSuffix = autoCompleteText.substring(predictedText.trim().length());
                else
                    autoCompleteSuffix = autoCompleteText.substring(0, autoCompleteText.trim().length() - predictedText.trim().length());
            }
        }
        return autoCompleteSuffix;
    }

    public final void clearPendingReset() {
        pendingReset = false;
    }

    public final void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    public final boolean isFixedSize() {
        return false;
    }

    public final boolean isCursorVisible() {
        return cursorVisible;
    }

    public final void setEnabledFlag(boolean editable) {
        enabled = editable;
    }
}
