/*
 * Implements a fixed-width text entry row where each cell is filled by cycling through a character
 * set, for a screen that calls handleKey and paint every frame. The constructor picks an uppercase
 * set by mode and lays out the cells. layoutCells limits how many cells fit on screen, and
 * scrollStart and scrollEnd bound the window that paint draws. text holds one character per filled
 * cell up to the cursor, and charIndex is the set position chosen for the cell under the cursor.
 * upperCase selects between paired upper and lower sets that share the same order.
 */
import javax.microedition.lcdui.Graphics;

final class CharPickerField {
    int mode = 0;
    private int cellCount = 0;
    private int visibleCells = 0;
    private int scrollStart = 0;
    private int scrollEnd = 0;
    private int cellWidth = 0;
    private int contentWidth = 0;
    int cursor = 0;
    /**
     * Position in the active charset of the character chosen for the cell under the cursor, or -1
     * when that cell has none yet.
     */
    int charIndex = -1;
    private char[] charset = null;
    private boolean upperCase = true;
    /**
     * Characters entered so far; choosing a character at the cursor rewrites that position and
     * drops everything after it.
     */
    String text = "";
    /**
     * Each upper set and its lower partner list the same symbols in the same order, so toggling
     * case can reuse charIndex unchanged.
     */
    private static char[] upperAlphaNumeric = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.'};
    private static char[] upperSymbolsMode2 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.',
            '-', '@', '#', '$', '%', '!', '*'};
    private static char[] upperSymbolsMode3 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.',
            '-', '@', '#', '$', '%', '!', '*'};
    private static char[] lowerAlphaNumeric = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.'};
    private static char[] lowerSymbolsMode2 = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.',
            '-', '@', '#', '$', '%', '!', '*'};
    private static char[] lowerSymbolsMode3 = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_', '.',
            '-', '@', '#', '$', '%', '!', '*'};

    public CharPickerField(int cellCount, int mode) {
        Engine.selectFont(1);
        this.cellCount = cellCount;
        // Cell width is 1.25 times the width of "W" in font 1, which is selected just above; a
        // 16-pixel W gives 20-pixel cells.
        this.cellWidth = Engine.stringWidth("W") * 20 / 16;
        this.mode = mode;
        // Only modes 1, 2 and 3 assign a character set here, always the uppercase one.
        switch (mode) {
            case 1: {
                this.charset = upperAlphaNumeric;
                break;
            }
            case 2: {
                this.charset = upperSymbolsMode2;
                break;
            }
            case 3: {
                this.charset = upperSymbolsMode3;
            }
        }
        this.layoutCells();
    }

    /**
     * Fits the row into the screen width minus four border sizes. With 10 cells of 20 px, a 176 px
     * screen and a border of 8, 200 exceeds 144, so 7 cells show and contentWidth becomes 140.
     * scrollEnd is reset to the visible count, so callers must also reset scrollStart to keep the
     * window consistent.
     */
    private void layoutCells() {
        short borderSize = Engine.sprites[74].params[16];
        this.contentWidth = this.cellCount * this.cellWidth;
        this.visibleCells = this.cellCount;
        this.scrollEnd = this.cellCount;
        if (this.contentWidth > Engine.screenWidth - (borderSize << 2)) {
            this.visibleCells = (Engine.screenWidth - (
                    borderSize << 2)) / this.cellWidth;
            this.contentWidth = this.visibleCells * this.cellWidth;
            this.scrollEnd = this.visibleCells;
        }

    }

    /**
     * Rebuilds the layout, then scrolls from the start until the cursor is in the last visible
     * cell. With 7 visible cells and cursor 9, the window shifts 3 times to cover cells 3 to 9.
     */
    public final void keepCursorVisible() {
        this.layoutCells();
        this.scrollStart = 0;
        while (this.cursor - this.scrollStart > this.visibleCells - 1) {
            ++this.scrollStart;
            ++this.scrollEnd;
        }
    }

    public final void paint(Graphics graphics) {
        int n = (Engine.layout[24] >> 1) +
                (Engine.layout[24] >> 2) + Engine.layout[69];
        // The title goes compact when layout[2] is below roughly three quarters of layout[24] plus
        // layout[69]. Compact mode places the title by font height and later clears a white band
        // across the top.
        Engine.compactTitle = Engine.layout[2] < n;
        Engine.titleY = Engine.compactTitle ? Engine.fontHeight * 3 / 4 : Engine.layout[24] + Engine.fontHeight / 2;
        boolean andInputW = Engine.isBackgroundHidden();
        Engine.selectFont(257);
        Engine.selectFont(257);
        // The hint text id depends on case: 521 while uppercase, 520 otherwise.
        int n5 = this.upperCase ? 520 + 1 : 520;
        Engine.prepareText(n5);
        // n9 is measured up from layout[2] and is the centre line for the strip, the hint glyphs
        // and the bar drawn below.
        int n9 = Engine.layout[2] - Engine.layout[22] -
                (Engine.layout[14] >> 2) - Engine.layout[14] / 2;
        if (!andInputW) {
            Engine.drawStrip(
                    graphics,
                    Engine.sprites[77],
                    9,
                    0, Engine.layout[1], n9,
                    n9);
        }
        short[] stringArray = Engine.getTextGlyphs(n5);
        int textWidth = Engine.glyphsWidth(stringArray);
        int textSpacing = Engine.layout[1] / 20;
        // Text wider than the bar minus its side margins scrolls. The offset drops by one each
        // paint, and the glyphs are drawn at the value read before that decrement. Once the text's
        // right end comes within four margins of the right edge, the offset resets to 20. The clip
        // keeps the glyphs inside the margins.
        if (textWidth > Engine.layout[1] - (textSpacing << 1)) {
            // 标题过长时滚动显示
            int n11 = Hud.marqueeOffset;
            --Hud.marqueeOffset;
            if (Hud.marqueeOffset + textWidth < Engine.layout[1] - (textSpacing << 2)) {
                Hud.marqueeOffset = 20;
            }
            graphics.setClip(textSpacing
                    ,
                    n9 -
                            Engine.fontHeight / 2 + Engine.fontHeight % 2,
                    Engine.layout[1] - (textSpacing << 1),
                    Engine.fontHeight);
            Engine.drawGlyphs(graphics,
                    stringArray,
                    n11 + textSpacing + Engine.layout[68],
                    n9, 6);
            // Restores the full-screen clip so later drawing is not cut to the hint bar.
            graphics.setClip(0, 0, Engine.layout[1], Engine.layout[2]);
        } else {
            Engine.drawGlyphs(
                    graphics,
                    stringArray,
                    Engine.screenWidth / 2,
                    n9, 3);
        }
        Engine.drawBar(0, n9 - (Engine.layout[14] >> 1),
                Engine.layout[1], Engine.layout[14],
                275L, -1L,
                1, 0);
        if (Engine.compactTitle) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0,
                    Engine.layout[1], Engine.layout[24]);
        }
        int n10 = Engine.titleY;
        // 根据 mode 显示不同标题
        switch (this.mode) {
            case 0:
                n5 = 67;
                break;
            case 1:
                n5 = 451;
                break;
            case 2:
                // In mode 2 the title id is replaced only for states 504 and 526; otherwise n5
                // keeps the hint id chosen earlier.
                switch (Engine.state) {
                    case 504:
                    case 526:
                        n5 = 452;
                        break;
                }
                break;
            case 3:
                n5 = 426;
        }
        Engine.drawTextId(
                graphics,
                n5, Engine.screenWidth / 2, n10, 3);
        Engine.selectFont(1);
        // Gap from the row edge to the side arrows: a quarter cell plus 1.5 times the sprite-74
        // border parameter.
        int border = (this.cellWidth >> 2) + Engine.sprites[74].params[16] * 3 / 2;
        int n13 = Engine.fontHeight >> 1;
        // n14 is the text baseline: halfway between the title and the hint bar, pushed down half a
        // font height. On landscape screens it is lifted by 9/20 of layout[14].
        int n14 = (Engine.titleY + n9) / 2 +
                n13;
        if (Engine.screenWidth > Engine.screenHeight) {
            n14 -= Engine.layout[14] / 4 +
                    Engine.layout[14] / 5;
        }
        // n16 centres the visible row, so cell i is centred at n16 + cellWidth/2 + (i -
        // scrollStart) * cellWidth.
        int n16 = (Engine.screenWidth - this.contentWidth) >> 1;
        // One-character string for the choice under the cursor, or a blank when charIndex is -1.
        String string = this.charIndex == -1 ? " " : new StringBuffer().append(this.charset[this.charIndex]).append("").toString();
        // The box padding is a third of the width of frame 11 in sprite 77, added on every side.
        int blendFactor = Engine.frameWidth(77, 11) /
                3;
        Engine.drawFrameBox(
                graphics,
                Engine.sprites[77],
                n16 -
                        blendFactor, n14 -
                        Engine.fontHeight -
                        blendFactor, this.contentWidth +
                        (blendFactor << 1), Engine.fontHeight + n13 +
                        (blendFactor << 1),
                11, 15, 13, 18,
                14, 16, 12, 17,
                16052178
        );
        // Only the visible window is drawn. In modes 1 to 3, cells covered by text show their
        // character. Every other cell shows the pending choice if it is the cursor cell, and a
        // blank otherwise.
        for (int i = this.scrollStart; i < this.scrollEnd; ++i) {
            if (i < this.text.length()) {
                String string2;
                int n18 = n16 + (this.cellWidth >> 1) +
                        (i - this.scrollStart) * this.cellWidth;
                switch (this.mode) {
                    case 1:
                        string2 = new StringBuffer().append(this.text.charAt(i)).append("").toString();
                        Engine.drawGlyphs(
                                graphics,
                                Engine.toGlyphs(string2),
                                n18, n14, 65);
                        continue;
                    case 2:
                        string2 = new StringBuffer().append(this.text.charAt(i)).append("").toString();
                        Engine.drawGlyphs(
                                graphics,
                                Engine.toGlyphs(string2),
                                n18, n14, 65);
                        continue;
                    case 3:
                        string2 = new StringBuffer().append(this.text.charAt(i)).append("").toString();
                        Engine.drawGlyphs(
                                graphics,
                                Engine.toGlyphs(string2),
                                n18, n14, 65);
                        continue;
                    default:
                        continue;
                }
            }
            Engine.drawGlyphs(graphics,
                    i == this.cursor ?
                            Engine.toGlyphs(string) :
                            Engine.toGlyphs(" "),
                    n16 + (this.cellWidth >> 1) +
                            (i - this.scrollStart) * this.cellWidth, n14, 65);
        }

        // The arrows blink with Hud.tick. The up and down arrows sit above and below the cursor
        // cell. The left and right arrows, at mid-height, appear only when the cursor can still
        // move that way.
        int arrowColor = Hud.blinkColor(Hud.tick, 4);
        int leftTreeX = n14 -
                (Engine.fontHeight + n13);
        int hY = n14 + (n13 << 1);
        Hud.drawArrowUp(graphics, n16
                + (this.cellWidth >> 1) +
                (this.cursor - this.scrollStart) * this.cellWidth, leftTreeX, arrowColor);
        Hud.drawArrowDown(graphics, n16
                + (this.cellWidth >> 1) +
                (this.cursor - this.scrollStart) * this.cellWidth, hY, arrowColor);
        if (this.cursor != 0) {
            Hud.drawArrowLeft(graphics, n16 -
                    border, leftTreeX + (hY - leftTreeX >> 1), arrowColor);
        }
        if (this.cursor < this.cellCount - 1) {
            Hud.drawArrowRight(graphics,
                    n16 + border +
                            this.visibleCells * this.cellWidth, leftTreeX + (hY - leftTreeX >> 1), arrowColor);
        }
    }

    /**
     * After the shared key delay runs out, at most one of left, right, up or down acts per call.
     * The case key is then checked on its own, so it can combine with a move.
     */
    public final void handleKey() {
        // 检查按键延迟
        if (Hud.keyDelay > 0) {
            --Hud.keyDelay;
        }
        if (Hud.keyDelay > 0) {
            return;
        }
        if (Engine.isKeyRepeated(32784L, 32772L) || Engine.isKeyPressed(32784L, 32772L)) {
            // 光标左移
            Hud.keyFeedback(3, 0);
            // Moving left loads the previous cell's character into charIndex, switching to that
            // character's case set. It then cuts text so that this character is the last one,
            // which discards anything entered to its right.
            if (this.cursor == 0) {
                return;
            }
            --this.cursor;
            if (this.text.length() != 0) {
                this.charIndex = this.findCharIndex(this.text.charAt(this.cursor));
                this.text = this.text.substring(0, this.cursor + 1);
            }
            if (this.cursor < this.scrollStart) {
                --this.scrollStart;
                --this.scrollEnd;
            }
        } else if (Engine.isKeyRepeated(65600L, 65792L) || Engine.isKeyPressed(65600L, 65792L)) {
            // 光标右移, 当前格须已选字符
            Hud.keyFeedback(3, 0);
            // Moving right is refused until the current cell has a character, so text never has
            // gaps. The new cell starts with charIndex -1.
            if (this.charIndex == -1 || this.cursor == this.cellCount - 1) {
                return;
            }
            this.charIndex = -1;
            ++this.cursor;
            if (this.cursor -
                    this.scrollStart > this.visibleCells - 1) {
                ++this.scrollStart;
                ++this.scrollEnd;
            }
        } else if (Engine.isKeyRepeated(131076L, 131136L) || Engine.isKeyPressed(131076L, 131136L)) {
            // 上一个字符
            Hud.keyFeedback(3, 0);
            // Steps backwards with wraparound, from index 0 to the last entry. It then writes that
            // character at the cursor and drops the rest of text.
            if (--this.charIndex < 0) {
                this.charIndex = this.charset.length - 1;
            }
            this.text = this.text.substring(0, this.cursor);
            this.text = this.text.concat(new StringBuffer().append(this.charset[this.charIndex]).append("").toString());
        } else if (Engine.isKeyRepeated(262400L, 262160L) || Engine.isKeyPressed(262400L, 262160L)) {
            // 下一个字符
            Hud.keyFeedback(3, 0);
            // Steps forwards, wrapping from the last entry to 0, and rewrites text the same way.
            if (++this.charIndex == this.charset.length) {
                this.charIndex = 0;
            }
            this.text = this.text.substring(0, this.cursor);
            this.text = this.text.concat(new StringBuffer().append(this.charset[this.charIndex]).append("").toString());
        }
        // 切换大小写
        if (Engine.isKeyPressed(2048L, 2048L)) {
            Hud.keyFeedback(3, 0);
            // Toggling case switches to the paired set and, if a character is chosen, rewrites it
            // at the cursor with the same index, so 'A' becomes 'a'. Digits and symbols stay the
            // same because both sets place them at equal indices.
            if (this.upperCase) {
                this.upperCase = false;
                if (this.mode == 1) {
                    this.charset = lowerAlphaNumeric;
                } else if (this.mode == 2) {
                    this.charset = lowerSymbolsMode2;
                } else if (this.mode == 3) {
                    this.charset = lowerSymbolsMode3;
                }
                if (this.charIndex >= 0) {
                    this.text = this.text.substring(0, this.cursor);
                    this.text = this.text.concat(new StringBuffer().append(this.charset[this.charIndex]).append("").toString());
                }
            } else {
                this.upperCase = true;
                if (this.mode == 1) {
                    this.charset = upperAlphaNumeric;
                } else if (this.mode == 2) {
                    this.charset = upperSymbolsMode2;
                } else if (this.mode == 3) {
                    this.charset = upperSymbolsMode3;
                }
                if (this.charIndex >= 0) {
                    this.text = this.text.substring(0, this.cursor);
                    this.text = this.text.concat(new StringBuffer().append(this.charset[this.charIndex]).append("").toString());
                }
            }

        }
    }

    /**
     * Switches charset and upperCase to match the case of ch before searching, so 'b' selects the
     * lower set and returns 1. Digits and symbols leave the current set alone, which works because
     * both cases list them at the same indices. Returns -1 if ch is not in the set.
     */
    public final int findCharIndex(char ch) {
        if (Character.isUpperCase(ch)) {
            this.upperCase = true;

            switch (this.mode) {
                case 1: {
                    this.charset = upperAlphaNumeric;
                    break;
                }
                case 2: {
                    this.charset = upperSymbolsMode2;
                    break;
                }
                case 3: {
                    this.charset = upperSymbolsMode3;
                }
            }

        } else if (Character.isLowerCase(ch)) {
            this.upperCase = false;

            switch (this.mode) {
                case 1: {
                    this.charset = lowerAlphaNumeric;
                    break;
                }
                case 2: {
                    this.charset = lowerSymbolsMode2;
                    break;
                }
                case 3: {
                    this.charset = lowerSymbolsMode3;

                }
            }

        }
        int n = 0;
        while (n < this.charset.length) {
            if (ch == this.charset[n]) {
                return n;
            }
            ++n;

        }
        return -1;
    }

    public final String getText() {
        return this.text;
    }

}
