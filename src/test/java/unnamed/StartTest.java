package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start job: intro, the sound prompt answered with a soft key, the splash, fire, the main menu.
public class StartTest {
	@Test
	public void introPromptSplashThenMainMenuSteppedByLeftAndRight() {
		Phone phone = Phone.atMainMenu();
		assertTrue(GameScreen.soundOn);
		BaseScreen menu = phone.screen(GameScreen.keyContinue);
		phone.press(Phone.LEFT);
		phone.press(Phone.RIGHT);
		phone.waitUntil(() -> Phone.field(menu, "cursorPos").equals(1));
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.waitUntil(() -> Phone.field(menu, "cursorPos").equals(0));
	}
}
