import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story's screens from one start, after a new game: the first conversation and its skip,
 * hotspot C's message, choice and narration, the inventory (category bar, then item list), and
 * the category bar once the second choice has dropped every item. Each test goes on from where
 * the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryFlowTest {
	@BeforeClass
	public static void start() throws Exception {
		// FIRE takes the first entry, New game (no save yet), then FIRE again in state 10, and the
		// loader brings up the first conversation.
		GameHarness.startToMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(10, 50);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) GameHarness.get(name)).booleanValue();
	}

	// Waits for dialog type t (state 0) on top.
	private static void waitForDialog(int type) throws Exception {
		// Capped at 60 frames; the 2 frames that follow let the dialog settle before keys are
		// sent.
		for (int i = 0; i < 60 && (GameHarness.state() != 0 || GameHarness.integer("talkType") != type); i++) {
			GameHarness.frames(1);
		}
		assertEquals(0, GameHarness.state());
		assertEquals(type, GameHarness.integer("talkType"));
		GameHarness.frames(2);
	}

	// Job 7: hotspot A's conversation (type 2) shows the speaker's portrait; FIRE closes it. Its
	// script then waits a second with "skip" (soft key 14) on the left soft key, which runs cmd 47
	// and ends the script at once: hotspot A's last command sets verb 0. A group queued behind
	// the running one (here the narration, as a choice or a timer queues it) does not keep the
	// skip going: the skip ends, and the queued group runs next.
	@Test
	public void a_conversationShowsPortraitAndSkipEndsTheScript() throws Exception {
		assertEquals(2, GameHarness.integer("talkType"));
		short[] slots = (short[]) GameHarness.get("slotHandles");
		// The portrait holds at least one of slots 8 to 11.
		assertTrue(slots[8] != -1 || slots[9] != -1 || slots[10] != -1 || slots[11] != -1);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 50);
		assertEquals(14, GameHarness.integer("leftSoftKeyId"));
		assertEquals(1, GameHarness.integer("cursorVerb"));
		// Group 6 is queued before the skip, so the skip meets a queued group.
		GameHarness.call("queueScriptGroup", 6);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// Verb 0 is already set when the key press returns, so the skip ran the script to its end
		// at once.
		assertEquals(0, GameHarness.integer("cursorVerb"));
		waitForDialog(6);
		waitForRoom();
	}

	// Waits until the dialog on top has closed and the room is back, its pointer on a hotspot.
	private static void waitForRoom() throws Exception {
		// Capped at 100 frames; a hovered hotspot shows that the pointer is back.
		for (int i = 0; i < 100 && (GameHarness.state() != 1 || GameHarness.integer("hoveredHotspot") == -1); i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, GameHarness.state());
	}

	private static short[] choices() throws Exception {
		// Row 0's choice state: element 0 is the focused entry and element 2 the entry count.
		return ((short[][]) GameHarness.get("talkChoiceStates"))[0];
	}

	// Job 7: FIRE on hotspot C shows a message with a title (type 3); once its text is out, FIRE
	// closes it. The script goes on with a narration (type 6), which stays up while its text
	// shows and closes by itself 2 s after.
	@Test
	public void c_messageThenNarrationClosingByItself() throws Exception {
		// Moves the pointer from hotspot A to hotspot C.
		GameHarness.moveToOtherHotspot(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		waitForDialog(3);
		assertEquals(0x0E21, GameHarness.integer("talkTitleText"));
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		waitForDialog(6);
		// The narration is still up 25 frames in, while its text shows; after that it gets up to
		// 60 frames to close by itself.
		GameHarness.frames(25);
		assertEquals(6, GameHarness.integer("talkType"));
		for (int i = 0; i < 60 && GameHarness.integer("talkType") == 6; i++) {
			GameHarness.frames(1);
		}
		assertTrue(GameHarness.integer("talkType") != 6);
	}

	// Job 7: then the choice (type 4) of row 0: two entries, the first one focused. DOWN and UP
	// move the focus, and FIRE takes the first: the choice closes, and the entry's script group
	// (6, the narration) runs once hotspot C's group has ended: the narration shows and closes,
	// and the room's pointer (its frame's slot 0) shows again.
	@Test
	public void d_choiceIsMadeWithUpDownAndFire() throws Exception {
		waitForDialog(4);
		GameHarness.frames(15);
		assertEquals(0, choices()[0]);
		assertEquals(2, choices()[2]);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, choices()[0]);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, choices()[0]);
		GameHarness.press(GameHarness.FIRE);
		waitForDialog(6);
		waitForRoom();
		GameHarness.frames(2);
		short pointer = ((short[][]) GameHarness.get("pointerSlots"))[0][0];
		assertTrue(pointer != -1);
		// Of the pointer slot's bits 0x48, only 0x40 must be set.
		assertEquals(0x40, ((byte[]) GameHarness.get("slotBits"))[pointer] & 0x48);
	}

	// Job 6: the pause menu's Items entry (cmd 32) opens the category bar (state 3) over it; FIRE
	// opens the chosen category's item list (state 2), which waits for keys, and the right soft
	// key goes back to the bar.
	@Test
	public void e_categoryBarThenItemList() throws Exception {
		openCategoryBar();
		// A left soft key text shows while there is a category to pick; f_ checks the empty case.
		assertNotNull(GameHarness.get("leftSoftKeyText"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(2, 20);
		GameHarness.frames(20);
		assertEquals(2, GameHarness.state());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(3, 20);
	}

	// Job 6 with nothing to pick: hotspot C's second choice drops every item; the category bar
	// then shows no second soft key (the left one, which picks like FIRE), and FIRE opens no list.
	@Test
	public void f_categoryBarWithNoCategoryShowsNoSecondSoftKey() throws Exception {
		// The right soft key goes from the category bar back to the pause menu, and again back to
		// the room, with the pointer still on hotspot C.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(11, 50);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		waitForRoom();
		GameHarness.press(GameHarness.FIRE);
		waitForDialog(3);
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		waitForDialog(4);
		GameHarness.frames(15);
		// DOWN takes the second choice, the one that drops every item.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		waitForRoom();
		openCategoryBar();
		assertNull(GameHarness.get("leftSoftKeyText"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(10);
		// Still the category bar: FIRE opened no list.
		assertEquals(3, GameHarness.state());
	}

	// From the room: the pause menu, then its Items entry.
	private static void openCategoryBar() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(10);
		// Items is the pause menu's second entry.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(3, 20);
		GameHarness.frames(20);
	}
}
