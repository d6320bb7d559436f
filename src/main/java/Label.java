/*
 * Draws one frame of a sprite sheet at a set position; paint does nothing until a frame is chosen,
 * while the sheet index is -1, or while the sheet table or that sheet is absent.
 */
import javax.microedition.lcdui.Graphics;

final class Label
{
	private int x;
	private int y;
	private int sheetIndex = 80;
	private int frameIndex = -1;
	
Label()
{ 
}

final void paint(Graphics g)
{	
	if ((sheetIndex == -1) || (DataReader.sprites == null) || (DataReader.sprites[sheetIndex] == null) || (frameIndex == -1))
		return;
		
	SpriteSheet sheet = DataReader.sprites[sheetIndex];
	int frame = frameIndex;
	int x = this.x;
	int y = this.y;
	
	// Only the first entry of the frame's sequence is drawn, moved by its own offset.
	short start = sheet.sequenceStart[frame];
	
	sheet.draw( g,
				sheet.entryFrame[start],
				x + sheet.frameOffsetX[start], 
				y + sheet.frameOffsetY[start],
				0 ^ sheet.frameFlags[start]);
}

final void setFrame( short frame )
{
	if ( frame == frameIndex )
		return;

	frameIndex = frame;
}

final void setPosition( int x, int y )
{
	this.x = x;
	this.y = y;
}
}
