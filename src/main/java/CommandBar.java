/*
 * The canvas as the MIDlet sees it: it is given the game, shown, maps key codes to game actions
 * and holds one soft-key command on each side.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface CommandBar {

	void setGame(GameMIDlet game);

	void setVisible(boolean value);

	int getGameAction(int keyCode);

	void setSoftKey(Command cmd, Image icon);

	void removeSoftKey(Command cmd);
}
