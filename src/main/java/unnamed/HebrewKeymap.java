/*
 * Keypad layout for Hebrew text entry, covering letters from א to ת, written right to left and
 * without case. The constructor only fills the fields inherited from KeyCode.
 */
package unnamed;

public final class HebrewKeymap extends KeyCode
{
    //========================================================================
    // Constructor
    //========================================================================

    public HebrewKeymap()
    {
        int i = 0;

        name = "Hebrew";
        alphabet = "גבא";
        languageCode = "he";
        firstLetter = 'א';
        lastLetter = 'ת';
        firstCode = 'א';
        lastCode = 'ת';
        caseSensitive = false;
        leftToRight = false;

        // Row n holds the characters for key n and always ends with digit n; key 0 gives a space
        // and key 1 punctuation.
        keyMap = new char[10][];

        i = 0;
        keyMap[i++] = new char[] { ' ', '0',};
        keyMap[i++] = new char[] { '.',',','-','?','!','@','/',':', '(', ')','1' };
        keyMap[i++] = new char[] { 'ד', 'ה', 'ו', '2' };
        keyMap[i++] = new char[] { 'א', 'ב', 'ג', '3' };
        keyMap[i++] = new char[] { 'מ', 'ם', 'נ', 'ן', '4' };
        keyMap[i++] = new char[] { 'י', 'כ', 'ך', 'ל', '5' };
        keyMap[i++] = new char[] { 'ז', 'ח', 'ט', '6' };
        keyMap[i++] = new char[] { 'ר', 'ש', 'ת', '7' };
        keyMap[i++] = new char[] { 'צ', 'ץ', 'ק', '8' };
        keyMap[i++] = new char[] { 'ס', 'ע', 'פ', 'ף', '9' };
    }

}
