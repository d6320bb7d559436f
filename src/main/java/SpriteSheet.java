/*
 * Holds one sprite sheet read from the MainCanvas data stream. Source tiles are cut from an image,
 * frames are lists of positioned pieces, and animations are sequences of frames with offsets and
 * flips. load fills the arrays, and initRenderer creates the FrameSet through which drawPiece
 * draws tiles, passing paletteIndex to it before each tile. Drawing runs from drawAnimation
 * through drawFrame to drawFrameAt, which walks a frame's pieces and either draws a tile or
 * recurses into another frame. Bit 1 of transform mirrors horizontally, bit 2 raises the frame by
 * half its height, and both bits are passed on to the tile draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Here tileCount counts source tiles (pieceSrcX to pieceHeight) and frameCount counts composed
 * frames (frameOffsetX to piecesPerFrame and pieceStart); the draw methods index them that way.
 */
public final class SpriteSheet {

    /**
     * These are the layout bits load reads first. getPieceOffsetX and getPieceOffsetY test bits
     * 0x4000 and 0x8000 again at draw time to pick the byte or short offset array, so flags must
     * stay as loaded.
     */
    public short flags;
    public short tileCount;
    public byte[] pieceSrcX;
    public byte[] pieceSrcY;
    public byte[] pieceWidth;
    public byte[] pieceHeight;
    public short frameCount;
    public byte[] frameOffsetX;
    public byte[] frameOffsetY;
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] piecesPerFrame;    // Number of pieces in each frame
    public short[] pieceStart;        // Starting piece index for each frame
    /**
     * For each piece this holds the tile index it draws or, when pieceFlags bit 4 is set, the
     * frame index it draws recursively.
     */
    public short[] pieceSymbol;
    public short[] pieceOffsetXWide;
    public byte[] pieceOffsetX;
    public short[] pieceOffsetYWide;
    public byte[] pieceOffsetY;
    public byte[] pieceFlags;
    public short animationCount;
    /**
     * Start of each animation's steps in the anim arrays, kept as a running total of
     * animationLength.
     */
    public short[] animationStart; 
    public byte[] animationLength; 
    public short[] animFrame;
    public short[] animOffsetX;
    public short[] animOffsetY;
    public byte[] animFlags;
    public byte[] animFlip;
    
    /**
     * Passed to renderer.showFrame before every tile is drawn.
     */
    public int paletteIndex;
    public FrameSet renderer;
    
    /**
     * Nulls the listed arrays; load calls it first so a reload does not begin from the previous
     * sheet's arrays.
     */
    private void clearArrays() {
        pieceSrcX = null;
        pieceSrcY = null;
        frameWidth = null;
        frameHeight = null;
        pieceWidth = null;
        pieceHeight = null;
        frameOffsetX = null;
        frameOffsetY = null; 
        pieceSymbol = null;
        pieceOffsetXWide = null;
        pieceOffsetX = null;
        pieceOffsetYWide = null;
        pieceOffsetY = null;
        pieceFlags = null;
        animationLength = null;
        animFrame = null;
        animOffsetX = null;
        animOffsetY = null;
        animFlags = null;
        animFlip = null;
        piecesPerFrame = null;
    }

    private void clearRenderer() 
    {
        renderer = null;
    }

    /**
     * Fields are read in a fixed order from the MainCanvas stream, so any change must match the
     * data. Flag bits choose short over compact encoding, or omit a section whose entries then
     * stay 0.
     */
    public final void load() 
    {
        clearArrays();
        
        flags = MainCanvas.readShort();
        // Bit 0x0004 selects a two-byte count instead of one unsigned byte.
        tileCount = ((flags & 0x0004) == 0) ? 
            MainCanvas.readUnsignedByte() : 
            MainCanvas.readShort();
        
        pieceSrcX = new byte[tileCount];
        pieceSrcY = new byte[tileCount];
        pieceWidth = new byte[tileCount];
        pieceHeight = new byte[tileCount];
        
        // Each of these four loops reads a whole column or nothing: bits 0x0001, 0x0002, 0x0100
        // and 0x0200 omit source x, source y, width and height respectively.
        for (int i = 0; i < tileCount; i++) 
        {
        	if ((flags & 0x0001) == 0)
        	{
        		pieceSrcX[i] = (byte) MainCanvas.readUnsignedByte();
        	}
        }
        
        for (int i = 0; i < tileCount; i++) 
        {
        	if ((flags & 0x0002) == 0)
        	{
        		pieceSrcY[i] = (byte) MainCanvas.readUnsignedByte();
        	}
        }
        
        for (int i = 0; i < tileCount; i++) 
        {
        	if ((flags & 0x0100) == 0)
        	{
        		pieceWidth[i] = (byte) MainCanvas.readUnsignedByte();
        	}
        }
        
        for (int i = 0; i < tileCount; i++) 
        {
        	if ((flags & 0x0200) == 0)
        	{
        		pieceHeight[i] = (byte) MainCanvas.readUnsignedByte();
        	}
        }
        
        // Bit 0x0008 makes frameCount a short; the same bit later widens each animFrame entry,
        // because those entries index frames.
        frameCount = ((flags & 0x0008) == 0) ? 
            MainCanvas.readUnsignedByte() :
            MainCanvas.readShort();
        
        frameOffsetX = new byte[frameCount];
        frameOffsetY = new byte[frameCount];
        frameWidth = new short[frameCount];
        frameHeight = new short[frameCount];
        piecesPerFrame = new short[frameCount];
        
        // Frame sizes are present only with bit 0x0080, and bits 0x0400 and 0x0800 make them
        // shorts. Otherwise every width and height stays 0, and drawFrameAt uses those zeros for
        // mirroring and for the half-height shift.
        if ((flags & 0x0080) != 0) 
        {
            for (int i = 0; i < frameCount; i++) 
            {
                frameWidth[i] = ((flags & 0x0400) == 0) ? 
                    (byte) MainCanvas.readUnsignedByte() :
                    MainCanvas.readShort();
            }
            
            for (int i = 0; i < frameCount; i++) 
            {
                frameHeight[i] = ((flags & 0x0800) == 0) ? 
                    (byte) MainCanvas.readUnsignedByte() :
                    MainCanvas.readShort();
            }
        }
        
        for (int i = 0; i < frameCount; i++)
        {
            frameOffsetX[i] = MainCanvas.readByte2();
        }
        
        for (int i = 0; i < frameCount; i++) 
        {
            frameOffsetY[i] = MainCanvas.readByte2();
        }
        
        // pieceStart is the running sum of the earlier counts, using only the low byte of each.
        // For counts 3, 0, 2 it becomes 0, 3, 3, and totalPieces ends at 5.
        int totalPieces = 0;
        pieceStart = new short[frameCount];
        for (int i = 0; i < frameCount; i++) 
        {
            piecesPerFrame[i] = MainCanvas.readShort();
            pieceStart[i] = (short) totalPieces;
            totalPieces += piecesPerFrame[i] & 0xFF;
        }
        
        pieceSymbol = new short[totalPieces];
        
        // Only one array of each byte/short offset pair is allocated, and it matches the one
        // getPieceOffsetX and getPieceOffsetY read for the same flag bit.
        if ((flags & 0x4000) == 0) 
        {
            pieceOffsetX = new byte[totalPieces];
        } 
        else
        {
            pieceOffsetXWide = new short[totalPieces];
        }
        
        if ((flags & 0x8000) == 0) 
        {
            pieceOffsetY = new byte[totalPieces];
        } 
        else 
        {
            pieceOffsetYWide = new short[totalPieces];
        }
        
        pieceFlags = new byte[totalPieces];
        
        // Without bit 0x0040 no piece flags are read, so every piece is drawn as a plain tile with
        // no extra transform.
        if ((flags & 0x0040) != 0) 
        {
            for (int i = 0; i < totalPieces; i++) 
            {
                pieceFlags[i] = MainCanvas.readByte2();
            }
        }
        
        // Piece columns come in the order symbols, x offsets, y offsets, and each column covers
        // the pieces of all frames back to back.
        for (int i = 0; i < totalPieces; i++) 
        {
            pieceSymbol[i] = MainCanvas.readShort();
        }
        
        for (int i = 0; i < totalPieces; i++) 
        {
            if ((flags & 0x4000) == 0) 
            {
                pieceOffsetX[i] = (byte) MainCanvas.readUnsignedByte();
            } 
            else 
            {
                pieceOffsetXWide[i] = MainCanvas.readShort();
            }
        }
        
        for (int i = 0; i < totalPieces; i++) 
        {
            if ((flags & 0x8000) == 0) 
            {
                pieceOffsetY[i] = (byte) MainCanvas.readUnsignedByte();
            } 
            else 
            {
                pieceOffsetYWide[i] = MainCanvas.readShort();
            }
        }
        
        // The animation count is always one unsigned byte, unlike the tile and frame counts.
        animationCount = MainCanvas.readUnsignedByte();
        animationLength = new byte[animationCount];
        animationStart = new short[animationCount];
        
        int totalAnimPieces = 0;
        for (int i = 0; i < animationCount; i++) 
        {
            animationLength[i] = MainCanvas.readByte2();
            animationStart[i] = (short) totalAnimPieces;
            totalAnimPieces += (animationLength[i] & 0xFF);
        }
        
        // When there are no animation steps the anim arrays are not allocated, and the loops below
        // read nothing.
        if (totalAnimPieces > 0) 
        {
	        animOffsetX = new short[totalAnimPieces];
	        animOffsetY = new short[totalAnimPieces];
	        animFlags = new byte[totalAnimPieces];
	        animFlip = new byte[totalAnimPieces];
	        animFrame = new short[totalAnimPieces];
        }
        
        for (int i = 0; i < totalAnimPieces; i++) 
        {
        	 animFrame[i] = ((flags & 0x0008) == 0) ? MainCanvas.readUnsignedByte() : MainCanvas.readShort();
        }
        
        for (int i = 0; i < totalAnimPieces; i++) 
        {
            animFlags[i] = MainCanvas.readByte2();
            // A stored 255 is read as 0.
            if ((animFlags[i] & 0xFF) == 255) 
            {
                animFlags[i] = 0;
            }
        }
        
        // Step offsets are present only with bit 0x0020, and bits 0x1000 and 0x2000 choose shorts.
        // Step flips share bit 0x0040 with pieceFlags.
        if ((flags & 0x0020) != 0) 
        {
            for (int i = 0; i < totalAnimPieces; i++) 
            {
                animOffsetX[i] = ((flags & 0x1000) == 0) ? (byte) MainCanvas.readByte2() : MainCanvas.readShort();
            }
            for (int i = 0; i < totalAnimPieces; i++) 
            {
                animOffsetY[i] = ((flags & 0x2000) == 0) ? (byte) MainCanvas.readByte2() : MainCanvas.readShort();
            }
        }
        
        if ((flags & 0x0040) != 0) 
        {
            for (int i = 0; i < totalAnimPieces; i++) 
            {
                animFlip[i] = MainCanvas.readByte2();
            }
        }
        // Reads and discards one more byte after the animation data, which advances the stream
        // past it.
        MainCanvas.readByte2();
    }

    /**
     * drawPiece dereferences renderer, so tiles can only be drawn after this has created and
     * loaded a new FrameSet.
     */
    public final void initRenderer() {
        clearRenderer();
        renderer = new FrameSet();
        renderer.load();
    }

    public final int getAnimationLength(int animationIndex) 
    {
        return animationLength[animationIndex] & 0xFF;
    }
    
    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) 
    {
        drawFrameAt(g, frameIndex, x, y, transform, true);
    }

    /**
     * With useRef set, (x, y) is the frame's reference point, and frameOffsetX/Y step back from it
     * to the frame's top-left. Without useRef the offsets are added first and cancel out, so when
     * not mirrored (x, y) is the top-left itself.
     */
    public final void drawFrameAt(Graphics g, int frameIndex, int x, int y, int transform, boolean useRef) 
    {
        if (frameIndex < 0) 
        {
            return;
        }
        
        if (!useRef) 
        {
            x += getOffsetX(frameIndex);
            y += getOffsetY(frameIndex);
        }
        
        // When mirrored, the reference offset is measured from the right edge. For example x 100,
        // offset 10 and width 40 give startX 90 unmirrored and 70 mirrored.
        int startX = (transform & 1) == 0 ? 
            x - getOffsetX(frameIndex) : 
            x - frameWidth[frameIndex] + getOffsetX(frameIndex);
            
        int startY = y - getOffsetY(frameIndex);
        
        if ((transform & 2) != 0) 
        {
            startY -= frameHeight[frameIndex] >> 1;
        }
        
        short pieceOffset = pieceStart[frameIndex];
        // Pieces are drawn from last to first, so the first piece in the list is painted over the
        // others.
        for (int i = (piecesPerFrame[frameIndex] & 0xFF) - 1; i >= 0; i--) 
        {
            int pieceIndex = pieceSymbol[pieceOffset + i];
            int pieceX;
            if ((transform & 1) == 0) 
            {
                pieceX = startX + getPieceOffsetX(frameIndex, i);
            } 
            else 
            {
                // A mirrored piece is placed by reflecting its offset across the frame width. A
                // tile then also steps back by its own width, so its left edge lands where its
                // right edge was.
                pieceX = startX + frameWidth[frameIndex] - getPieceOffsetX(frameIndex, i);
                if ((pieceFlags[pieceOffset + i] & 4) == 0) 
                {
                    pieceX -= pieceWidth[pieceIndex];
                }
            }
            
            int pieceY = startY + getPieceOffsetY(frameIndex, i);
            if ((pieceFlags[pieceOffset + i] & 4) == 0) 
            {
                // A tile gets the frame transform XORed with its own piece flags, so a piece
                // stored flipped is drawn unflipped inside a flipped frame.
                this.drawPiece(g, pieceIndex, pieceX, pieceY, (transform ^ pieceFlags[pieceOffset + i]));
                continue;
            }
            // A nested frame whose combined transform mirrors it is moved left by twice its own x
            // offset minus its width. This offsets the mirrored start position that drawFrame will
            // compute for it.
            if (((transform ^ pieceFlags[pieceOffset + i]) & 1) != 0) 
            {
                pieceX -= 2 * getOffsetX(pieceIndex) - getWidth(pieceIndex);
            }
            this.drawFrame(g, pieceIndex, pieceX, pieceY, (transform ^ pieceFlags[pieceOffset + i]));
        }
    }

    public final void drawAnimation(Graphics g, int animationIndex, int step, int x, int y, int transform) {
        // step is a step index within the animation and must stay below getAnimationLength; a
        // negative value draws nothing.
        if (step < 0) 
        {
            return;
        }
        // The steps of animation i occupy slots animationStart[i] through animationStart[i] +
        // length - 1. Each step's frame, offset and flip come from its slot, and the flip is XORed
        // into the caller's transform.
        int animFrameIndex = animationStart[animationIndex] + step;
        this.drawFrame(g, animFrame[animFrameIndex], x + animOffsetX[animFrameIndex], y + animOffsetY[animFrameIndex], transform ^ animFlip[animFrameIndex]);
    }
    
    /**
     * Only bits 1 and 2 of transform reach drawTile, so higher bits, including piece flag bit 4,
     * are dropped.
     */
    private void drawPiece(Graphics g, int pieceIndex, int x, int y, int transform)
    {
        byte srcX = pieceSrcX[pieceIndex];
        byte srcY = pieceSrcY[pieceIndex];
        byte width = pieceWidth[pieceIndex];
        byte height = pieceHeight[pieceIndex];
        byte transformFlags = 0;
        if ((transform & 1) != 0) 
        {
            transformFlags = 1;
        }
        if ((transform & 2) != 0) 
        {
            transformFlags |= 2;
        }
        renderer.showFrame(paletteIndex);
        renderer.drawTile(g, srcX, srcY, width, height, transformFlags, x, y, 0);
    }
    
    public final int getOffsetX(int frameIndex)
    {
        return this.frameOffsetX[frameIndex];
    }

    public final int getOffsetY(int frameIndex)
    {
        return this.frameOffsetY[frameIndex];
    }

    public final int getWidth(int frameIndex) 
    {
        return this.frameWidth[frameIndex];
    }

    public final int getHeight(int frameIndex) 
    {
        return this.frameHeight[frameIndex];
    }

    /**
     * pieceIndex here is the position within the frame, not a global piece number; pieceStart
     * turns it into an index into the offset arrays.
     */
    private int getPieceOffsetX(int frameIndex, int pieceIndex)
    {
        if ((flags & 0x4000) == 0) 
        {
            return pieceOffsetX[pieceStart[frameIndex] + pieceIndex];
        } else 
        {
            return pieceOffsetXWide[pieceStart[frameIndex] + pieceIndex];
        }
    }
    
    private int getPieceOffsetY(int frameIndex, int pieceIndex)
    {
        if ((flags & 0x8000) == 0) 
        {
            return pieceOffsetY[pieceStart[frameIndex] + pieceIndex];
        } else 
        {
            return pieceOffsetYWide[pieceStart[frameIndex] + pieceIndex];
        }
    }

}
