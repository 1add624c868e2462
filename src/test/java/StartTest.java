import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The start: the sound question (its text from the packed strings), OK, the two splash screens,
 * the main menu.
 */
public class StartTest {

	@Test
	public void okTurnsSoundOnAndTheSplashLeadsToTheMenu() {
		MiniGolfCastles game = Phone.boot();
		assertEquals("Play with sound?", ResourceLoader.getString(4));

		Phone.softLeft();
		Phone.waitFor("the splash", () -> game.mode == 3);
		assertEquals(0, DisplayState.getSetting(3));

		Phone.waitFor("the menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		assertEquals(-1, game.mode);
	}
}
