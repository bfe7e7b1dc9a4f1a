import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftSPKS in MicroEmulator without a window, in this JVM, as the phone would (device
 * PhoneDevice: drawRGB clips as on a phone): the emulator loads the game through its own class
 * loader, which serves the game's resources. The game is then driven through that class: keys
 * go through keyPressed/keyReleased, frames are counted by GameCanvas.tickCount, and the static
 * fields are read by name.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Loaded through the MIDlet's own class loader: a GameCanvas from the test class path would be
	 * a separate class, and the running game would never touch its static fields.
	 */
	public static Class<?> game;

	public static void start() throws Exception {
		// The record store is held in memory, so savedRecord reads what the game wrote in this
		// JVM.
		Headless.main(new String[] { "--device", "PhoneDevice", "--propertiesjad", "GloftSPKS.jad", "--rms", "memory", "GloftSPKS" });
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
		long end = System.currentTimeMillis() + 10000;
		// Waits for the canvas instance and at least one frame, for up to 10 s. It returns without
		// failing, so a game that never starts is caught by the first later wait.
		while ((get("instance") == null || tick() == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	public static int tick() throws Exception {
		return ((Integer) get("tickCount")).intValue();
	}

	// Waits until n more frames have run.
	public static void frames(int n) throws Exception {
		int target = tick() + n;
		// Allows 200 ms a frame plus a 5 s margin; for example, n = 30 may take up to 11 s before
		// the loop counts as stopped.
		long end = System.currentTimeMillis() + 200L * n + 5000;
		while (tick() < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped at frame " + tick());
			}
			Thread.sleep(5);
		}
	}

	public static void press(int keyCode) throws Exception {
		key("keyPressed", keyCode);
		// Two frames with the key down let at least one full update see it. Two frames after the
		// release let the next press start from a released key.
		frames(2);
		key("keyReleased", keyCode);
		frames(2);
	}

	// Holds a key down for n frames.
	public static void hold(int keyCode, int n) throws Exception {
		key("keyPressed", keyCode);
		frames(n);
		key("keyReleased", keyCode);
		frames(2);
	}

	// keyPressed or keyReleased.
	public static void key(String method, int keyCode) throws Exception {
		Method m = game.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		// These are instance methods, so they are called on the canvas the game runs, not on the
		// class.
		m.invoke(get("instance"), keyCode);
	}

	// Starts the game and goes through the sound prompt and the title to the main menu.
	public static void startToMainMenu() throws Exception {
		start();
		waitForState(17, 400);
		press(FIRE);
		waitForState(7, 400);
		press(FIRE);
		// The same state 8 is waited for everywhere the main menu is expected.
		waitForState(8, 400);
	}

	// The loader (state 5): once the room is loaded, its tip screen waits for FIRE.
	public static void loadRoom() throws Exception {
		waitForState(5, 50);
		// Capped at 1000 frames without failing. FIRE is pressed either way, and a room that never
		// loads fails in the next waitForState.
		for (int i = 0; i < 1000 && !((Boolean) get("loadStepsSuspended")).booleanValue(); i++) {
			frames(1);
		}
		press(GameHarness.FIRE);
	}

	// New game from the main menu, its focus on New game: the first choice, the loader, and the
	// room's first conversation closed; hotspot A's script then switches it off, and the pointer
	// hovers hotspot B.
	public static void newGameToRoom() throws Exception {
		press(FIRE);
		waitForState(10, 50);
		press(FIRE);
		loadRoom();
		waitForState(0, 50);
		// Gives the conversation time to show before FIRE closes it, as closeMessage does.
		frames(30);
		press(FIRE);
		waitForState(1, 50);
		// Up to 100 frames for the pointer to settle on a hotspot. No failure here;
		// moveToOtherHotspot fails if none is reached.
		for (int i = 0; i < 100 && ((Integer) get("hoveredHotspot")).intValue() == -1; i++) {
			frames(1);
		}
	}

	// New game from the main menu into the room; hotspot D (right of A and B) lists its item for
	// verb 5, and using it opens the tile puzzle (type 3, state 14) over the room.
	public static void storyTilePuzzle() throws Exception {
		// newGameToRoom needs the focus on New game.
		focus(0x0C01);
		newGameToRoom();
		moveToOtherHotspot(RIGHT);
		press(FIRE);
		waitForState(2, 50);
		press(FIRE);
		waitForState(14, 50);
	}

	// The chapter report, once its first FIRE has shown it all: FIRE closes it, the end credits'
	// left soft key closes them, and the end screen's (state 16) right soft key goes to the main
	// menu.
	public static void reportToMainMenu() throws Exception {
		frames(10);
		press(FIRE);
		waitForState(6, 200);
		press(SOFT_LEFT);
		waitForState(16, 200);
		press(SOFT_RIGHT);
		waitForState(8, 50);
	}

	// Image restore (type 7) and wave tuning (type 9), on the confirm row: DOWN to the first
	// row, then FIRE toggles each row the game wants, and DOWN goes on to the confirm row.
	public static void toggleWantedRows() throws Exception {
		boolean[] wanted = (boolean[]) get("optionTargets");
		press(DOWN);
		// Five rows; the last DOWN leaves the cursor on the confirm row after them.
		for (int row = 0; row < 5; row++) {
			if (wanted[row]) {
				press(FIRE);
			}
			press(DOWN);
		}
	}

	// Tile puzzle (type 3): moves its cursor (cursorCell) to a cell, rows with UP/DOWN, columns
	// with LEFT/RIGHT.
	public static void cursorTo(int cell) throws Exception {
		// Cells run five to a row: cell 17 is row 3, column 2. The row is reached first, then the
		// column within it.
		while (integer("cursorCell") / 5 != cell / 5) {
			press(integer("cursorCell") / 5 < cell / 5 ? DOWN : UP);
		}
		while (integer("cursorCell") != cell) {
			press(integer("cursorCell") < cell ? RIGHT : LEFT);
		}
	}

	// The text id of the focused entry in the focus list now in use.
	public static int focused() throws Exception {
		int list = ((Byte) get("activeList")).intValue();
		return ((short[][]) get("listItemTexts"))[list][((int[]) get("listCursors"))[list]];
	}

	// The text ids of the focus list now in use.
	public static int[] items() throws Exception {
		short[] row = ((short[][]) get("listItemTexts"))[((Number) get("activeList")).intValue()];
		int n = 0;
		// -1 ends a row; a full row has no end mark.
		while (n < row.length && row[n] != -1) {
			n++;
		}
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = row[i];
		}
		return ids;
	}

	// Waits for the message popup (state 11), lets it show, and closes it with FIRE.
	public static void closeMessage() throws Exception {
		waitForState(11, 200);
		frames(15);
		press(FIRE);
	}

	// Moves the focus down to the entry with the given text.
	public static void focus(int text) throws Exception {
		// At most 10 DOWN presses, so the entry must be reachable within them.
		for (int i = 0; i < 10 && focused() != text; i++) {
			press(DOWN);
		}
		if (focused() != text) {
			throw new AssertionError("focus " + focused() + " instead of " + text);
		}
	}

	// From the main menu: opens the replay menu (Mini-games) and gives its nine entries' flags
	// (4 enabled, 1 left out).
	public static short[] replayEntries() throws Exception {
		focus(0x0C04);
		press(FIRE);
		waitForState(10, 50);
		short[] list = ((short[][]) get("menuRecords"))[1];
		short[] flags = new short[9];
		for (int i = 0; i < 9; i++) {
			flags[i] = list[i * 4];
		}
		return flags;
	}

	// From the main menu: opens the replay menu (Mini-games) and starts the entry with the given
	// text past its loading screen and instructions.
	public static void startReplay(int text) throws Exception {
		focus(0x0C04);
		press(FIRE);
		waitForState(10, 50);
		startEntry(text);
	}

	// In the replay menu: starts the entry with the given text past its loading screen and
	// instructions.
	public static void startEntry(int text) throws Exception {
		focus(text);
		press(FIRE);
		closeMessage();
		waitForState(14, 50);
	}

	// In a room: holds an arrow until the pointer is on a hotspot other than the one it starts on.
	public static void moveToOtherHotspot(int keyCode) throws Exception {
		int from = ((Integer) get("hoveredHotspot")).intValue(), to = from;
		key("keyPressed", keyCode);
		for (int i = 0; i < 100 && (to == -1 || to == from); i++) {
			frames(1);
			to = ((Integer) get("hoveredHotspot")).intValue();
		}
		key("keyReleased", keyCode);
		frames(2);
		if (to == -1 || to == from) {
			throw new AssertionError("no other hotspot reached");
		}
	}

	// The game's save, RMS record 1 of its record store (the one store the in-memory RMS lists).
	public static byte[] savedRecord() throws Exception {
		// Relies on the in-memory RMS holding the game's store and no other.
		RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	// The little-endian short at the start of save section s: the sections follow each other
	// with the sizes in sectionSizes.
	public static int section(byte[] save, int s) throws Exception {
		int at = 0;
		for (int i = 0; i < s; i++) {
			// The section starts after the sizes of all sections before it; section 0 starts at 0.
			at += ((short[]) get("sectionSizes"))[i];
		}
		// The low byte is masked so it does not sign-extend. The high byte keeps its sign: bytes
		// 0x01, 0x02 give 513, and 0xFF, 0xFF give -1.
		return (short) (save[at] & 0xFF | save[at + 1] << 8);
	}

	// Types the main menu's cheat, which unlocks every chapter and mini-game.
	public static void typeCheat() throws Exception {
		for (int k : new int[] { '1', '3', '9', '7', '1', '3' }) {
			press(k);
		}
	}

	// A number field of the game, as an int.
	public static int integer(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	// The id of the state on top of the state stack.
	public static int state() throws Exception {
		// The top bit is cleared; the state id is the low 31 bits.
		return ((int[]) get("stateStack"))[((Integer) get("currentIndex")).intValue()] & 0x7FFFFFFF;
	}

	// Runs frames until the state on top is the one wanted, or fails after the given number. Two
	// more frames let the state's first update, which drops the keys, run before keys are pressed.
	public static void waitForState(int wanted, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && state() != wanted; i++) {
			frames(1);
		}
		if (state() != wanted) {
			throw new AssertionError("state " + state() + " instead of " + wanted);
		}
		frames(2);
	}

	// Calls the game's static method of one int argument.
	public static Object call(String method, int arg) throws Exception {
		Method m = game.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		// A null receiver, since the method is static.
		return m.invoke(null, arg);
	}

	public static Object get(String name) throws Exception {
		// Static fields only: the receiver is null.
		return field(name).get(null);
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
