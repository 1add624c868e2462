/**
 * Interface for an element with a mode, visibility and position, plus a final flush.
 */
public interface PlayerState {

	void setMode(int mode);

	void setVisible(boolean visible);

	void setPosition(int x, int y);
	
	void flush();
}
