import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's rules: a locked course is drawn locked and can't be chosen; the sound item
 * flips setting 3, its label and the player.
 */
public class MenuTest {

	@Test
	public void aLockedCourseCannotBeChosen() {
		Phone.boot();
		Phone.toMenu();
		Phone.press('5'); // Tournament
		assertEquals(2, ((int[])Phone.field(MessageBox.class, null, "itemKinds"))[1]);
		Phone.keys("85"); // The Battlements
		assertEquals(1, menu());
		assertEquals(0, DisplayState.getSetting(7));

		Phone.keys("25"); // The Courtyard
		assertEquals(2, menu());
		assertEquals(1, DisplayState.getSetting(7));
	}

	@Test
	public void theSoundItemTurnsSoundOffAndOn() {
		MiniGolfCastles game = Phone.boot();
		Phone.toMenu();
		Phone.keys("8885"); // Sound: on
		assertEquals(1, DisplayState.getSetting(3));
		assertEquals("Sound: off", ((String[][])Phone.field(MessageBox.class, null, "itemLines"))[3][0]);
		Phone.pause(100);
		assertFalse(((Boolean)Phone.field(SoundPlayer.class, game.sound, "enabled")).booleanValue());

		Phone.press('5');
		assertEquals(0, DisplayState.getSetting(3));
		Phone.pause(100);
		assertTrue(((Boolean)Phone.field(SoundPlayer.class, game.sound, "enabled")).booleanValue());
	}

	static int menu() {
		return ((Integer)Phone.field(SoundPlayer.class, Phone.game.sound, "menu")).intValue();
	}
}
