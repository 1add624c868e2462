/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui): the one DirectGraphics call the game
 * makes, drawing an image mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
