// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

	int TYPE_INT_888_RGB = 888;
	int TYPE_INT_8888_ARGB = 8888;

	/** Draws a block of pixels; ARGB pixels with transparency are blended over what is drawn. */
	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
