import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story play from one start, in the order a player meets it: a new game from the main menu, the
 * room's first conversation, the pause menu and its save, then the item list. Each test goes on
 * from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
	}

	private static int below() throws Exception {
		// The state just below the top of the stack, with the top bit masked off.
		return ((int[]) GameHarness.get("stateStack"))[((Integer) GameHarness.get("currentIndex")).intValue() - 1] & 0x7FFFFFFF;
	}

	// Job 1: New game (menu 22, cmd 8, no save yet) goes through the loader, whose tip screen
	// waits for FIRE, into scene 2, where hotspot A's conversation starts at once.
	@Test
	public void a_newGameStartsSceneTwo() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(10, 50);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
		// The conversation is over the room state 1.
		assertEquals(1, below());
		assertEquals(2, ((Integer) GameHarness.get("currentRoom")).intValue());
	}

	// Job 7: once the line is written out, FIRE closes the conversation; its script gave hotspot
	// A's item (record 5 gets flag 4, "owned").
	@Test
	public void b_fireClosesTheConversation() throws Exception {
		GameHarness.frames(30);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 50);
		GameHarness.frames(20);
		assertEquals(1, GameHarness.state());
		// itemAttrs has 3 shorts per record, so record 5's flags are at index 15.
		assertEquals(4, ((short[]) GameHarness.get("itemAttrs"))[5 * 3] & 4);
	}

	// Jobs 8 and 3: the right soft key opens the pause menu (cmd 33), which stops the world;
	// its third entry (cmd 46) writes the save buffer as RMS record 1, and the menu closes.
	@Test
	public void c_pauseMenuSavesTheGame() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(11, 50);
		// The flag is set while the pause menu is up, so the room's music starts again on resume.
		assertTrue(((Boolean) GameHarness.get("restartRoomMusic")).booleanValue());
		// Two DOWNs reach the third entry, the save.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(20);
		byte[] saved = (byte[]) GameHarness.get("saveData");
		// The RMS record must match the save buffer byte for byte.
		assertArrayEquals(saved, GameHarness.savedRecord());
		assertEquals(1, GameHarness.state());
	}

	// Job 6: FIRE on hotspot B runs its script 108, the item list waiting for verb 7; once slid in
	// it waits for a key, and FIRE there uses the listed item, which pops the list and opens
	// mini-game state 14 over the room.
	@Test
	public void d_itemUsedWithItsVerbOpensTheViewer() throws Exception {
		GameHarness.frames(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(2, 50);
		GameHarness.frames(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 50);
		// The mini-game is pushed over the room state 1.
		assertEquals(1, below());
	}
}
