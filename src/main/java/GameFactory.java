/**
 * Creates the concrete canvas, logic and engine behind the MIDlet's interface-typed fields.
 */
public final class GameFactory {

	public static CommandBar createCanvas() {
		return new GameCanvas();
	}
	
	public static PlayerState createLogic() {
		return new GameLogic();
	}
	
	public static GameCore createEngine() {
		return new GameEngine();
	}
}
