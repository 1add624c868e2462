import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The start: the sound question (its text from the packed strings), OK, the two splash screens,
 * the main menu; the wrapping of its texts.
 */
public class StartTest {

	@Test(timeout = 60000)
	public void okTurnsSoundOnAndTheSplashLeadsToTheMenu() {
		MiniGolfCastles game = Phone.boot();
		assertEquals("Play with sound?", ResourceLoader.getString(4));

		Phone.softLeft();
		Phone.waitFor("the splash", () -> game.mode == 3);
		assertEquals(0, DisplayState.getSetting(3));

		Phone.waitFor("the menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		assertEquals(-1, game.mode);

		// a box narrower than one letter still wraps, a letter a line
		assertArrayEquals(new String[] {"P", "a", "r"}, MessageBox.wrapText("Par", 0, Font.getDefaultFont()));
	}
}
