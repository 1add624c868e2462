/*
 * Contract for objects the loop drives each frame: tick, update, render, key and command input,
 * plus onEnter on the listener the loop switches to.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameListener {
	
	void tick();
	
	void onEnter();
	
	void update(int frameTime, int timeDelta);
	
	void render(Graphics g, boolean force);
	
	void onKeyPressed(int keyCode, int action);
	
	void onKeyRepeated(int keyCode, int action);
	
	void onKeyReleased(int keyCode, int action);
	
	void onCommand(Command cmd);
}
