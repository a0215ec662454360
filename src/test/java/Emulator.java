import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Runs TheMidlet in MicroEmulator inside this JVM, headless, as org.microemu.app.Headless does (a Common
 * with a no-UI EmulatorContext, then initParams and initMIDlet), with the arguments
 * {@code --rms memory --appclassloader system --resizableDevice 240 320 TheMidlet}. The emulator is built
 * once per JVM; every {@link #start()} makes a new TheMidlet, but static fields of the game classes
 * keep their values between starts in one JVM.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Common common;

	public final TheMidlet midlet;
	public final GameCanvas canvas;
	private final Thread gameThread;
	private final StateRecorder recorder;

	private Emulator(TheMidlet midlet, GameCanvas canvas, StateRecorder recorder) {
		this.midlet = midlet; this.canvas = canvas; this.gameThread = canvas.thread; this.recorder = recorder;
	}

	/** Starts a new TheMidlet (the emulator destroys the previous MIDlet first) and waits until its canvas is shown. */
	public static synchronized Emulator start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (common == null) {
			common = new Common(new HeadlessContext());
			List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "TheMidlet"));
			DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
			common.initParams(args, entry, J2SEDevice.class); // true only when the DeviceEntry was used, so false here
			if (DeviceFactory.getDevice() == null) throw new IllegalStateException("MicroEmulator created no device");
		}
		StateRecorder recorder = new StateRecorder();
		recorder.start(); // before the MIDlet: its constructor already starts the game loop
		common.initMIDlet(true);
		MIDlet m = common.getLauncher().getCurrentMIDlet();
		if (!(m instanceof TheMidlet)) throw new IllegalStateException("TheMidlet did not start; current MIDlet: " + m);
		Display display = Display.getDisplay(m);
		long end = System.currentTimeMillis() + 5000;
		while (!(display.getCurrent() instanceof GameCanvas)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("TheMidlet showed no GameCanvas within 5 s");
			Thread.sleep(5);
		}
		return new Emulator((TheMidlet) m, (GameCanvas) display.getCurrent(), recorder);
	}

	/**
	 * Stops the game loop (clearing GameCanvas.thread, as release() does), then destroys the MIDlet as the
	 * emulator does (destroyApp(true), which releases the canvas).
	 */
	public void stop() throws Exception {
		recorder.interrupt();
		// The loop ends first: MicroEmulator stops its event thread right after destroyApp, and a loop then
		// waiting in serviceRepaints would never wake.
		canvas.thread = null;
		synchronized (canvas) { canvas.notifyAll(); }
		if (gameThread != null && !ended(gameThread)) throw new AssertionError("game thread ignored GameCanvas.thread = null");
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		if (access != null) access.destroyApp(true);
	}

	private static boolean ended(Thread t) throws InterruptedException {
		t.join(3000);
		return !t.isAlive();
	}

	/** Key down as the emulator sends it (queued to its event thread); returns once the canvas has handled it. */
	public void keyDown(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		flushEvents();
	}

	public void keyUp(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		flushEvents();
	}

	/** One key stroke: keyPressed then keyReleased, both on the emulator's event thread. */
	public void press(int keyCode) throws InterruptedException {
		keyDown(keyCode);
		keyUp(keyCode);
	}

	/** Keeps a key down for holdMillis; the game reads held keys (getKey) on its 100 ms ticks. */
	public void hold(int keyCode, long holdMillis) throws InterruptedException {
		keyDown(keyCode);
		Thread.sleep(holdMillis);
		keyUp(keyCode);
	}

	/** Waits until every event queued so far on the emulator's event thread has run. */
	public void flushEvents() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("emulator event thread ran no event for 5 s");
	}

	/** Polls the condition under the game's lock (so never in the middle of a tick); false on timeout. */
	public boolean await(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			synchronized (canvas.lock) {
				if (condition.getAsBoolean()) return true;
			}
			if (System.currentTimeMillis() >= end) return false;
			Thread.sleep(5);
		}
	}

	/** Like await, but fails with what was awaited and the game's state, frameCount and state history. */
	public void waitFor(long timeoutMillis, String what, BooleanSupplier condition) throws InterruptedException {
		if (!await(timeoutMillis, condition)) throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for: "
				+ what + " (GameCanvas.state=" + GameCanvas.state + ", frameCount=" + canvas.frameCount + ", states=" + states() + ")");
	}

	/** The values GameCanvas.state went through since start(), from the first 0, repeats dropped (sampled every ms). */
	public List<Integer> states() {
		synchronized (recorder.seen) { return new ArrayList<Integer>(recorder.seen); }
	}

	private static final class StateRecorder extends Thread {
		final List<Integer> seen = new ArrayList<Integer>();

		StateRecorder() { super("GameCanvas.state recorder"); setDaemon(true); }

		public void run() {
			try {
				for (int last = Integer.MIN_VALUE;; Thread.sleep(1)) {
					int s = GameCanvas.state; // a previous MIDlet may have left -1 or more: record from the constructor's 0
					if (s != last && (s == 0 || last != Integer.MIN_VALUE)) synchronized (seen) { seen.add(last = s); }
				}
			} catch (InterruptedException e) { /* stop() ends the recording */ }
		}
	}

	/** The EmulatorContext of org.microemu.app.Headless: no window, J2SE display, input and fonts. */
	private static final class HeadlessContext implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return displayComponent; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }
		public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
		public boolean platformRequest(String url) { return false; }
	}
}
