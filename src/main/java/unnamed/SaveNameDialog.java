/*
 * Shows a display name from the host, cut to 30 characters, in a label row and takes text in an
 * input row; the OK command or an item action with id 2 passes both to the host's sendSms.
 * buildLayout creates the rows and commands, and refreshText fills them from the host and from the
 * static inputValue. Before each send, validateInput reads both rows back into the static fields.
 * If the input is empty, it shows a message, moves focus and blocks the send.
 */
package unnamed;

public final class SaveNameDialog extends BaseScreen
{
    private SmsChannel    host = null;
    private FormRow     slider;
    private InputItem     inputField;
    private InputItem     titleLabel;
    private MenuItem      okButton;
    private static String  currentText  = null;
    private static String  inputValue = null;
    
    
    public SaveNameDialog(int id, ScreenContext parent ) 
    {
        super(id, Strings.get(0x9f), 2);
        // The parent must be an SmsChannel or this cast throws ClassCastException; the display
        // name and every send go through it.
        host         =(SmsChannel)parent;
        selectedIndex          = 0;
        super.scrollOffset = 0;
    }
    
    public final void buildLayout()
    {
        super.buildLayout();
        super.clearItems();
        titleLabel = new InputItem(this, 0, -1);
        titleLabel.setLabel(Strings.getLabel(0x101), 0);
        titleLabel.spacing += 12;
        titleLabel.setLayout(3, 0, 0, 0);
        inputField = new InputItem(this, 1, -1);
        inputField.setLabel(Strings.getLabel(0x100), 0);
        inputField.setLayout(1, 0, 0, 0);
        inputField.inputMode = 12;
        slider = new FormRow(this, 2);
        slider.setLayout(1, 0, 0, 0);
        slider.padding += 24;
        slider.setTextId(355, 1, -1);
        // The row gets a quarter of the screen width.
        slider.setSize(((Widget)this).width >> 2, -1);
        addItem(inputField);
        addItem(titleLabel);
        addItem(slider);
        addStandardCommand(5);
        okButton = new MenuItem((short)355);
        addCommand(okButton);
        addStandardCommand(9);
        addStandardCommand(8);
        addStandardCommand(0);
    }
    
    public final void refreshText()
    {
        super.refreshText();
        currentText  = host.getDisplayName();
        // Names longer than 30 characters are cut first, so the check below only passes for a name
        // of exactly 30 characters after this cut.
        if(currentText.length() > 30)
            currentText  = currentText.substring(0, 30);
        String _tmpText_ = currentText;
        int _maxChars_ = 30;
        String _orgText_ = _tmpText_;
        int _lineLen_= _tmpText_.length();
        if(_lineLen_ != 0 && _lineLen_ >= _maxChars_)
        {
            // Walk back to a word break so the shortened text ends cleanly
            for(boolean _charFound_ = true; _lineLen_ > 0 && _charFound_; _lineLen_--)
            {
                // The loop stops on a space or comma that follows a character that is neither and
                // leaves more than 3 characters removed. The update then steps once more, so the
                // break is dropped: a space at index 20 gives the first 20 characters plus "...".
                // With no such break the count reaches 0 and only "..." remains.
                char _c1_ = _orgText_.charAt(_lineLen_ - 1);
                if((_c1_ == ' ' || _c1_ == ',') && _lineLen_ > 1 && _orgText_.charAt(_lineLen_ - 2) != ',' && _orgText_.charAt(_lineLen_ - 2) != ' ' && _maxChars_ - _lineLen_ > 3)
                    _charFound_ = false;
            }
            String _lineBuffer_;
            _tmpText_ = (_lineBuffer_ = _orgText_.substring(0, _lineLen_)).concat("...");
        }
        currentText  = _tmpText_;
        titleLabel.setText(currentText );
        // inputValue is static, so the text entered last time is restored here; on the first show
        // it is null.
        inputField.setText(inputValue);
        super.setFocus(inputField, true);
    }
    
    protected final void onStop()
    {
        super.onStop();
    }
    
    public final void onButtonClick(MenuItem item)
    {
        if(item == okButton)
        {
            if(validateInput())
                host.sendSms(inputValue, currentText );
        } else
        {
            super.onButtonClick(item);
        }
    }
    
    protected final void handleItemAction(ListItem item)
    {
        switch(item.actionId)
        {
        case 2:
            if(validateInput())
                host.sendSms(inputValue, currentText );
            break;
        }
    }
    
    private boolean validateInput()
    {
        boolean valid = true;
        inputValue = inputField.text;
        // currentText is re-read from the label, so the shortened text, not the full host name, is
        // what gets sent.
        currentText = titleLabel.text;
        if(inputValue == null || inputValue.length() <= 0)
        {
            // Sending stops here: focus moves to index 1 and a message is shown instead.
            super.setFocusIndex(1, false);
            TimeUtil.showMessage(null, Strings.get(90), 4, -1);
            valid = false;
        }
        return valid;
    }
    
    
}
