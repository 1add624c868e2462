import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Practice from the menu: a course and a hole, a random golfer, the hole played, the score table,
 * back to the main menu with nothing to continue.
 */
public class PracticeTest {

	@Test
	public void aPracticeHoleIsPlayedThenTheMenuReturns() {
		Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 3);
		assertEquals(0, DisplayState.getSetting(4));
		assertEquals(2, DisplayState.getSetting(6));
		assertEquals(1, DisplayState.getSetting(7));
		assertEquals(3, DisplayState.getSetting(8));
		assertEquals(2, MiniGolfCastles.gameMode);
		assertEquals(3, MiniGolfCastles.holeNumber);
		assertEquals(1, MiniGolfCastles.golfers.length);
		assertTrue(MiniGolfCastles.golfers[0] >= 0 && MiniGolfCastles.golfers[0] < 4);

		Phone.shoot(39);
		Phone.waitState(6); // the score table
		assertEquals(1, MiniGolfCastles.scoreTable[3][2]);
		assertEquals(1, MiniGolfCastles.scoreTable[0][2]);

		Phone.press('5');
		Phone.waitFor("the main menu", () -> DisplayState.phase == 0 && DisplayState.lastResult == 1);
		assertEquals(1, DisplayState.getOption(6));
	}
}
