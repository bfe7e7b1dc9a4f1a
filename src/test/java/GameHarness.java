import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts GloftSPKS in MicroEmulator without a window, as the phone would, in this JVM, and drives
 * it: keys go through keyPressed/keyReleased and frames are counted by GameCanvas.tickCount.
 * GameCanvas keeps its state in static fields, read here by name.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "GloftSPKS.jad", "--rms", "memory", "GloftSPKS" });
		long end = System.currentTimeMillis() + 10000;
		while ((GameCanvas.instance == null || tick() == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	public static int tick() throws Exception {
		return ((Integer) get("tickCount")).intValue();
	}

	// Waits until n more frames have run.
	public static void frames(int n) throws Exception {
		int target = tick() + n;
		long end = System.currentTimeMillis() + 200L * n + 5000;
		while (tick() < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped at frame " + tick());
			}
			Thread.sleep(5);
		}
	}

	public static void press(int keyCode) throws Exception {
		GameCanvas.instance.keyPressed(keyCode);
		frames(2);
		GameCanvas.instance.keyReleased(keyCode);
		frames(2);
	}

	// The id of the state on top of the state stack.
	public static int state() throws Exception {
		return ((int[]) get("slotFlags"))[GameCanvas.currentIndex] & 0x7FFFFFFF;
	}

	// Runs frames until the state on top is the one wanted, or fails after the given number.
	public static void waitForState(int wanted, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && state() != wanted; i++) {
			frames(1);
		}
		if (state() != wanted) {
			throw new AssertionError("state " + state() + " instead of " + wanted);
		}
	}

	public static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
