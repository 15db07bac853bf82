package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text in a bitmap font cut from an image by a glyph table, or in a system font while no
 * image is loaded. Glyph row i holds x, y and width of character 33 + i in the image.
 */
public final class FontSet {
  private int lineGap;
  private Font font;
  private int[] palette;
  private int color;
  private int anchor = Graphics.BASELINE | Graphics.LEFT;
  private Image image;
  private int[][] glyphs;
  private int glyphHeight;
  private int spacing;

  // lineGap pixels are added below every line
  public static final FontSet create(int lineGap) {
    FontSet set = new FontSet();
    set.lineGap = lineGap;
    return set;
  }

  public final void setFont(Font font, int[] palette) {
    this.font = font;
    this.palette = palette;
  }

  // With replace, the bitmap font built from image (or from data when image is null) replaces the system font.
  public final void load(Image image, boolean replace, byte[] data, int[][] glyphs, int glyphHeight, int spacing) {
    if (!replace) return;
    this.image = image != null ? image : Image.createImage(data, 0, data.length);
    this.glyphs = glyphs;
    this.glyphHeight = glyphHeight;
    this.spacing = spacing;
  }

  // 1 places text by its top edge, 0 by its baseline
  public final void setAlignment(int alignment) {
    this.anchor = (alignment == 1 ? Graphics.TOP : Graphics.BASELINE) | Graphics.LEFT;
  }

  public final void setColor(int color) {
    this.color = color;
  }

  // style 0 and 1 pick the palette's plain and highlighted colours
  public final void setStyle(int style) {
    this.color = this.palette[style];
  }

  public final int getHeight() {
    return (this.image != null ? this.glyphHeight : this.font.getHeight()) + this.lineGap;
  }

  public final int stringWidth(String text) {
    if (this.image == null) return this.font.stringWidth(text);
    int width = 0;
    for (int i = 0; i < text.length(); i++) width += glyphWidth(text.charAt(i)) + this.spacing;
    return width;
  }

  private int glyphWidth(char c) {
    return c > 32 && c - 33 < this.glyphs.length ? this.glyphs[c - 33][2] : this.glyphHeight / 3;
  }

  public final void drawString(Graphics g, String text, int x, int y) {
    if (this.image == null) {
      g.setFont(this.font);
      g.setColor(this.color);
      g.drawString(text, x, y, this.anchor);
      return;
    }
    int top = this.anchor == (Graphics.TOP | Graphics.LEFT) ? y : y - this.glyphHeight;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c > 32 && c - 33 < this.glyphs.length) {
        int[] glyph = this.glyphs[c - 33];
        g.drawRegion(this.image, glyph[0], glyph[1], glyph[2], this.glyphHeight, 0, x, top, Graphics.TOP | Graphics.LEFT);
      }
      x += glyphWidth(c) + this.spacing;
    }
  }

  // splits text into lines no wider than width, at spaces and line breaks
  public final String[] wrapText(String text, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : '\n';
      if (c != ' ' && c != '\n') continue;
      String word = text.substring(start, i);
      start = i + 1;
      if (word.length() > 0) {
        if (line.length() > 0 && stringWidth(line + " " + word) > width) {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        if (line.length() > 0) line.append(' ');
        line.append(word);
      }
      if (c == '\n' && (line.length() > 0 || i < text.length())) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
