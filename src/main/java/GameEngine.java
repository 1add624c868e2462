/*
 * The high-score tables (phase 2): one table of five scores, highest first, for each of the three
 * courses, kept in the record store "scores". A finished tournament is submitted through loadData,
 * which returns its rank. As a GameListener it shows one table at a time with MessageBox: 4 and 6
 * switch tables; 5, fire or the right soft key return to the menu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameEngine implements GameCore {

	private GameMIDlet display = null;
	private CommandBar canvas = null;

	private int[][] tables = new int[3][5];

	/** The table on screen. */
	private int table = 0;

	private Command backCommand = null;

	private int pendingKey = 0;
	private int pendingAction = 0;
	private boolean leaveRequested = false;

	public void init(GameMIDlet display, SoundPlayer listener, CommandBar canvas) {
		this.display = display;
		this.canvas = canvas;

		try {
			// Throws on a first run, when the store does not exist yet; the tables stay zero.
			DataInputStream in = DisplayState.openReader("scores");

			for (int t = 0; t < tables.length; t++)
				for (int i = 0; i < 5; i++)
					tables[t][i] = in.readInt();

		} catch (Exception ex) {}

		DisplayState.flushStreams();
	}

	/**
	 * Puts info[0] into table index and returns its rank, 1 to 5, or 6 when it did not place.
	 */
	public int loadData(int index, int[] info, String file) {
		int[] scores = tables[index];

		int rank = 5;
		while (rank > 0 && info[0] > scores[rank - 1])
			rank--;

		if (rank < 5) {
			for (int i = 4; i > rank; i--)
				scores[i] = scores[i - 1];

			scores[rank] = info[0];
			store();
		}

		return rank + 1;
	}

	public void release() {
		store();
	}

	private void store() {
		try {
			DataOutputStream out = DisplayState.openWriter("scores");

			for (int t = 0; t < tables.length; t++)
				for (int i = 0; i < 5; i++)
					out.writeInt(tables[t][i]);

		} catch (Exception ex) {}

		DisplayState.flushStreams();
	}

	private void show() {
		MessageBox.showList(5, null, display.getStageTable()[table][0], Graphics.HCENTER, 0, 0, MessageBox.BOX_FULLSCREEN, MessageBox.BOX_FULLSCREEN);

		for (int i = 0; i < 5; i++)
			MessageBox.addItem(i, null, (i + 1) + ". " + display.formatText(table, i + 1, tables[table][i]), 0);
	}

	//--- GameListener ---

	/**
	 * The loop calls this on the listener it switches to: shows the first table.
	 */
	public void onEnter() {
		if (backCommand == null)
			backCommand = new Command(ResourceLoader.getString(21), Command.BACK, 1);

		canvas.setSoftKey(backCommand, null);

		table = 0;
		pendingKey = 0;
		leaveRequested = false;
		show();
	}

	public void tick() {
		int key = pendingKey;
		int action = pendingAction;
		pendingKey = 0;

		if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
			table = (table + tables.length - 1) % tables.length;
			show();
		} else if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
			table = (table + 1) % tables.length;
			show();
		} else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
			leaveRequested = true;
		}

		if (leaveRequested) {
			leaveRequested = false;
			canvas.removeSoftKey(backCommand);
			DisplayState.setPhase(0);
		}
	}

	public void update(int frameTime, int timeDelta) {
	}

	public void render(Graphics g, boolean force) {
		DisplayState.needsRepaint = true;
		MessageBox.paint(g);
	}

	public void onKeyPressed(int keyCode, int action) {
		pendingAction = action;
		pendingKey = keyCode;
	}

	public void onKeyRepeated(int keyCode, int action) {
	}

	public void onKeyReleased(int keyCode, int action) {
	}

	public void onCommand(Command cmd) {
		if (cmd == backCommand)
			leaveRequested = true;
	}
}
