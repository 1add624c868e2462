/*
 * Test harness: boots the real MIDlet in MicroEmulator's headless host and plays it through the
 * canvas's own key callbacks, as a phone does. Waits are on the game's own state.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

final class Phone {

	static MiniGolfCastles game;
	static GameCanvas canvas;

	/** In-memory record stores and the default 176x220 phone. */
	static MiniGolfCastles boot() {
		return start("--rms", "memory", "--appclassloader", "system", "MiniGolfCastles");
	}

	/**
	 * What a new start of the MIDlet reads from the record stores: the saved game, then the
	 * unlocked courses and whether Continue is offered.
	 */
	static void readStoresAsAtStart() {
		game.initGame();
		game.initSession();
	}

	static MiniGolfCastles start(String... args) {
		final GameMIDlet before = GameMIDlet.getInstance();
		Headless.main(args);
		waitFor("the MIDlet", () -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance() != before);
		game = (MiniGolfCastles)GameMIDlet.getInstance();
		canvas = (GameCanvas)game.canvas;
		waitFor("the sound question", () -> game.mode == 2 && messageBoxMode() == MessageBox.MODE_DIALOG);
		return game;
	}

	/** Answers the sound question with OK, skips the splash screens and waits for the menu. */
	static void toMenu() {
		softLeft();
		waitFor("the splash", () -> game.mode == 3);
		press('5');
		press('5');
		waitFor("the menu", () -> game.mode == -1 && DisplayState.phase == 0 && messageBoxMode() == MessageBox.MODE_LIST);
	}

	/** From the main menu: Practice, a course and a hole, then past the hole's intro into play. */
	static void practice(int course, int hole) {
		keys("85");
		for (int i = 1; i < course; i++)
			press('8');
		press('5');
		for (int i = 1; i < hole; i++)
			press('8');
		press('5');
		waitState(9);
		press('5');
		waitState(3);
	}

	/** Holds 5 until the power bar reaches power, then lets go; waits for the ball to stop. */
	static void shoot(int power) {
		final int strokes = MiniGolfCastles.strokes;
		canvas.keyPressed('5');
		waitFor("power " + power, () -> MiniGolfCastles.shotPower >= power);
		canvas.keyReleased('5');
		waitFor("the stroke", () -> MiniGolfCastles.strokes > strokes || MiniGolfCastles.gameState != 3);
		waitFor("the ball to stop", () -> MiniGolfCastles.ballState == 0 || MiniGolfCastles.gameState != 3);
		pause(100);
	}

	/** What MessageBox shows: MODE_LIST, MODE_DIALOG, MODE_PANEL or MODE_NONE. */
	static int messageBoxMode() {
		return ((Integer)field(MessageBox.class, null, "mode")).intValue();
	}

	/** True once the MIDlet has saved, released everything and told the host it is done. */
	static boolean ended() {
		return ((Boolean)field(GameMIDlet.class, game, "cleanedUp")).booleanValue();
	}

	static void waitState(final int gameState) {
		waitFor("game state " + gameState, () -> MiniGolfCastles.gameState == gameState && DisplayState.phase == 1);
		pause(100);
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
		pause(80);
	}

	/** Presses key again and again until the game gets there. */
	static void pressUntil(int key, String what, BooleanSupplier condition) {
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++)
			press(key);
		waitFor(what, condition);
	}

	/** A private field of the game's own code, for what the screen shows but no member tells. */
	static Object field(Class type, Object owner, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	static void softLeft() {
		hold(-6, 60);
	}

	static void softRight() {
		hold(-7, 60);
	}
}
