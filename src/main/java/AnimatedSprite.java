import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    public int x;
    public int y;
    public int sheetIndex; 
    public int animation = -1;
    public int step; 
    
    public AnimatedSprite() 
    {
    }
    
    public AnimatedSprite(int sheetIndex) 
    {
        this.sheetIndex = sheetIndex;
    }
    
    public final void draw(Graphics g) 
    {
        // Nothing is drawn until an animation is chosen, since animation starts at -1, or while the
        // sheet slot is missing.
        if (sheetIndex == -1 || MainCanvas.sprites == null || 
            MainCanvas.sprites[sheetIndex] == null || animation == -1) {
            return;
        }
        
        // Draw the current animation step of the assigned sprite sheet
        MainCanvas.sprites[sheetIndex].drawAnimation(g, animation, step, x, y, 0);
    }
    
    public final void setAnimation(short animation) 
    {
        // Re-selecting the current animation keeps its progress instead of restarting it.
        if (animation == this.animation) {
            return;
        }
        
        this.animation = animation;
        resetStep();
    }
    
    private void resetStep() 
    {
        step = 0;  // Reset to beginning of animation
    }
    
    public final void setPosition(int x, int y) 
    {
        this.x = x;
        this.y = y;
    }
}
