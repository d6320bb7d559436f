import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    public int x;
    public int y;
    public int imageIndex; 
    public int frame = -1;
    public int frameTime; 
    
    public AnimatedSprite() 
    {
    }
    
    public AnimatedSprite(int imageIndex) 
    {
        this.imageIndex = imageIndex;
    }
    
    public final void draw(Graphics g) 
    {
        // Nothing is drawn until an animation is chosen, since frame starts at -1, or while the
        // sheet slot is missing; frame is passed on as the animation index.
        if (imageIndex == -1 || MainCanvas.sprites == null || 
            MainCanvas.sprites[imageIndex] == null || frame == -1) {
            return;
        }
        
        // Draw the current animation step of the assigned sprite sheet
        MainCanvas.sprites[imageIndex].drawAnimation(g, frame, frameTime, x, y, 0);
    }
    
    public final void setFrame(short frame) 
    {
        // Re-selecting the current animation keeps its progress instead of restarting it.
        if (frame == this.frame) {
            return;
        }
        
        this.frame = frame;
        resetFrameTime();
    }
    
    private void resetFrameTime() 
    {
        frameTime = 0;  // Reset to beginning of animation
    }
    
    public final void setPosition(int x, int y) 
    {
        this.x = x;
        this.y = y;
    }
}
