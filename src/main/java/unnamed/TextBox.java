package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A multi-line text: the characters, split into lines for a font and width (layout),
 * drawn one line after the other (drawNextLine) until the text is done.
 */
public final class TextBox {
  public int lineCount;
  private char[] chars;
  private int pos;
  /** The width of the lines (set by layout). */
  private int width;

  public final void setText(String text) {
    this.chars = text == null ? null : text.toCharArray();
    this.rewind();
  }

  public final void setText(char[] text) {
    this.chars = text;
    this.rewind();
  }

  /** Takes the characters (copied when copy is set). */
  public final void setCharsCopy(char[] text, boolean copy) {
    if (text != null && copy) {
      char[] c = new char[text.length];
      System.arraycopy(text, 0, c, 0, text.length);
      text = c;
    }
    this.setText(text);
  }

  public final boolean hasText() {
    return this.chars != null && this.chars.length > 0;
  }

  public final void rewind() {
    this.pos = 0;
    this.lineCount = 0;
  }

  /**
   * Draws the next line, as wide as the layout's width, at (x, y) with the anchor and returns
   * its character count (0 for an empty line), or -1 when the text is done (the next call starts
   * at the first line again).
   */
  public final int drawNextLine(Graphics g, TextFont font, int x, int y, int anchor) {
    if (this.chars == null || this.pos >= this.chars.length) {
      this.pos = 0;
      return -1;
    }
    int start = this.pos;
    int end = start;
    int lastBreak = -1;
    while (end < this.chars.length && this.chars[end] != '\n') {
      if (this.chars[end] == ' ') {
        lastBreak = end;
      }
      if (font.charsWidth(this.chars, start, end - start + 1) > this.width) {
        break;
      }
      end++;
    }
    int next;
    if (end < this.chars.length && this.chars[end] != '\n' && lastBreak > start) {
      end = lastBreak;
      next = lastBreak + 1;
    } else if (end < this.chars.length && this.chars[end] == '\n') {
      next = end + 1;
    } else {
      if (end == start && end < this.chars.length) {
        end++;
      }
      next = end;
    }
    font.drawChars(this.chars, g, start, end - start, x, y, anchor);
    this.pos = next;
    return end - start;
  }

  /** Counts the lines the text takes in the width (at most maxLines) into lineCount. */
  public final void layout(TextFont font, int maxLines, int width) {
    this.width = width;
    int count = 0;
    int p = 0;
    if (this.chars != null) {
      while (p < this.chars.length && count < maxLines) {
        int start = p;
        int lastBreak = -1;
        while (p < this.chars.length && this.chars[p] != '\n'
            && font.charsWidth(this.chars, start, p - start + 1) <= width) {
          if (this.chars[p] == ' ') {
            lastBreak = p;
          }
          p++;
        }
        if (p < this.chars.length && this.chars[p] == ' ') {
          lastBreak = p;
        }
        if (p < this.chars.length && this.chars[p] != '\n' && lastBreak > start) {
          p = lastBreak + 1;
        } else if (p < this.chars.length && this.chars[p] == '\n') {
          p++;
        } else if (p == start) {
          p++;
        }
        count++;
      }
    }
    this.pos = 0;
    this.lineCount = count;
  }
}
