import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The key code 7 8 6 3 2 6 4 6 in play: the cheat message and every course open; * puts the ball
 * back on the tee, # sinks it, and nothing is saved while it is on.
 */
public class CheatTest {

	@Test
	public void theCodeOpensTheCoursesAndHashAndStarAct() {
		Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 1);
		Phone.keys("78632646");
		Phone.waitState(9);
		assertTrue(MessageBox.text, MessageBox.text.contains("Cheat on"));
		assertEquals(0, DisplayState.getOption(12));
		assertEquals(0, DisplayState.getOption(15));

		Phone.press('5');
		Phone.waitState(3);
		Phone.waitFor("the ball to stop", () -> MiniGolfCastles.ballState == 0);
		Phone.press('*');
		assertEquals(MiniGolfCastles.startX, MiniGolfCastles.ballPosition[0]);
		assertEquals(MiniGolfCastles.startY, MiniGolfCastles.ballPosition[1]);
		assertEquals(0, MiniGolfCastles.strokes);

		Phone.softRight(); // the in-game menu saves a game, but not this one
		Phone.waitFor("the in-game menu", () -> DisplayState.phase == 0);
		assertNull(MiniGolfCastles.loadRecord("saveData"));
		Phone.press('5');
		Phone.waitState(3);

		Phone.press('#');
		Phone.waitState(6);
	}
}
