package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu's jobs as a player reaches them, then the rules they rest on. One boot for all;
// the tests run by name, so that zExit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static Phone phone;

	@BeforeClass
	public static void boot() {
		phone = Phone.atMainMenu();
	}

	// A fresh main menu, with or without a saved game, reached as a battle's end reaches it:
	// keyContinue "a" with no screen name.
	private static BaseScreen menu(boolean saved) {
		phone.game().resetProgress(!saved);
		BaseScreen old = phone.screen(GameScreen.keyContinue);
		phone.game().handleMessage(LineBuffer.create(GameScreen.keyContinue, new byte[][] {"a".getBytes()}));
		phone.waitUntil(() -> phone.screen(GameScreen.keyContinue) != old && "a".equals(phone.menuState())
				&& phone.screen(GameScreen.keyContinue).state == BaseScreen.RUNNING);
		return phone.screen(GameScreen.keyContinue);
	}

	// The game reads one key a frame, so each key waits for what it does before the next.
	private static void press(int key, Phone.Condition done) {
		phone.press(key);
		phone.waitUntil(done);
	}

	private static void pressUntil(int key, String state) {
		press(key, () -> state.equals(phone.menuState()));
	}

	// Steps the main menu's cursor to an entry with left and right.
	private static void entry(int pos) {
		BaseScreen menu = phone.screen(GameScreen.keyContinue);
		for (int at = (Integer) Phone.field(menu, "cursorPos"); at != pos; at += at < pos ? 1 : -1) {
			int next = at < pos ? at + 1 : at - 1;
			press(at < pos ? Phone.RIGHT : Phone.LEFT, () -> Phone.field(menu, "cursorPos").equals(next));
		}
	}

	private static void row(int row) {
		press(Phone.DOWN, () -> list().selectedRow == row);
	}

	private static PagedList list() {
		return phone.game().popups;
	}

	// Fire on the tip card starts the loaded battle; the right soft key leaves it for the menu.
	private static TaskScreen battle() {
		phone.waitUntil(() -> phone.screen(GameScreen.KEY_LEVEL_1) != null && phone.screen(GameScreen.KEY_LEVEL_1).progress == 100);
		TaskScreen battle = (TaskScreen) phone.screen(GameScreen.KEY_LEVEL_1);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> battle.state == BaseScreen.RUNNING);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitUntil(() -> "a".equals(phone.menuState()) && phone.screen(GameScreen.keyContinue).state == BaseScreen.RUNNING);
		return battle;
	}

	@Test
	public void newGameWarnsOverASaveThenStoresTheDifficultyAndStartsTheFirstBattle() {
		menu(false);
		phone.game().setLives(2);
		pressUntil(Phone.FIRE, "p");
		row(1);
		phone.press(Phone.FIRE);
		TaskScreen battle = battle();
		assertEquals(0, Phone.field(battle, "level"));
		assertEquals((byte) 1, Phone.field(battle, "mode"));
		assertEquals(false, Phone.field(battle, "replay"));
		SaveStore store = SaveStore.getInstance((byte) 0);
		store.reload();
		assertEquals(1, store.getInt(GameScreen.KEY_NEW_PLAYER));
		assertEquals(1, store.getInt(GameScreen.KEY_DIFFICULTY));
		assertEquals(0, store.getInt(GameScreen.KEY_PROGRESS));
		assertEquals(0, phone.game().lives);
		// Now a game is saved: continue comes first and new game asks before it overwrites.
		entry(1);
		pressUntil(Phone.FIRE, "l");
		pressUntil(Phone.SOFT_RIGHT, "a");
		pressUntil(Phone.FIRE, "l");
		pressUntil(Phone.SOFT_LEFT, "p");
		pressUntil(Phone.SOFT_RIGHT, "a");
	}

	@Test
	public void continueStartsLevelZeroAndOpensTheShopAboveIt() {
		menu(true);
		phone.press(Phone.FIRE);
		assertEquals(0, Phone.field(battle(), "level"));
		phone.game().level = 3;
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> phone.screen("h") != null && phone.screen("h").state == BaseScreen.RUNNING);
	}

	@Test
	public void recordsListTheLevelsReachedAndReplayOne() {
		phone.game().updateRecord(1, 2);
		menu(false);
		entry(1);
		pressUntil(Phone.FIRE, "j");
		// No level reached in the first difficulty: its message, and fire starts nothing.
		pressUntil(Phone.FIRE, "k");
		assertEquals("C15", ((String[]) Phone.field(list(), "lines"))[0]);
		phone.press(Phone.FIRE);
		pressUntil(Phone.SOFT_RIGHT, "j");
		row(1);
		pressUntil(Phone.FIRE, "k");
		assertEquals(3, ((String[][]) Phone.field(list(), "wrappedRows")).length);
		row(1);
		row(2);
		phone.press(Phone.FIRE);
		TaskScreen battle = battle();
		assertEquals(2, Phone.field(battle, "level"));
		assertEquals((byte) 1, Phone.field(battle, "mode"));
		assertEquals(true, Phone.field(battle, "replay"));
	}

	@Test
	public void settingsToggleSoundAndVibrationAndStoreBoth() {
		GameScreen game = phone.game();
		BaseScreen menu = menu(false);
		entry(2);
		pressUntil(Phone.FIRE, "i");
		boolean sound = GameScreen.soundOn;
		boolean vibration = game.vibrationOn;
		press(Phone.DOWN, () -> Phone.field(menu, "toggleCursor").equals((byte) 1));
		press(Phone.FIRE, () -> game.vibrationOn != vibration);
		assertEquals(sound, GameScreen.soundOn);
		press(Phone.UP, () -> Phone.field(menu, "toggleCursor").equals((byte) 0));
		press(Phone.FIRE, () -> GameScreen.soundOn != sound);
		pressUntil(Phone.SOFT_LEFT, "a");
		SaveStore store = SaveStore.getInstance((byte) 0);
		store.reload();
		assertEquals(sound ? 0 : 1, store.getInt(GameScreen.KEY_SOUND));
		assertEquals(vibration ? 0 : 1, store.getInt(GameScreen.KEY_VIBRATION));
	}

	@Test
	public void aboutShowsTheVersionAndHelpTopicsOpenScrollAndReturn() {
		BaseScreen menu = menu(false);
		entry(4);
		pressUntil(Phone.FIRE, "d");
		String version = ((MIDlet) phone.game().app).getAppProperty("MIDlet-Version");
		assertEquals("C2 " + version, ((String[]) Phone.field(list(), "lines"))[0]);
		pressUntil(Phone.SOFT_LEFT, "a");
		entry(3);
		pressUntil(Phone.FIRE, "e");
		assertEquals(3, ((String[][]) Phone.field(list(), "wrappedRows")).length);
		row(1);
		pressUntil(Phone.FIRE, "g");
		assertEquals("Y4", ((String[]) Phone.field(list(), "lines"))[0]);
		pressUntil(Phone.SOFT_RIGHT, "e");
		// A page longer than the panel, as the shipped texts are, scrolls with up and down.
		String page = "Y3";
		for (int i = 0; i < 60; i++) {
			page += " Y3";
		}
		((String[]) Phone.field(menu, "helpPages"))[0] = page;
		pressUntil(Phone.FIRE, "f");
		press(Phone.DOWN, () -> Phone.field(list(), "topRow").equals(1));
		press(Phone.UP, () -> Phone.field(list(), "topRow").equals(0));
		pressUntil(Phone.SOFT_LEFT, "a");
	}

	@Test
	public void messagesGoToTheNamedScreenAndWithoutAKnownNameToHandleOrphan() {
		BaseScreen menu = menu(false);
		phone.game().handleMessage(new LineBuffer(2, GameScreen.keyContinue, "d".getBytes(), new String[] {GameScreen.keyContinue}));
		phone.waitUntil(() -> "d".equals(phone.menuState()));
		assertSame(menu, phone.screen(GameScreen.keyContinue));
		phone.game().handleMessage(new LineBuffer(2, GameScreen.keyContinue, "a".getBytes(), new String[] {"x"}));
		phone.waitUntil(() -> phone.screen(GameScreen.keyContinue) != menu && "a".equals(phone.menuState()));
		assertNotSame(menu, phone.screen(GameScreen.keyContinue));
		LineBuffer replay = LineBuffer.create(GameScreen.KEY_LEVEL_1, new byte[][] {"2".getBytes(), "1".getBytes(), LineBuffer.booleanToBytes(true)});
		assertEquals(2, replay.readInt());
		assertEquals(1, replay.readInt());
		assertTrue(replay.readBoolean());
		assertNull(replay.nextBytes());
	}

	@Test
	public void saveStoreKeepsTheLastPutDropsRemovedKeysAndReadsThemBackFromTheRecordStore() {
		SaveStore store = SaveStore.getInstance((byte) 0);
		store.put("xa", "one");
		store.put("xb", 2);
		store.put("xd", "\u00e9t\u00e9");
		store.flush();
		store.put("xa", "two");
		// a put that a removal follows before the flush is not stored
		store.put("xb", 3);
		store.remove("xb");
		store.put("xc", 1);
		store.remove("xc");
		store.flush();
		store.reload();
		assertEquals("two", store.getString("xa"));
		assertEquals("\u00e9t\u00e9", store.getString("xd"));
		assertNull(store.getString("xb"));
		assertEquals(Integer.MIN_VALUE, store.getInt("xb"));
		assertEquals(Integer.MIN_VALUE, store.getInt("xc"));
	}

	@Test
	public void progressKeepsTheBestLevelOfEachDifficulty() {
		GameScreen game = phone.game();
		int[] before = game.parseRecords();
		game.updateRecord(2, 4);
		game.updateRecord(2, 1);
		assertEquals(5, game.parseRecords()[2]);
		game.updateRecord(2, 9);
		assertArrayEquals(new int[] {before[0], before[1], 10}, game.parseRecords());
	}

	// Exit is the menu's last entry. With the loop stopped, the game's start code reads the saved
	// game and the settings back from the record store.
	@Test
	public void zExitEndsTheMidletAndTheStartReadsTheSaveBack() throws Exception {
		GameScreen game = phone.game();
		menu(true);
		entry(6);
		press(Phone.FIRE, () -> !(phone.canvas() instanceof GameScreen));
		Thread.sleep(200);
		boolean sound = GameScreen.soundOn;
		boolean vibration = game.vibrationOn;
		GameScreen.soundOn = !sound;
		game.vibrationOn = !vibration;
		game.newPlayer = true;
		SaveStore.getInstance((byte) 0).reload();
		game.initGlobals();
		assertEquals(sound, GameScreen.soundOn);
		assertEquals(vibration, game.vibrationOn);
		assertFalse(game.newPlayer);
	}
}
