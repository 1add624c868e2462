import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Cancel at the sound question starts silent: setting 3 is 1, and the menu keeps sound off.
 */
public class SilentStartTest {

	@Test
	public void cancelStartsWithoutSound() {
		MiniGolfCastles game = Phone.boot();
		Phone.softRight();
		Phone.waitFor("the splash", () -> game.mode == 3);
		assertEquals(1, DisplayState.getSetting(3));

		Phone.keys("55");
		Phone.waitFor("the menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		Phone.pause(200);
		assertEquals(1, DisplayState.getSetting(3));
	}
}
