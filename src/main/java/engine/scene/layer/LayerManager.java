package engine.scene.layer;

import java.util.Vector;

/** The layers of a screen, kept in ascending id order: index 0 paints first. */
public class LayerManager {

	private final Vector layers = new Vector();

	public synchronized void add(Layer layer) {
		if (layer == null) throw new IllegalArgumentException();
		if (layers.contains(layer)) return;
		remove(layer.id, true);
		int i = 0;
		while (i < layers.size() && ((Layer) layers.elementAt(i)).id <= layer.id) i++;
		layers.insertElementAt(layer, i);
		layer.owner = this;
	}

	private int indexOf(int key, boolean byId) {
		if (!byId) return key >= 0 && key < layers.size() ? key : -1;
		for (int i = 0; i < layers.size(); i++) {
			if (((Layer) layers.elementAt(i)).id == key) return i;
		}
		return -1;
	}

	/** The layer at a paint index, or with an id; null when there is none. */
	public synchronized Layer getLayer(int key, boolean byId) {
		int i = indexOf(key, byId);
		return i < 0 ? null : (Layer) layers.elementAt(i);
	}

	public synchronized Layer remove(int key, boolean byId) {
		int i = indexOf(key, byId);
		if (i < 0) return null;
		Layer layer = (Layer) layers.elementAt(i);
		layers.removeElementAt(i);
		layer.owner = null;
		return layer;
	}

	/** Gives a layer a new id and paint place. */
	public synchronized boolean setOrder(int id, int newOrder) {
		Layer layer = remove(id, true);
		if (layer == null) return false;
		layer.id = newOrder;
		add(layer);
		return true;
	}

	public synchronized int size() {
		return layers.size();
	}

	public synchronized void clear() {
		for (int i = 0; i < layers.size(); i++) ((Layer) layers.elementAt(i)).owner = null;
		layers.removeAllElements();
	}

	public synchronized void release() {
		for (int i = 0; i < layers.size(); i++) ((Layer) layers.elementAt(i)).release();
		layers.removeAllElements();
	}

	/** Ages each layer's repaint request once a tick. */
	public synchronized void update() {
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = (Layer) layers.elementAt(i);
			if (layer.repaintFrames > 0) layer.repaintFrames--;
			layer.flushPending = false;
		}
	}
}
