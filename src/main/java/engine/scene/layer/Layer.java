package engine.scene.layer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One drawable layer: a colour fill (type 0), a region of an image (type 1) or a custom painted
 * layer (type 3, drawn by paint). The id is also the paint order in the LayerManager.
 */
public class Layer {

	public String name;
	public int type;
	protected Object content;
	public Image activeImage;
	protected int color;
	protected int viewWidth;
	protected int viewHeight;
	protected int id;
	protected boolean opaque;
	protected boolean visible = true;
	protected int layerX;
	protected int layerY;
	protected int regionX;
	protected int regionY;
	protected int layerWidth;
	protected int layerHeight;
	protected int transform;
	protected Font font;
	protected Object cache;
	protected LayerManager owner;
	protected int repaintFrames;
	protected boolean flushPending;

	public Layer(String name, int type, Object content, int viewWidth, int viewHeight, int id, boolean opaque) {
		this.name = name;
		this.type = type;
		this.content = content;
		if (content instanceof Image) activeImage = (Image) content;
		if (content instanceof Integer) color = ((Integer) content).intValue();
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.id = id;
		this.opaque = opaque;
	}

	public int getId() {
		return id;
	}

	public void setVisible(boolean visible, int repaintFrames) {
		this.visible = visible;
		if (repaintFrames != 0) requestRepaint(true, repaintFrames);
	}

	/** Source rectangle in activeImage, destination top-left and a Nokia flip code (0x2000 H, 0x4000 V). */
	public void setRegion(int srcX, int srcY, int w, int h, int dstX, int dstY, int transform) {
		regionX = srcX;
		regionY = srcY;
		layerWidth = w;
		layerHeight = h;
		layerX = dstX;
		layerY = dstY;
		this.transform = transform;
	}

	/** Frames to repaint: 1 the next one, -1 every one. */
	public void requestRepaint(boolean flush, int frames) {
		repaintFrames = frames;
		if (flush) flushPending = true;
	}

	public void draw(Graphics g) {
		if (!visible) return;
		if (type == 3) {
			int saved = type;
			try {
				paint(g);
			} finally {
				type = saved;
			}
		} else drawLayer(g);
	}

	public void drawLayer(Graphics g) {
		int sx = regionX, sy = regionY, w = layerWidth, h = layerHeight, dx = layerX, dy = layerY;
		if (type == 0) {
			g.setClip(dx, dy, w, h);
			g.setColor(color & 0xFFFFFF);
			g.fillRect(dx, dy, w, h);
			return;
		}
		Image img = activeImage;
		if (img == null) return;
		boolean flipH = (transform & 0x2000) != 0, flipV = (transform & 0x4000) != 0;
		// Keep the source inside the image; the cut edges move the destination as the flip mirrors them.
		int l = Math.max(0, -sx), t = Math.max(0, -sy);
		int r = Math.max(0, sx + w - img.getWidth()), b = Math.max(0, sy + h - img.getHeight());
		sx += l;
		sy += t;
		w -= l + r;
		h -= t + b;
		if (w <= 0 || h <= 0) return;
		dx += flipH ? r : l;
		dy += flipV ? b : t;
		int trans = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
				: (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		g.setClip(dx, dy, w, h);
		g.drawRegion(img, sx, sy, w, h, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** Drawing of a custom (type 3) layer. */
	public void paint(Graphics g) {
	}

	public int handleKey(int keyCode, int gameAction) {
		return 0;
	}

	public void release() {
		content = null;
		activeImage = null;
		font = null;
		cache = null;
		owner = null;
	}
}
