package unnamed;

/**
 * Keypad character set of one language for multi-tap text entry: the letters cycled by each
 * number key, the letter range and the language names. This default is the Latin (English) set;
 * HebrewKeymap replaces the fields for Hebrew.
 */
public class KeyCode {

    public String name;
    public String alphabet;
    public String languageCode;
    public String languageName;

    public char firstLetter;
    public char lastLetter;
    public char firstCode;
    public char lastCode;

    public boolean caseSensitive;
    public boolean leftToRight;

    /** Row n holds the characters cycled by key n, ending with the digit itself. */
    public char[][] keyMap;

    public KeyCode() {
        int i = 0;

        name = "English";
        alphabet = "ABC";
        languageCode = "enuk";
        languageName = "English (UK)";
        firstLetter = 'a';
        lastLetter = 'z';
        firstCode = 'A';
        lastCode = 'Z';
        caseSensitive = true;
        leftToRight = true;

        keyMap = new char[10][];
        keyMap[i++] = new char[] { ' ', '0' };
        keyMap[i++] = new char[] { '.', ',', '-', '?', '!', '@', '/', ':', '(', ')', '1' };
        keyMap[i++] = new char[] { 'a', 'b', 'c', '2' };
        keyMap[i++] = new char[] { 'd', 'e', 'f', '3' };
        keyMap[i++] = new char[] { 'g', 'h', 'i', '4' };
        keyMap[i++] = new char[] { 'j', 'k', 'l', '5' };
        keyMap[i++] = new char[] { 'm', 'n', 'o', '6' };
        keyMap[i++] = new char[] { 'p', 'q', 'r', 's', '7' };
        keyMap[i++] = new char[] { 't', 'u', 'v', '8' };
        keyMap[i++] = new char[] { 'w', 'x', 'y', 'z', '9' };
    }

    /**
     * The character of the given press of a number key: key is the key code ('0'..'9'), press
     * counts from 0 and wraps around the key's row; upper asks for the capital where the
     * alphabet has cases. Returns 0 for a key that is not a number key.
     */
    public int getCharCode(int key, int press, boolean upper) {
        int row = key - '0';
        if (row < 0 || row >= keyMap.length || keyMap[row] == null || press < 0) {
            return 0;
        }
        char c = keyMap[row][press % keyMap[row].length];
        if (upper && caseSensitive) {
            c = Character.toUpperCase(c);
        }
        return c;
    }

    /** True when both characters are the same letter, whatever their case. */
    public boolean sameClass(char a, char b) {
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b);
    }
}
