// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				if (manipulation != 0) throw new IllegalArgumentException();
				if (width <= 0 || height <= 0) return;
				int[] block = pixels;
				if (offset != 0 || scanlength != width) {
					block = new int[width * height];
					for (int row = 0; row < height; row++)
						System.arraycopy(pixels, offset + row * scanlength, block, row * width, width);
				}
				// An RGB image drawn with drawImage blends its alpha and keeps to the clip.
				Image img = Image.createRGBImage(block, width, height, transparency && format == TYPE_INT_8888_ARGB);
				g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
