/*
 * Full-screen canvas that forwards paints and keys to the GameMIDlet and draws up to two soft-key
 * labels over the bottom of each frame. Key codes -6 and -7 trigger the command bound to the left
 * or right soft key instead of becoming ordinary key presses. Visibility changes pause or resume
 * the MIDlet, except for the one notification that follows a call to setVisible.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements CommandBar {

	/**
	 * Must be set with setGame before the canvas is shown or painted.
	 */
	protected GameMIDlet game = null;

	/**
	 * Each flag swallows the next showNotify or hideNotify after setVisible, so a deliberate
	 * change does not pause or resume the game.
	 */
	private boolean shownFlag = false;
	private boolean hiddenFlag = false;

	private Command softKeyLeft = null;
	private Command softKeyRight = null;

	private Image leftImage = null;
	private Image rightImage = null;

	private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public void setGame(GameMIDlet game) {
		this.game = game;
	}

	public void paint(Graphics g) {
		try {
			// The game frame is painted first so the soft keys sit on top. Any exception discards
			// the rest of that paint.
			game.paintFrame(g);
			drawSoftKeys(g);

		} catch (Throwable t) {
		}
	}

	protected void keyPressed(int keyCode) {
		try {
			// -6 fires the left soft-key command and -7 the right; with no command bound, the
			// press is ignored.
			if (keyCode == KEY_SOFTKEY1) {
				if (softKeyLeft != null)
					game.commandAction(softKeyLeft, this);

			} else if (keyCode == KEY_SOFTKEY2) {
				if (softKeyRight != null)
					game.commandAction(softKeyRight, this);

			} else {
				game.onKeyPressed(keyCode);
			}

		} catch (Throwable t) {
		}
	}

	protected void keyRepeated(int keyCode) {
		try {
			// Soft-key repeats and releases are not forwarded.
			if (keyCode != KEY_SOFTKEY1 && keyCode != KEY_SOFTKEY2)
				game.onKeyRepeated(keyCode);

		} catch (Throwable t) {
		}
	}

	protected void keyReleased(int keyCode) {
		try {
			if (keyCode != KEY_SOFTKEY1 && keyCode != KEY_SOFTKEY2)
				game.onKeyReleased(keyCode);

		} catch (Throwable t) {
		}
	}

	protected void hideNotify() {
		try {
			if (hiddenFlag)
				hiddenFlag = false;
			else
				game.pauseApp();

		} catch (Throwable t) {
		}
	}

	protected void showNotify() {
		try {
			if (shownFlag)
				shownFlag = false;
			else
				game.resumeGame();

		} catch (Throwable t) {
		}
	}

	public void setVisible(boolean value) {
		if (value) {
			shownFlag = true;
			// Display.getDisplay needs the MIDlet, so setGame must have been called first.
			Display.getDisplay(game).setCurrent(this);
		} else {
			// Hiding only arms the flag; the canvas is not replaced on screen here.
			hiddenFlag = true;
		}
	}

	public void setSoftKey(Command cmd, Image icon) {
		// One command per side: a later command for the same side replaces the earlier one, and
		// other command types are ignored.
		switch (cmd.getCommandType()) {
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				softKeyLeft = cmd;
				leftImage = icon;
				break;

			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
				softKeyRight = cmd;
				rightImage = icon;
				break;
		}
	}

	public void removeSoftKey(Command cmd) {
		// Clears whichever command holds the side matching this type, even if it is a different
		// command.
		switch (cmd.getCommandType()) {
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				softKeyLeft = null;
				leftImage = null;
				break;

			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
				softKeyRight = null;
				rightImage = null;
				break;
		}
	}

	private void drawSoftKeys(Graphics g) {
		final int baseY = GameMIDlet.screenHeight - 2;
		// The bar is the font height plus 6 pixels tall, anchored to the screen bottom, and the
		// clip keeps drawing inside it.
		final int barTop = GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4);

		g.setClip(0, barTop, GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
		g.setFont(labelFont);

		if (softKeyLeft != null) {

			if (leftImage != null) {
				g.drawImage(leftImage, 2, baseY, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				final int left = 3;
				final int bottom = baseY - 1;
				// Drawing the label in black at four one-pixel offsets, then in white on top,
				// outlines it so it stays readable on any background.
				g.setColor(0x00000000);
				g.drawString(softKeyLeft.getLabel(), left - 1, bottom, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(softKeyLeft.getLabel(), left, bottom - 1, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(softKeyLeft.getLabel(), left + 1, bottom, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(softKeyLeft.getLabel(), left, bottom + 1, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(0x00FFFFFF);
				g.drawString(softKeyLeft.getLabel(), left, bottom, Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		if (softKeyRight != null) {

			if (rightImage != null) {
				g.drawImage(rightImage, GameMIDlet.screenWidth - 2, baseY, Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				final int right = GameMIDlet.screenWidth - 3;
				final int bottom = baseY - 1;
				g.setColor(0x00000000);
				g.drawString(softKeyRight.getLabel(), right - 1, bottom, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(softKeyRight.getLabel(), right, bottom - 1, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(softKeyRight.getLabel(), right + 1, bottom, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(softKeyRight.getLabel(), right, bottom + 1, Graphics.RIGHT | Graphics.BOTTOM);
				g.setColor(0x00FFFFFF);
				g.drawString(softKeyRight.getLabel(), right, bottom, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}
}
