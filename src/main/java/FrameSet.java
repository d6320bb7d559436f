import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet {

    private byte[][] frameData;
    private byte[] data;
    private int dataLength;
    private int frameSize;
    private int paletteSize;
    protected int frameCount;
    byte mode;
    private int[][] palettes;
    int width;
    int height;
    Image[] frames;
    int currentFrame = -1;

    final void load() {
        // low nibble holds the frame count, bits 4-5 the storage mode
        frameCount = MainCanvas.readByte2();
        // Modes 32 and 0 are the only ones handled; any other mode leaves every frame null.
        mode = (byte) (frameCount & 48);
        frameCount = (byte) (frameCount & 15);
        int i;
        int j;
        int k;
        if (mode == 32) {
            // paletted pixels: one palette per frame, shared index data
            paletteSize = MainCanvas.readShort();
            // A stored size of 0 stands for a full 256-entry palette, because 256 does not fit in
            // the count.
            if (paletteSize == 0)
                paletteSize = 256;
            palettes = new int[frameCount][paletteSize];
            for (i = 0; i < frameCount; i++)
                for (j = 0; j < paletteSize; j++)
                    palettes[i][j] = MainCanvas.readInt();
            width = MainCanvas.readShort();
            height = MainCanvas.readShort();
            k = width * height;
            data = new byte[k];
            for (j = 0; j < k; j++)
                data[j] = MainCanvas.readByte2();
        }
        // The frames array is made after the paletted data is read, so both modes share it.
        frames = new Image[frameCount];
        if (mode == 0) {
            // encoded image; size is taken from its header
            dataLength = MainCanvas.readInt();
            frameSize = MainCanvas.readShort();
            data = MainCanvas.readBytes(dataLength);
            // Width and height are read big-endian from bytes 18-19 and 22-23 of the image data.
            width = (data[18] & 255) << 8 | data[19] & 255;
            height = (data[22] & 255) << 8 | data[23] & 255;
            if (frameCount > 1) {
                // each frame swaps in its own bytes after offset 33
                frameData = new byte[frameCount][];
                frameData[0] = new byte[frameSize];
                for (i = 0; i < frameSize; i++)
                    frameData[0][i] = data[i + 33];
                for (i = 1; i < frameCount; i++)
                    frameData[i] = MainCanvas.readBytes(frameSize);
            }
        }
        // A single frame is built at once and its source data dropped; multi-frame sets keep their
        // data so showFrame can build frames later.
        if (frameCount == 1) {
            showFrame(0);
            release();
        }
    }

    final void showFrame( int index ) {
        if (index >= frameCount)
            return;
        // Frames are built once and cached; a second call for the same index only updates
        // currentFrame.
        if (frames[index] == null && index < frameCount)
            if (mode == 32) {
                if (frames[index] == null) {
                    int neededSize = width * height;
                    int[] neededArray = new int[neededSize];
                    int pixelCount = neededSize;
                    for (int i = 0; i < pixelCount; i++)
                        neededArray[i] = palettes[index][data[i] & 255];
                    frames[index] = Image.createRGBImage(neededArray, width, height, true);
                    System.gc();
                }
            } else {
                // The chosen frame's bytes are written into the shared buffer before decoding, so
                // showFrame has to be called before release on multi-frame sets.
                if (frameCount > 1)
                    for (int i = 0; i < frameSize; i++)
                        data[i + 33] = frameData[index][i];
                frames[index] = Image.createImage(data, 0, dataLength);
            }
        currentFrame = index;
    }

    final void release() {
        // After release, any frame not yet built can no longer be created.
        palettes = null;
        frameData = null;
        data = null;
        System.gc();
    }

    /**
     * Draws the whole current frame, as the font code does through a clip.
     */
    final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(frames[currentFrame], x, y, anchor);
    }

    /**
     * Draws one tile of the current frame. Tile coordinates and sizes come from a sheet as
     * unsigned bytes stored in signed ones, so they are masked back; flip bit 1 mirrors the tile
     * left to right, bit 2 top to bottom.
     */
    final void drawTile(Graphics g, int srcX, int srcY, int w, int h, int flip, int x, int y, int anchor) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if ((flip & 3) == 1)
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        else if ((flip & 3) == 2)
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        else if ((flip & 3) == 3)
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        g.drawRegion(frames[currentFrame], srcX & 255, srcY & 255, w & 255, h & 255, transform, x, y, anchor);
    }
}
