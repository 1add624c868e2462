import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Hiding the canvas pauses the game's loop; showing it again resumes it.
 */
public class PauseTest {

	@Test
	public void hideStopsTheFramesAndShowRestartsThem() {
		MiniGolfCastles game = Phone.boot();
		Phone.toMenu();
		Phone.practice(1, 1);

		Phone.canvas.hideNotify();
		Phone.pause(200);
		int frame = game.lastFrameTime;
		Phone.pause(300);
		assertEquals(frame, game.lastFrameTime);

		Phone.canvas.showNotify();
		Phone.waitFor("frames again", () -> game.lastFrameTime > frame);
		Phone.shoot(39);
		Phone.waitState(6);
	}
}
