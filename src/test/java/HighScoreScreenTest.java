import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * High scores from the menu: a table a course, titled with its name; 6 shows the next course, 5
 * goes back to the menu.
 */
public class HighScoreScreenTest {

	@Test
	public void theMenuShowsEachCoursesTable() {
		MiniGolfCastles game = Phone.boot();
		game.engine.loadData(1, new int[] {700}, null);
		Phone.toMenu();
		Phone.keys("885"); // High scores
		Phone.waitFor("the high scores", () -> DisplayState.phase == 2);
		Phone.pause(100);
		assertEquals("The Courtyard", title());

		Phone.press('6');
		assertEquals("The Battlements", title());
		assertEquals("1. 700", ((String[][])Phone.field(MessageBox.class, null, "itemLines"))[0][0]);

		Phone.press('5');
		Phone.waitFor("the menu", () -> DisplayState.phase == 0 && Phone.messageBoxMode() == MessageBox.MODE_LIST);
	}

	static String title() {
		return ((String[])Phone.field(MessageBox.class, null, "titleLines"))[0];
	}
}
