import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that starts the program. It holds the state that the screens share: the screen
 * size and font, the tick, the canvas (textParser) and the screen stack (gameState).
 */
public final class GameMain extends MIDlet {
	public static GameMain instance;
	// The game area; the key strip lies below it
	public static int screenWidth = 320;
	public static int screenHeight = 333;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	public static Graphics screenGraphics;
	public static int tick;
	public static Random random = new Random();
	public static Renderer textParser;
	public static ScreenStack gameState = new ScreenStack();
	// The base screen under the stack
	public static Drawable currentScreen;
	// Incoming lines (String) and packets (byte[]) for the screens
	public static Vector messages = new Vector();
	// Command lines waiting to be sent
	public static Vector outgoingQueue = new Vector();
	// The 4-byte seeds of the socket link
	public static Vector seedQueue = new Vector();
	public static Hashtable imageCache = new Hashtable();
	// The last named data record (type 127) from the server
	public static String resourceName;
	public static byte[] resourceData;
	// The pointer held down, null when released
	public static int[] touchPoint;
	public static int pointerHoldTicks;
	// The tap the screen is handling this tick, null if none
	public static int[] tapPoint;
	// The names of the 18 built-in emoticons, written {name}
	public static String[] faceNames = {":-D", ":-)", ":-(", ";-)", ":-P", ":-O", ":'(", ":-@", ":-$", ":-*", "8-)", ":-|", ":-S", ":-/", "^_^", "T_T", "-_-", "@_@"};
	public static ChatInputForm pendingChatForm;
	// The dialogs of a (g:) chain, newest on top; Back reopens the one below
	public static Stack menuStack = new Stack();
	// The icons beside the soft-key labels, -1 for none
	public static int softKeyLeftIcon = -1;
	public static int softKeyRightIcon = -1;
	// A key is held down
	public static boolean keyHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean keyConsumed;
	public static boolean pointerConsumed;
	// Waiting for the server: the map takes no steps; timeout counts down ticks, -1 when off
	public static boolean busy;
	public static int timeout = -1;
	// A map file was asked of the server
	public static boolean awaitingMap;
	public static boolean inStory;
	public static boolean autoBattle;
	public static boolean teleportEnabled = true;
	// The name line shown under other players; 2 and above shows none
	public static byte labelMode;
	public static int clientHash;
	// Battle: names, sub-labels, every unit's bar
	public static boolean[] displayFlags = {true, true, false};
	public static int quakeX = -1;
	public static int quakeY = -1;
	public static int shakeOffsetX;
	public static int shakeOffsetY;
	// World map definitions by key: key, definition, key, ... (MapScreen)
	public static Vector recentPaths = new Vector();
	// The place names that world map nodes link to
	public static String[] allNodeNames = {};
	public static int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	// The chat channels turned on, by tab
	public static boolean[] channelFlags;
	// Network: 0 socket, 1 HTTP through the operator gateway, 2 and above direct HTTP
	public static ServerConnection activeConnection;
	public static int connectMode;
	public static String[] socketHosts;
	public static String[] httpHosts;
	public static String serverPath;
	// Sent by the server in <cid>; a key of two or more characters resumes the session
	public static String sessionKey = "";
	public static int cipherKey;
	public static long serialNumber;
	public static int randomSeed;
	// Above 0 once the server gave the session, -1 after a fatal disconnect
	public static int loginState;
	public static int pendingCommand;
	public boolean online;
	// Login command, wait in seconds and most logins for the automatic login after a lost link
	public String[] reconnectParams;
	private static RecordStore settingsStore;
	// Setting name -> record id in settingsStore
	private static Hashtable settingIds = new Hashtable();
	private static Hashtable settings = new Hashtable();

	protected final void startApp() {
		if (instance == null) {
			instance = this;
			loadSettings();
			textParser = new Renderer();
			connectMode = Integer.parseInt(getAppProperty("connect-mode"));
			socketHosts = hosts(getAppProperty("socket-hosts"));
			httpHosts = hosts(getAppProperty("http-hosts"));
			serverPath = getAppProperty("server-path");
			TextUtil.chatHistory = new ChatScreen();
			currentScreen = new MapView();
			new Thread(textParser).start();
			activeConnection = new ServerConnection();
			activeConnection.start();
		}
		setScreen(textParser);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		Renderer.exiting = true;
		activeConnection = null;
	}

