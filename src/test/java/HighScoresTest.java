import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The high-score tables: five scores a course, highest first; a score that does not place gets 6;
 * the tables outlive release and a new init.
 */
public class HighScoresTest {

	@Test
	public void scoresRankHighestFirstAndSurviveANewInit() {
		MiniGolfCastles game = Phone.boot();
		GameCore engine = game.engine;
		assertEquals(1, engine.loadData(1, new int[] {300}, null));
		assertEquals(1, engine.loadData(1, new int[] {500}, null));
		assertEquals(3, engine.loadData(1, new int[] {100}, null));
		assertEquals(3, engine.loadData(1, new int[] {200}, null));
		assertEquals(5, engine.loadData(1, new int[] {50}, null));
		assertEquals(6, engine.loadData(1, new int[] {10}, null));
		assertEquals(1, engine.loadData(2, new int[] {10}, null));
		engine.release();

		GameEngine again = new GameEngine();
		again.init(game, game.sound, game.canvas);
		assertEquals(6, again.loadData(1, new int[] {50}, null));
		assertEquals(5, again.loadData(1, new int[] {60}, null));
		assertEquals(2, again.loadData(2, new int[] {10}, null));
	}
}
