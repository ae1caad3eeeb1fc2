/*
 * Boots GameMain headless on MicroEmulator's 320x480 device against a StubServer that plays the
 * script on loopback, with its ports written into a temporary JAD. Tests call key, tap or command,
 * each of which waits for the event thread and then two game ticks, and they poll state with
 * await. Tests call stop in a finally block to shut down the MIDlet, the input timer, the bridge
 * and the server.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMain on MicroEmulator's headless 320x480 device, as org.microemu.app.Headless does,
 * with the stand-in server of stubs/ playing the given script on loopback.
 */
final class Emulator {
	final StubServer server;
	final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	/**
	 * Released once for each repaint of the display.
	 */
	final Semaphore painted = new Semaphore(0);
	final NoUiDisplayComponent display = new NoUiDisplayComponent();
	/**
	 * Shared with the context, so pointer calls made here reach the game canvas.
	 */
	final J2SEInputMethod inputMethod = new J2SEInputMethod();
	MIDlet midlet;

	Emulator(int connectMode, String... script) throws Exception {
		server = new StubServer(Arrays.asList(script), null);
		// Ports of 0 are passed here; the ports in use are read back after start and written into
		// the JAD.
		server.setPorts(0, 0);
		server.setLog(new PrintStream(serverLog, true));
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		// This is the properties file passed by --propertiesjad, naming the loopback server.
		w.write("connect-mode: " + connectMode + "\nsocket-hosts: 127.0.0.1:" + server.getSocketPort()
				+ "\nhttp-hosts: 127.0.0.1:" + server.getHttpPort() + "\nserver-path: game\n");
		w.close();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return GameMain.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display.addDisplayRepaintListener(image -> painted.release());
		// memory keeps record stores for this run only, and the system class loader makes the
		// game's classes the ones the test sees, so fields such as GameMain.tick are shared.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "device320x480/device.xml",
				"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "GameMain"));
		Common common = new Common(context);
		common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// A width other than 320 means the device file was not found, and taps at fixed
		// coordinates would miss.
		if (DeviceFactory.getDevice().getDeviceDisplay().getFullWidth() != 320) {
			throw new IllegalStateException("the 320x480 device was not loaded");
		}
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return displayAccess().getCurrent();
	}

	// Waits until the event thread has run what was queued before
	void flush() throws InterruptedException {
		Semaphore done = new Semaphore(0);
		// callSerially runs after the events queued before it, so its release marks them done.
		displayAccess().getDisplay().callSerially(done::release);
		if (!done.tryAcquire(10, TimeUnit.SECONDS)) {
			throw new AssertionError("event thread stuck");
		}
	}

	// Waits for a few game ticks, so that the loop has taken what was queued
	void ticks(int n) throws InterruptedException {
		// The loop advances tick about every 150 ms; after ten seconds this returns without an
		// error.
		int until = GameMain.tick + n;
		long end = System.currentTimeMillis() + 10000;
		while (GameMain.tick < until && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	void key(int keyCode) throws InterruptedException {
		// Press and release are queued and then flushed, so keyPressed has set the canvas's
		// pending key; two ticks follow because the loop takes that key only at the start of a
		// tick.
		displayAccess().keyPressed(keyCode);
		displayAccess().keyReleased(keyCode);
		flush();
		ticks(2);
	}

	void tap(int x, int y) throws InterruptedException {
		inputMethod.pointerPressed(x, y);
		inputMethod.pointerReleased(x, y);
		flush();
		ticks(2);
	}

	// The input form behind the current screen (its command listener)
	ChatInputForm inputForm() throws Exception {
		// getCommandListener is not public, so it is called by reflection; the cast fails unless
		// the listener is a ChatInputForm.
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return (ChatInputForm) m.invoke(current());
	}

	// Gives a command of the current screen, as its soft key does
	void command(javax.microedition.lcdui.Command c) throws Exception {
		displayAccess().commandAction(c, current());
		flush();
		ticks(2);
	}

	// The colour (0xRRGGBB) at (x, y) of the game's off-screen buffer
	int pixel(int x, int y) {
		try {
			// This reads the private off-screen buffer of the Renderer held in
			// GameMain.textParser; the mask drops the alpha byte.
			java.lang.reflect.Field f = Renderer.class.getDeclaredField("buffer");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((javax.microedition.lcdui.Image) f.get(GameMain.textParser)).getRGB(rgb, 0, 1, x, y, 1, 1);
			return rgb[0] & 0xffffff;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// Waits until cond holds, for at most ten seconds
	static boolean await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms; returning false after ten seconds lets the caller's assertTrue fail.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	void stop() throws Exception {
		// destroyApp runs only while the MIDlet still has a context.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		inputMethod.dispose();
		// The input method's release-delay timer thread is cancelled by reflection, since the
		// field is private.
		java.lang.reflect.Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
		f.setAccessible(true);
		((java.util.Timer) f.get(inputMethod)).cancel();
		// Clearing the bridge lets a later Emulator register its own MIDlet.
		MIDletBridge.clear();
		server.stop();
	}
}
