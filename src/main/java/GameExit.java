/*
 * Leaves the game for the menu: 1 when the game is over (main menu), 2 for the in-game menu key
 * (the menu offers Continue).
 */
public final class GameExit {

	public static void leave(int result) {
		DisplayState.lastResult = result;
		DisplayState.setPhase(0);
	}
}
