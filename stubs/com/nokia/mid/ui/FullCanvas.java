/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
 * that is in full-screen mode from its constructor, so its size is the whole screen at once, with
 * the key codes of the left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
