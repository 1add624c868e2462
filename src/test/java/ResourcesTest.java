import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The packed data through the game's own loaders: a string with its fields, images from `r` and
 * from a separate file, a hole, the tune.
 */
public class ResourcesTest {

	@Test
	public void stringsImagesAHoleAndTheTuneLoad() {
		MiniGolfCastles game = Phone.boot();
		assertEquals(1, ResourceLoader.stringCount);
		assertEquals("The Courtyard", ResourceLoader.getString(61));
		assertEquals("Lady Iron wins with 900 points!", ResourceLoader.getText(125, new String[] {ResourceLoader.getString(86), "900"}));
		assertEquals("Player 2, choose your golfer", ResourceLoader.getText(84, new String[] {"2"}));

		Image arrow = ResourceLoader.loadImage(0, "r");
		assertEquals(5, arrow.getWidth());
		assertEquals(15, arrow.getHeight());
		Image digits = MiniGolfCastles.getImage(48); // the separate file 28
		assertEquals(50, digits.getWidth());

		game.loadCourseData(75); // course 1, hole 1
		assertEquals(1, MiniGolfCastles.groundRecords.length);
		assertEquals(4, MiniGolfCastles.obstacleRecords.length);
		assertEquals(27, MiniGolfCastles.objectRecords[0][0]);
		assertEquals(11 << 10, MiniGolfCastles.startX);
		assertEquals(3, MiniGolfCastles.parStrokes);

		assertEquals("MThd", new String(ResourceLoader.readBytes(68, "r"), 0, 4));
	}
}
