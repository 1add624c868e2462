/**
 * A GameListener that the MIDlet initialises with itself, the sound player and the canvas, and
 * later releases.
 */
public interface GameCore extends GameListener {
	
	void init(GameMIDlet display, SoundPlayer listener, CommandBar canvas);
	
	int loadData(int index, int[] info, String file);
	
	void release();
}
