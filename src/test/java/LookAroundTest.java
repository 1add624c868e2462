import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * 1/3/7/9 while aiming move the view, on a phone screen smaller than the 160-pixel-wide course.
 */
public class LookAroundTest {

	@Test
	public void threeAndSevenMoveTheView() {
		Phone.start("--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "MiniGolfCastles");
		Phone.toMenu();
		Phone.practice(1, 1);
		Phone.pause(500);

		int x = MiniGolfCastles.cameraOffset[0];
		Phone.hold('3', 400);
		assertTrue(MiniGolfCastles.cameraOffset[0] > x);
		x = MiniGolfCastles.cameraOffset[0];
		Phone.hold('7', 400);
		assertTrue(MiniGolfCastles.cameraOffset[0] < x);
	}
}
