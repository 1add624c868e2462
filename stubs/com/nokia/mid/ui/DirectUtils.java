/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics over a
 * MIDP 2.0 Graphics, where FLIP_HORIZONTAL draws the image through drawRegion with TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				// anchor 0 means TOP | LEFT, as in Graphics.drawImage
				if (anchor == 0)
					anchor = Graphics.TOP | Graphics.LEFT;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
