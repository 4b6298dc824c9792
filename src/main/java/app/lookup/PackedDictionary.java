package app.lookup;

/**
 * The PackedDictionary class holds a read-only dictionary loaded from a packed
 * byte array. Strings are stored UTF-8 encoded and are decoded into a
 * character table on load.
 */
public final class PackedDictionary {

  private static final int[]    emptyInts   = new int[0];
  private static final short[]  emptyShorts = new short[0];
  private static final char[]   emptyChars  = new char[0];

  /**
   * UTF-8 parsing state counter
   * 
   */
  private static int        pos;
  /**
   * UTF-8 parsing state buffer.
   */
  private static byte[]     data;
  /**
   * Dictionary version.
   */
  private static int        version;
  /**
   * Sorted keys of the index entries.
   */
  private static int[]      keyOffsets = emptyInts;
  /**
   * Packed key information (4 bits number of key positions followed by 8-bit
   * key positions for a single entry).
   */
  private static long[]     keyLocations;

  /**
   * Code table read by getCode.
   * @see #getCode
   */
  private static short      codeTable[] = emptyShorts;
  /**
   * Letter and digit codes used when encoding words.
   */
  private static short      letterCodes[] = emptyShorts;

  /**
   * keys of &lt;key, value&gt; pair (used only in findValue).
   */
  private static short      keys[]      = emptyShorts;
  /**
   * Values of &lt;key, value&gt; pair (used only in findValue).
   */
  private static short      values[]    = emptyShorts;
  /**
   * UTF-8 parsing offsets (per string).
   */
  private static short      stringOffsets[] = emptyShorts;
  /**
   * UTF-8 parsing lengths (per string).
   */
  private static short      stringLengths[] = emptyShorts;
  /**
   * Buffer for unicode character string storage
   * @see #stringOffsets
   * @see #stringLengths
   */
  private static char       chars[]       = emptyChars;
  /**
   * Buffer used to return strings (it is faster to construct new strings from
   * character arrays).
   */
  private static char       buffer[]      = new char[128];
  /**
   * Prefix attached to any string returned by {@link #getString}.
   */
  private static char       prefix[]      = emptyChars;
  /**
   * Suffix attached to any string returned by {@link #getString}.
   */
  private static char       suffix[]      = emptyChars;
  public static String      language      = "";

  /**
   * Flag indicating whether locale-specific encoding should be used when
   * encoding numbers.
   */
  public static boolean     useLocaleRules;
  static {
    useLocaleRules = true;
  }

