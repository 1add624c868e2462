import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Hiding the canvas pauses the game's loop; showing it again resumes it, with one loop.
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

		// paused and at once resumed while a frame runs: one loop goes on, not two
		game.pauseApp();
		game.startApp();
		Phone.pause(300);
		assertEquals(1, Thread.getAllStackTraces().values().stream()
				.filter(stack -> java.util.Arrays.stream(stack).anyMatch(call -> call.getMethodName().equals("run") && call.getClassName().equals("GameMIDlet")))
				.count());
		Phone.shoot(39);
		Phone.waitState(6);
	}
}
