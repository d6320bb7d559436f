import javax.microedition.lcdui.Graphics;

/**
 * Fixed-length entry field: two key pairs cycle the character under the cursor through charset,
 * two others move the cursor, and a held key toggles case.
 */
public final class TextInput {

    public int mode = 0;
    public int maxLength = 0;
    public int visibleCount = 0;
    public int scrollOffset = 0; 
    public int endIndex = 0;
    public int charWidth = 0;
    public int boxWidth = 0;
    public int cursor = 0;
    public int charIndex = -1; 
    public char charset[] = null;
    public boolean upperCase = true;
    public String text = "";
    
    /**
     * The upper and lower tables of a mode have the same length and order, so charIndex stays
     * valid when the case toggles; basic tables hold 38 characters, the other four hold 45.
     */
    public static final char upperCharsBasic[] = {
        'A',
        'B',
        'C',
        'D',
        'E',
        'F',
        'G',
        'H',
        'I',
        'J',
        'K',
        'L',
        'M',
        'N',
        'O',
        'P',
        'Q',
        'R',
        'S',
        'T',
        'U',
        'V',
        'W',
        'X',
        'Y',
        'Z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.'
    };
    public static final char upperCharsExtended[] = {
        'A',
        'B',
        'C',
        'D',
        'E',
        'F',
        'G',
        'H',
        'I',
        'J',
        'K',
        'L',
        'M',
        'N',
        'O',
        'P',
        'Q',
        'R',
        'S',
        'T',
        'U',
        'V',
        'W',
        'X',
        'Y',
        'Z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.',
        '-',
        '@',
        '#',
        '$',
        '%',
        '!',
        '*'
    };
    public static final char upperCharsAlt[] = {
        'A',
        'B',
        'C',
        'D',
        'E',
        'F',
        'G',
        'H',
        'I',
        'J',
        'K',
        'L',
        'M',
        'N',
        'O',
        'P',
        'Q',
        'R',
        'S',
        'T',
        'U',
        'V',
        'W',
        'X',
        'Y',
        'Z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.',
        '-',
        '@',
        '#',
        '$',
        '%',
        '!',
        '*'
    };
    public static final char lowerCharsBasic[] = {
        'a',
        'b',
        'c',
        'd',
        'e',
        'f',
        'g',
        'h',
        'i',
        'j',
        'k',
        'l',
        'm',
        'n',
        'o',
        'p',
        'q',
        'r',
        's',
        't',
        'u',
        'v',
        'w',
        'x',
        'y',
        'z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.'
    };
    public static final char lowerCharsExtended[] = {
        'a',
        'b',
        'c',
        'd',
        'e',
        'f',
        'g',
        'h',
        'i',
        'j',
        'k',
        'l',
        'm',
        'n',
        'o',
        'p',
        'q',
        'r',
        's',
        't',
        'u',
        'v',
        'w',
        'x',
        'y',
        'z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.',
        '-',
        '@',
        '#',
        '$',
        '%',
        '!',
        '*'
    };
    public static final char lowerCharsAlt[] = {
        'a',
        'b',
        'c',
        'd',
        'e',
        'f',
        'g',
        'h',
        'i',
        'j',
        'k',
        'l',
        'm',
        'n',
        'o',
        'p',
        'q',
        'r',
        's',
        't',
        'u',
        'v',
        'w',
        'x',
        'y',
        'z',
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        '_',
        '.',
        '-',
        '@',
        '#',
        '$',
        '%',
        '!',
        '*'
    };
    
    /**
     * Modes 1 to 3 pick an uppercase table; any other mode leaves charset null.
     */
    public TextInput(int maxLength, int mode)
    {
        GameCanvas.setRenderFlags(1);
        this.maxLength = maxLength;
        charWidth = (GameCanvas.getConfigInt("W") * 5) / 4; 
        this.mode = mode;
        if(mode == 1)
        {
            charset = upperCharsBasic;
        }
        else
		if(mode == 2)
        {
            charset = upperCharsExtended;
        }
        else
		if(mode == 3)
        {
            charset = upperCharsAlt;
        }
        updateLayout();
    }
    
