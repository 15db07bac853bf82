/*
 * Plays battles end to end through Phone, pressing keys on the running game and waiting for
 * screens and stored values to change. Level messages carry the level, the difficulty and the
 * replay flag; the tests cover a won then a lost campaign battle, a replay with orders, and two
 * battles left to the army alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// The battle job: started from the menu, the tip card passed with fire, units ordered, won and lost;
// one whole battle played on the first difficulty.
public class BattleTest {
	static TaskScreen battle(Phone phone) {
		// Progress is set to 100 at the end of load, just before it waits for the tip to be
		// passed; run raises it to 101 only once load returns.
		phone.waitUntil(() -> phone.screen(GameScreen.KEY_LEVEL_1) instanceof TaskScreen && phone.screen(GameScreen.KEY_LEVEL_1).progress == 100);
		TaskScreen battle = (TaskScreen) phone.screen(GameScreen.KEY_LEVEL_1);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> battle.state == BaseScreen.RUNNING);
		return battle;
	}

	static Vector units(TaskScreen battle, int owner) {
		Vector found = new Vector();
		Vector units = (Vector) Phone.field(battle, "units");
		for (int i = 0; i < units.size(); i++) {
			if (((BoardUnit) units.elementAt(i)).owner == owner) found.addElement(units.elementAt(i));
		}
		return found;
	}

	@Test
	public void newGameBattleIsWonForCoinsAndTheShopThenLostToTheMenu() {
		Phone phone = Phone.atMainMenu();
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> "p".equals(phone.menuState()));
		phone.press(Phone.FIRE);
		TaskScreen battle = battle(phone);
		Vector enemies = units(battle, 1);
		assertEquals(3, enemies.size());
		assertEquals(1, units(battle, 0).size());
		for (int i = 0; i < enemies.size(); i++) ((BoardUnit) enemies.elementAt(i)).health = 1;
		phone.waitUntil(() -> phone.screen("h") != null);
		GameScreen game = phone.game();
		assertEquals(1, game.level);
		// A won campaign battle pays the drops, three enemies at 40 each, and stores the next
		// level, 1.
		assertEquals(3 * 40, game.coins);
		assertEquals(1, SaveStore.getInstance((byte) 0).getInt(GameScreen.KEY_PROGRESS));

		game.postMessage(LineBuffer.create(GameScreen.KEY_LEVEL_1, new byte[][] {"1".getBytes(), "2".getBytes(), LineBuffer.booleanToBytes(false)}));
		TaskScreen next = battle(phone);
		Vector first = units(next, 1);
		assertEquals(4, first.size());
		for (int i = 0; i < first.size(); i++) ((BoardUnit) first.elementAt(i)).takeDamage(1000);
		// Beaten units stay in the list, so eight units of owner 1 means a wave of four has been
		// added.
		phone.waitUntil(() -> units(next, 1).size() == 4 + 4);
		BoardUnit hero = (BoardUnit) Phone.field(next, "hero");
		// The hero's death loses the battle: back to the main menu with the stored level still 1.
		hero.takeDamage(hero.health);
		phone.waitUntil(() -> "a".equals(phone.menuState()));
		assertEquals(1, SaveStore.getInstance((byte) 0).getInt(GameScreen.KEY_PROGRESS));
	}

	@Test
	public void firstBattleIsWonWithTheViewMovedAwayFromTheHero() throws InterruptedException {
		Phone phone = Phone.atMainMenu();
		// a new player's menu, whatever an earlier test stored
		BaseScreen menu = phone.screen(GameScreen.keyContinue);
		// Progress is cleared and the menu message posted again so a fresh menu screen is built;
		// the wait needs both a new instance and its RUNNING state.
		phone.game().resetProgress(true);
		phone.game().postMessage(LineBuffer.create(GameScreen.keyContinue, new byte[][] {"a".getBytes()}));
		phone.waitUntil(() -> phone.screen(GameScreen.keyContinue) != menu && phone.screen(GameScreen.keyContinue).state == BaseScreen.RUNNING);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> "p".equals(phone.menuState()));
		phone.press(Phone.FIRE);
		TaskScreen battle = battle(phone);
		phone.hold(Phone.RIGHT, 3000);
		phone.hold(Phone.DOWN, 3000);
		BoardUnit hero = (BoardUnit) Phone.field(battle, "hero");
		// After six seconds of scrolling, the hero's cell lies more than one 24-pixel tile past
		// the left or top edge of the view.
		assertTrue(hero.position[0] * 24 + battle.viewOffset[0] < -24 || hero.position[1] * 24 + battle.viewOffset[1] < -24);
		// Up to 1200 pauses of 100 ms, two minutes, for the army to end the battle on its own.
		for (int i = 0; i < 1200 && !(Boolean) Phone.field(battle, "ended"); i++) Thread.sleep(100);
		assertFalse(hero.dead);
		phone.waitUntil(() -> phone.screen("h") != null);
	}

	@Test
	public void replayFieldsTheLevelsArmyTakesOrdersAndStoresNothing() {
		Phone phone = Phone.atMainMenu();
		int level = phone.game().level;
		phone.game().postMessage(LineBuffer.create(GameScreen.KEY_LEVEL_1, new byte[][] {"1".getBytes(), "0".getBytes(), LineBuffer.booleanToBytes(true)}));
		TaskScreen battle = battle(phone);
		assertEquals(3, units(battle, 0).size());
		MapScroller cursor = (MapScroller) Phone.field(battle, "mapScroller");
		// The first fire chooses nothing; one step up puts the cursor on a unit of the player's
		// that fire chooses, and two more steps up then fire order it to that cell.
		phone.press(Phone.FIRE);
		assertEquals(null, Phone.field(battle, "chosen"));
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		BoardUnit unit = battle.getUnit(cursor.cursor[0] / 24, cursor.cursor[1] / 24);
		assertNotNull(unit);
		assertSame(unit, Phone.field(battle, "chosen"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> unit.position[1] == cursor.cursor[1] / 24 && unit.position[0] == cursor.cursor[0] / 24);
		Vector enemies = units(battle, 1);
		for (int i = 0; i < enemies.size(); i++) ((BoardUnit) enemies.elementAt(i)).takeDamage(1000);
		phone.waitUntil(() -> "a".equals(phone.menuState()));
		// A replay stores nothing, so the game's level is unchanged and the level's screen key no
		// longer holds the battle.
		assertEquals(level, phone.game().level);
		assertFalse(phone.screen(GameScreen.KEY_LEVEL_1) instanceof TaskScreen);
	}

	@Test
	public void thirdLevelIsWonOnTheFirstDifficultyByItsArmyWithoutOrders() throws InterruptedException {
		Phone phone = Phone.atMainMenu();
		phone.game().postMessage(LineBuffer.create(GameScreen.KEY_LEVEL_1, new byte[][] {"2".getBytes(), "0".getBytes(), LineBuffer.booleanToBytes(true)}));
		TaskScreen battle = battle(phone);
		BoardUnit hero = (BoardUnit) Phone.field(battle, "hero");
		for (int i = 0; i < 1200 && !(Boolean) Phone.field(battle, "ended"); i++) Thread.sleep(100);
		assertTrue((Boolean) Phone.field(battle, "ended"));
		assertFalse(hero.dead);
	}
}
