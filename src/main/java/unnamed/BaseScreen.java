package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that BaseCanvas drives: start loads it (at once, or in a thread of its own while the
 * canvas paints the transition with its progress), enter ticks it every frame, exit unloads it.
 * Keys, soft keys and messages reach the hooks below.
 */
public abstract class BaseScreen implements Runnable {
  public static final int ACTIVE = 0;
  public static final int RUNNING = 1;
  public static final int PAUSED = 2;
  public static final int REMOVED = 3;
  // waiting for the canvas loop to start it
  public static final int FINISHED = 4;
  public int state = FINISHED;
  public volatile int progress;
  public String screenName;
  public int layer;
  public boolean updatePending;
  public boolean needsReset;
  public boolean useTransformed = true;
  // the soft key labels, handed back with the soft key events
  public String leftCommand;
  public String rightCommand;
  public BaseScreen nextScreen;
  public BaseCanvas app;

  public BaseScreen(String name, String leftCommand, String rightCommand, BaseCanvas app) {
    this.screenName = name;
    this.leftCommand = leftCommand;
    this.rightCommand = rightCommand;
    this.app = app;
  }

  public final void start(boolean now) {
    this.state = PAUSED;
    if (now) {
      run();
    } else {
      new Thread(this).start();
    }
  }

  // loads the screen; past 100 the canvas moves it in
  public final void run() {
    load();
    this.progress = 101;
  }

  public final void enter() {
    update();
  }

  public final void exit() {
    unload();
  }

  // a screen with nothing to reset keeps this
  public void reset() {
  }

  public void pauseScreen() {
    this.state = PAUSED;
  }

  public void resumeScreen() {
    this.state = ACTIVE;
  }

  public final void setProgress(int progress) {
    this.progress = progress;
  }

  public final void showPrompt(String left, String right) {
    this.leftCommand = left;
    this.rightCommand = right;
  }

  public final void release(String[] strings) {
    for (int i = 0; strings != null && i < strings.length; i++) strings[i] = null;
  }

  public final void release(int[][] rows) {
    for (int i = 0; rows != null && i < rows.length; i++) rows[i] = null;
  }

  public final void release(byte[][] rows) {
    for (int i = 0; rows != null && i < rows.length; i++) rows[i] = null;
  }

  public abstract void load();

  public abstract void update();

  public abstract void paint(Graphics g);

  public abstract void onKeyPressed(int[] keys);

  public abstract void onKeyReleased(int[] keys);

  public abstract void onKeyHeld(int[] keys);

  public abstract void onKeyEvent(int key, String label);

  public abstract void onMessage(LineBuffer message);

  public abstract void unload();
}
