package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, frames across and channels down, drawn at its position.
 * Nothing is drawn wholly outside the bounds given to setBounds.
 */
public final class Sprite {
  private static int boundsWidth = 128;
  private static int boundsHeight = 128;
  private Image image;
  private int columns;
  private int frame;
  public int x;
  public int y;
  public int width;
  public int height;

  public static final void setBounds(int width, int height) {
    boundsWidth = width;
    boundsHeight = height;
  }

  public static final Sprite fromBytes(byte[] data) {
    return fromBytes(data, 1, 1);
  }

  public static final Sprite fromBytes(byte[] data, int frames, int channels) {
    Sprite sprite = new Sprite();
    sprite.image = Image.createImage(data, 0, data.length);
    sprite.columns = frames;
    sprite.width = sprite.image.getWidth() / frames;
    sprite.height = sprite.image.getHeight() / channels;
    return sprite;
  }

  public final void setFrame(int frame) {
    this.frame = frame;
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void paint(Graphics g) {
    drawRegion(g, this.frame % this.columns * this.width, this.frame / this.columns * this.height, this.width, this.height);
  }

  // draws the part of the image at sx, sy of size w by h at the sprite's position
  public final void drawRegion(Graphics g, int sx, int sy, int w, int h) {
    if (this.x >= boundsWidth || this.y >= boundsHeight || this.x + w <= 0 || this.y + h <= 0) return;
    g.drawRegion(this.image, sx, sy, w, h, 0, this.x, this.y, Graphics.TOP | Graphics.LEFT);
  }

  public final void release() {
    this.image = null;
  }
}
