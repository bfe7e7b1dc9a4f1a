import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The room's own screens from one start, after a new game and its first conversation: the
 * pointer and its hotspots, the verb wheel, then the inventory. Each test goes on from where the
 * one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
		GameHarness.newGameToRoom();
	}

	private static int pointerX() throws Exception {
		// The pointer position for the current pointerFrame, shifted right by 8: 0x1400 gives 20
		// pixels.
		return ((int[]) GameHarness.get("pointerX"))[((Integer) GameHarness.get("pointerFrame")).intValue()] >> 8;
	}

	private static int hotspot() throws Exception {
		return ((Integer) GameHarness.get("hoveredHotspot")).intValue();
	}

	// Job 19: the pointer starts on hotspot B (hovered); held RIGHT moves it off, LEFT back on.
	@Test
	public void a_pointerMovesOnAndOffAHotspot() throws Exception {
		int x = pointerX();
		assertTrue(hotspot() != -1);
		GameHarness.hold(GameHarness.RIGHT, 7);
		// Must be more than 20 pixels right of where it started.
		assertTrue(pointerX() > x + 20);
		assertEquals(-1, hotspot());
		GameHarness.hold(GameHarness.LEFT, 7);
		assertTrue(hotspot() != -1);
	}

	// Job 21: the left soft key opens the verb wheel (state 13); RIGHT turns it one verb on, FIRE
	// picks that verb (cursorVerb, "money") and the wheel pops back to the room. The data gives
	// the wheel entries 0 and 3 (hotspot A's script 196), so the turn picks verb 3.
	@Test
	public void b_verbWheelTurnsAndPicks() throws Exception {
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(13, 50);
		GameHarness.frames(20);
		int verbs = ((int[]) GameHarness.get("wheelVerbs")).length;
		int index = GameHarness.integer("wheelIndex");
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.frames(20);
		// The index wraps at the wheel's length: with 2 entries, index 1 turns to 0.
		assertEquals((index + 1) % verbs, GameHarness.integer("wheelIndex"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 50);
		assertEquals(3, GameHarness.integer("cursorVerb"));
	}
}
