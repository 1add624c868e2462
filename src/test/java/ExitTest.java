import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * Exit from the menu during a game saves it and ends the MIDlet: the host shows its launcher.
 */
public class ExitTest {

	@Test
	public void exitSavesTheGameAndEndsTheMIDlet() {
		MiniGolfCastles game = Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 1);
		Phone.shoot(15);
		Phone.softRight();
		Phone.waitFor("the in-game menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
		MiniGolfCastles.saveRecord("saveData", null);
		assertNull(MiniGolfCastles.loadRecord("saveData"));

		Phone.keys("25"); // Exit, the last row
		Phone.waitFor("the MIDlet to end", Phone::ended);
		assertNotNull(MiniGolfCastles.loadRecord("saveData"));
		assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
