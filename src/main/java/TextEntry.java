/*
 * Implements a fixed-length text field where each character is chosen by cycling through a
 * character table instead of being typed. handleKey moves the cursor left or right, steps
 * charIndex through the current table and swaps between upper and lower case tables, rewriting
 * text so the character under the cursor is always its last one. paint lays out the title bar, a
 * prompt picked by mode, the bordered field showing the visible window of slots, and arrows around
 * the cursor slot. keepCursorVisible rebuilds the layout and scrolls the window so the cursor slot
 * is on screen.
 */
import javax.microedition.lcdui.Graphics;

final class TextEntry {
    int mode;
    private int maxChars;
    /**
     * visibleCount is how many slots fit on screen; scrollOffset and visibleEnd bound the drawn
     * slots as a half-open range, and every change moves both together so its width stays
     * visibleCount.
     */
    private int visibleCount;
    private int scrollOffset;
    private int visibleEnd;
    private int charWidth;
    private int textWidth;
    int cursor;
    /**
     * charIndex is the position in charset of the character at the cursor slot, or -1 while that
     * slot is still empty.
     */
    int charIndex;
    private char[] charset;
    private boolean upperCase;
    String text;
    /**
     * Upper and lower tables of one mode hold letters at the same positions and identical digits
     * and symbols, so a charIndex keeps its place when the case is toggled.
     */
    private static char[] upperAlpha = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.'
    };

    private static char[] upperSymbols = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.', '-',
            '@', '#', '$', '%', '!', '*'
    };

    private static char[] upperSymbolsAlt = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.', '-',
            '@', '#', '$', '%', '!', '*'
    };

    private static char[] lowerAlpha = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.'
    };

    private static char[] lowerSymbols = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.', '-',
            '@', '#', '$', '%', '!', '*'
    };

    private static char[] lowerSymbolsAlt = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '_', '.', '-',
            '@', '#', '$', '%', '!', '*'
    };

    /**
     * Tables are picked only for modes 1 to 3; charWidth is a quarter wider than the width of "W"
     * in text mode 1, so a width of 12 gives 15.
     */
    public TextEntry(int limit, int mode) {
        this.mode = 0;
        maxChars = 0;
        visibleCount = 0;
        scrollOffset = 0;
        visibleEnd = 0;
        charWidth = 0;
        textWidth = 0;
        cursor = 0;
        charIndex = -1;
        charset = null;
        upperCase = true;
        text = "";
        DataReader.setMode(1);
        maxChars = limit;
        charWidth = 5 * DataReader.stringWidth("W") / 4;
        this.mode = mode;
        if (mode == 1)
            charset = upperAlpha;
        else if (mode == 2)
            charset = upperSymbols;
        else if (mode == 3)
            charset = upperSymbolsAlt;
        updateLayout();
    }

    private void updateLayout() {
        short arrowSize = DataReader.sprites[74].cellWidth[16];
        // The field must leave room for four arrow widths on the 240 px screen: with 25 slots of
        // 10 px and arrows 8 px wide, 250 exceeds 208, so 20 slots show and the field is 200 px
        // wide.
        textWidth = maxChars * charWidth;
        visibleCount = visibleEnd = maxChars;
        // shrink the visible window so the arrows still fit on a 240 px wide screen
        if (textWidth > 240 - (arrowSize << 2)) {
            visibleCount = (240 - (arrowSize << 2)) / charWidth;
            textWidth = visibleCount * charWidth;
            visibleEnd = visibleCount;
        }
    }

    public final void keepCursorVisible() {
        updateLayout();
        // Starts from the first slot and slides right until the cursor is the last visible one:
        // with 20 visible slots and cursor 23, scrollOffset ends at 4 and visibleEnd at 24.
        scrollOffset = 0;
        while (cursor - scrollOffset > visibleCount - 1) {
            scrollOffset++;
            visibleEnd++;
        }
    }

    public final void paint(javax.microedition.lcdui.Graphics g) {
        int h = DataReader.metrics[24] >> 1;
        // The screen counts as compact when its height is below three quarters of metrics[24] plus
        // metrics[69]; the result is also stored in DataReader.compact for the rest of paint.
        int threshold = h + (DataReader.metrics[24] >> 2) + DataReader.metrics[69];
        boolean isCompact = DataReader.compact =
                DataReader.metrics[2] < threshold;
        DataReader.titleY = isCompact ? 3 * DataReader.fontHeight / 4 : DataReader.metrics[24] + (DataReader.fontHeight / 2);
        DataReader.setMode(257);
        DataReader.setMode(257);
        int titleId = upperCase ? 524 : 523;
        DataReader.setFont(titleId);
        int strPanelH = DataReader.fontHeight + 2 * DataReader.metrics[20];
        int strY = DataReader.metrics[2] - DataReader.metrics[22] - (strPanelH >> 2);
        DataReader.drawSprite(g, DataReader.sprites[77], 9, 0, DataReader.metrics[1],
                strY, strY);
        short[] titleStr = DataReader.loadText(titleId);
        int titleW = DataReader.measureText(titleStr);
        int marginX = DataReader.metrics[1] / 20;
        // text wider than the bar scrolls through a clip
        if (titleW > DataReader.metrics[1] - (marginX << 1)) {
            int oldScrollX = Menu.scrollX;
            // The scroll position drawn is the one before this step; once the right end of the
            // text passes four margins from the right edge it restarts at 20.
            if (--Menu.scrollX + titleW < DataReader.metrics[1] - (marginX << 2))
                Menu.scrollX = 20;
            g.setClip(marginX, strY - (DataReader.fontHeight / 2) + DataReader.fontHeight % 2, DataReader.metrics[1] - (marginX << 1), DataReader.fontHeight);
            // Anchor 6 is LEFT and VCENTER, so the text starts at the scrolled position, and the
            // clip keeps it inside the bar margins until the full-screen clip is restored.
            DataReader.drawText(g, titleStr, oldScrollX + marginX + DataReader.metrics[68], strY, 6);
            g.setClip(0, 0, DataReader.metrics[1], DataReader.metrics[2]);
        } else {
            DataReader.drawText(g, titleStr, 120, strY, 3);
        }

        if (DataReader.compact) {
            g.setColor(16777215);
            g.fillRect(0, 0, DataReader.metrics[1], DataReader.metrics[24]);
        }
        int titleY = DataReader.titleY;
        switch (mode) {
            case 0:
                titleId = 67;
                break;
            case 1:
                titleId = 451;
                break;
            case 2:
                // For mode 2 on other screens titleId keeps the 523 or 524 picked above, so that
                // id is drawn as the prompt.
                switch (DataReader.screenId) {
                    case 504:
                    case 526:
                        titleId = 452;
                        break;
                }
                break;
            case 3:
                titleId = 426;
                break;
        }
        DataReader.drawTextId(g, titleId, 120, titleY, 3);
        DataReader.setMode(1);
        int leftArrowX = (charWidth >> 2) + 3 * DataReader.sprites[74].cellWidth[16] / 2;
        int fH2 = DataReader.fontHeight >> 1;
        int r = (DataReader.titleY + strY) / 2 + fH2;
        int x = (240 - textWidth) >> 1;
        // s is what the cursor slot shows when it lies past the end of text: the chosen character,
        // or a space when none is chosen yet.
        String s = charIndex == -1 ? " " : new StringBuffer().append(charset[charIndex]).append("").toString();
        int d = DataReader.spriteSize(77, 11) / 3;
        DataReader.drawBorder(g, DataReader.sprites[77], x - d, r - DataReader.fontHeight - d, textWidth + (d << 1), DataReader.fontHeight + fH2 + (d << 1),
                11, 15, 13, 18, 14, 16, 12, 17, 16052178);
        String charStr;
        // Slot i is centred at x plus half a slot plus its index within the window times
        // charWidth; anchor 65 is HCENTER plus BASELINE.
        for (int i = scrollOffset; i < visibleEnd; i++)
            if (i < text.length())
                switch (mode) {
                    case 1:
                        DataReader.drawText(g, DataReader.toGlyphs(new StringBuffer().append(text.charAt(i)).append("").toString()), x + (charWidth >> 1) + (i - scrollOffset) * charWidth, r, 65);
                        break;
                    case 2:
                        DataReader.drawText(g, DataReader.toGlyphs(new StringBuffer().append(text.charAt(i)).append("").toString()), x + (charWidth >> 1) + (i - scrollOffset) * charWidth, r, 65);
                        break;
                    case 3:
                        DataReader.drawText(g, DataReader.toGlyphs(new StringBuffer().append(text.charAt(i)).append("").toString()), x + (charWidth >> 1) + (i - scrollOffset) * charWidth, r, 65);
                        break;
                }
            else {
                charStr = i == cursor ? s : " ";
                DataReader.drawText(g, DataReader.toGlyphs(charStr), x + (charWidth >> 1) + (i - scrollOffset) * charWidth, r, 65);
            }

        int relY1 = r - DataReader.fontHeight - fH2;
        int relY2 = r + (fH2 << 1);
        int col = Menu.colorFor(Menu.colorTheme, 4);
        // The up and down arrows sit over and under the cursor slot: with x 20, charWidth 10,
        // cursor 3 and scrollOffset 0 their centre is at 55.
        Menu.drawUpArrow(g, x + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, relY1, col);
        Menu.drawDownArrow(g, x + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, relY2, col);
        if (cursor != 0)
            Menu.drawLeftArrow(g, x - leftArrowX, relY1 + (relY2 - relY1 >> 1), col);
        if (cursor < maxChars - 1)
            Menu.drawRightArrow(g, x + leftArrowX + visibleCount * charWidth, relY1 + (relY2 - relY1 >> 1), col);
    }

    public final void handleKey() {
        // Input is skipped until the repeat delay counts down to zero, one step per call.
        if (Menu.repeatDelay > 0) {
            Menu.repeatDelay--;
        }
        if (Menu.repeatDelay > 0) {
            return;
        }

        // Moving left takes the character already in the new slot as the one being edited and
        // drops everything after it; indexOfChar may also switch the case tables to match it.
        if (DataReader.wasPressed(32784L, 32772L) || DataReader.isHeld(32784L, 32772L)) {
            Menu.beep(1, 0);
            if (cursor == 0)
                return;
            cursor--;
            if (text.length() != 0) {
                charIndex = indexOfChar(text.charAt(cursor));
                text = text.substring(0, cursor + 1);
            }
            if (cursor < scrollOffset) {
                scrollOffset--;
                visibleEnd--;
            }
        } else if (DataReader.wasPressed(65600L, 65792L) || DataReader.isHeld(65600L, 65792L)) {
            Menu.beep(1, 0);
            // Moving right needs a chosen character in the current slot, and the new slot starts
            // empty, so text always holds at least cursor characters and the substrings below stay
            // in range.
            if (charIndex == -1 || cursor == maxChars - 1)
                return;
            charIndex = -1;
            cursor++;
            if (cursor - scrollOffset > visibleCount - 1) {
                scrollOffset++;
                visibleEnd++;
            }
        } else if (DataReader.wasPressed(131076L, 131136L) || DataReader.isHeld(131076L, 131136L)) {
            Menu.beep(1, 0);
            // Stepping down from an empty slot turns -1 into -2 and wraps to the last entry;
            // stepping up from empty gives entry 0.
            charIndex--;
            if (charIndex < 0)
                charIndex = charset.length - 1;
            // The character at the cursor is replaced and any later ones are dropped.
            text = text.substring(0, cursor);
            text = text.concat(new StringBuffer().append(charset[charIndex]).append("").toString());
        } else if (DataReader.wasPressed(262400L, 262160L) || DataReader.isHeld(262400L, 262160L)) {
            Menu.beep(1, 0);
            charIndex++;
            if (charIndex == charset.length)
                charIndex = 0;
            text = text.substring(0, cursor);
            text = text.concat(new StringBuffer().append(charset[charIndex]).append("").toString());
        }
        // toggles between upper and lower case
        if (DataReader.isHeld(2048L, 2048L)) {
            Menu.beep(1, 0);
            if (upperCase) {
                upperCase = false;
                if (mode == 1)
                    charset = lowerAlpha;
                else if (mode == 2)
                    charset = lowerSymbols;
                else if (mode == 3)
                    charset = lowerSymbolsAlt;
                // The same index is looked up in the new table, so a chosen letter changes case in
                // place while digits and symbols stay as they are.
                if (charIndex >= 0) {
                    text = text.substring(0, cursor);
                    text = text.concat(new StringBuffer().append(charset[charIndex]).append("").toString());
                    return;
                }
            } else {
                upperCase = true;
                if (mode == 1)
                    charset = upperAlpha;
                else if (mode == 2)
                    charset = upperSymbols;
                else if (mode == 3)
                    charset = upperSymbolsAlt;
                if (charIndex >= 0) {
                    text = text.substring(0, cursor);
                    text = text.concat(new StringBuffer().append(charset[charIndex]).append("").toString());
                    return;
                }
            }
        }
    }

    /**
     * An upper or lower case letter first switches charset and upperCase to match it; digits and
     * symbols search whichever table is current, and -1 comes back when the character is in
     * neither.
     */
    public final int indexOfChar(char ch) {
        if (Character.isUpperCase(ch)) {
            upperCase = true;
            if (mode == 1)
                charset = upperAlpha;
            else if (mode == 2)
                charset = upperSymbols;
            else if (mode == 3)
                charset = upperSymbolsAlt;
        } else if (Character.isLowerCase(ch)) {
            upperCase = false;
            if (mode == 1)
                charset = lowerAlpha;
            else if (mode == 2)
                charset = lowerSymbols;
            else if (mode == 3)
                charset = lowerSymbolsAlt;
        }
        for (int i = 0; i < charset.length; i++)
            if (ch == charset[i])
                return i;
        return -1;
    }

    public final String getText() {
        return text;
    }
}
