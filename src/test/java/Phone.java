/*
 * Test harness: boots the real MIDlet in MicroEmulator's headless host (in-memory record stores,
 * classes from this class path) and plays it through the canvas's own key callbacks, as a phone
 * does. Waits are on the game's own state.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

final class Phone {

	static MiniGolfCastles game;
	static GameCanvas canvas;

	/** Starts the MIDlet and waits for the sound question (mode 2). */
	static MiniGolfCastles boot() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MiniGolfCastles"});
		waitFor("the MIDlet", () -> GameMIDlet.getInstance() != null);
		game = (MiniGolfCastles)GameMIDlet.getInstance();
		canvas = (GameCanvas)game.canvas;
		waitFor("the sound question", () -> game.mode == 2);
		return game;
	}

	/** Boots and answers the sound question with OK, then waits for the main menu. */
	static MiniGolfCastles bootToMenu() {
		boot();
		softLeft();
		waitFor("the splash", () -> game.mode == 3);
		waitFor("the menu", () -> DisplayState.phase == 0 && messageBoxMode() == MessageBox.MODE_LIST);
		return game;
	}

	/** What MessageBox shows: MODE_LIST, MODE_DIALOG, MODE_PANEL or MODE_NONE. */
	static int messageBoxMode() {
		try {
			java.lang.reflect.Field field = MessageBox.class.getDeclaredField("mode");
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			pause(5);
		}
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {}
	}

	/** A key held for a few frames, then let go. */
	static void press(int key) {
		hold(key, 120);
	}

	static void hold(int key, int ms) {
		canvas.keyPressed(key);
		pause(ms);
		canvas.keyReleased(key);
		pause(60);
	}

	static void keys(String digits) {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	static void softLeft() {
		hold(-6, 60);
	}

	static void softRight() {
		hold(-7, 60);
	}
}
