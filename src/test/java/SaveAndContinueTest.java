import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A hole left midway is saved; a new start offers Continue, which reloads the hole with its
 * strokes and the ball where it lay.
 */
public class SaveAndContinueTest {

	@Test
	public void continueReloadsTheSavedHole() {
		MiniGolfCastles game = Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 2);
		Phone.shoot(15);
		assertEquals(1, MiniGolfCastles.strokes);
		int x = MiniGolfCastles.ballPosition[0];
		int y = MiniGolfCastles.ballPosition[1];

		Phone.softRight(); // leaves the hole for the in-game menu, which saves it
		Phone.waitFor("the in-game menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		assertNotNull(MiniGolfCastles.loadRecord("saveData"));

		// a new start knows only the record store
		MiniGolfCastles.strokes = 0;
		MiniGolfCastles.ballPosition[0] = 0;
		MiniGolfCastles.ballPosition[1] = 0;
		MiniGolfCastles.holeNumber = 9;
		DisplayState.setOption(6, 1);
		Phone.readStoresAsAtStart();
		assertNotNull(game.saveData);
		assertEquals(0, DisplayState.getOption(6));

		Phone.press('5'); // Continue
		Phone.waitState(3);
		assertEquals(2, MiniGolfCastles.holeNumber);
		assertEquals(1, MiniGolfCastles.strokes);
		assertEquals(x, MiniGolfCastles.ballPosition[0]);
		assertEquals(y, MiniGolfCastles.ballPosition[1]);
	}
}
