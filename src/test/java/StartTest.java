import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the sound question, OK, the splash screens, then the main menu.
 */
public class StartTest {

	@Test
	public void okTurnsSoundOnAndRunsTheSplashIntoTheMenu() {
		MiniGolfCastles game = Phone.boot();
		assertEquals("Play with sound?", ResourceLoader.getString(4));

		Phone.softLeft();
		Phone.waitFor("the splash", () -> game.mode == 3);
		assertEquals(0, DisplayState.getSetting(3));

		Phone.waitFor("the menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		assertTrue(game.mode == -1);
	}
}
