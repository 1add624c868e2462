import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The right soft key in play opens the in-game menu; Continue, and Main menu then Continue, both
 * return to the game as it was, its message on screen included.
 */
public class InGameMenuTest {

	@Test
	public void continueReturnsToTheGameWithItsMessage() {
		Phone.boot();
		Phone.toMenu();
		Phone.keys("8555"); // Practice, The Courtyard, hole 1
		Phone.waitState(9);
		String intro = MessageBox.text;

		Phone.softRight();
		Phone.waitFor("the in-game menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		assertEquals(2, DisplayState.lastResult);
		Phone.press('5'); // Continue
		Phone.waitState(9);
		assertEquals(MessageBox.MODE_PANEL, Phone.messageBoxMode());
		assertEquals(intro, MessageBox.text);

		Phone.softRight();
		Phone.waitFor("the in-game menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		Phone.keys("885"); // Main menu
		assertEquals(0, DisplayState.getOption(6));
		Phone.press('5'); // Continue, the main menu's first row
		Phone.waitState(9);
		assertEquals(MessageBox.MODE_PANEL, Phone.messageBoxMode());
		assertEquals(intro, MessageBox.text);

		Phone.press('5');
		Phone.waitState(3);
	}
}
