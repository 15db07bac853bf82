/*
 * Runs the game's front-end screens as one state machine whose states are short strings, from the
 * timed intro animation through the sound prompt and splash to the main menu and its help, about,
 * settings, records and new-game pages. load fetches texts and layout, then enterState sets up the
 * shared optionBar and the soft-key prompts for the current state. Key handlers post a LineBuffer
 * to app that carries the next state's name and screenName. onMessage reads a state name and
 * switches through setState, which always runs leaveState before enterState. update drives the
 * intro clock and map scrolling, paint draws whichever state is current, and unload releases
 * everything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	
	/**
	 * Each state is a short string compared with equals almost everywhere; the main menu state is
	 * the literal "a", written inline rather than held in a field.
	 */
	private String stateSplash = "c";
	private String stateAbout = "d";
	private String stateHelpTopics = "e";
	private String stateHelpPageOne = "f";
	private String stateHelpPageTwo = "g";
	private String stateHelpPageThree = "h";
	private String stateSettings = "i";
	private String stateRecords = "j";
	private String stateRecordLevels = "k";
	private String stateNewGameWarning = "l";
	
	private String stateSoundPrompt = "n";
	private String stateIntro = "o";
	private String stateNewGame = "p";
	
	/**
	 * Lines of text C0 wrapped to buttonSize[2], drawn in stateSoundPrompt; only built on entering
	 * stateIntro and released on leaving stateSoundPrompt.
	 */
	private String[] menuItems;
	private String versionLine;
	private String[] helpTopics = new String[3];
	private String[] helpPages = new String[helpTopics.length];
	private String newGameWarning;
	private String[] optionNames;
	private String[] choiceLabels;
	private String titleText;
	private String[] choiceTexts;
	private String[] headerTexts;
	private String[] entryTexts;
	private String[] buttonTexts;
	/**
	 * Maps the menu cursor to a buttonTexts index in paint: with sideFlag 0 and cursorPos 0 the
	 * index is cursorOrder[1] = 3, so buttonTexts[3] is shown.
	 */
	private byte[] cursorOrder = { 5, 3, 2, 6, 0, 1, 4 };
	/**
	 * One row per sideFlag, each entry an action code for the switch in onKeyPressed; row 0 has 6
	 * entries and no code 0, row 1 has 7.
	 */
	private byte[][] cursorPaths = { { 1, 6, 2, 3, 4, 5 }, { 0, 1, 6, 2, 3, 4, 5 } };
	private String currentState;
	/**
	 * Index 0 is the default start state, index 1 the state posted when the intro ends, and the
	 * last index (stateSplash) is the one unload tests to free the intro sprites.
	 */
	private String[] stateNames = { stateIntro, stateSoundPrompt, stateSplash };
	/**
	 * Each entry is one settings row: kind 0 flips sound, kind 1 flips vibration, and the kind
	 * also picks the choiceTexts pair that paint shows.
	 */
	private byte[] toggleKinds = { 0, 1 };
	private byte sideFlag;
	private int cursorPos;
	private byte toggleCursor;
	private PagedList optionBar;
	private Sprite sprite;
	/**
	 * Used as x, y, width, height for the warning and records boxes; optionDims is placed just
	 * right of it.
	 */
	private int[] menuDims = { 8, 37, 109, 60 };
	private int[] screenOffsets = { 2, 5 };
	private int[] bandHeights = { 20, 30 };
	private int buttonY = 22;
	private int[] arrowSize = { 10, 10 };
	private int introStart = 0;
	private Sprite logo = null;
	private Sprite pieceSprite = null;
	/**
	 * With introStart 0 this is {5, 30, 35, 40} and fadeTimes is {44, 47, 53, 80, 86, 90}; paint
	 * compares both against tickCount / 2, so each step lasts twice as many ticks.
	 */
	private int[] fadeStart = { introStart + 5, introStart + 30, introStart + 35, introStart + 40 };
	private int[] fadeTimes = { fadeStart[fadeStart.length - 1] + 4, fadeStart[fadeStart.length - 1] + 7,
			fadeStart[fadeStart.length - 1] + 13, fadeStart[fadeStart.length - 1] + 40, fadeStart[fadeStart.length - 1] + 46,
			fadeStart[fadeStart.length - 1] + 50 };
	/**
	 * Row indices into frames drawn each intro paint; paint changes entries 1 and 2 as the intro
	 * runs.
	 */
	private int[] bouncers = { 0, 0, 0 };
	private byte[][] frames;
	/**
	 * Wraps at 1000, so tickCount / 2 reaches 499 at most, well past the last intro step at 90.
	 */
	private int tickCount;
	private int[] optionDims;
	private FontSet textRenderer;
	private boolean readyFlag;
	/**
	 * Counts paints in stateSplash; the title is drawn while blinkTick % 10 < 5, so it shows for 5
	 * paints and hides for 5.
	 */
	private int blinkTick;
	/**
	 * Row chosen in stateRecords; stateRecordLevels uses it to index counts and sends it in its
	 * message.
	 */
	private int selectedIndex;
	/**
	 * Entry counts per records row from parseRecords; a count n builds n labels from
	 * entryTexts[0..n-1], so it must not exceed entryTexts.length (10).
	 */
	private int[] counts;
	private int[] dims1;
	private int[] dims2;

	/**
	 * app must be a GameScreen, since the constructor and most methods cast it.
	 */
	public MenuScreen(BaseCanvas app, String initialState) {
		super(GameScreen.keyContinue, null, null, app);
		// A null start state begins with stateIntro.
		if (initialState == null) {
			initialState = stateNames[0];
		}
		currentState = initialState;
		// sideFlag is 0 for a new player, which selects the shorter first row of cursorPaths.
		sideFlag = ((GameScreen) app).newPlayer ? (byte) 0 : (byte) 1;
		optionBar = ((GameScreen) app).popups;
		textRenderer = ((GameScreen) app).fontSet;
	}

	public final void load() {
		dims1 = new int[4];
		// dims1 and dims2 are copies of the static GameScreen.buttonSize and panelRect arrays, so
		// the writes below leave those statics to their other users.
		System.arraycopy(GameScreen.buttonSize, 0, dims1, 0, 4);
		dims2 = new int[4];
		System.arraycopy(GameScreen.panelRect, 0, dims2, 0, 4);
		// The content top must clear the PagedList header plus one text line: with dimensions[1]
		// 10 and font height 12 the minimum is 27, so a buttonSize[1] of 20 gives dims1[1] = 27,
		// and the branch below shrinks the height by 7 to keep the bottom edge.
		dims1[1] = Math.max(5 + PagedList.dimensions[1] + textRenderer.getHeight(), GameScreen.buttonSize[1]);
		if (dims1[1] != GameScreen.buttonSize[1]) {
			dims1[3] = GameScreen.buttonSize[3] - (5 + PagedList.dimensions[1] + textRenderer.getHeight() - GameScreen.buttonSize[1]);
			dims2[1] = dims1[1];
			dims2[3] = dims1[3];
		}
		// A start in stateIntro skips this text loading, and enterState loads the intro assets
		// instead.
		if (!currentState.equals(stateNames[0])) {
			// Texts are only loaded for a start in state "a"; versionLine, helpTopics, helpPages,
			// choiceLabels, choiceTexts, headerTexts, entryTexts, buttonTexts and counts are
			// assigned nowhere else, so every text state needs this load to have run.
			if (currentState.equals("a")) {
				setProgress(10);
				sprite = ((GameScreen) app).loadSpriteSimple("b");
				((GameScreen) app).startLevel();
				setProgress(25);
				setProgress(40);
				newGameWarning = ((GameScreen) app).getText("C1");
				setProgress(45);
				// Keys Y0 to Y2 give the three topic titles and Y3 to Y5 the matching page bodies.
				for (int i = 0; i < 3; i++) {
					helpTopics[i] = ((GameScreen) app).getText("Y" + i);
					helpPages[i] = ((GameScreen) app).getText("Y" + (i + 3));
				}
				setProgress(50);
				// The about line is text C2 followed by a space and the MIDlet-Version application
				// property.
				String str2 = " " + app.app.getAppProperty("MIDlet-Version");
				versionLine = ((GameScreen) app).getText("C2") + str2;
				setProgress(55);
				choiceLabels = new String[3];
				for (int i = 0; i < choiceLabels.length; i++) {
					choiceLabels[i] = ((GameScreen) app).getText("C" + (5 + i));
				}
				setProgress(65);
				choiceTexts = new String[4];
				for (int i = 0; i < choiceTexts.length; i++) {
					choiceTexts[i] = ((GameScreen) app).getText("C" + (9 + i));
				}
				setProgress(75);
				headerTexts = new String[2];
				for (int i = 0; i < headerTexts.length; i++) {
					headerTexts[i] = ((GameScreen) app).getText("C" + (14 + i));
				}
				entryTexts = new String[10];
				for (int i = 0; i < entryTexts.length; i++) {
					entryTexts[i] = ((GameScreen) app).getText("Z" + i);
				}
				setProgress(85);
				// Slots 0 to 4 come from Y6 to Y10, slot 5 from P0 and slot 6 from P3; paint reads
				// slots through cursorOrder, typeVal (0 to 2) and slot 6 for settings.
				buttonTexts = new String[7];
				for (int i = 0; i < 5; i++) {
					buttonTexts[i] = ((GameScreen) app).getText("Y" + (6 + i));
				}
				buttonTexts[5] = ((GameScreen) app).getText("P0");
				buttonTexts[6] = ((GameScreen) app).getText("P3");
				counts = ((GameScreen) app).parseRecords();
			}
		}
		// Places the option box 3 px right of the menu box: x = 8 + 109 + 3 = 120, same top and
		// height, panel width.
		optionDims = new int[] { menuDims[0] + menuDims[2] + 3, menuDims[1], GameScreen.panelRect[2], menuDims[3] };
		enterState(currentState);
		setProgress(100);
	}

	/**
	 * Resets optionBar first so no list or text from the previous state carries over; stateIntro
	 * matches none of the branches after its loads, so it gets no prompt.
	 */
	private void enterState(String s) {
		optionBar.resetState();
		if (s.equals(stateIntro)) {
			((GameScreen) app).startLevel();
			pieceSprite = ((GameScreen) app).loadSpriteSimple("0");
			setProgress(10);
			logo = ((GameScreen) app).loadSpriteSimple("pa");
			setProgress(20);
			frames = ((GameScreen) app).loadByteGrid("e");
			// The sound prompt text is wrapped here, ahead of stateSoundPrompt, which only draws
			// menuItems.
			menuItems = textRenderer.wrapText(((GameScreen) app).getText("C0"), GameScreen.buttonSize[2]);
			setProgress(30);
			setProgress(50);
			sprite = ((GameScreen) app).loadSpriteSimple("b");
			setProgress(65);
			titleText = ((GameScreen) app).getText("C8");
		}
		if (s.equals(stateSoundPrompt)) {
			showPrompt(GameScreen.yesText, GameScreen.noText);
		} else if (s.equals("a")) {
			// Recomputed on every entry to the menu, so a newPlayer change since construction
			// selects the other cursorPaths row.
			sideFlag = ((GameScreen) app).newPlayer ? (byte) 0 : (byte) 1;
		} else if (s.equals(stateNewGameWarning)) {
			optionBar.setText(newGameWarning, menuDims, optionDims, false);
			showPrompt(GameScreen.yesText, GameScreen.noText);
		} else if (s.equals(stateAbout)) {
			optionBar.setText(versionLine, dims1, dims2, false);
			showPrompt(GameScreen.menuText, null);
		} else if (s.equals(stateHelpTopics)) {
			optionBar.setItems(helpTopics, GameScreen.buttonSize, GameScreen.labelBox, GameScreen.panelRect, true, false, null);
			showPrompt(GameScreen.menuText, null);
		} else if (s.equals(stateHelpPageOne)) {
			optionBar.setText(helpPages[0], dims1, dims2, false);
			showPrompt(GameScreen.menuText, GameScreen.backText);
		} else if (s.equals(stateHelpPageTwo)) {
			optionBar.setText(helpPages[1], dims1, dims2, false);
			showPrompt(GameScreen.menuText, GameScreen.backText);
		} else if (s.equals(stateHelpPageThree)) {
			optionBar.setText(helpPages[2], dims1, dims2, false);
			showPrompt(GameScreen.menuText, GameScreen.backText);
		} else if (s.equals(stateSettings)) {
			// The cursor starts on the first row each visit; the empty text only gives optionBar a
			// frame, and the rows are drawn by paint.
			toggleCursor = 0;
			showPrompt(GameScreen.menuText, null);
			optionBar.setText("", GameScreen.buttonSize, GameScreen.panelRect, false);
		} else if (s.equals(stateRecords)) {
			optionBar.setItems(choiceLabels, menuDims, GameScreen.labelBox, optionDims, true, false, null);
			showPrompt(GameScreen.menuText, null);
		} else if (s.equals(stateRecordLevels)) {
			// One label per recorded entry: a count of 2 gives "H 1: E0" and "H 2: E1", with H
			// being headerTexts[0] and E the entryTexts; a count of 0 shows headerTexts[1] as
			// plain text instead.
			String[] strs = new String[counts[selectedIndex]];
			if (strs.length == 0) {
				optionBar.setText(headerTexts[1], GameScreen.buttonSize, GameScreen.panelRect, false);
			} else {
				for (int i = 0; i < strs.length; i++) {
					strs[i] = headerTexts[0] + " " + String.valueOf(i + 1) + ": " + entryTexts[i];
				}
				optionBar.setItems(strs, GameScreen.buttonSize, GameScreen.labelBox, GameScreen.panelRect, false, false, null);
			}
			showPrompt(GameScreen.menuText, GameScreen.backText);
		} else if (s.equals(stateNewGame)) {
			optionBar.setItems(choiceLabels, dims1, GameScreen.labelBox, dims2, true, false, null);
			showPrompt(null, GameScreen.backText);
		}
	}

	/**
	 * The intro clock only advances here, so the intro animation stays at its first frame until
	 * update is called.
	 */
	public final void update() {
		if (currentState.equals(stateIntro)) {
			tickCount = (tickCount + 1) % 1000;
		} else {
			if (currentState.equals(stateSplash)) {
				((GameScreen) app).scrollMap();
			} else if (currentState.equals("a")) {
				((GameScreen) app).scrollMap();
				// A selection in the menu only counts once an update has run in state "a", so a
				// key press before the first update is ignored.
				readyFlag = true;
			}
		}
	}

	/**
	 * Only keys[0] is examined, and the intro takes no keys at all.
	 */
	public final void onKeyPressed(int[] keys) {
		if (currentState.equals(stateIntro)) {
			return;
		}
		if (currentState.equals(stateSplash)) {
			// Key -20 on the splash posts the move to the menu under keyContinue and then removes
			// this screen by screenName.
			if (keys[0] == -20) {
				LineBuffer lineBuffer = LineBuffer.create(GameScreen.keyContinue, new byte[][] { "a".getBytes() });
				app.handleMessage(lineBuffer);
				app.removeSprite(screenName);
			}
		} else if (currentState.equals("a")) {
			if (keys[0] == -2) {
				// Decrements, then clamps at 0: from 0 it goes to -1 and back to 0.
				cursorPos = Math.max(0, --cursorPos);
			} else if (keys[0] == -5) {
				// Clamps at the last index of the current row, 5 for row 0 and 6 for row 1.
				cursorPos = Math.min(cursorPaths[sideFlag].length - 1, ++cursorPos);
			} else if (keys[0] == -20 && readyFlag) {
				// Codes: 6 records, 5 exit, 4 about, 3 help topics, 2 settings, 1 new game, 0
				// continue; each posting case returns at once.
				switch (cursorPaths[sideFlag][cursorPos]) {
				case 6:
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateRecords.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
					return;
				case 5:
					app.app.exitApp();
					break;
				case 4:
					LineBuffer buffer2 = new LineBuffer(2, GameScreen.keyContinue, stateAbout.getBytes(), new String[] { screenName });
					app.handleMessage(buffer2);
					return;
				case 3:
					LineBuffer buffer3 = new LineBuffer(2, GameScreen.keyContinue, stateHelpTopics.getBytes(), new String[] { screenName });
					app.handleMessage(buffer3);
					return;
				case 2:
					LineBuffer buffer4 = new LineBuffer(2, GameScreen.keyContinue, stateSettings.getBytes(), new String[] { screenName });
					app.handleMessage(buffer4);
					return;
				case 1:
					// A returning player is shown the warning first; a new player goes straight to
					// the stateNewGame list.
					if (!((GameScreen) app).newPlayer) {
						LineBuffer buffer5 = new LineBuffer(2, GameScreen.keyContinue, stateNewGameWarning.getBytes(), new String[] { screenName });
						app.handleMessage(buffer5);
					} else {
						LineBuffer buffer6 = new LineBuffer(2, GameScreen.keyContinue, stateNewGame.getBytes(), new String[] { screenName });
						app.handleMessage(buffer6);
					}
					return;
				case 0:
					// Either path ends this screen. A level above zero posts under KEY_LEVEL_3;
					// otherwise the save is sent.
					if (((GameScreen) app).level > 0) {
						LineBuffer buffer7 = LineBuffer.create(GameScreen.KEY_LEVEL_3, null);
						app.handleMessage(buffer7);
					} else {
						((GameScreen) app).sendSave();
					}
					app.removeSprite(screenName);
					return;
				}
				return;
			}
		} else if (currentState.equals(stateSettings)) {
			if (keys[0] == -1) {
				// Wraps the cursor: with two kinds, moving from 0 lands on 1 and moving from 1 the
				// other way lands on 0.
				toggleCursor = (toggleCursor == 0) ? (byte) (toggleKinds.length - 1) : (byte) (--toggleCursor);
			} else if (keys[0] == -6) {
				toggleCursor = (toggleCursor == (toggleKinds.length - 1)) ? (byte) 0 : (byte) (++toggleCursor);
			} else if (keys[0] == -20) {
				// After a flip, both settings are written and the save is committed, not only the
				// one that changed.
				if (toggleKinds[toggleCursor] == 2) {
					return;
				}
				if (toggleKinds[toggleCursor] == 0) {
					GameScreen.soundOn = !GameScreen.soundOn;
				} else if (toggleKinds[toggleCursor] == 1) {
					((GameScreen) app).vibrationOn = !((GameScreen) app).vibrationOn;
				}
				((GameScreen) app).setInt(GameScreen.KEY_SOUND, GameScreen.soundOn ? 1 : 0);
				((GameScreen) app).setInt(GameScreen.KEY_VIBRATION, ((GameScreen) app).vibrationOn ? 1 : 0);
				((GameScreen) app).commitSave();
			}
		} else if (currentState.equals(stateAbout) || currentState.equals(stateHelpPageOne) || currentState.equals(stateHelpPageTwo)
				|| currentState.equals(stateHelpPageThree)) {
			// Text pages only scroll; leaving them is handled by the soft commands in onKeyEvent.
			optionBar.navigate(keys);
		} else if (currentState.equals(stateHelpTopics)) {
			optionBar.navigate(keys);
			if (keys[0] == -20) {
				// Rows 0, 1 and 2 open help pages one, two and three; any other row does nothing.
				if (optionBar.selectedRow == 0) {
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateHelpPageOne.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
				} else if (optionBar.selectedRow == 1) {
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateHelpPageTwo.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
				} else if (optionBar.selectedRow == 2) {
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateHelpPageThree.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
				}
			}
		} else if (currentState.equals(stateRecords)) {
			optionBar.navigate(keys);
			if (keys[0] == -20) {
				// The index is kept for stateRecordLevels, which uses it to index counts; counts
				// needs an entry for each choiceLabels row.
				selectedIndex = optionBar.selectedRow;
				LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateRecordLevels.getBytes(), new String[] { screenName });
				app.handleMessage(buffer1);
			}
		} else if (currentState.equals(stateRecordLevels)) {
			// With no entries for the chosen row, keys are ignored and only the soft commands act.
			if (counts[selectedIndex] > 0) {
				optionBar.navigate(keys);
				if (keys[0] == -20) {
					// The payload rows are the selected entry, the selected choice row and true.
					// They are posted under KEY_LEVEL_1 with no screen name.
					byte[][] content = new byte[3][0];
					content[0] = String.valueOf(optionBar.selectedRow).getBytes();
					content[1] = String.valueOf(selectedIndex).getBytes();
					content[2] = LineBuffer.booleanToBytes(true);
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.KEY_LEVEL_1, LineBuffer.joinLines(content), null);
					app.handleMessage(buffer1);
					app.removeSprite(screenName);
				}
			}
		} else if (currentState.equals(stateNewGame)) {
			optionBar.navigate(keys);
			// Read after navigate, so a key that moves the selection counts on the same press.
			byte b = (byte) optionBar.selectedRow;
			// Starting a new game resets progress, stores the chosen row as difficulty, sends the
			// save and then closes this screen.
			if (keys[0] == -20) {
				((GameScreen) app).resetProgress(false);
				((GameScreen) app).setDifficulty(b);
				((GameScreen) app).sendSave();
				app.removeSprite(screenName);
			}
		}
	}

	public final void onKeyReleased(int[] array) {
	}

	public final void onKeyHeld(int[] array) {
	}

	public final void onKeyEvent(int cmd, String str) {
		// Any command leaves the sound prompt for the splash; only -21 and -22 change soundOn, so
		// another command keeps its current value.
		if (currentState.equals(stateSoundPrompt)) {
			if (cmd == -21) {
				GameScreen.soundOn = true;
			} else if (cmd == -22) {
				GameScreen.soundOn = false;
			}
			LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateSplash.getBytes(), new String[] { screenName });
			app.handleMessage(buffer1);
		} else if (currentState.equals(stateAbout) || currentState.equals(stateSettings) || currentState.equals(stateHelpTopics)
				|| currentState.equals(stateHelpPageOne) || currentState.equals(stateHelpPageTwo) || currentState.equals(stateHelpPageThree)
				|| currentState.equals(stateRecords) || currentState.equals(stateRecordLevels)) {
			// -21 always goes back to the menu; -22 only acts when the pressed label is backText,
			// which is set only for help pages and record levels.
			if (cmd == -21) {
				LineBuffer buffer = new LineBuffer(2, GameScreen.keyContinue, "a".getBytes(), new String[] { screenName });
				app.handleMessage(buffer);
			} else if (cmd == -22 && GameScreen.backText.equals(str)) {
				if (currentState.equals(stateHelpPageOne) || currentState.equals(stateHelpPageTwo) || currentState.equals(stateHelpPageThree)) {
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateHelpTopics.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
				} else if (currentState.equals(stateRecordLevels)) {
					LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateRecords.getBytes(), new String[] { screenName });
					app.handleMessage(buffer1);
				}
			}
		} else if (currentState.equals(stateNewGameWarning)) {
			// Any command other than -21 on the warning returns to the menu.
			if (cmd == -21) {
				LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, stateNewGame.getBytes(), new String[] { screenName });
				app.handleMessage(buffer1);
			} else {
				LineBuffer buffer2 = new LineBuffer(2, GameScreen.keyContinue, "a".getBytes(), new String[] { screenName });
				app.handleMessage(buffer2);
			}
		} else if (currentState.equals(stateNewGame) && cmd == -22) {
			LineBuffer buffer1 = new LineBuffer(2, GameScreen.keyContinue, "a".getBytes(), new String[] { screenName });
			app.handleMessage(buffer1);
		}
	}

	/**
	 * Every branch ends in app.paint with the current command labels, which showPrompt sets.
	 */
	public final void paint(Graphics g) {
		int j;
		int[] iArr;
		int i;
		if (currentState.equals(stateIntro)) {
			// Intro sequence timed by tickCount
			if (frames != null) {
				g.setColor(0);
				g.fillRect(0, 0, app.getWidth(), app.getHeight());
				// From half tick 86 the screen stays black; from 90 on, each paint posts the move
				// to stateNames[1].
				if (tickCount / 2 >= fadeTimes[4]) {
					if (tickCount / 2 >= fadeTimes[5]) {
						LineBuffer buffer = new LineBuffer(2, GameScreen.keyContinue, stateNames[1].getBytes(), new String[] { screenName });
						app.handleMessage(buffer);
					}
				} else {
					i = 0;
					iArr = null;
					// Before half tick 40 the centred logo is shown; after that the frames picture
					// takes over.
					if (tickCount / 2 < fadeStart[fadeStart.length - 1]) {
						iArr = new int[] { (app.getWidth() - logo.width) / 2, (app.getHeight() - logo.height) / 2, logo.height };
						logo.setPosition(iArr[0], iArr[1]);
						logo.paint(g);
						if (tickCount / 2 < fadeStart[0]) {
							// Bars start at half the logo height and shrink to 0 at half tick 5:
							// at tick 0 i = h/2 * 5 / 5 = h/2, so the logo opens from the middle.
							i = iArr[2] / 2 * (fadeStart[0] - tickCount / 2) / fadeStart[0];
						} else if (tickCount / 2 > fadeStart[1]) {
							// After half tick 30 the bars grow back, reaching h/2 at 35.
							i = iArr[2] / 2 * (tickCount / 2 - fadeStart[1]) / (fadeStart[2] - fadeStart[1]);
						}
					} else {
						// Each frames row is used as a source region (x, y, width, height)
						// followed by an x, y offset from the picture's top-left; row 0 sets the
						// picture width and height, row 7 the vertical extent.
						iArr = new int[] { (app.getWidth() - frames[0][2]) / 2, (app.getHeight() - frames[7][5] - frames[7][3]) / 2, frames[0][3] };
						for (j = 0; j < bouncers.length; j++) {
							pieceSprite.setPosition(iArr[0] + frames[bouncers[j]][4], iArr[1] + frames[bouncers[j]][5]);
							pieceSprite.drawRegion(g, frames[bouncers[j]][0], frames[bouncers[j]][1], frames[bouncers[j]][2], frames[bouncers[j]][3]);
						}
						if (tickCount / 2 < fadeTimes[0]) {
							// Opening bars over half ticks 40 to 44, using full ticks for finer
							// steps: at tickCount 80, i = h/2 * (88 - 80) / 8 = h/2, and at 88 it
							// is 0.
							i = frames[0][3] / 2 * (fadeTimes[0] * 2 - tickCount) / ((fadeTimes[0] - fadeStart[fadeStart.length - 1]) * 2);
						} else if (tickCount / 2 < fadeTimes[1]) {
							// Row 7 becomes the third drawn frame and a black cover over it
							// shrinks from the top: j runs from 0 at tick 88 to frames[7][3] at
							// tick 94.
							bouncers[2] = 7;
							j = frames[7][3] * (tickCount - fadeTimes[0] * 2) / ((fadeTimes[1] - fadeTimes[0]) * 2);
							g.setColor(0);
							g.fillRect(0, iArr[1] + frames[7][5] + j, app.getWidth(), frames[7][3] - j);
						} else if (tickCount / 2 < fadeTimes[2]) {
							// Steps bouncers[1] through rows 1 to 6, one per half tick: half tick
							// 47 gives 1 and 52 gives 6.
							bouncers[1] = 1 + tickCount / 2 - fadeTimes[1];
						} else if (tickCount / 2 < fadeTimes[3]) {
							bouncers[1] = 0;
						} else if (tickCount / 2 < fadeTimes[4]) {
							// Covers row 7 again from its bottom and closes the bars together over
							// half ticks 80 to 86.
							j = frames[7][3] * (fadeTimes[4] * 2 - tickCount) / ((fadeTimes[4] - fadeTimes[3]) * 2);
							g.setColor(0);
							g.fillRect(0, iArr[1] + frames[7][5] + j, app.getWidth(), frames[7][3] - j);
							i = frames[0][3] / 2 * (tickCount - fadeTimes[3] * 2) / ((fadeTimes[4] - fadeTimes[3]) * 2);
						}
					}
					// Black bars closing in from the top and bottom of the picture
					if (i > 0) {
						g.setColor(0);
						g.fillRect(0, iArr[1], app.getWidth(), i);
						g.fillRect(0, iArr[1] + iArr[2] - i, app.getWidth(), i);
					}
				}
			}
		} else if (currentState.equals(stateSoundPrompt)) {
			((GameScreen) app).drawBackground(g);
			textRenderer.setStyle(0);
			// The popup is 80 px high and centred, raised by the optionBar margin.
			optionBar.drawPopup(g, (app.getHeight() - 80) / 2 - optionBar.getMargin(), 80, true, true, null, true, true);
			for (i = 0; i < menuItems.length; i++) {
				// Lines are centred as a block, with optionBar.getLineGap() pixels between them.
				// Three lines of 12 px with a gap of 2 fill 40 px, starting at (height - 40) / 2.
				textRenderer.drawString(g, menuItems[i], (app.getWidth() - textRenderer.stringWidth(menuItems[i])) / 2,
						(app.getHeight() - textRenderer.getHeight() * menuItems.length - optionBar.getLineGap() * (menuItems.length - 1)) / 2 + (textRenderer.getHeight() + optionBar.getLineGap()) * i);
			}
		} else if (currentState.equals(stateSplash)) {
			((GameScreen) app).drawMap(g);
			// Bands of bandHeights[0] at the top and bandHeights[1] at the bottom frame the map in
			// the splash and the menu.
			g.setColor(7095296);
			g.fillRect(0, 0, app.getWidth(), bandHeights[0]);
			g.fillRect(0, app.getHeight() - bandHeights[1], app.getWidth(), bandHeights[1]);
			sprite.setPosition(screenOffsets[0], screenOffsets[1]);
			// The sprite holds two pictures: rows 0 to 10 go top-left at screenOffsets, and the
			// rest is centred at the bottom, ending 2 px above the screen edge, since its y is
			// height - sprite.height + 9.
			sprite.drawRegion(g, 0, 0, sprite.width, 11);
			sprite.setPosition((app.getWidth() - sprite.width) / 2, app.getHeight() - sprite.height + 11 - 2);
			sprite.drawRegion(g, 0, 11, sprite.width, sprite.height - 11);
			blinkTick++;
			if (blinkTick % 10 < 5) {
				textRenderer.setStyle(0);
				// The title is drawn twice in two styles, offset by one pixel left and one pixel
				// down from each other.
				textRenderer.drawString(g, titleText, (app.getWidth() - textRenderer.stringWidth(titleText)) / 2 - 1, (app.getHeight() - textRenderer.getHeight()) / 2);
				textRenderer.setStyle(1);
				textRenderer.drawString(g, titleText, (app.getWidth() - textRenderer.stringWidth(titleText)) / 2, (app.getHeight() - textRenderer.getHeight()) / 2 + 1);
			}
		} else {
			if (currentState.equals("a")) {
				((GameScreen) app).drawMap(g);
				g.setColor(7095296);
				g.fillRect(0, 0, app.getWidth(), bandHeights[0]);
				g.fillRect(0, app.getHeight() - bandHeights[1], app.getWidth(), bandHeights[1]);
			} else {
				((GameScreen) app).drawBackground(g);
			}
			sprite.setPosition(screenOffsets[0], screenOffsets[1]);
			sprite.drawRegion(g, 0, 0, sprite.width, 11);
			if (currentState.equals("a")) {
				textRenderer.setStyle(1);
				// Row 0 lacks the first cursorOrder slot, so a new player's cursor is shifted by
				// one to line the labels up.
				i = sideFlag == 0 ? (cursorPos + 1) : cursorPos;
				j = app.getHeight() - buttonY;
				textRenderer.drawString(g, buttonTexts[cursorOrder[i]], (app.getWidth() - textRenderer.stringWidth(buttonTexts[cursorOrder[i]])) / 2, j);
				g.setColor(16775922);
				// With arrowSize {10, 10}, the left arrow has its base at x 20 and its tip at x
				// 10, halfway down the 10 px height; it shows only when the cursor can move left.
				if (cursorPos > 0) {
					g.fillTriangle(arrowSize[0] + arrowSize[1], j,
							arrowSize[0] + arrowSize[1], j + arrowSize[1],
							arrowSize[0], j + arrowSize[1] / 2);
				}
				if (cursorPos < cursorPaths[sideFlag].length - 1) {
					// The right arrow mirrors the left one, with its tip 10 px from the right
					// edge, and shows only when the cursor is not on the last entry.
					int right = app.getWidth() - arrowSize[0] - arrowSize[1];
					g.fillTriangle(right + arrowSize[1], j + arrowSize[1] / 2,
							right, j,
							right, j + arrowSize[1]);
				}
			} else if (currentState.equals(stateAbout) || currentState.equals(stateHelpTopics) || currentState.equals(stateRecords) || currentState.equals(stateRecordLevels) || currentState.equals(stateHelpPageOne) || currentState.equals(stateHelpPageTwo) || currentState.equals(stateHelpPageThree)) {
				textRenderer.setStyle(0);
				int typeVal = -1;
				if (currentState.equals(stateHelpTopics) || currentState.equals(stateHelpPageOne) || currentState.equals(stateHelpPageTwo) || currentState.equals(stateHelpPageThree)) {
					typeVal = 0;
				} else if (currentState.equals(stateAbout)) {
					typeVal = 1;
				} else if (currentState.equals(stateRecords) || currentState.equals(stateRecordLevels)) {
					typeVal = 2;
				}
				// typeVal picks the button label: 0 for the help topics and pages, 1 for
				// stateAbout, and 2 for the records.
				optionBar.drawFrame(g, 5, 90, true, true, null, typeVal == -1 ? null : new String[] { buttonTexts[typeVal] }, true, true);
			} else if (currentState.equals(stateSettings)) {
				optionBar.drawFrame(g, 5, 90, true, true, null, new String[] { buttonTexts[6] }, true, true);
				// Settings rows are drawn only once optionBar reports its frame finished.
				if (optionBar.finished) {
					for (i = 0; i < toggleKinds.length; i++) {
						j = 0;
						if (toggleKinds[i] == 0) {
							// choiceTexts 0 and 1 are the sound on and off labels, 2 and 3 the
							// vibration ones, and 4 is used for kind 2.
							j = GameScreen.soundOn ? 0 : 1;
						} else if (toggleKinds[i] == 1) {
							j = ((GameScreen) app).vibrationOn ? 2 : 3;
						} else if (toggleKinds[i] == 2) {
							j = 4;
						}
						// Rows are (font height + 2) apart and centred as a block: with height 12
						// and two rows the block is 28 px and row 0 starts at (height - 28) / 2.
						int top = (app.getHeight() - (textRenderer.getHeight() + 2) * toggleKinds.length) / 2 + i * (textRenderer.getHeight() + 2);
						if (toggleCursor == i) {
							g.setColor(optionBar.getCursorColor());
							g.fillRect((app.getWidth() - GameScreen.labelBox[0]) / 2, top + (textRenderer.getHeight() - GameScreen.labelBox[1]) / 2, GameScreen.labelBox[0], GameScreen.labelBox[1]);
							textRenderer.setStyle(1);
						} else {
							textRenderer.setStyle(0);
						}
						textRenderer.drawString(g, choiceTexts[j], app.getWidth() / 2 - textRenderer.stringWidth(choiceTexts[j]) / 2, top);
					}
					textRenderer.setStyle(1);
				}
			} else if (currentState.equals(stateNewGame) || currentState.equals(stateNewGameWarning)) {
				// The list is drawn over the popup only after the popup reports finished.
				optionBar.drawPopup(g, 5, 90, true, false, null, true, true);
				if (optionBar.finished) {
					optionBar.draw(g, true);
				}
			}
		}
		((GameScreen) app).paint(g, leftCommand, rightCommand);
	}

	/**
	 * The check is by reference, so only the identical String object is skipped; an equal string
	 * from a message still runs leaveState and enterState.
	 */
	public final void setState(String newState) {
		if (currentState == newState) {
			return;
		}
		leaveState(currentState);
		currentState = newState;
		enterState(newState);
	}

	public final void pauseScreen() {
		super.pauseScreen();
	}

	public final void resumeScreen() {
	}

	/**
	 * The message's string is taken as the name of the next state.
	 */
	public final void onMessage(LineBuffer msg) {
		setState(msg.readString());
	}

	/**
	 * Which resources are freed depends on the last state; afterwards currentState and the state
	 * strings are null, so no other method of this screen may be called.
	 */
	public final void unload() {
		showPrompt(null, null);
		// A screen ending in stateSplash still holds the intro's logo and piece sprites.
		if (currentState.equals(stateNames[stateNames.length - 1])) {
			leaveState(currentState);
			logo.release();
			logo = null;
			pieceSprite.release();
			pieceSprite = null;
		} else if (currentState.equals("a") || currentState.equals(stateRecordLevels)
				|| currentState.equals(stateNewGameWarning)) {
			leaveState(currentState);
			versionLine = null;
			newGameWarning = null;
			release(headerTexts);
			headerTexts = null;
			release(helpTopics);
			release(helpPages);
			helpTopics = null;
			helpPages = null;
			release(optionNames);
			optionNames = null;
			cursorOrder = null;
			release(cursorPaths);
			cursorPaths = null;
			toggleKinds = null;
			release(buttonTexts);
			buttonTexts = null;
		}
		// The splash and the menu draw the app's map, so its resources are disposed only when
		// ending in one of those.
		if (currentState.equals(stateSplash) || currentState.equals("a")) {
			((GameScreen) app).dispose();
		}
		sprite.release();
		sprite = null;
		optionBar.clear();
		currentState = null;
		stateSplash = null;
		stateAbout = null;
		stateHelpTopics = null;
		stateHelpPageOne = null;
		stateHelpPageTwo = null;
		stateHelpPageThree = null;
		stateSettings = null;
		stateRecords = null;
		stateRecordLevels = null;
		release(entryTexts);
		entryTexts = null;
		stateNewGameWarning = null;
		stateSoundPrompt = null;
		stateIntro = null;
		release(stateNames);
		stateNames = null;
		release(choiceTexts);
		choiceTexts = null;
		textRenderer = null;
		titleText = null;
		release(choiceLabels);
		choiceLabels = null;
		optionDims = null;
		menuDims = null;
		screenOffsets = null;
		fadeTimes = null;
		fadeStart = null;
		bouncers = null;
		release(frames);
		frames = null;
		counts = null;
		System.gc();
	}

	/**
	 * Clears the soft-key prompt before enterState sets the new one.
	 */
	private void leaveState(String s) {
		showPrompt(null, null);
		if (s.equals(stateSoundPrompt)) {
			// menuItems is only built when entering stateIntro, so reaching stateSoundPrompt
			// again depends on that path having run.
			release(menuItems);
			menuItems = null;
		} else if (s.equals(stateSplash)) {
		} else if (s.equals("a")) {
		} else if (s.equals(stateAbout) || s.equals(stateHelpTopics) || s.equals(stateHelpPageOne) || s.equals(stateHelpPageTwo) || s.equals(stateHelpPageThree) || s.equals(stateRecords) || s.equals(stateRecordLevels) || s.equals(stateNewGameWarning) || s.equals(stateNewGameWarning)) {
			// States that gave optionBar a list or text clear it on the way out.
			optionBar.clear();
		} else if (s.equals(stateSettings)) {
		}
	}

}
