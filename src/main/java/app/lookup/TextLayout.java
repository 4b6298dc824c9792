package app.lookup;

import app.ui.widget.Surface;
import app.ui.widget.FontBase;

public final class TextLayout {
    public short lineCount;
    public short runCount;
    public short[] runLengths;
    public short[] runWidths;
    public short charOffset;
    private short runIndex;
    char[] text;
    private static final short[] emptyArray = new short[0];
    private boolean hasMarker = false;
    public boolean wrapped = false;

    public TextLayout() {
        this.runLengths = emptyArray;
        this.runWidths = emptyArray;
    }

    public final void setText(String string) {
        this.runCount = 0;
        this.charOffset = 0;
        this.runIndex = 0;
        this.wrapped = false;
        if (string != null) {
            this.text = string.toCharArray();
        } else {
            this.text = null;
        }
    }

    public final boolean reset() {
        this.charOffset = 0;
        this.runIndex = 0;
        this.hasMarker = false;
        if (this.runCount > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasText() {
        if (this.text != null && this.text.length > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasMoreRuns() {
        if (this.runIndex < this.runCount) {
            return true;
        }
        return false;
    }

    public final int drawRun(Surface canvas, FontBase font, int x, int y, int align) {
        if (this.runIndex >= this.runCount) {
            return -1;
        }
        int length = this.runLengths[this.runIndex] & 0xFFF;
        if (length > 0) {
            canvas.setFont(font);
            char saved = '\u0000';
            if ((this.runLengths[this.runIndex] & 0x1000) != 0) {
                saved = this.text[this.charOffset + length];
                this.text[this.charOffset + length] = 45;
                ++length;
            }
            if ((align & 2) != 0) {
                x -= this.runWidths[this.runIndex];
            } else if ((align & 1) != 0) {
                x -= this.runWidths[this.runIndex] / 2;
            }
            if (this.hasMarker && this.text[this.charOffset] != 57344) {
                char[] temp = new char[length + 1];
                System.arraycopy(this.text, this.charOffset, temp, 1, length);
                temp[0] = 57344;
                canvas.drawChars(temp, 0, length + 1, x, y);
                this.hasMarker = false;
            } else {
                canvas.drawChars(this.text, this.charOffset, length, x, y);
            }
            if (saved != '\u0000') {
                this.text[this.charOffset + --length] = saved;
            }
            this.charOffset += (short)length;
        }
        if ((this.runLengths[this.runIndex] & 0x2000) != 0) {
            ++this.charOffset;
        }
        ++this.runIndex;
        return length;
    }

    public final int skipRun() {
        if (this.runIndex >= this.runCount) {
            return -1;
        }
        int length = this.runLengths[this.runIndex] & 0xFFF;
        if (length > 0) {
            this.charOffset += (short)length;
        }
        if ((this.runLengths[this.runIndex] & 0x2000) != 0) {
            ++this.charOffset;
        }
        if (this.text[0] == '\ue000' && this.runIndex == 0) {
            this.hasMarker = true;
        }
        ++this.runIndex;
        return length;
    }

    public final int ensureCapacity(int minCount) {
        int oldCount = this.runLengths.length;
        if (minCount > oldCount) {
            int newCount = minCount;
            if (newCount - oldCount > 8) {
                newCount = oldCount + 8;
            }
            short[] newLengths = new short[newCount];
            short[] newWidths = new short[newCount];
            for (int i = 0; i < oldCount; ++i) {
                newLengths[i] = this.runLengths[i];
                newWidths[i] = this.runWidths[i];
            }
            this.runLengths = newLengths;
            this.runWidths = newWidths;
        }
        return this.runLengths.length;
    }

    public final String toString() {
        int i;
        String s = "";
        for (i = 0; i < this.text.length; ++i) {
            s = new StringBuffer().append(s).append(this.text[i]).toString();
        }
        return s;
    }

    public final int measureRun(int runIndex, FontBase font) {
        this.reset();
        if (runIndex >= this.runCount) {
            return -1;
        }
        int l = 0;
        for (int i = 0; i < runIndex; ++i) {
            l += this.skipRun();
        }
        return font.measure(this.text, this.charOffset, this.text.length - this.charOffset);
    }

    public final String getRunText(int runIndex) {
        if (runIndex >= this.runCount || runIndex < 0) {
            return "";
        }
        this.reset();
        int runIdx = 0;
        for (runIdx = 0; runIdx < runIndex; ++runIdx) {
            this.skipRun();
        }
        int l = this.runLengths[runIdx] & 0xFFF;
        if (l < 0) {
            l = 0;
        }
        if ((this.runLengths[runIdx] & 0x2000) != 0) {
            ++l;
        }
        return new String(this.text, this.charOffset, l);
    }

    public final int offsetBefore(int targetOffset) {
        if (targetOffset <= 0) {
            return 0;
        }
        short offset = 0;
        int currentRun = 0;
        this.reset();
        this.skipRun();
        while (this.charOffset <= targetOffset && currentRun < this.runCount - 1) {
            offset = this.charOffset;
            ++currentRun;
            this.skipRun();
        }
        return offset;
    }

    public final int offsetAfter(int targetOffset) {
        if (targetOffset < 0) {
            return 0;
        }
        short offset = 0;
        int currentRun = 0;
        this.reset();
        while (currentRun < targetOffset && currentRun < this.runCount - 1) {
            ++currentRun;
            this.skipRun();
            offset = this.charOffset;
        }
        return offset;
    }
}
