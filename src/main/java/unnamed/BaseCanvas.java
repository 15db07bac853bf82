package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.util.Vector;

import midlet.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A single loop thread drains input, messages and sprite lifecycle each frame. Other threads touch
 * the shared vectors and key buffers, so the loop copies them under the canvas lock before calling
 * into sprites.
 */
public abstract class BaseCanvas extends GAMECANVAS implements Runnable {
	public GameMidlet app;
	
	private int bgColor;

	/* Sprite Buffers */
	private Vector activeSprites;
	private Vector removedSprites;

	/* Element to draw over the screen between screen transitions */
	public BaseScreen transitionSprite;

	/* Using the screen flush method */
	private int[][] flushRegions;

	/**
	 * Each buffer holds at most bufferSize keys per frame. The cursor stops at the last slot, so
	 * extra events overwrite it: with 12 presses in one frame, slots 0 to 8 keep the first nine
	 * and slot 9 keeps the last.
	 */
	private int bufferSize = 10;
	private volatile int[] keyPressBuf = new int[bufferSize];	// Tracks the IDs of buffered key press events
	private volatile int[] keyHeldBuf = new int[bufferSize];	// Tracks all of the buttons held by the user
	private volatile int[] keyReleaseBuf = new int[bufferSize];
	private volatile int pressCount = 0;	// Cursor position for above, for buffering events
	private volatile int heldCount = 0;	// Cursor position for above, for buffering events
	private volatile int releaseCount = 0;	// Cursor position for above, for buffering events

	private Vector messageQueue;
	private Vector deferredMessages;

	private long frameDelay = 50;
	
	private boolean hidden = false;
	private int focusIndex = -1;
	
	private Vector stopTokens;
	/**
	 * The loop stops on a queued token equal to this value, and every token queued here carries
	 * it.
	 */
	private int stopToken = 1;
	
	private String[] texts;
	private int glyphCount;
	
	public volatile boolean transitionDone = false;

	/* Canvas Management */

	public BaseCanvas(int bgColor, GameMidlet app) {
		super(false);
		((FullCn)this).setFullScreenMode(true);
		
		activeSprites = new Vector();
		removedSprites = new Vector();
		messageQueue = new Vector();
		deferredMessages = new Vector();
		stopTokens = new Vector();
		
		this.app = app;
		this.bgColor = bgColor;
	}
	
