package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: builds the game canvas with itself, shows it and starts the canvas loop.
 */
public final class GameMidlet extends MIDlet {
  private GameScreen canvas;

  protected final void startApp() {
    if (this.canvas == null) {
      this.canvas = new GameScreen(0, this);
      this.canvas.startLoop();
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
    if (this.canvas != null) this.canvas.stop();
  }

  public final void exitApp() {
    destroyApp(true);
    notifyDestroyed();
  }
}
