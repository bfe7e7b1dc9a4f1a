import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound in the running game (it reads its sounds from the game's resources): off, a play call
 * starts nothing; on, the sound is read from its resource and started, and stop stops it. With
 * no audio device, as on a machine without one, the player cannot be made and the game goes on
 * silent.
 */
public class SoundTest {
	private static Class<?> sound;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		GameHarness.waitForState(17, 400);
		// Loaded through the game's class loader, so the fields read here are the running game's
		// own.
		sound = GameHarness.game.getClassLoader().loadClass("Sound");
	}

	private static Object field(String name) throws Exception {
		Field f = sound.getDeclaredField(name);
		f.setAccessible(true);
		// Every field read here is static, so there is no instance to pass.
		return f.get(null);
	}

	private static void call(String name, int id) throws Exception {
		Method m = sound.getMethod(name, int.class);
		m.invoke(null, id);
	}

	@Test
	public void offStartsNothingOnFetchesStartsAndStops() throws Exception {
		// The loader prepared the sounds; this drops them, so that a play call must read its own.
		sound.getMethod("stopAllExceptPolyphonic").invoke(null);
		sound.getField("enabled").setBoolean(null, false);
		call("play", 60);
		assertNull("off: the sound is not even read", ((byte[][]) field("data"))[60]);
		assertNull(field("player"));
		// -1 means no sound is playing.
		assertEquals(-1, field("playing"));

		sound.getField("enabled").setBoolean(null, true);
		call("play", 60);
		assertNotNull("on: the sound is read from its resource", ((byte[][]) field("data"))[60]);
		// With no audio device the player is null; both outcomes are valid.
		if (field("player") != null) {
			assertEquals("a device plays it", 60, field("playing"));
			call("stop", 60);
			assertNull(field("player"));
			assertEquals(-1, field("playing"));
		} else {
			assertEquals("no device: nothing plays", -1, field("playing"));
		}
		GameHarness.frames(5);
		// State 17 still holds, so a missing device does not stop the game.
		assertEquals("the game goes on", 17, GameHarness.state());
	}
}