  /**
   * Method load.
   * @param encoded
   *          byte[]
   */
  public final static void load(byte[] encoded) {
    int offset = 0;
    // The header is a big-endian 32-bit version followed by 16-bit unsigned section counts. The
    // keys count is present only from version 2 on. Example: bytes 00 00 00 02 give version 2.
    version = (((encoded[offset++]) & 0xFF) << 24)
        + (((encoded[offset++]) & 0xFF) << 16)
        + (((encoded[offset++]) & 0xFF) << 8) + ((encoded[offset++]) & 0xFF);
    // Get bulk sizes.
    int indicesSize = (((encoded[offset++]) & 0xFF) << 8)
        + ((encoded[offset++]) & 0xFF);
    int lettersSize = (((encoded[offset++]) & 0xFF) << 8)
        + ((encoded[offset++]) & 0xFF);
    int keysSize = 0;
    if (version >= 2) {
      keysSize = (((encoded[offset++]) & 0xFF) << 8)
          + ((encoded[offset++]) & 0xFF);
    }
    int offsetsSize = (((encoded[offset++]) & 0xFF) << 8)
        + ((encoded[offset++]) & 0xFF);
    int stringsSize = (((encoded[offset++]) & 0xFF) << 8)
        + ((encoded[offset++]) & 0xFF);
    int charsSize = (((encoded[offset++]) & 0xFF) << 8)
        + ((encoded[offset++]) & 0xFF);
    // Load index.
    codeTable = new short[indicesSize];
    // Each entry is a 16-bit big-endian value narrowed to short, so values above 0x7FFF are stored
    // as negatives.
    for (int i = 0; i < indicesSize; i++) {
      int mapping = ((encoded[offset++]) & 0xFF);
      mapping = (mapping << 8) + ((encoded[offset++]) & 0xFF);
      codeTable[i] = (short) mapping;
    }
    letterCodes = new short[lettersSize];
    for (int i = 0; i < lettersSize; i++) {
      int code = ((encoded[offset++]) & 0xFF);
      code = (code << 8) + ((encoded[offset++]) & 0xFF);
      letterCodes[i] = (short) code;
    }
    // keys and values share one count. All keys come before all values, and findValue pairs them
    // by index.
    keys = new short[keysSize];
    values = new short[keysSize];
    for (int i = 0; i < keysSize; i++) {
      int key = ((encoded[offset++]) & 0xFF);
      key = (key << 8) + ((encoded[offset++]) & 0xFF);
      keys[i] = (short) key;
    }
    for (int i = 0; i < keysSize; i++) {
      int value = ((encoded[offset++]) & 0xFF);
      value = (value << 8) + ((encoded[offset++]) & 0xFF);
      values[i] = (short) value;
    }
    keyOffsets = new int[offsetsSize];
    keyLocations = new long[offsetsSize];
    // Each index entry takes 12 bytes: a 32-bit key, then a 64-bit packed location, both
    // big-endian.
    for (int i = 0; i < offsetsSize; i++) {
      int location = ((encoded[offset++]) & 0xFF);
      location = (location << 8) + ((encoded[offset++]) & 0xFF);
      location = (location << 8) + ((encoded[offset++]) & 0xFF);
      location = (location << 8) + ((encoded[offset++]) & 0xFF);
      keyOffsets[i] = location;
      long keyLocation = ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocation = (keyLocation << 8) + ((encoded[offset++]) & 0xFF);
      keyLocations[i] = keyLocation;
    }
    // Load string table.
    stringOffsets = new short[stringsSize];
    stringLengths = new short[stringsSize];
    // chars is sized from the header and must hold the decoded characters of every string.
    chars = new char[charsSize];
    // data and pos are static, so two loads must not run at the same time.
    data = encoded;
    pos = offset;
    int off = 0;
    for (int i = 0; i < stringsSize; i++) {
      stringOffsets[i] = (short) off;
      // Each string is a 16-bit byte length followed by that many UTF-8 bytes.
      int len = (((data[pos++]) & 0xFF) << 8) + ((data[pos++]) & 0xFF);
      int start = pos;
      int next = off;
      int count = 0;
      // Decode the UTF-8 bytes of one string; decoding stops at the first
      // malformed sequence.
      decode:
      while (count < len) {
        int lead = data[start + count] & 0xFF;
        // The high nibble selects the form: 0-7 is one byte, 0xC-0xD two bytes, 0xE three bytes.
        // Continuation bytes and four-byte leads fall to default and end the string.
        switch (lead >> 4) {
          case 0x0: case 0x1: case 0x2: case 0x3: case 0x4: case 0x5: 
          case 0x6: case 0x7: // 0xxxxxxx
            count++;
            chars[next++] = (char) lead;
            break;
          case 0xc: case 0xd: // 110xxxxx 10xxxxxx
            count += 2;
            if (count > len) {
              break decode;
            }
            byte secondPart = data[start + count - 1];
            if ((secondPart & 0xc0) != 0x80) {
              break decode;
            }
            // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
            chars[next++] = (char) ((lead & 0x1f) << 6 | secondPart & 0x3f);
            break;
          case 0xe: // 1110xxxx 10xxxxxx 10xxxxxx
            count += 3;
            if (count > len) {
              break decode;
            }
            byte middlePart = data[start + count - 2];
            byte lastPart = data[start + count - 1];
            if ((middlePart & 0xc0) != 0x80 || (lastPart & 0xc0) != 0x80) {
              break decode;
            }
            chars[next++] = (char) ((lead & 0xf) << 12
                | (middlePart & 0x3f) << 6 | lastPart & 0x3f);
            break;
          default:
            break decode;
        }
      }
      // pos advances by the full byte length even when decoding stopped early, so the next string
      // starts in the right place. The stored length counts only the characters decoded.
      pos += len;
      stringLengths[i] = (short) (next - off);
      off += stringLengths[i];
    }
    // Parse state is dropped so the byte array is not held after loading.
    data = null;
    pos = -1;
  }