	// Takes the messages that no screen took
	public static void dispatch() {
		for (int i = 0; i < messages.size(); i++) {
			Object o = messages.elementAt(i);
			if (!(o instanceof String)) {
				continue;
			}
			String s = (String) o;
			if (s.startsWith("<quitgame")) {
				instance.destroyApp(true);
				instance.notifyDestroyed();
			} else if (s.startsWith("<menu")) {
				gameState.openMenu(s, true);
			} else if (s.startsWith("<input")) {
				new ChatInputForm().buildForm(s);
			} else if (s.startsWith("<tabs>")) {
				TextUtil.chatHistory.loadChannelList(s.substring(6));
			} else if (s.startsWith("<chat")) {
				// <chat(chnl:NAME)(u:SENDER)(i:ITEM)>text
				int channel = TextUtil.chatHistory.findChannelIndex(s);
				if (channelFlags == null || channelFlags[channel]) {
					TextUtil.chatHistory.appendMessage(s.substring(TextUtil.attributesEnd(s) + 1), '0', channel, TextUtil.option(s, "(i:"), TextUtil.option(s, "(u:"));
				}
			} else if (s.startsWith("<pmg")) {
				PopupMenu popup = new PopupMenu();
				popup.parseCommands(s);
				gameState.screens.addElement(popup);
				gameState.active = true;
			} else if (s.startsWith("<msg>") || s.startsWith("<smg>")) {
				gameState.addStatus(s);
			} else if (s.startsWith("<mps>")) {
				new MapScreen().parseMap(s.substring(5));
			} else if (s.startsWith("<relogin")) {
				// <relogin(w:SECONDS)(n:MOST)>login command
				instance.reconnectParams = new String[] {s.substring(TextUtil.attributesEnd(s) + 1), TextUtil.option(s, "(w:"), TextUtil.option(s, "(n:")};
			} else if (s.startsWith("<mpm>")) {
				gameState.nodeMenu = s.substring(5);
			} else if (s.startsWith("<pnts")) {
				ChoicePanel panel = new ChoicePanel();
				panel.parseMarkup(s);
				gameState.screens.addElement(panel);
				gameState.active = true;
			} else {
				continue;
			}
			messages.removeElementAt(i--);
		}
	}

	// Restores the channels turned on from the channelSet setting; all are on at first
	public static void refreshChannels() {
		String set = getSetting("channelSet");
		for (int i = 0; i < channelFlags.length; i++) {
			channelFlags[i] = set == null || i >= set.length() || set.charAt(i) == '1';
		}
	}

	public static String getChannelSet() {
		StringBuffer set = new StringBuffer();
		for (int i = 0; i < channelFlags.length; i++) {
			set.append(channelFlags[i] ? '1' : '0');
		}
		return set.toString();
	}

