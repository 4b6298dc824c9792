package app.lookup;

/**
 * The DelimTokenizer class splits a string into tokens separated by delimiter
 * characters, optionally returning the delimiters as tokens.
 */
public final class DelimTokenizer {
  
  /** Current position in the string */
  private int     position   = 0;
  private boolean skipped    = false;
  private int     peekPos    = -1;
  /** set to length of input string */
  private int     length;
  private String  input;
  private String  delimiters;
  /** only delim characters with this value or lesser can be delimiters */
  private int     maxDelimChar;
  /** whether delimiters are returned as tokens. */
  private boolean returnDelims;

  /**
   * Caching the largest delimiter lets scans skip indexOf for any character above it.
   */
  private void computeMaxDelim() {
    if (delimiters == null) {
      // With null delimiters, skipDelims throws NullPointerException on first use.
      maxDelimChar = 0;
      return;
    }
    char m = 0;
    for (int i = 0; i < delimiters.length(); i++) {
      char c = delimiters.charAt(i);
      if (m < c) {
        m = c;
      }
    }
    maxDelimChar = m;
  }

  public DelimTokenizer(String str, String delim, boolean retdelims) {
    input = str;
    // A null str throws NullPointerException here.
    length = input.length();
    delimiters = delim;
    returnDelims = retdelims;
    computeMaxDelim();
  }

  public DelimTokenizer(String str, String delim) {
    this(str, delim, false);
  }

  /* Skip delimiters, return new position */
  private int skipDelims(int startPos) {
    if (delimiters == null) {
      throw new NullPointerException();
    }
    int position = startPos;
    // When delimiters are returned nothing is skipped, because scanToken makes each delimiter its
    // own token.
    while (!returnDelims && position < length) {
      int c = input.charAt(position);
      if ((c > maxDelimChar) || (delimiters.indexOf(c) < 0)) {
        break;
      }
      position++;
    }
    return position;
  }

  /* Advance over a token */
  private int scanToken(int startPos) {
    int position = startPos;
    while (position < length) {
      int c = input.charAt(position);
      if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0)) {
        break;
      }
      position++;
    }
    // A token that starts on a delimiter is that single character, so a run of delimiters yields
    // one token each.
    if (returnDelims && (startPos == position)) {
      int c = input.charAt(position);
      if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0)) {
        position++;
      }
    }
    return position;
  }

  /** True if there are more tokens in the string */
  public final boolean hasMoreTokens() {
    // hasMoreTokens leaves position unchanged; nextToken reuses the peeked position.
    peekPos = skipDelims(position);
    return (peekPos < length);
  }

  /** Return the next token in the string */
  public final String nextToken() {
    // Reuse the position computed by hasMoreTokens(), if any.
    position = (peekPos >= 0) ? peekPos : skipDelims(position);
    skipped = false;
    peekPos = -1;
    if (position >= length) {
      // When no tokens remain, null is returned rather than an exception thrown.
      return null;
    }
    int oldPosition = position;
    position = scanToken(oldPosition);
    return input.substring(oldPosition, position);
  }

  /** Same as hasMoreTokens() */
  public final boolean hasMoreElements() {
    return hasMoreTokens();
  }

  /** Returns the number of tokens in the string */
  public final int countTokens() {
    int count = 0;
    // The count runs on a local copy so the tokenizer's position is unchanged.
    int position = this.position;
    while (position < length) {
      position = skipDelims(position);
      if (position >= length) {
        break;
      }
      position = scanToken(position);
      count++;
    }
    return count;
  }

}