  /**
   * Method setPrefix.
   * @param value
   *          String
   */
  public static void setPrefix(String value) {
    if (value != null) {
      // A null value leaves the current prefix unchanged.
      prefix = value.toCharArray();
    }
  }

  /**
   * Method setSuffix.
   * @param value
   *          String
   */
  public static void setSuffix(String value) {
    if (value != null) {
      suffix = value.toCharArray();
    }
  }

  /**
   * Lookup a key to find the internal code
   * @param key
   *          int
   * @return int
   */
  public final static int getCode(int key) {
    if (key < 0 || key >= codeTable.length) {
      return -1;
    }
    // The stored short is sign-extended into the returned int.
    return codeTable[key];
  }

  /**
   * Binary search for a key in the index.
   * @param match
   *          int
   * @return int[] null if there is no such entry (or fewer than two entries).
   *         Otherwise, the key positions packed for the entry.
   * @see #keyLocations
   */
  public final static int[] lookupKeys(int match) {
    int top = -1, bottom = 0, mid = -1;
    boolean found = false;
    // With fewer than two entries the search is skipped and null returned, even when a single
    // entry would match.
    if ((top = keyOffsets.length - 1) <= 0) {
      return null;
    }
    // Find match, or reduce search space to empty
    while (!found && top >= bottom) {
      mid = (bottom + top) / 2;
      int compared = keyOffsets[mid];
      if (match == compared) {
        found = true;
      } else if (match < compared) {
        top = mid - 1;
      } else if (match > compared) {
        bottom = mid + 1;
      }
    }
    int[] result = null;
    if (found) {
      // Convert to flat integer representation.
      long value = keyLocations[mid];
      // The low 4 bits give the count, then 8-bit positions follow from the least significant end.
      // Example: 0x3022 gives count 2 and positions {2, 3}.
      result = new int[(int) (value & 15)];
      value = (value >> 4);
      for (int i = 0; i < result.length; i++) {
        result[i] = (int) (value & 0xffL);
        value = (value >> 8);
      }
    }
    return result;
  }

  /**
   * Method size.
   * @return int
   */
  public final static int size() {
    return stringOffsets.length;
  }

  /**
   * Returns the string at the given index with prefix and suffix attached.
   * @param i
   *          int
   * @return String null if the index is out of range
   */
  public final static String getString(int i) {
    int len = 0;
    String result = null;
    // buffer is a shared 128-char array, so prefix, string and suffix together must fit in it.
    // Locking on it serializes getString and indexOf.
    synchronized (buffer) {
      if (i >= 0 && i < stringOffsets.length) {
        // Prefix.
        for (int j = 0, jMax = prefix.length; j < jMax; j++) {
          buffer[len++] = prefix[j];
        }
        for (int j = stringOffsets[i], jMax = j + stringLengths[i]; j < jMax; j++) {
          buffer[len++] = chars[j];
        }
        // Suffix.
        for (int j = 0, jMax = suffix.length; j < jMax; j++) {
          buffer[len++] = suffix[j];
        }
        result = new String(buffer, 0, len);
      }
    }
    return result;
  }

