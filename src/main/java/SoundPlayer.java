/*
 * The one sound player and the menu listener (phase 0). As the sound player it turns an entry of
 * the data resource into a MIDI Player and starts or stops it; the game applies setting 3 (0 = on)
 * through setEnabled. As the menu it shows the main menu, or the in-game menu when the game was
 * left with its menu key (DisplayState.lastResult 2), and turns the choices into settings and a
 * phase. Keys and commands are kept until tick, so the menu changes only on the loop thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements GameListener {

	private CommandBar canvas = null;

	//sound:
	private Player player = null;
	private int playerId = -1;
	private boolean enabled = true;

	//menu:
	private Command selectCommand = null;
	private Command backCommand = null;

	/**
	 * The list on screen: 0 main menu, 1 tournament course, 2 players, 3 practice course, 4 hole,
	 * 5 in-game menu.
	 */
	private int menu = 0;
	/**
	 * What each shown row stands for: the label's string id in menus 0 and 5, else the course,
	 * player count or hole number.
	 */
	private int[] rows = null;
	/** Rows whose flag is 2: drawn as kind 2 and not chosen. */
	private boolean[] locked = null;

	private int pendingKey = 0;
	private int pendingAction = 0;
	private Command pendingCommand = null;

	public SoundPlayer(CommandBar canvas) {
		this.canvas = canvas;
	}

	/**
	 * The colours MessageBox reads by index: 0 title text, 1 title bar, 2 text, 3 and 4 the
	 * background gradient and frame, 5 locked items, 6 selected row, 7 selected text, 8 highlight.
	 */
	public int[] getItems() {
		return new int[] {0xFFF0C0, 0x664E1F, 0x3A2A08, 0xB08838, 0xE8C878, 0x8A7A60, 0x664E1F, 0xFFFFFF, 0xFFE14F};
	}

	//--- SOUND ---

	public void load(int id) {
		try {
			if (player != null)
				player.close();
			player = null;
			playerId = id;

			player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(id, "r")), "audio/midi");
			player.realize();
			player.prefetch();

		} catch (Throwable t) {
			// no audio on this device: the game goes on silent
			player = null;
		}
	}

	/**
	 * Starts entry id, loading it first if needed; -1 loops for ever. Does nothing while sound is
	 * off.
	 */
	public void play(int id, int loops) {
		if (!enabled)
			return;

		try {
			if (player == null || playerId != id)
				load(id);

			player.stop();
			player.setLoopCount(loops);
			player.start();

		} catch (Throwable t) {}
	}

	public void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (Throwable t) {}
	}

	public void setEnabled(boolean value) {
		enabled = value;

		if (!enabled)
			stop();
	}

	//--- MENU ---

	/**
	 * The loop calls this on the listener it switches to: the menu's enter hook.
	 */
	public void onEnter() {
		DisplayState.saveMode = 0;

		if (selectCommand == null) {
			selectCommand = new Command(ResourceLoader.getString(20), Command.OK, 1);
			backCommand = new Command(ResourceLoader.getString(21), Command.BACK, 1);
		}
		canvas.setSoftKey(selectCommand, null);

		pendingKey = 0;
		pendingCommand = null;

		if (DisplayState.lastResult == 2)
			show(5);
		else
			show(0);
	}

	private void show(int menu) {
		this.menu = menu;

		int title;
		int[] values;
		int[] flags = null;

		switch (menu) {
			case 1:
				title = 18;
				values = new int[] {1, 2, 3};
				flags = new int[] {10, 11, 12};
				break;
			case 2:
				title = 19;
				values = new int[] {1, 2, 3, 4};
				break;
			case 3:
				title = 18;
				values = new int[] {1, 2, 3};
				flags = new int[] {13, 14, 15};
				break;
			case 4:
				title = 22;
				values = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
				break;
			case 5:
				title = 24;
				values = new int[] {11, 15 + DisplayState.getSetting(3), 23, 17};
				break;
			default:
				title = 0;
				values = new int[] {11, 12, 13, 14, 15 + DisplayState.getSetting(3), 17};
				flags = new int[] {6, -1, -1, -1, -1, -1};
				break;
		}

		// an item whose flag is 1 is left out
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			if (flags == null || flags[i] < 0 || DisplayState.getOption(flags[i]) != 1)
				count++;
		}

		rows = new int[count];
		locked = new boolean[count];

		MessageBox.showList(count, null, title, Graphics.HCENTER, 0, 0, MessageBox.BOX_FULLSCREEN, MessageBox.BOX_FULLSCREEN);

		int row = 0;
		for (int i = 0; i < values.length; i++) {
			int flag = 0;
			if (flags != null && flags[i] >= 0)
				flag = DisplayState.getOption(flags[i]);

			if (flag == 1)
				continue;

			String label;
			if (menu == 0 || menu == 5)
				label = ResourceLoader.getString(values[i]);
			else if (menu == 1 || menu == 3)
				label = ResourceLoader.getString(60 + values[i]);
			else
				label = "" + values[i];

			rows[row] = values[i];
			locked[row] = flag == 2;
			MessageBox.addItem(row, null, label, flag);
			row++;
		}

		if (menu == 0 || menu == 5)
			canvas.removeSoftKey(backCommand);
		else
			canvas.setSoftKey(backCommand, null);

		DisplayState.cursor = 0;
		MessageBox.scroll(0);
	}

	private void choose() {
		int row = DisplayState.cursor;
		if (locked[row])
			return;

		int value = rows[row];

		switch (menu) {
			case 1:
				DisplayState.saveSetting(7, value);
				show(2);
				break;
			case 2:
				DisplayState.saveSetting(9, value);
				startNew(1);
				break;
			case 3:
				DisplayState.saveSetting(7, value);
				show(4);
				break;
			case 4:
				DisplayState.saveSetting(8, value);
				startNew(2);
				break;
			default:
				switch (value) {
					case 11: //continue
						DisplayState.saveSetting(4, 1);
						enterGame();
						break;
					case 12: //tournament
						show(1);
						break;
					case 13: //practice
						show(3);
						break;
					case 14: //high scores
						canvas.removeSoftKey(selectCommand);
						DisplayState.setPhase(2);
						break;
					case 15: //sound is on: turn it off
					case 16: //sound is off: turn it on
						DisplayState.saveSetting(3, 16 - value);
						show(menu);
						DisplayState.cursor = row;
						break;
					case 17: //exit
						DisplayState.setPhase(4);
						break;
					case 23: //main menu
						DisplayState.lastResult = 0;
						show(0);
						break;
				}
				break;
		}
	}

	private void back() {
		if (menu == 2)
			show(1);
		else if (menu == 4)
			show(3);
		else if (menu != 0 && menu != 5)
			show(0);
	}

	/**
	 * A new game from settings 7 to 9 in game mode 1 (tournament) or 2 (practice).
	 */
	private void startNew(int gameMode) {
		DisplayState.saveSetting(4, 0);
		DisplayState.saveSetting(6, gameMode);
		enterGame();
	}

	private void enterGame() {
		canvas.removeSoftKey(selectCommand);
		canvas.removeSoftKey(backCommand);

		DisplayState.saveMode = 1;
		DisplayState.setPhase(1);
	}

	public void tick() {
		int key = pendingKey;
		int action = pendingAction;
		Command cmd = pendingCommand;
		pendingKey = 0;
		pendingCommand = null;

		if (cmd == selectCommand && cmd != null) {
			choose();
		} else if (cmd == backCommand && cmd != null) {
			back();
		} else if (key != 0) {
			int count = rows.length;

			if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
				DisplayState.cursor = (DisplayState.cursor + count - 1) % count;
			} else if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
				DisplayState.cursor = (DisplayState.cursor + 1) % count;
			} else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
				choose();
			}
		}
	}

	public void update(int frameTime, int timeDelta) {
	}

	public void render(Graphics g, boolean force) {
		MessageBox.scroll(0);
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
		pendingCommand = cmd;
	}
}
