package unnamed;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper, not a test: boots midlet.GameMidlet in MicroEmulator's headless mode inside this
 * JVM (classes from target/classes, record stores in memory) and presses its keys the way the
 * emulator's keypad does, so GAMECANVAS translates them as on the device.
 */
public final class Phone {
	/** Key codes of MicroEmulator's default device (before GAMECANVAS translates them). */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	public static final int TIMEOUT_MILLIS = 30000;

	public interface Condition {
		boolean holds() throws Exception;
	}

	private Phone() {
	}

	/** Boots the MIDlet and waits until its canvas is shown. */
	public static Phone start() {
		Headless.main(new String[] {"--appclassloader", "system",
				"--propertiesjad", "src/test/resources/phone.jad", "midlet.GameMidlet"});
		Phone phone = new Phone();
		phone.waitUntil(() -> phone.canvas() instanceof Canvas);
		return phone;
	}

	/** Boots, answers the sound prompt with the left soft key and passes the splash with fire. */
	public static Phone atMainMenu() {
		Phone phone = start();
		phone.waitUntil(() -> "n".equals(phone.menuState()));
		phone.press(SOFT_LEFT);
		phone.waitUntil(() -> "c".equals(phone.menuState()));
		phone.press(FIRE);
		phone.waitUntil(() -> "a".equals(phone.menuState()) && phone.screen(GameScreen.keyContinue).state == BaseScreen.RUNNING);
		return phone;
	}

	public GameScreen game() {
		return (GameScreen) canvas();
	}

	/** The screen of that name on show or loading, or null. */
	public BaseScreen screen(String name) {
		return game().findSprite(name);
	}

	/** The main menu's state, or null while no menu is there. */
	public String menuState() {
		BaseScreen menu = screen(GameScreen.keyContinue);
		return menu == null ? null : (String) field(menu, "currentState");
	}

	/** The current Displayable. */
	public Object canvas() {
		return display().getCurrent();
	}

	/** A press and release, then a wait of a few frames: the game reads one key a frame. */
	public void press(int emulatorKeyCode) {
		display().keyPressed(emulatorKeyCode);
		display().keyReleased(emulatorKeyCode);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void hold(int emulatorKeyCode, int millis) throws InterruptedException {
		display().keyPressed(emulatorKeyCode);
		Thread.sleep(millis);
		display().keyReleased(emulatorKeyCode);
	}

	/** Polls the condition until it holds; fails after TIMEOUT_MILLIS. */
	public void waitUntil(Condition condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw new AssertionError("condition did not hold within " + TIMEOUT_MILLIS + " ms", last);
	}

	/** Reads a field of any access, declared on the object's class or a superclass. */
	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " in " + o.getClass());
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
}