  /**
   * Method indexOf.
   * @param value
   *          String
   * @return int
   */
  public final static int indexOf(String value) {
    // Perform binary search, ignoring the prefix and suffix of the value.
    int child = -1, bottom = 0, top = stringOffsets.length - 1, order = 0;
    boolean found = false;
    // Only the part of value between the prefix and suffix lengths is compared; jLen is its
    // length. The characters in the prefix and suffix positions are not checked.
    for (int prefixLength = prefix.length, jMax = value.length()
        - suffix.length, jLen = jMax - prefixLength; !found && top >= bottom; order = 0) {
      child = (bottom + top) / 2;
      int start = stringOffsets[child];
      synchronized (buffer) {
        value.getChars(prefixLength, jMax, buffer, 0);
        // Characters are compared by UTF-16 code unit, so the string table must be sorted in that
        // order.
        for (int ch1, ch2, i = 0, iMax = stringLengths[child] < jLen
            ? stringLengths[child] : jLen; i < iMax && order == 0; i++) {
          ch1 = buffer[i];
          ch2 = chars[start++];
          order = ch1 - ch2;
        }
      }
      if (order == 0) {
        // When the shorter string is a prefix of the other, the shorter sorts first.
        order += jLen - stringLengths[child];
      }
      if (order == 0) {
        found = true;
      } else if (order < 0) {
        top = child - 1;
      } else {
        bottom = child + 1;
      }
    }
    if (!found) {
      child = -1;
    }
    return child;
  }

