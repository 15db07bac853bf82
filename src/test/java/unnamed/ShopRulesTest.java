package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The shop's rules: type codes, slots and coins when buying, refunds by level, the upgrade cap.
public class ShopRulesTest {
	static Phone phone;

	@BeforeClass
	public static void boot() {
		phone = Phone.atMainMenu();
	}

	// A fresh shop as a won battle leaves it, with that list (0 buy, 1 upgrade, 2 sell) opened.
	static void shop(int level, int coins, byte[][] units, int list) {
		GameScreen game = phone.game();
		BaseScreen old = phone.screen("h");
		game.level = level;
		game.coins = coins;
		game.cards.removeAllElements();
		for (int i = 0; i < units.length; i++) game.cards.addElement(units[i]);
		game.postMessage(LineBuffer.create(GameScreen.KEY_LEVEL_3, (byte[][]) null));
		phone.waitUntil(() -> phone.screen("h") != old && phone.screen("h").state == BaseScreen.RUNNING && ((HelpScreen) phone.screen("h")).menu.finished);
		for (int i = 0; i < list; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	// asks with the left soft key and waits for the text of that key to show
	static void ask(String key) {
		phone.press(Phone.SOFT_LEFT);
		shows(key);
	}

	static void shows(String key) {
		phone.waitUntil(() -> phone.game().getText(key).equals(((String[]) Phone.field(phone.game().popups, "lines"))[0]));
	}

	// A message box drawn at once, as the shop draws its messages, shows its scroll bar.
	@Test
	public void aMessageBoxDrawnAtOnceShowsItsScrollBar() throws Exception {
		Constructor<PagedList> make = PagedList.class.getDeclaredConstructor(FontSet.class, int.class, int.class);
		make.setAccessible(true);
		PagedList box = make.newInstance(phone.game().fontSet, 128, 128);
		String text = "A9";
		for (int i = 0; i < 40; i++) text += " A9";
		box.setText(text, new int[] {10, 20, 100, 40}, new int[] {116, 20, 3, 40}, false);
		Image image = Image.createImage(128, 128);
		box.drawWithIndicator(image.getGraphics(), 5, 90, null);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 116, 20, 1, 1);
		assertEquals(GameScreen.trackColors[1], pixel[0] & 0xffffff);
	}

	@Test
	public void typeCodesAndListIndicesMapBothWays() throws Exception {
		Method toIndex = HelpScreen.class.getDeclaredMethod("typeToIndex", int.class);
		Method toType = HelpScreen.class.getDeclaredMethod("indexToType", int.class);
		toIndex.setAccessible(true);
		toType.setAccessible(true);
		HelpScreen shop = new HelpScreen(phone.game());
		int[] types = {4, 6, 5, 15, 0};
		for (int i = 0; i < types.length; i++) {
			assertEquals(i, toIndex.invoke(shop, types[i]));
			assertEquals((byte) types[i], toType.invoke(shop, i));
		}
	}

	@Test
	public void buyingNeedsAFreeSlotAndTheCoinsOfTheUnitAsked() {
		// the hero and two units fill the three slots of level 1
		shop(1, 500, new byte[][] {{4, 0}, {4, 0}}, 0);
		ask("A11");
		shop(4, 100, new byte[0][], 0);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		ask("A10");
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		ask("A14");
		// the arrows do not change the unit while its purchase waits for confirmation
		phone.press(Phone.RIGHT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> phone.game().cards.size() == 1);
		assertEquals(0, phone.game().coins);
		assertEquals(4, ((byte[]) phone.game().cards.elementAt(0))[0]);
	}

	@Test
	public void sellingRefundsByTheUnitsLevelUntilTheListIsEmpty() {
		shop(3, 0, new byte[][] {{6, 2}, {5, 0}}, 2);
		ask("A16");
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> phone.game().coins == 200 && phone.game().cards.size() == 1);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> phone.game().coins == 200 + 80 && phone.game().cards.size() == 0);
		shows("A13");
	}

	@Test
	public void upgradesStopAtLevelThreeAndNeedTheirCoins() {
		shop(3, 199, new byte[][] {{4, 3}, {5, 0}}, 1);
		ask("A12");
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.RIGHT);
		ask("A9");
		assertEquals(199, phone.game().coins);
		assertEquals(0, ((byte[]) phone.game().cards.elementAt(1))[1]);
	}
}
