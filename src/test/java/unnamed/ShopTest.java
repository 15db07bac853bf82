package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

// The shop job: Continue opens it, a unit is bought and the hero upgraded, leave fields them.
public class ShopTest {
	@Test
	public void continueOpensTheShopWhosePurchasesTakeTheField() {
		Phone phone = Phone.atMainMenu();
		GameScreen game = phone.game();
		BaseScreen menu = phone.screen(GameScreen.keyContinue);
		// a game saved at level 3 with coins and one unit, its menu offering Continue
		game.newPlayer = false;
		game.level = 3;
		game.coins = 500;
		game.cards.addElement(new byte[] {4, 0});
		game.postMessage(LineBuffer.create(GameScreen.keyContinue, new byte[][] {"a".getBytes()}));
		phone.waitUntil(() -> phone.screen(GameScreen.keyContinue) != menu && phone.screen(GameScreen.keyContinue).state == BaseScreen.RUNNING);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> phone.screen("h") instanceof HelpScreen && ((HelpScreen) phone.screen("h")).menu.finished);
		HelpScreen shop = (HelpScreen) phone.screen("h");
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> game.coins == 400 && game.cards.size() == 2);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitUntil(() -> shop.menu.finished);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> game.coins == 100 && game.lives == 1);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitUntil(() -> shop.menu.finished);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> phone.screen(GameScreen.KEY_LEVEL_1) instanceof TaskScreen && phone.screen(GameScreen.KEY_LEVEL_1).progress == 100);
		Vector units = (Vector) Phone.field(phone.screen(GameScreen.KEY_LEVEL_1), "units");
		// the hero first, then the army in the order the shop keeps it
		assertEquals(1, ((BoardUnit) units.elementAt(0)).level);
		assertEquals(4, ((BoardUnit) units.elementAt(1)).kind);
		assertEquals(6, ((BoardUnit) units.elementAt(2)).kind);
		assertEquals(1, ((BoardUnit) units.elementAt(3)).owner);
	}
}