  /**
   * Method encode.
   * @param word
   *          String
   * @return int[]
   */
  public static int[] encode(String word) {
    int[] encoded = null;
    // A null or empty word, or no loaded letter codes, gives null rather than an empty array.
    if (word != null && word.length() != 0 && letterCodes.length > 0) {
      char asChars[] = word.toCharArray();
      encoded = new int[asChars.length];
      int i = 0, j = 0;
      while (i < asChars.length) {
        if (asChars[i] >= 'A' && asChars[i] <= 'Z'
            || asChars[i] >= 'a' && asChars[i] <= 'z') {
          int letterPos = -1;
          // Case insensitive search.
          char delta = asChars[i];
          if (delta >= 'a' && delta <= 'z') {
            // Subtracting 32 maps 'a' (97) to 'A' (65).
            delta -= 32;
          }
          if (delta >= 'A' && delta <= 'Z') {
            // The last 26 letterCodes entries are A to Z. Example: with 66 entries, 'C' reads
            // letterCodes[2 + 40].
            letterPos = letterCodes[delta - 'A'
                + (letterCodes.length - 26)];
          }
          encoded[j++] = letterPos;
          i++;
        } else if (asChars[i] >= '0' && asChars[i] <= '9') {
          int startPos, endPos;
          if (useLocaleRules) {
            // Read the whole run of consecutive digits.
            for (startPos = i; i < asChars.length
                && asChars[i] >= '0' && asChars[i] <= '9'; i++) {
              ;
            }
            endPos = i;
            // Only runs short enough to be spoken as a number are parsed; longer runs are read
            // digit by digit.
            int value = endPos - startPos < 4 ? Integer.parseInt(new String(asChars, startPos, endPos
                - startPos)) : -1;
            // Short enough numbers are spoken as hundreds, tens and ones.
            if (language != null
                && (language.equals("fr") && endPos - startPos < 4
                    || language.equals("he") && endPos - startPos < 3
                    || language.equals("ar") && endPos - startPos < 4
                    || language.equals("de") && endPos - startPos < 4
                    || language.equals("pl") && endPos - startPos < 4
                    || language.equals("tr") && endPos - startPos < 4
                    || language.equals("it") && endPos - startPos < 4
                    || language.equals("es") && endPos - startPos < 4
                    || language.equals("nl") && endPos - startPos < 4
                    || (language.equals("enuk") || language.equals("enus"))
                       && (endPos - startPos < 3
                           || endPos - startPos < 4
                              && (value % 100 >= 10 || value % 100 == 0)))) {
              // English takes runs of up to two digits, or three digits whose last two are 10 or
              // more or 00 (250 and 300 but not 105). fr, ar, de, pl, tr, it, es and nl take up to
              // three digits, and he up to two. Anything else is read digit by digit.
              int remainder = value;
              // Codes by slot: hundreds, second hundreds word, tens, ones.
              int[] indices = new int[]{-1, -1, -1, -1};
              int indicesLen = 0;
              int computedValue = -1;
              if (remainder >= 100) {
                // A value found whole in the keys table replaces the composed words.
                if ((computedValue = findValue(remainder)) >= 0) {
                  indices[0] = computedValue;
                  indicesLen++;
                  remainder = -1;
                } else {
                  // Example: 345 gives hundreds 300 and ones 45.
                  int hundreds = (remainder / 100) * 100;
                  int ones = remainder - hundreds;
                  // Example: enuk 300 gives the codes for 3, then 0, then 0 with oneSide set.
                  if (language.equals("enuk") && ones == 0) {
                    indices[0] = numberToCode(hundreds / 100, false);
                    indices[2] = numberToCode(0, false);
                    indices[3] = numberToCode(0, true);
                    indicesLen += 2;
                  } else if ((language.equals("enus") || language
                      .equals("enuk")) && ones > 0) {
                    indices[0] = numberToCode(hundreds / 100,
                        ones <= 0);
                  } else if (language.equals("ar")) {
                    // Above 200 Arabic uses two codes, the multiplier and 100; for 300 these are
                    // the codes for 3 and 100. Values of 200 and below use one hundreds code.
                    if (hundreds > 200) {
                      indicesLen++;
                      indices[0] = numberToCode(hundreds / 100, true);
                      indices[1] = numberToCode(100, ones <= 0);
                    } else {
                      indices[0] = numberToCode(hundreds, ones <= 0);
                    }
                  } else {
                    indices[0] = numberToCode(hundreds, ones <= 0);
                  }
                  indicesLen++;
                  remainder = (ones == 0) ? -1 : ones;
                }
              }
              if (remainder >= 10) {
                // For enuk after a hundreds code the remainder is not looked up, so computedValue
                // keeps the earlier failed result.
                if (!language.equals("enuk") || indices[0] == -1) {
                  computedValue = findValue(remainder);
                }
                if (computedValue >= 0) {
                  indices[2] = computedValue;
                  indicesLen++;
                  remainder = -1;
                } else {
                  int tens = (remainder / 10) * 10;
                  if (language.equals("fr")) {
                    // 70-79 are spoken as sixty plus a teen.
                    if (remainder >= 70 && remainder < 80) {
                      // Example: 75 gives tens 60 and ones 15.
                      tens = 60;
                      // 90-99 are spoken as eighty plus a teen.
                    } else if (remainder >= 90 && remainder < 100) {
                      tens = 80;
                    }
                  }
                  int ones = remainder - tens;
                  if (language.equals("enuk") && indices[0] != -1
                      && ones >= 0) {
                    indices[2] = numberToCode((tens / 10), ones <= 0);
                    if (ones == 0) {
                      indices[3] = numberToCode(0, true);
                      indicesLen++;
                    }
                  } else {
                    indices[2] = numberToCode(tens,
                        language.equals("ar") || ones <= 0);
                  }
                  indicesLen++;
                  // A remainder of -1 means nothing is left, so the ones step is skipped.
                  remainder = (ones == 0) ? -1 : ones;
                }
              }
              if (remainder >= 0) {
                if (language.equals("fr")) {
                  computedValue = findValue(remainder);
                }
                // For languages other than fr, computedValue here is always a failed lookup, so
                // the ones come from numberToCode.
                if (computedValue >= 0) {
                  indices[3] = computedValue;
                } else if ((language.equals("ar") || language
                    .equals("nl")) && indices[2] != -1) {
                  indices[3] = numberToCode(remainder, false);
                } else {
                  indices[3] = numberToCode(remainder, true);
                }
                indicesLen++;
              }
              int temp[] = null;
              // Set the order properly.
              if (indicesLen > 0) {
                // Dutch joins ones and tens with an extra word.
                if (language.equals("nl") && indices[3] > 0
                    && indices[2] > 0) {
                  // Dutch needs one extra slot for the joining code from getCode(4).
                  temp = new int[indicesLen + 1];
                } else {
                  temp = new int[indicesLen];
                }
                int k = 0;
                // Hundreds always first.
                if (indices[0] >= 0) {
                  temp[k++] = indices[0];
                  if (indices[1] != -1) {
                    temp[k++] = indices[1];
                  }
                }
                if (language.equals("ar")
                    || language.equals("de")
                    || language.equals("nl")) {
                  // Ones are spoken before tens.
                  if (indices[3] >= 0) {
                    temp[k++] = indices[3];
                  }
                  if (language.equals("nl") && indices[3] != -1
                      && indices[2] != -1) {
                    temp[k++] = getCode(4);
                  }
                  if (indices[2] >= 0) {
                    temp[k] = indices[2];
                  }
                } else {
                  if (indices[2] >= 0) {
                    temp[k++] = indices[2];
                  }
                  if (indices[3] >= 0) {
                    temp[k] = indices[3]; // ones
                  }
                }
              }
              // Grow the result if needed and append.
              if (encoded.length - j < temp.length + (asChars.length - i)) {
                int[] clone = encoded;
                encoded = new int[temp.length + j + (asChars.length - i)];
                System.arraycopy(clone, 0, encoded, 0,
                    clone.length);
              }
              if (temp != null) {
                System.arraycopy(temp, 0, encoded, j,
                    temp.length);
                j += temp.length;
              }
            } else {
              // Each digit read individually.
              for (int k = startPos; k < asChars.length && k < endPos; k++) {
                // In this path only the word's last character, or every digit for ar, uses the
                // oneSide variant.
                encoded[j] = numberToCode(asChars[k] - '0', k == asChars.length
                    - 1 || language.equals("ar"));
                j++;
              }
            }
          } else {
            encoded[j++] = numberToCode(asChars[i] - '0',
                i == asChars.length - 1);
            i++;
          }
        } else {
          // Ignore punctuation.
          i++;
        }
      }
      // The result is trimmed to the codes produced, since punctuation yields none.
      if (j != encoded.length) {
        int[] old = encoded;
        encoded = new int[j];
        System.arraycopy(old, 0, encoded, 0, j);
      }
    }
    return encoded;
  }

