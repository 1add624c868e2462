import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Aiming with 4 and 6, power while 5 is held, and a hard shot that rolls, bounces off the far
 * wall and stays on the green.
 */
public class ShotTest {

	@Test
	public void fourAndSixAimAndAHardShotBouncesOffTheWall() {
		Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 1);

		int angle = MiniGolfCastles.aimAngle;
		Phone.hold('4', 300);
		assertTrue(MiniGolfCastles.aimAngle > angle);
		angle = MiniGolfCastles.aimAngle;
		Phone.hold('6', 300);
		assertTrue(MiniGolfCastles.aimAngle < angle);
		assertEquals(0, MiniGolfCastles.strokes);

		MiniGolfCastles.aimAngle = 8; // back to the tee's aim, along the green
		Phone.canvas.keyPressed('5');
		Phone.waitFor("full power", () -> MiniGolfCastles.shotPower >= 95);
		Phone.canvas.keyReleased('5');
		Phone.waitFor("the ball rolling to the far wall", () -> MiniGolfCastles.ballVelocity[0] > 0);
		Phone.waitFor("the ball coming back", () -> MiniGolfCastles.ballVelocity[0] < 0);
		assertEquals(1, MiniGolfCastles.strokes);
		// the green's far wall stands 6 tiles past the cup, 11 tiles from the tee at x 11
		assertTrue(MiniGolfCastles.ballPosition[0] < (11 + 11 + 6) << 10);
		assertTrue(MiniGolfCastles.ballPosition[0] > (11 + 11) << 10);
	}
}