	public final void startLoop() {
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public final synchronized void queueStop() {
		stopTokens.addElement(new Integer(stopToken));
	}
	
	public final synchronized void stop() {
		stopTokens.addElement(new Integer(stopToken));
		removeAllSprites();
	}
	
	public final void hideNotify() {
		// Held keys are cleared on both hide and show so no key stays down across the gap.
		hidden = true;
		clearHeld();
	}
	public final void showNotify() {
		if (!hidden) return;
		hidden = false;
		clearHeld();
	}
	
	public final synchronized void markForUpdate() {
		for (int i = 0; i < activeSprites.size(); i++) {
			if (((BaseScreen)activeSprites.elementAt(i)).state == BaseScreen.ACTIVE ||
					((BaseScreen)activeSprites.elementAt(i)).state == BaseScreen.RUNNING) {
				((BaseScreen)activeSprites.elementAt(i)).updatePending = true;
			}
		}
	}
	
	public final void updateSprites() {
		for (int i = 0; i < activeSprites.size(); i++) {
			if (((BaseScreen)activeSprites.elementAt(i)).updatePending) {
				((BaseScreen)activeSprites.elementAt(i)).update();
				((BaseScreen)activeSprites.elementAt(i)).updatePending = false;
			}
		}
	}

	public final synchronized void markAllDirty() {
		for (int i = 0; i < activeSprites.size(); i++) {
			// The focused sprite is left out so it keeps its state.
			if (i != focusIndex) {
				((BaseScreen)activeSprites.elementAt(i)).needsReset = true;
			}
		}
	}

	public final synchronized void addSprite(BaseScreen newSprite, boolean start) {
		// New sprites wait in removedSprites. The shown way into activeSprites is advanceSprites
		// moving transitionSprite once its progress passes 100.
		removedSprites.addElement(newSprite);
		
		if (start) {
			// Purge old sprites
			for (int i = 0; i < removedSprites.size(); i++) {
				if (((BaseScreen)removedSprites.elementAt(i)).state == BaseScreen.REMOVED) {
					((BaseScreen)removedSprites.elementAt(i)).exit();
					removedSprites.removeElementAt(i);
					i--;
				}
			}
			
			newSprite.start(start);
		}
	}

	// The screens on show are removed and the new one is added as the transition, which the loop
	// starts (or, with start, which starts at once) and moves in once its progress passes 100.
	public final synchronized void setScreen(BaseScreen screen, boolean start) {
		removeAllSprites();
		transitionSprite = screen;
		if (screen != null) addSprite(screen, start);
	}

	public final void setScreen(BaseScreen screen) {
		setScreen(screen, false);
	}

	public final synchronized void removeSprite(String name) {
		for (int i = 0; i < activeSprites.size(); i++) {
			if (((BaseScreen)activeSprites.elementAt(i)).screenName.equals(name)) {
				((BaseScreen)activeSprites.elementAt(i)).state = BaseScreen.REMOVED;
				removedSprites.addElement(activeSprites.elementAt(i));
				activeSprites.removeElementAt(i);

				// Update the position of the focused sprite
				if (i == focusIndex) {
					focusIndex = -1;
				} else if (focusIndex > i) {
					focusIndex--;
				}
				
				break;
			}
		}
		// Release keys so that all buttons are "up" on new forms:
		heldCount = 0;
		pressCount = 0;

	}
	
	public final void removeAllSprites() {
		while (activeSprites.size() > 0) {
			((BaseScreen)activeSprites.elementAt(0)).state = BaseScreen.REMOVED;
			removedSprites.addElement(activeSprites.elementAt(0));
			activeSprites.removeElementAt(0);
		}
		// Release keys so that all buttons are "up" on new forms:
		heldCount = 0;
		pressCount = 0;
	}

	public final BaseScreen findSprite(String name) {
		for (int i = 0; i < activeSprites.size(); i++) {
			if (((BaseScreen)activeSprites.elementAt(i)).screenName.equals(name)) {
				return (BaseScreen)activeSprites.elementAt(i);
			}
		}
		
		for (int i = 0; i < removedSprites.size(); i++) {
			if (((BaseScreen)removedSprites.elementAt(i)).screenName.equals(name)) {
				return (BaseScreen)removedSprites.elementAt(i);
			}
		}
		
		return null;
	}
	
	/**
	 * The size is fixed at 128 by 128 whatever the device, and paintSprites clears exactly this
	 * area.
	 */
	public final int getWidth() { return 128;}
	public final int getHeight() { return 128;}

	/* Messaging */

	public final synchronized void postMessage(LineBuffer msg) {
		// Under the lock, so the loop's copy and clear of the queue cannot drop it
		messageQueue.addElement(msg);
	}

	public abstract void handleMessage(LineBuffer msg);
	
	private void dispatchMessages(Vector messageList) {
		for (int i = 0; i < messageList.size(); i++) {
			LineBuffer msg = (LineBuffer)messageList.elementAt(i);
			// The first line names the target sprite and is removed before delivery. An empty name
			// or an unknown sprite goes to handleOrphan, while removed sprites can still be found
			// by name.
			String to = msg.getFirstLine();	// gets the name of the receiving sprite
			msg.removeFirstLine();	// removes the name of the receiving sprite
			if (to != null && to.length() > 0) {
				BaseScreen sprite;
				if ((sprite = findSprite(to)) != null) {
					sprite.onMessage(msg);
				} else {
					handleOrphan(msg);
				}
			} else {
				handleOrphan(msg);
			}
		}
	}
	
	public abstract void handleOrphan(LineBuffer msg);

	/* Event handling */
	
	public synchronized void KEYPRESSED(int keyCode) {
		// Add all events to the press buffer
		keyPressBuf[pressCount] = keyCode;
		if (pressCount < bufferSize - 1) {
			pressCount++;
		}
		
		// Add all events to the held buffer
		keyHeldBuf[heldCount] = keyCode;
		if (heldCount < bufferSize - 1) {
			heldCount++;
		}
	}
	
	public final synchronized void KEYRELEASED(int keyCode) {
		int i, k;
		
		// Add all events to the release buffer
		keyReleaseBuf[releaseCount] = keyCode;
		if (releaseCount < bufferSize - 1) {
			releaseCount++;
		}
		
		// If the event is in the held buffer, remove it
		for (i = 0; i < heldCount; i++) {
			if (keyHeldBuf[i] == keyCode) {
				// Remove
				keyHeldBuf[i] = 0;
				// Pull back
				for (k = i; k < heldCount - 1; k++) {
					keyHeldBuf[k] = keyHeldBuf[k + 1];
				}
				keyHeldBuf[heldCount - 1] = 0;
				heldCount--;
				
				break;
			}
		}
	}
	
	private int[] mapKeys(int[] original, int count) {
		int i;
		int[] mappedKeys = new int[count];
		System.arraycopy(original, 0, mappedKeys, 0, count);
		
		// Keycode mapping
		for (i = 0; i < count; i++) {
			// Switching on original maps each slot once; codes not listed pass through unchanged.
			switch (original[i]) {
				case 56: mappedKeys[i] = -6; break; // down arrow : 8
				case 50: mappedKeys[i] = -1; break; // up arrow : 2
				case 52: mappedKeys[i] = -2; break; // left arrow : 4
				case 54: mappedKeys[i] = -5; break; // right arrow : 6
				case 53: mappedKeys[i] = -20; break; // Fire button : 5
			}
		}
		
		return mappedKeys;
	}
	
	private final void clearHeld() {
		heldCount = 0;
		for (int i = 0; i < keyHeldBuf.length; i++) keyHeldBuf[i] = 0;
	}
	
	private void routeKeys(Vector sprites, int[] keysPressed, int countPressed, int[] keysHeld, int countHeld) {
		int i, count;
		int[] mappedKeysPressed = null, mappedKeysHeld = null, tempBuffer = new int[countPressed];

		// Remove non-key events from key buffers
		count = 0;
		for (i = 0; i < countPressed; i++) {
			// -21 and -22 are left for routeCommands, and 0 marks an empty slot.
			if (keysPressed[i] != -21 && keysPressed[i] != -22 && keysPressed[i] != 0) {
				tempBuffer[count] = keysPressed[i];
				count++;
			}
		}
		
		if (count > 0) {
			// Maps countPressed slots of the compacted buffer, so slots past count stay 0. For
			// example, presses 50, -21, 52 give {-1, -2, 0}.
			mappedKeysPressed = mapKeys(tempBuffer, countPressed);
		}
		if (countHeld > 0) {
			mappedKeysHeld = mapKeys(keysHeld, countHeld);
		}
		
		// Do some initial processing
		for (i = 0; i < sprites.size(); i++) {
			if (((BaseScreen)sprites.elementAt(i)).state == BaseScreen.ACTIVE || ((BaseScreen)sprites.elementAt(i)).state == BaseScreen.RUNNING) {
				// Listen to the incoming stream and fire appropriate events
				
				if (count > 0) {
					// Check for key presses
					if (((BaseScreen)sprites.elementAt(i)).useTransformed) {
						// Send mapped keystrokes
						((BaseScreen)sprites.elementAt(i)).onKeyPressed(mappedKeysPressed);
					} else {
						// Send original keystrokes
						((BaseScreen)sprites.elementAt(i)).onKeyPressed(tempBuffer);
					}
				}
				if (countHeld > 0) {
					// Check for held keys
					if (((BaseScreen)sprites.elementAt(i)).useTransformed) {
						((BaseScreen)sprites.elementAt(i)).onKeyHeld(mappedKeysHeld);
					} else {
						((BaseScreen)sprites.elementAt(i)).onKeyHeld(keysHeld);
					}
				}
			}
		}
	}
	
	private void routeReleasedKeys(Vector sprites, int[] keysReleased, int countReleased) {
		int i;
		int[] mappedKeysReleased = null;
		
		if (countReleased > 0) mappedKeysReleased = mapKeys(keysReleased, countReleased);
		// Do some initial processing
		for (i = 0; i < sprites.size(); i++) {
			if (((BaseScreen)sprites.elementAt(i)).state == BaseScreen.ACTIVE || ((BaseScreen)sprites.elementAt(i)).state == BaseScreen.RUNNING) {
				if (countReleased > 0) {
					// Check for key releases
					if (((BaseScreen)sprites.elementAt(i)).useTransformed) {
						((BaseScreen)sprites.elementAt(i)).onKeyReleased(mappedKeysReleased);
					} else {
						((BaseScreen)sprites.elementAt(i)).onKeyReleased(keysReleased);
					}
				}
			}
		}
	}
	
	private void routeCommands(Vector sprites, int[] keys, int count) {
		int i, k;
		
		for (i = 0; i < sprites.size(); i++) {
			if (((BaseScreen)sprites.elementAt(i)).state == BaseScreen.ACTIVE || ((BaseScreen)sprites.elementAt(i)).state == BaseScreen.RUNNING) {
				for (k = 0; k < count; k++) {
					// Commands carry the sprite's own pressedKeys or heldKeys, not this frame's
					// buffer.
					if (keys[k] == -21) {
						((BaseScreen)sprites.elementAt(i)).onKeyEvent(keys[k], ((BaseScreen)sprites.elementAt(i)).leftCommand);
					} else if (keys[k] == -22) {
						((BaseScreen)sprites.elementAt(i)).onKeyEvent(keys[k], ((BaseScreen)sprites.elementAt(i)).rightCommand);
					}
				}
			}
		}
	}
	
	private void advanceSprites(Vector sprites) {
		int i;
		
		for (i = 0; i < sprites.size(); i++) {
			if (((BaseScreen)sprites.elementAt(i)).state != BaseScreen.PAUSED) {
				// The state is set to ACTIVE before enter, and paintSprites later moves it to
				// RUNNING, so both states count as live.
				if (((BaseScreen)sprites.elementAt(i)).state == BaseScreen.ACTIVE || ((BaseScreen)sprites.elementAt(i)).state == BaseScreen.RUNNING) {
					// Advance one frame on all elements
					((BaseScreen)sprites.elementAt(i)).state = BaseScreen.ACTIVE;
					((BaseScreen)sprites.elementAt(i)).enter();
				}
			}
		}
		
		if (transitionSprite != null) {
			// At exactly 100, paintSprites sets transitionDone. Past 100, the transition sprite
			// becomes active and the flag resets.
			if (transitionSprite.progress > 100) {
				synchronized(this) {
					transitionDone = false;
				}
				transitionSprite.state = BaseScreen.ACTIVE;
				activeSprites.addElement(transitionSprite);
				removedSprites.removeElement(transitionSprite);
				
				transitionSprite = null;
			}
		}
	}
	
	public abstract void paintTransition(Graphics g, int progress);
	
	public final void paintSprites(Graphics g, Vector sprites) {
		g.setColor(bgColor);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		int i, layer;

		// Layers 0 to 2 are painted in order, each over the last. A sprite with any other layer is
		// never painted.
		for (layer = 0; layer < 3; layer++) {
			for (i = 0; i < sprites.size(); i++) {
				if (((BaseScreen)sprites.elementAt(i)).state == BaseScreen.RUNNING ||
						((BaseScreen)sprites.elementAt(i)).state == BaseScreen.ACTIVE || ((BaseScreen)sprites.elementAt(i)).state == BaseScreen.PAUSED) {
					if (((BaseScreen)sprites.elementAt(i)).layer == layer) {
						((BaseScreen)sprites.elementAt(i)).paint(g);
						if (((BaseScreen)sprites.elementAt(i)).state != BaseScreen.PAUSED) ((BaseScreen)sprites.elementAt(i)).state = BaseScreen.RUNNING;
					}
				}
			}
		}
			
		// Add transitions
		if (transitionSprite != null) {
			if (transitionSprite.progress == 100) {
				synchronized(this) {
					transitionDone = true;
				}
			}
			
			paintTransition(g, transitionSprite.progress);
			return;
		} else {
			// With no transition and no active sprites, the transition is still drawn at progress
			// 0 over the background.
			if (activeSprites.size() == 0) {
				paintTransition(g, 0);
			}
		}
	}
	
	public final void run() {
		int i;
		
		Vector tempRemoved;
		Vector tempFinished;

		Vector tempActive;
		int[] tempPressBuf = new int[bufferSize];
		int[] tempReleaseBuf = new int[bufferSize];
		int[] tempHeldBuf = new int[bufferSize];
		int tempPressCount, tempHeldCount, tempReleaseCount;
		Integer[] tempStops;
		
		Vector tempMessages;
		Vector tempDeferreds;

		long startTime = 0, frameTime = 0;
		
		try {
			while (true) {
				startTime = System.currentTimeMillis();

				synchronized(this) {
					// The tokens are copied and cleared under the lock so one queued by another
					// thread is not lost between the copy and the clear.
					tempStops = new Integer[stopTokens.size()];
					stopTokens.copyInto(tempStops);
					stopTokens.removeAllElements();
				}
				// Leave the loop once a stop signal has been queued
				for (i = 0; i < tempStops.length; i++) {
					if (tempStops[i].intValue() == stopToken) {
						return;
					}
				}
				
				tempRemoved = new Vector();
				tempFinished = new Vector();

				synchronized (this) {
					// ===== Handle sprites =====
					// Collect removed and finished sprites
					for (i = 0; i < removedSprites.size(); i++) {
						// Removing shifts later entries down, hence i--. FINISHED sprites stay
						// listed and are restarted every frame.
						if (((BaseScreen)removedSprites.elementAt(i)).state == BaseScreen.REMOVED) {
							tempRemoved.addElement(removedSprites.elementAt(i));
							removedSprites.removeElementAt(i);
							i--;
						} else if (((BaseScreen)removedSprites.elementAt(i)).state == BaseScreen.FINISHED) {
							tempFinished.addElement(removedSprites.elementAt(i));
						}
					}
										
					// Apply pending updates and resets
					for (i = 0; i < activeSprites.size(); i++) {
						if (((BaseScreen)activeSprites.elementAt(i)).updatePending) {
							((BaseScreen)activeSprites.elementAt(i)).update();
							((BaseScreen)activeSprites.elementAt(i)).updatePending = false;
						}
						
						if (((BaseScreen)activeSprites.elementAt(i)).needsReset) {
							((BaseScreen)activeSprites.elementAt(i)).reset();
							((BaseScreen)activeSprites.elementAt(i)).state = BaseScreen.ACTIVE;
							((BaseScreen)activeSprites.elementAt(i)).needsReset = false;
						}
					}
				}
				
				// Purge sprites
				for (i = tempRemoved.size() - 1; i >= 0; i--) {
					((BaseScreen)tempRemoved.elementAt(i)).exit();
				}
				
				tempRemoved.removeAllElements();
				
				// Start finished
				for (i = 0; i < tempFinished.size(); i++) {
					((BaseScreen)tempFinished.elementAt(i)).start(false);
				}
				
				tempFinished.removeAllElements();

				// ===== Update sprites =====

				// Replenish the key buffer from the long-term buffer
				tempPressCount = 0;
				
				// Clearing the frame copies keeps last frame's keys out of slots past this frame's
				// count.
				for (i = 0; i < bufferSize; i++) {	// Flush all
					tempPressBuf[i] = 0;
					tempHeldBuf[i] = 0;
					tempReleaseBuf[i] = 0;
				}
				
				synchronized(this) {
					// Replenish buffers with known participants
					tempActive = new Vector();
					for (i = 0; i < activeSprites.size(); i++) {
						tempActive.addElement(activeSprites.elementAt(i));
					}
					// Held keys are copied but not cleared, so a held key is reported every frame
					// until it is released. The press and release buffers are drained.
					tempPressCount = pressCount;
					tempHeldCount = heldCount;
					tempReleaseCount = releaseCount;
					System.arraycopy(keyPressBuf, 0, tempPressBuf, 0, tempPressBuf.length);
					System.arraycopy(keyReleaseBuf, 0, tempReleaseBuf, 0, tempReleaseBuf.length);
					System.arraycopy(keyHeldBuf, 0, tempHeldBuf, 0, tempHeldBuf.length);
					
					for (i = 0; i < bufferSize; i++) {	// Flush all
						keyPressBuf[i] = 0;
						keyReleaseBuf[i] = 0;
					}
					pressCount = 0;
					releaseCount = 0;
				}
				
				// Fire either key or command events from the "pressed" buffer
				if (tempPressCount > 0 || tempHeldCount > 0) {
					routeKeys(tempActive, tempPressBuf, tempPressCount, tempHeldBuf, tempHeldCount);
					routeCommands(tempActive, tempPressBuf, tempPressCount);
				}
				// Fire key release events from the "released" buffer
				if (tempReleaseCount > 0) {
					routeReleasedKeys(tempActive, tempReleaseBuf, tempReleaseCount);
				}
			
				
				// Pump Messages
				tempMessages = new Vector();
				tempDeferreds = new Vector();
				
				synchronized(this) {
					// Transfer all to temporary buffer
					for (i = 0; i < messageQueue.size(); i++) {
						tempMessages.addElement(messageQueue.elementAt(i));
					}
					for (i = 0; i < deferredMessages.size(); i++) {
						tempDeferreds.addElement(deferredMessages.elementAt(i));
					}
					messageQueue.removeAllElements();
					deferredMessages.removeAllElements();
				}
				
				// Deferred messages go out before the newly posted ones.
				dispatchMessages(tempDeferreds);
				dispatchMessages(tempMessages);

				tempMessages.removeAllElements();
				tempDeferreds.removeAllElements();
				
				advanceSprites(tempActive);
				
				if (flushRegions != null) {
					Graphics buffer = super.getGraphics();
					paintSprites(buffer, tempActive);
					for (i = 0; i < flushRegions.length; i++) {
						// Each row of flushRegions is x, y, width, height, and only those areas
						// are pushed to the screen.
						flushGraphics(flushRegions[i][0], flushRegions[i][1], flushRegions[i][2], flushRegions[i][3]);
					}
				} else {
					Graphics screen = super.getGraphics();
					paintSprites(screen, tempActive);
					((FullCn)this).repaint();
				}

				tempActive.removeAllElements();
				
				frameTime = System.currentTimeMillis();
				
				try {
					// Paces frames to frameDelay. At 50 ms, a frame that took 30 ms sleeps 20,
					// giving about 20 frames a second; slower frames only yield.
					if (frameTime - startTime < frameDelay) {
						Thread.sleep(frameDelay - (frameTime - startTime));
					} else {
						Thread.yield();
					}
				} catch (InterruptedException ie) {}
				
				frameTime = System.currentTimeMillis();
			}
		} catch (Throwable t) {
			System.out.println(t);
			t.printStackTrace();
		}
	}
	
	public final void setTexts(String[] texts, int glyphCount) {
		this.texts = texts;
		this.glyphCount = glyphCount;
	}
	
	// Replaces each string in texts with its substitute character
	public final String formatText(String input) {
		int i;
		String text = input;
		for (i = 0; i < texts.length; i++) {
			// Each texts[i] becomes one character with code glyphCount - texts.length + i + 33.
			// With glyphCount 100 and three texts, they become 130, 131 and 132.
			text = replaceAll(text, texts[i], String.valueOf((char)(glyphCount - texts.length + i + 32 + 1)));
		}

		// Turns escaped newline sequences into a space followed by a newline
		return replaceAll(text, "\\n", " \n").trim();
	}
	
	public final String replaceAll(String input, String pattern, String replaceBy) {
		String result = input;
		int i = 0;

		// Caps the work at input.length() replacements, because each search restarts at the
		// beginning. That cap stops a replaceBy containing the pattern from looping forever. An
		// empty pattern inserts replaceBy at the front once per input character.
		for (i = 0; i < input.length(); i++) {
			int j = result.indexOf(pattern);
			if (j < 0) break;
			result = new StringBuffer().append(result.substring(0, j)).append(replaceBy).append(result.substring(j + pattern.length(), result.length())).toString();
		}

		return result;
	}
}