	// The image from the cache, else from the jar ("/name.png"); null if there is none
	public static Image getImage(String name) {
		Image image = (Image) imageCache.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/" + name + ".png");
				imageCache.put(name, image);
			} catch (Exception e) {
			}
		}
		return image;
	}

	// The game action of a key: 1 up, 6 down, 2 left, 5 right, 8 fire; the keypad's 2, 8, 4, 6, 5 too
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case '2':
			return 1;
		case '8':
			return 6;
		case '4':
			return 2;
		case '6':
			return 5;
		case '5':
			return 8;
		}
		try {
			return textParser.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	// A random number from lo up to hi, hi left out
	public static int randomRange(int lo, int hi) {
		return lo + Math.abs(random.nextInt() % (hi - lo));
	}

	public static boolean hitTest(int[] p, int x, int y, int w, int h) {
		return p != null && p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
	}

	// A tap on the left or the right soft-key label at the foot of the game area
	public static boolean leftSoftKeyHit(int[] p) {
		return hitTest(p, 0, screenHeight - fontHeight - 6, screenWidth / 3, fontHeight + 6);
	}

	public static boolean rightSoftKeyHit(int[] p) {
		return hitTest(p, screenWidth - screenWidth / 3, screenHeight - fontHeight - 6, screenWidth / 3, fontHeight + 6);
	}

	/**
	 * A tap on the key strip below the game area, whose 4 rows of 3 keys (1 2 3, 4 5 6, 7 8 9,
	 * * 0 #) press that key, as the keypad does, for the screen that got the tap.
	 */
	public static boolean dispatchPointer(Drawable screen) {
		int[] p = tapPoint;
		if (p == null || p[1] < screenHeight) {
			return false;
		}
		int row = (p[1] - screenHeight) * 4 / 147;
		textParser.keyPressed("123456789*0#".charAt(row * 3 + p[0] * 3 / screenWidth));
		touchPoint = null;
		return true;
	}

	/**
	 * Queues a command for the server. One that starts with ESC is run here: the screen on top
	 * takes it, or else it joins the incoming messages.
	 */
	public static void sendCommand(String cmd) {
		if (cmd.length() > 0 && cmd.charAt(0) == 27) {
			Vector local = new Vector();
			local.addElement(cmd.substring(1));
			gameState.top().processMessages(local);
			if (local.size() > 0) {
				messages.addElement(cmd.substring(1));
			}
		} else {
			outgoingQueue.addElement(cmd);
		}
	}

	// Keeps a dialog of a (g:) chain; the same dialog opened again is kept once
	public static void storeMenu(String markup, char tag) {
		if (menuStack.empty() || !markup.equals(menuStack.peek())) {
			menuStack.push(markup);
		}
	}

	// Leaves the dialog on top of the chain and opens the one below it again
	public static void popMenu(String prefix, char tag) {
		if (!menuStack.empty()) {
			menuStack.pop();
		}
		if (!menuStack.empty()) {
			messages.addElement(menuStack.peek());
		}
	}

	// A dialog's command as it is sent; commands carry nothing for the client to fill in
	public static String expandText(String command) {
		return command;
	}

	// Runs pendingCommand for the uplink: 210 asks the server to answer a stalled link
	public static void processCommand() {
		sendCommand("" + pendingCommand);
	}

	// Logs in again on a new connection after the automatic reconnects failed
	public static void autoLogin(String loginCommand) {
		sessionKey = "";
		seedQueue.removeAllElements();
		outgoingQueue.removeAllElements();
		outgoingQueue.addElement(loginCommand);
		activeConnection = new ServerConnection();
		activeConnection.start();
	}

	// Undoes the chained XOR of the packet encoding
	public static void decrypt(byte[] data, byte seed) {
		byte key = seed;
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			data[i] ^= key;
			key = b;
		}
	}

	// The jar's own data files are stored plain
	public static void checkLength(byte[] data, byte seed) {
	}

	public static byte[] loadBytes(String path) {
		try {
			InputStream in = GameMain.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// A map file kept in the record store from an earlier visit, or null
	public static byte[] loadMapData(String fileName) {
		try {
			RecordStore store = RecordStore.openRecordStore(fileName, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// Keeps the map file the server sent in the record store, and forgets it here
	public static void saveMapData() {
		try {
			RecordStore store = RecordStore.openRecordStore(resourceName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(resourceData, 0, resourceData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		resourceName = null;
		resourceData = null;
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int toX, int toY, int anchor) {
		g.drawRegion(image, x, y, w, h, transform, toX, toY, anchor);
	}

	public static void drawText(Graphics g, int x, int y, String s, int colour, int anchor) {
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	// A comma-separated list of host:port
	private static String[] hosts(String list) {
		Vector v = new Vector();
		textParser.startTokens(list, 0, ",");
		String host;
		while ((host = textParser.nextToken()) != null) {
			v.addElement(host.trim());
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static void loadSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("settings", true);
			for (int id = 1; id < settingsStore.getNextRecordID(); id++) {
				try {
					String s = new String(settingsStore.getRecord(id), "UTF-8");
					int j = s.indexOf('=');
					settings.put(s.substring(0, j), s.substring(j + 1));
					settingIds.put(s.substring(0, j), new Integer(id));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// A setting from the record store, else the application property of that name
	public static String getSetting(String key) {
		String value = (String) settings.get(key);
		return value != null ? value : instance.getAppProperty(key);
	}

	// Keeps the setting in the record store
	public static synchronized void setSetting(String key, String value) {
		settings.put(key, value);
		try {
			byte[] b = (key + "=" + value).getBytes("UTF-8");
			Integer id = (Integer) settingIds.get(key);
			if (id != null) {
				settingsStore.setRecord(id.intValue(), b, 0, b.length);
			} else {
				settingIds.put(key, new Integer(settingsStore.addRecord(b, 0, b.length)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setScreen(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}
}
