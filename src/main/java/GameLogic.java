/*
 * The PlayerState behind the MIDlet: keeps what it is given, and flush is the loop's final sync,
 * committing any pending record write.
 */
public class GameLogic implements PlayerState {

	private int mode = 0;
	private boolean visible = false;
	private int x = 0;
	private int y = 0;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void flush() {
		DisplayState.flushStreams();
	}
}