  /**
   * Method numberToCode.
   * @param number
   *          int
   * @param oneSide
   *          boolean
   * @return int -1 if the number has no code
   */
  private static int numberToCode(int number, boolean oneSide) {
    int letterPos = -1;
    int lookup = -1;
    if (number >= 0 && number <= 9) { // 0-9
      lookup = number;
    } else if (number >= 10 && number <= 90) { // 10,20,30,40,50,60,70,80,90
      // Table layout: 0-9 at 0-9, tens at 10-18 and hundreds at 19-27. Example: 40 maps to 13 and
      // 300 to 21.
      lookup = number / 10 + 9;
    } else if (number >= 100 && number <= 900) {
      /*
       * 100,200,300,400,500, 600,700,800,900
       */
      lookup = number / 100 + 18;
    }
    if (lookup >= 0) {
      if (oneSide) {
        // oneSide moves to the second half of the number codes, which fill the entries before the
        // last 26. Example: 80 entries give an offset of 27.
        lookup += (letterCodes.length - 26) / 2;
      }
      letterPos = letterCodes[lookup];
    }
    return letterPos;
  }

  /**
   * Method findValue.
   * @param value
   *          int
   * @return int
   */
  private static int findValue(int value) {
    int match = -1;
    // The search is linear, and the first match wins for duplicate keys. It returns -1 when the
    // key is absent.
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] == value) {
        match = values[i];
        break;
      }
    }
    return match;
  }

}
