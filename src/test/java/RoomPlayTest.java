import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing in a room from one start, after a new game and its first conversation: labels on
 * hover and the remark on empty space, the verb wheel's left soft key, pause and resume, and a
 * room change through the loader. Each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomPlayTest {
	/**
	 * Runs once for the whole class, so every test shares one game.
	 */
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
		GameHarness.newGameToRoom();
	}

	/**
	 * States from the bottom of the stack up to currentIndex, with the top bit of each entry
	 * masked off so only the state number is compared.
	 */
	private static int[] stack() throws Exception {
		int[] flags = (int[]) GameHarness.get("stateStack");
		int[] states = new int[GameHarness.integer("currentIndex") + 1];
		for (int i = 0; i < states.length; i++) {
			states[i] = flags[i] & 0x7FFFFFFF;
		}
		return states;
	}

	// Job 19: the hovered hotspot's label (3601) shows and goes when the pointer leaves it; FIRE
	// on empty space makes character 0 remark (state 0, texts 9730-9754) beside the portrait
	// still on screen; once its text is out, FIRE closes it, and the frames go on.
	@Test
	public void a_hoverLabelAndRemarkOnEmptySpace() throws Exception {
		assertEquals(3601, GameHarness.integer("statusLabelId"));
		// Seven frames of RIGHT take the pointer off the hotspot it started on.
		GameHarness.hold(GameHarness.RIGHT, 7);
		assertEquals(-1, GameHarness.integer("statusLabelId"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(0, 20);
		int text = GameHarness.integer("talkTextId");
		assertTrue(String.valueOf(text), text >= 9730 && text <= 9754);
		// Gives the remark's text time to come out, since FIRE only closes it after that.
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 20);
		GameHarness.frames(10);
	}

	// Job 21: the left soft key alone closes the verb wheel after a turn, and the verb stays.
	@Test
	public void b_leftSoftKeyClosesTheWheelLeavingTheVerb() throws Exception {
		int verb = GameHarness.integer("cursorVerb");
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(13, 50);
		// Lets the wheel finish opening before it is turned.
		GameHarness.frames(20);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.frames(20);
		// One turn from entry 0 leaves index 1.
		assertEquals(1, GameHarness.integer("wheelIndex"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(1, 50);
		assertEquals(verb, GameHarness.integer("cursorVerb"));
	}

	// Job 18 in a room: hideNotify then showNotify send phases 6 and 7 to the room, which opens
	// the pause menu (popup 8), which stops the world; its first entry resumes, and the room's
	// music track starts again (paused is cleared).
	@Test
	public void c_pauseAndResumeOpenThePauseMenu() throws Exception {
		Object canvas = GameHarness.get("instance");
		// Called by reflection on the canvas, because the game class is reached through
		// GameHarness.game.
		GameHarness.game.getMethod("hideNotify").invoke(canvas);
		GameHarness.game.getMethod("showNotify").invoke(canvas);
		GameHarness.waitForState(11, 20);
		// The entry just below the top is the room state 1, so the pause menu was pushed over the
		// room.
		assertEquals(1, stack()[stack().length - 2]);
		assertTrue(((Boolean) GameHarness.get("restartRoomMusic")).booleanValue());
		GameHarness.frames(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 20);
		assertTrue(!((Boolean) GameHarness.get("restartRoomMusic")).booleanValue());
	}

	// Job 19: the pause menu's last entry (cmd 30, room 0) pops back to the room state and loads
	// room 0 through the loader.
	@Test
	public void d_roomChangeGoesThroughTheLoader() throws Exception {
		assertEquals(2, GameHarness.integer("currentRoom"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(10);
		// Six DOWNs reach the pause menu's last entry.
		for (int i = 0; i < 6; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 50);
		assertEquals(0, GameHarness.integer("currentRoom"));
		// After the room change the stack holds only the room state.
		org.junit.Assert.assertArrayEquals(new int[] {1}, stack());
	}

	// Job 19: the room's hint timer runs with the frame time: once 10 s (difficulty 0) or 20 s
	// (else) have gone by in the room, a hint is ready (hintReady) and the timer stops there.
	@Test
	public void e_hintTimerRuns() throws Exception {
		// Capped at 450 frames so that a timer that never fires fails the assertion below.
		for (int i = 0; i < 450 && !((Boolean) GameHarness.get("hintReady")).booleanValue(); i++) {
			GameHarness.frames(1);
		}
		assertTrue(((Boolean) GameHarness.get("hintReady")).booleanValue());
		int timer = GameHarness.integer("hintTimer");
		// progressCounters[25] is 0 for difficulty 0, which needs 10000 ms; any other value needs
		// 20000 ms.
		assertTrue(timer >= (((short[]) GameHarness.get("progressCounters"))[25] == 0 ? 10000 : 20000));
		GameHarness.frames(5);
		// The value holds still over 5 frames, which shows the timer stopped once the hint was
		// ready.
		assertEquals(timer, GameHarness.integer("hintTimer"));
	}
}