    /**
     * Leaves room for four widths of sprite 74 beside the box. Example: screen 176, sprite width 6
     * and 10-pixel cells leave 152 pixels, so a 20-character field shows 15 cells, 150 pixels
     * wide.
     */
    private void updateLayout()
    {
        int w = GameCanvas.sprites[74].getWidth(0);
        boxWidth = maxLength * charWidth;
        // endIndex is the exclusive end of the visible window and stays scrollOffset +
        // visibleCount.
        endIndex = maxLength;
        visibleCount = maxLength;
        if(boxWidth > GameCanvas.screenWidth - (w << 2))
        {
            visibleCount = (GameCanvas.screenWidth - (w << 2)) / charWidth;
            boxWidth = visibleCount * charWidth;
            endIndex = visibleCount;
        }
    }
    
    /**
     * Rebuilds the window from offset 0 and slides it until the cursor is the last visible cell.
     * Example: cursor 17 with 15 visible cells gives scrollOffset 3 and endIndex 18.
     */
    public final void scrollToCursor()
    {
        updateLayout();
        scrollOffset = 0; 
        while(cursor - scrollOffset > (visibleCount - 1))
        {
            scrollOffset++;
            endIndex++;
        }
    }
    
    public final void paint(Graphics g)
    {
        GameCanvas.clearBackground = true;
        // clearBackground was just set, so headerY is three quarters of the font height.
        GameCanvas.headerY = GameCanvas.clearBackground ? GameCanvas.fontHeight * 3 / 4 : GameCanvas.layout[24] + GameCanvas.fontHeight / 2;
        GameCanvas.setRenderFlags(257); 
        GameCanvas.setRenderFlags(257); 
        int textId;
        // Title string 517 for upper case, 516 for lower; textId keeps it as the fallback prompt
        // below.
        GameCanvas.setPaintMode(textId = upperCase ? 517 : 516);
        int barHeight = GameCanvas.fontHeight + GameCanvas.layout[22];
        int titleY = GameCanvas.layout[2] - GameCanvas.layout[22] - (barHeight >> 2);
        GameCanvas.drawSprite(g, GameCanvas.sprites[77], 6, 0, GameCanvas.layout[1], titleY, titleY);
        short[] currentFilename;
        int strWidth = GameCanvas.measureText(currentFilename = GameCanvas.loadStrings(textId));
        int margin = GameCanvas.layout[1] / 20;
        // Scroll the title as a marquee when it does not fit between the margins
        if(strWidth > GameCanvas.layout[1] - 2 * margin)
        {
            // The text is drawn at the offset taken before the decrement; once its right end
            // passes within four margins of the right edge it restarts at 20.
            int marquee = CursorPainter.marqueeOffset;
            CursorPainter.marqueeOffset--;
            if(CursorPainter.marqueeOffset + strWidth < GameCanvas.layout[1] - 4 * margin)
            {
                CursorPainter.marqueeOffset = 20;
            }
            // Clip to the space between the margins, then restore the full-screen clip for the
            // rest.
            g.setClip(margin, titleY - GameCanvas.fontHeight / 2 + GameCanvas.fontHeight % 2, GameCanvas.layout[1] - 2 * margin, GameCanvas.fontHeight);
            GameCanvas.drawStrings(g, currentFilename, marquee + margin + GameCanvas.layout[68], titleY, 6);
            g.setClip(0, 0, GameCanvas.layout[1], GameCanvas.layout[2]);
        }
        else
        {
            GameCanvas.drawStrings(g, currentFilename, GameCanvas.screenWidth / 2, titleY, 3);
        }
        if(GameCanvas.clearBackground)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.layout[1], GameCanvas.layout[24]);
        }
        int textY = GameCanvas.headerY;
        // Mode 2 only has its own prompt in menu states 504 and 526; there and in unlisted modes
        // the title id is drawn again.
        switch (mode)
        {
            case 0:
                textId = 65;
                break;
            case 1:
                textId = 444;
                break;
            case 2:
                switch (GameCanvas.menuState)
                {
                    case 504:
                    case 526:
                        textId = 445;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                textId = 419;
                break;
            default:
                break;
        }
        GameCanvas.drawStringId(g, textId, GameCanvas.screenWidth / 2, textY, 3);
        GameCanvas.setRenderFlags(1);
        int arrowGap = (charWidth >> 2) + GameCanvas.sprites[74].getWidth(0) * 3 / 2;
        int halfFont = GameCanvas.fontHeight >> 1;
        int baseY = (GameCanvas.headerY + titleY) / 2 + halfFont;
        // Subtraction binds tighter than the shift, so this centres the box: 176 - 150 = 26 gives
        // 13.
        int boxX = (GameCanvas.screenWidth - boxWidth >> 1);
        String currentChar = null;
        // charIndex -1 means no character has been chosen at the cursor yet, shown as a blank.
        if(charIndex == -1)
        {
            currentChar = " ";
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            currentChar = buffer.append(charset[charIndex]).append("").toString();
        }
        // Input box drawn as three nested rectangles
        g.setColor(8808775);
        // Each colour is inset one more pixel on every side than the last, leaving a two-pixel
        // border round the fill.
        g.fillRect(boxX - 1 + 0, ((baseY - GameCanvas.fontHeight) - 1) + 0, boxWidth + 2 - 0, GameCanvas.fontHeight + halfFont + 2 - 0);
        g.setColor(13281396);
        g.fillRect(boxX - 1 + 1, ((baseY - GameCanvas.fontHeight) - 1) + 1, boxWidth + 2 - 2, GameCanvas.fontHeight + halfFont + 2 - 2);
        g.setColor(16182994);
        g.fillRect(boxX - 1 + 2, ((baseY - GameCanvas.fontHeight) - 1) + 2, boxWidth + 2 - 4, GameCanvas.fontHeight + halfFont + 2 - 4);
        // Only the visible window is drawn; cells past the text show the pending character at the
        // cursor and blanks elsewhere.
        for (int index = scrollOffset; index < endIndex; index++)
        {
            if(index < text.length())
            {
                drawCharAt(g, index, boxX + (charWidth >> 1) + (index - scrollOffset) * charWidth, baseY, 65);
            }
            else
            {
                short[] glyphs = null;
                if(index == cursor)
                {
                    glyphs = GameCanvas.toStrings(currentChar);
                }
                else
                {
                    glyphs = GameCanvas.toStrings(" ");
                }
                GameCanvas.drawStrings(g, glyphs, boxX + (charWidth >> 1) + (index - scrollOffset) * charWidth, baseY, 65);
            }
        }
        int arrowColor = CursorPainter.cursorColor(CursorPainter.cursorStyle, 4, 50);
        int arrowTop = (baseY - GameCanvas.fontHeight - halfFont);
        int arrowBottom = (baseY + 2 * halfFont);
        CursorPainter.drawUpArrow(g, boxX + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, arrowTop, arrowColor);
        CursorPainter.drawDownArrow(g, boxX + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, arrowBottom, arrowColor);
        // No left arrow at the first cell and none on the right at the last allowed one; the right
        // arrow sits past the visible cells.
        if(cursor != 0)
        {
            CursorPainter.drawLeftArrow(g, boxX - arrowGap, arrowTop + (arrowBottom - arrowTop >> 1), arrowColor);
        }
        if(cursor < maxLength - 1)
        {
            CursorPainter.drawRightArrow(g, boxX + arrowGap + visibleCount * charWidth, arrowTop + (arrowBottom - arrowTop >> 1), arrowColor);
        }
    }
    
    private void drawCharAt(Graphics g, int offset, int x, int y, int anchor)
    {
        StringBuffer strbuf;
        switch (mode)
        {
            case 1:
                strbuf = new StringBuffer();
                break;
            case 2:
                strbuf = new StringBuffer();
                break;
            case 3:
                strbuf = new StringBuffer();
                break;
            default:
                return;
        }
        GameCanvas.drawStrings(g, GameCanvas.toStrings(strbuf.append(text.charAt(offset)).append("").toString()), x, y, anchor);
    }

    /**
     * Each call counts the repeat delay down and ignores keys until it reaches zero.
     */
    public final void handleKey()
    {
        if(CursorPainter.repeatDelay > 0)
        {
            CursorPainter.repeatDelay--;
        }
        if(CursorPainter.repeatDelay > 0)
        {
            return;
        }
        if(GameCanvas.isKeyPressed(32784L, 32772L) || GameCanvas.isKeyHeld(32784L, 32772L))
        {
            CursorPainter.registerInput(1, 0);
            if(cursor == 0)
            {
                return;
            }
            cursor--;
            if(text.length() != 0)
            {
                // Recover the character now under the cursor so cycling continues from it; this
                // may also switch case tables. The truncation drops every character after this
                // cell.
                int previousChar = text.charAt(cursor);
                charIndex = indexOfChar((char)previousChar);
                text = text.substring(0, cursor + 1);
            }
            if(cursor < scrollOffset)
            {
                scrollOffset--;
                endIndex--;
            }
        }
        else
        if(GameCanvas.isKeyPressed(65600L, 65792L) || GameCanvas.isKeyHeld(65600L, 65792L))
        {
            CursorPainter.registerInput(1, 0);
            // The cursor cannot leave a blank cell or pass the last position, so text never gets
            // gaps.
            if(charIndex == -1)
            {
                return;
            }
            if(cursor == maxLength - 1)
            {
                return;
            }
            charIndex = -1;
            cursor++;
            if(cursor - scrollOffset > (visibleCount - 1))
            {
                scrollOffset++;
                endIndex++;
            }
        }
        else
		if(GameCanvas.isKeyPressed(131076L, 131136L) || GameCanvas.isKeyHeld(131076L, 131136L))
        {
            CursorPainter.registerInput(1, 0);
            // Steps back with wraparound; from a blank cell this gives the last character. The new
            // character replaces whatever followed the cursor.
            charIndex--;
            if(charIndex <= -1)
            {
                charIndex = charset.length - 1;
            }
            text = text.substring(0, cursor);
            StringBuffer buffer = new StringBuffer();
            text = text.concat(buffer.append(charset[charIndex]).append("").toString());
        }
        else
        if(GameCanvas.isKeyPressed(262400L, 262160L) || GameCanvas.isKeyHeld(262400L, 262160L))
        {
            CursorPainter.registerInput(1, 0);
            // Steps forward with wraparound; from a blank cell this gives the first character.
            charIndex++;
            if(charIndex == charset.length)
            {
                charIndex = 0;
            }
            text = text.substring(0, cursor);
            StringBuffer buffer = new StringBuffer();
            text = text.concat(buffer.append(charset[charIndex]).append("").toString());
        }
        // Not chained to the checks above, so a case toggle can happen in the same call as a move.
        // The same charIndex is reused in the other table, rewriting the character at the cursor;
        // a blank cell only switches tables.
        if(GameCanvas.isKeyHeld(2048L, 2048L))
        {
            CursorPainter.registerInput(1, 0);
            if(upperCase)
            {
                upperCase = false;
                if(mode == 1)
                {
                    charset = lowerCharsBasic;
                }
                else
				if(mode == 2)
                {
                    charset = lowerCharsExtended;
                }
                else
				if(mode == 3)
                {
                    charset = lowerCharsAlt;
                }
                if(charIndex <= -1)
                {
                    return;
                }
                text = text.substring(0, cursor);
                StringBuffer buffer = new StringBuffer();
                text = text.concat(buffer.append(charset[charIndex]).append("").toString());
            }
            else
            {
                upperCase = true;
                if(mode == 1)
                {
                    charset = upperCharsBasic;
                }
                else
				if(mode == 2)
                {
                    charset = upperCharsExtended;
                }
                else
				if(mode == 3)
                {
                    charset = upperCharsAlt;
                }
                if(charIndex <= -1)
                {
                    return;
                }
                text = text.substring(0, cursor);
                StringBuffer buffer = new StringBuffer();
                text = text.concat(buffer.append(charset[charIndex]).append("").toString());
            }
        }
    }
    
    /**
     * Besides finding the index, switches upperCase and charset to the character's case; digits
     * and symbols keep the current table. Returns -1 when the character is not in charset.
     */
    public final int indexOfChar(char character)
    {
        if(Character.isUpperCase(character))
        {
            upperCase = true;
            if(mode == 1)
            {
                charset = upperCharsBasic;
            }
            else
			if(mode == 2)
            {
                charset = upperCharsExtended;
            }
            else
			if(mode == 3)
            {
                charset = upperCharsAlt;
            }
        }
        else
		if(Character.isLowerCase(character))
        {
            upperCase = false;
            if(mode == 1)
            {
                charset = lowerCharsBasic;
            }
            else
			if(mode == 2)
            {
                charset = lowerCharsExtended;
            }
            else
			if(mode == 3)
            {
                charset = lowerCharsAlt;
            }
        }
        for (int index = 0; index < charset.length; index++)
        {
            if(character == charset[index])
            {
                return index;
            }
        }
        return -1;
    }

}
