/*
 * Stores where to draw and which cell and frame of a GameCanvas sprite set to use, and skips
 * drawing when the index, set or cell is unset.
 */
import javax.microedition.lcdui.Graphics;

/* Sprite.java */
final class Sprite {
  int x, y, spriteIndex;
  
  int cellId = -1;
  int animFrame;

  Sprite () {}

  Sprite(int index) { spriteIndex = index; }

  final void draw(Graphics g) {
     if (spriteIndex == -1) return;
     if (GameCanvas.spriteSets == null || GameCanvas.spriteSets[spriteIndex] == null) return;
     if (cellId == -1)  return;
     GameCanvas.spriteSets[spriteIndex].drawCell(g, cellId, animFrame, x, y, 0);
  }

  final void setCellId(short id) {
     // An unchanged id keeps the running frame, and only a new id resets it to 0.
     if (id == cellId) return;
     cellId = id;
     resetAnim();
  }

  private void resetAnim() { animFrame = 0; }
  
  final void setPosition(int x, int y) { this.x = x; this.y = y; }
}
