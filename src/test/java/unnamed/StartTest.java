package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start job: intro, the sound prompt answered with a soft key, the splash, fire, the main menu.
public class StartTest {
	static Object menu(Phone phone) {
		return ((BaseCanvas) phone.canvas()).findSprite(GameScreen.keyContinue);
	}

	static String state(Phone phone) {
		Object menu = menu(phone);
		return menu == null ? null : (String) Phone.field(menu, "currentState");
	}

	@Test
	public void introPromptSplashThenMainMenuSteppedByLeftAndRight() {
		Phone phone = Phone.start();
		phone.waitUntil(() -> "n".equals(state(phone)));
		phone.press(Phone.SOFT_LEFT);
		phone.waitUntil(() -> "c".equals(state(phone)));
		assertTrue(GameScreen.hardMode);
		phone.press(Phone.FIRE);
		phone.waitUntil(() -> "a".equals(state(phone)) && ((GameScreen2) menu(phone)).state == GameScreen2.RUNNING);
		phone.press(Phone.LEFT);
		phone.press(Phone.RIGHT);
		phone.waitUntil(() -> Phone.field(menu(phone), "cursorPos").equals(1));
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.waitUntil(() -> Phone.field(menu(phone), "cursorPos").equals(0));
	}
}
