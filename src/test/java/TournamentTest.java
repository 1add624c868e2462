import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A two-player tournament on course 1, played through: golfers, turns, nine holes, the score
 * tables, the winner, course 2 unlocked (still after a restart) and the high score.
 */
public class TournamentTest {

	@Test
	public void twoPlayersPlayNineHolesUnlockCourseTwoAndPlaceAHighScore() {
		Phone.boot();
		Phone.toMenu();
		assertEquals(2, DisplayState.getOption(11));

		Phone.keys("5585"); // Tournament, The Courtyard, 2 players
		assertEquals(1, DisplayState.getSetting(6));
		assertEquals(1, DisplayState.getSetting(7));
		assertEquals(2, DisplayState.getSetting(9));

		// each player picks a golfer: player 1 the second, player 2 the first
		Phone.waitState(7);
		Phone.keys("65");
		Phone.pause(500);
		Phone.press('5');
		Phone.waitState(11);
		assertEquals(1, MiniGolfCastles.golfers[0]);
		assertEquals(0, MiniGolfCastles.golfers[1]);
		assertEquals("Player 1, your turn.", MessageBox.text);

		for (int hole = 1; hole <= 9; hole++) {
			for (int player = 0; player < 2; player++) {
				Phone.waitState(11);
				assertEquals(hole, MiniGolfCastles.holeNumber);
				assertEquals(player, MiniGolfCastles.currentPlayer);
				Phone.press('5');
				Phone.waitState(9); // the hole's intro
				Phone.press('5');
				Phone.waitState(3);
				Phone.shoot(39);
				Phone.waitState(5); // the result against par
				assertEquals(1, MiniGolfCastles.strokes);
				assertTrue(MessageBox.text, MessageBox.text.endsWith("A hole in one, splendid!") || MessageBox.text.endsWith("Hole in one!"));
				Phone.press('5');
				Phone.waitState(6); // the score table
				assertEquals(1, MiniGolfCastles.scoreTable[hole][2 + player]);
				Phone.press('8');
				Phone.waitState(14); // strokes and bonus points
				assertTrue(MessageBox.text, MessageBox.text.contains("under par"));
				Phone.press('5');
			}
			Phone.waitState(15); // points so far
			Phone.pressUntil('5', "the next hole", () -> MiniGolfCastles.gameState != 15);
		}

		Phone.waitState(16); // the winner
		Phone.press('5');
		Phone.waitFor("the unlock and high-score message", () -> MessageBox.text != null && MessageBox.text.contains("high score number 1"));
		assertTrue(MessageBox.text, MessageBox.text.contains("The Battlements is now open!"));
		assertEquals(0, DisplayState.getOption(11));
		assertEquals(0, DisplayState.getOption(14));
		int points = MiniGolfCastles.scoreTable[0][6];
		Phone.press('5');
		Phone.waitFor("the main menu", () -> DisplayState.phase == 0 && DisplayState.lastResult == 1);
		assertEquals(1, DisplayState.getOption(6));

		// a new start reads the unlocked course and the high score back from the record stores
		DisplayState.setOption(11, 2);
		DisplayState.setOption(14, 2);
		Phone.readStoresAsAtStart();
		assertEquals(0, DisplayState.getOption(11));
		assertEquals(0, DisplayState.getOption(14));
		GameEngine engine = new GameEngine();
		engine.init(Phone.game, Phone.game.sound, Phone.game.canvas);
		// the same points again rank second, below the stored ones
		assertEquals(2, engine.loadData(0, new int[] {points}, null));
	}
}
