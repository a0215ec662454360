package engine.scene.layer;

/** A layer that takes the phone's keys; a result above 0 tells the caller it is finished. */
public interface KeyListener {

	public int handleKey(int keyCode, int gameAction);
}
