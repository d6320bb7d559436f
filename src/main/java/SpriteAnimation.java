/*
 * Tracks playback of one sequence from a sprite sheet in Engine.sprites and draws its current
 * frame at a stored offset. setFrame picks the sequence and rewinds it. advance is called once per
 * tick to step through frames using per-entry durations. draw looks up the entry at
 * sequenceStart[frameId] + frameIndex to get the sheet's frame, position and flags. Both draw and
 * advance do nothing until setFrame has chosen a sequence, since frameId starts at -1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation state tracker.
 * Manages a sequence animation with frame timing and playback control.
 */
final class SpriteAnimation
{
	private int offsetX;
	private int offsetY;
	private int sequenceId;  // Sprite sheet index
	private int frameId = -1;  // Current sequence within the sheet (-1 = none)
	private int frameIndex;  // Frame offset in the sequence
	private int frameTick;  // Tick within current frame
	private int stepCount;  // Animation ticks elapsed in the current cycle
	
	SpriteAnimation()
	{
		this.sequenceId = 80;
	}
	
	final void draw(Graphics g)
	{
		// Validate state before drawing
		if(this.sequenceId == -1 || Engine.sprites == null || Engine.sprites[this.sequenceId] == null || this.frameId == -1) return;
		SpriteSheet animSeq = Engine.sprites[this.sequenceId];
		
		int frameIndex = this.frameIndex;
		if(frameIndex >= 0)
		{
			// Entries for all sequences sit in flat parallel arrays, so a sequence starting at
			// entry 10 that is on frameIndex 2 reads entry 12.
			int entry = animSeq.sequenceStart[this.frameId] + frameIndex;

			animSeq.drawFrame(
					g,
					animSeq.entryFrame[entry],
					this.offsetX + animSeq.entryX[entry],
					this.offsetY + animSeq.entryY[entry],
					0 ^ animSeq.entryFlags[entry]);
		}
	}
	
	final void setFrame(short frameId)
	{
		// Selecting the sequence that is already playing returns early, so it keeps its position
		// instead of restarting.
		if(frameId == this.frameId) return;
		this.frameId = frameId;
		this.frameIndex = this.frameTick = this.stepCount = 0;
	}
	
	final void advance()
	{
		// Validate state before advancing
		if(this.sequenceId == -1 || Engine.sprites == null || Engine.sprites[this.sequenceId] == null || this.frameId == -1) return;
		
		// Get frame duration and process
		int currentFrameDuration = Engine.sprites[this.sequenceId].entryDuration[Engine.sprites[this.sequenceId].sequenceStart[this.frameId] + this.frameIndex] & 0xff;
		if(currentFrameDuration == 0)  // Zero duration holds the current frame
		{
			this.stepCount = 0;
			return;
		}
		
		++this.stepCount;
		++this.frameTick;
		
		// Check if frame duration elapsed
		if(this.frameTick >= currentFrameDuration)
		{
			this.frameTick = 0;
			// With a duration of 3, the frame moves on after the third call. Stepping past the
			// last entry wraps the sequence back to frame 0.
			++this.frameIndex;
			
			// Check if sequence complete
			if(this.frameIndex >= Engine.sprites[this.sequenceId].sequenceLength[this.frameId])
			{
				this.stepCount = 0;
				this.frameIndex = 0;
				this.frameTick = 0;
			}
		}
	}
	
	final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
	}
}
