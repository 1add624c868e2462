/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
 * that is in full-screen mode from its constructor, so its size is the whole screen at once.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
