/*
 * Provides an on-screen text entry box in which each slot is filled by cycling through a fixed
 * character table with two keys. Two more keys move the cursor, and another switches between upper
 * and lower case. handleKey edits text, cursor, charIndex and charset, and paint reads that state
 * to draw a title, a prompt, the box with its visible slots and bobbing arrows around the cursor.
 * Cycling a character cuts text at the cursor and appends the new one, so the character being
 * chosen is the last in text. When the box is wider than the screen allows, scrollOffset and
 * endIndex slide a window of visibleCount slots along it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput {

    /**
     * Modes 1, 2 and 3 select the basic, extended and alt tables. Any other value leaves charset
     * null, and drawCharAt then draws nothing.
     */
    public int mode = 0;
    public int maxLength = 0;
    /**
     * The box shows visibleCount slots covering text indices scrollOffset through endIndex - 1.
     * scrollOffset and endIndex move together by one when the cursor leaves the window.
     */
    public int visibleCount = 0;
    public int scrollOffset = 0; 
    public int endIndex = 0;
    public int charWidth = 0;
    public int boxWidth = 0;
    public int cursor = 0;
    /**
     * Position in charset of the character chosen at the cursor, or -1 while nothing is chosen
     * there.
     */
    public int charIndex = -1; 
    public char charset[] = null;
    public boolean upperCase = true;
    public String text = "";
    
    /**
     * The upper and lower tables of each mode hold the same symbols at the same positions.
     * Toggling case therefore keeps charIndex valid and changes only letters.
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
    
    public TextInput(int maxLength, int mode)
    {
        // Font mode 1 is set before measuring so that charWidth matches the font paint uses for
        // the box characters. charWidth is the width of W plus a quarter, so 8 gives 10.
        MainCanvas.setFontMode(1);
        this.maxLength = maxLength;
        charWidth = (MainCanvas.measureText("W") * 5) / 4; 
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
     * Fits the box on screen, leaving a margin of four times the width of frame 0 of sheet 74,
     * which paint also uses to space the side arrows. With screen 176, that width 8, charWidth 10
     * and maxLength 16, the box width 160 exceeds 144, so 14 slots show and boxWidth becomes 140.
     */
    private void updateLayout()
    {
        int w = MainCanvas.sprites[74].getWidth(0);
        boxWidth = maxLength * charWidth;
        endIndex = maxLength;
        visibleCount = maxLength;
        if(boxWidth > MainCanvas.screenWidth - (w << 2))
        {
            visibleCount = (MainCanvas.screenWidth - (w << 2)) / charWidth;
            boxWidth = visibleCount * charWidth;
            endIndex = visibleCount;
        }
    }
    
    /**
     * Rebuilds the window from zero and slides it right until the cursor falls inside it. With 14
     * visible slots and cursor 15, scrollOffset ends at 2 and endIndex at 16.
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
        MainCanvas.soundOn = true;
        // soundOn (clear background) was just set, so anchorY2 (the header y) is three quarters
        // of the line height.
        MainCanvas.anchorY2 = MainCanvas.soundOn ? MainCanvas.lineHeight * 3 / 4 : MainCanvas.layoutMetrics[24] + MainCanvas.lineHeight / 2;
        MainCanvas.setFontMode(257); 
        MainCanvas.setFontMode(257); 
        int textId;
        // textId first holds the title string, chosen by case; the mode switch below may replace
        // it with a prompt.
        MainCanvas.refreshString(textId = upperCase ? 517 : 516);
        int barHeight = MainCanvas.lineHeight + MainCanvas.layoutMetrics[22];
        int titleY = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - (barHeight >> 2);
        MainCanvas.drawTiledLayer(g, MainCanvas.sprites[77], 6, 0, MainCanvas.layoutMetrics[1], titleY, titleY);
        short[] titleGlyphs;
        int strWidth = MainCanvas.getWidth(titleGlyphs = MainCanvas.getPage(textId));
        // The margin is a twentieth of the layout width on each side of the title.
        int margin = MainCanvas.layoutMetrics[1] / 20;
        // Scroll the title as a marquee when it does not fit between the margins
        if(strWidth > MainCanvas.layoutMetrics[1] - 2 * margin)
        {
            // The title is drawn at the offset held before this frame's decrement. Once
            // scrollOffset plus the title width falls below the layout width minus four margins,
            // the offset jumps back to 20. With width 176, margin 8 and a 200-wide title, this
            // happens when the offset drops below -56.
            int marquee = MenuController.scrollOffset;
            MenuController.scrollOffset--;
            if(MenuController.scrollOffset + strWidth < MainCanvas.layoutMetrics[1] - 4 * margin)
            {
                MenuController.scrollOffset = 20;
            }
            // Clips to a one-line band between the margins so the scrolling text is cut off there,
            // then restores a clip covering the full layout.
            g.setClip(margin, titleY - MainCanvas.lineHeight / 2 + MainCanvas.lineHeight % 2, MainCanvas.layoutMetrics[1] - 2 * margin, MainCanvas.lineHeight);
            MainCanvas.drawText(g, titleGlyphs, marquee + margin + MainCanvas.layoutMetrics[68], titleY, 6);
            g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        }
        else
        {
            MainCanvas.drawText(g, titleGlyphs, MainCanvas.screenWidth / 2, titleY, 3);
        }
        // With soundOn set, the band from the top down to layoutMetrics[24] is filled white before
        // the prompt is drawn.
        if(MainCanvas.soundOn)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[24]);
        }
        int textY = MainCanvas.anchorY2;
        // Mode 2 shows its prompt only while anchorZ2 is 504 or 526. Otherwise, and for unknown
        // modes, the title string id is drawn again here.
        switch (mode)
        {
            case 0:
                textId = 65;
                break;
            case 1:
                textId = 444;
                break;
            case 2:
                switch (MainCanvas.anchorZ2)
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
        MainCanvas.drawText(g, textId, MainCanvas.screenWidth / 2, textY, 3);
        MainCanvas.setFontMode(1);
        // arrowGap places each side arrow a quarter character plus one and a half widths of frame
        // 0 of sheet 74 outside the box.
        int arrowGap = (charWidth >> 2) + MainCanvas.sprites[74].getWidth(0) * 3 / 2;
        int halfFont = MainCanvas.lineHeight >> 1;
        // The box baseline sits midway between the prompt and the title, lowered by half a line.
        int baseY = (MainCanvas.anchorY2 + titleY) / 2 + halfFont;
        int boxX = (MainCanvas.screenWidth - boxWidth >> 1);
        String currentChar = null;
        // currentChar is what the cursor slot shows when text does not reach it: the chosen
        // character, or a space when none is chosen.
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
        // Each rectangle is inset one pixel further and shrunk by two, which leaves two one-pixel
        // borders around the inner fill. The box is a line and a half high.
        g.fillRect(boxX - 1 + 0, ((baseY - MainCanvas.lineHeight) - 1) + 0, boxWidth + 2 - 0, MainCanvas.lineHeight + halfFont + 2 - 0);
        g.setColor(13281396);
        g.fillRect(boxX - 1 + 1, ((baseY - MainCanvas.lineHeight) - 1) + 1, boxWidth + 2 - 2, MainCanvas.lineHeight + halfFont + 2 - 2);
        g.setColor(16182994);
        g.fillRect(boxX - 1 + 2, ((baseY - MainCanvas.lineHeight) - 1) + 2, boxWidth + 2 - 4, MainCanvas.lineHeight + halfFont + 2 - 4);
        // Only the window's slots are drawn, each centred half a character into its cell; slot
        // index minus scrollOffset gives its column.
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
                    glyphs = MainCanvas.encodeText(currentChar);
                }
                else
                {
                    glyphs = MainCanvas.encodeText(" ");
                }
                MainCanvas.drawText(g, glyphs, boxX + (charWidth >> 1) + (index - scrollOffset) * charWidth, baseY, 65);
            }
        }
        // The arrow offset follows a triangle wave of the update counter, which makes the arrows
        // bob. The up and down arrows sit above and below the cursor's column.
        int arrowOffset = MenuController.triangleWave(MenuController.updateCount, 4, 50);
        int arrowTop = (baseY - MainCanvas.lineHeight - halfFont);
        int arrowBottom = (baseY + 2 * halfFont);
        MenuController.paintUpArrow(g, boxX + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, arrowTop, arrowOffset);
        MenuController.paintDownArrow(g, boxX + (charWidth >> 1) + (cursor - scrollOffset) * charWidth, arrowBottom, arrowOffset);
        // The left arrow is hidden at the first slot and the right arrow at the last, matching
        // where handleKey stops the cursor.
        if(cursor != 0)
        {
            MenuController.paintLeftArrow(g, boxX - arrowGap, arrowTop + (arrowBottom - arrowTop >> 1), arrowOffset);
        }
        if(cursor < maxLength - 1)
        {
            MenuController.paintRightArrow(g, boxX + arrowGap + visibleCount * charWidth, arrowTop + (arrowBottom - arrowTop >> 1), arrowOffset);
        }
    }
    
    /**
     * Draws text.charAt(offset) as a one-character string. It returns without drawing for modes
     * other than 1 to 3, and offset must be below text.length().
     */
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
        MainCanvas.drawText(g, MainCanvas.encodeText(strbuf.append(text.charAt(offset)).append("").toString()), x, y, anchor);
    }

    public final void handleKey()
    {
        // While skipCount is set, each call uses up one count and ignores input until the count
        // reaches zero. With skipCount 2, the first call leaves 1 and returns, and the second
        // leaves 0 and handles keys.
        if(MenuController.skipCount > 0)
        {
            MenuController.skipCount--;
        }
        if(MenuController.skipCount > 0)
        {
            return;
        }
        // This input moves the cursor left. The character at the new position is taken back for
        // editing: indexOfChar restores its table position and case, and text is cut just after
        // it.
        if(MainCanvas.wasPressed(32784L, 32772L) || MainCanvas.wasSeen(32784L, 32772L))
        {
            MenuController.setHighlight(1, 0);
            if(cursor == 0)
            {
                return;
            }
            cursor--;
            if(text.length() != 0)
            {
                int previousChar = text.charAt(cursor);
                charIndex = indexOfChar((char)previousChar);
                text = text.substring(0, cursor + 1);
            }
            // When the cursor moves past the left edge of the window, the window slides back by
            // one.
            if(cursor < scrollOffset)
            {
                scrollOffset--;
                endIndex--;
            }
        }
        else
        if(MainCanvas.wasPressed(65600L, 65792L) || MainCanvas.wasSeen(65600L, 65792L))
        {
            MenuController.setHighlight(1, 0);
            // The cursor moves right only once a character is chosen at the current slot and it is
            // not on the last slot. The new slot then starts empty, with charIndex -1.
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
		if(MainCanvas.wasPressed(131076L, 131136L) || MainCanvas.wasSeen(131076L, 131136L))
        {
            MenuController.setHighlight(1, 0);
            // Stepping back from -1 or from 0 wraps to the last table entry. The character at the
            // cursor is then replaced by cutting text at the cursor and appending the new one.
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
        if(MainCanvas.wasPressed(262400L, 262160L) || MainCanvas.wasSeen(262400L, 262160L))
        {
            MenuController.setHighlight(1, 0);
            // Stepping forward from -1 gives the first entry, and stepping past the end wraps to
            // 0.
            charIndex++;
            if(charIndex == charset.length)
            {
                charIndex = 0;
            }
            text = text.substring(0, cursor);
            StringBuffer buffer = new StringBuffer();
            text = text.concat(buffer.append(charset[charIndex]).append("").toString());
        }
        // Checked separately from the inputs above, so a case change can take effect in the same
        // call unless an earlier branch returned. It swaps to the other-case table for the mode
        // and, if a character is chosen, rewrites it in the new case at the same position.
        if(MainCanvas.wasSeen(2048L, 2048L))
        {
            MenuController.setHighlight(1, 0);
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
     * Switches upperCase and charset to match the character's case before searching, so a
     * lower-case letter is looked up in the lower table. Digits and symbols keep the current
     * table, and the method returns -1 when the character is not in it.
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
