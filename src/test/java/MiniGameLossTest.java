import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A mini-game given up in the story, and the losing line of type 3 (the flow tile-swap puzzle).
 * Type 7 (image restore) has none: its loss branch (minigamePhase 3) is never entered, and a wrong
 * confirm only shows message 6659.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameLossTest {
	/**
	 * Test b needs the main menu that test a ends on.
	 */
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
	}

	// Job 1 in the story: hotspot D's item opens the tile puzzle over the room; the right soft key
	// gives up (cmd 43), which leaves the lost result (528) for the room, whose cell event (column
	// 11) starts the chapter end at once: the report over the room, with no win bit. The report,
	// the credits, the end of the game and its end screen then lead to the main menu.
	@Test
	public void a_storyGiveUpGoesBackToTheRoom() throws Exception {
		GameHarness.storyTilePuzzle();
		GameHarness.closeMessage();
		GameHarness.waitForState(14, 50);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(15, 100);
		int[] flags = (int[]) GameHarness.get("stateStack");
		// The room (1) lies under the report.
		assertEquals(1, flags[GameHarness.integer("currentIndex") - 1] & 0x7FFFFFFF);
		assertEquals(0, GameHarness.integer("minigameWinFlags") & 1);
		// This FIRE shows the whole report; reportToMainMenu then closes it.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reportToMainMenu();
	}

	// Type 3 from the replay menu: a tile that does not open upward (2, 4 or 8) swapped into the
	// start cell makes the flow fail there once it starts: the loss screen (minigamePhase 3) for about
	// 41 frames, the level kept at 0 (it drops by one, not below 0), then popup record 2 (retry /
	// give up), whose give up (cmd 43) records 528 at flag 4 and leaves for the main menu.
	@Test
	public void b_tilePuzzleLeakLosesAndGiveUpRecordsIt() throws Exception {
		GameHarness.typeCheat();
		GameHarness.startReplay(0x0C10);
		assertEquals(3, GameHarness.integer("minigameType"));
		assertEquals(0, GameHarness.integer("tileLevel"));
		int[] cells = (int[]) GameHarness.get("tileCells");
		int start = GameHarness.integer("startCell"), from = -1;
		// Picks the lowest such cell other than the start.
		for (int c = 19; c >= 0; c--) {
			int t = cells[c] & 0xFF;
			if (c != start && (t == 2 || t == 4 || t == 8)) {
				from = c;
			}
		}
		GameHarness.cursorTo(start);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.cursorTo(from);
		GameHarness.press(GameHarness.FIRE);
		int tile = ((int[]) GameHarness.get("tileCells"))[start] & 0xFF;
		// 0x31 covers tiles 1, 16 and 32; the tile in the start cell has none of these bits.
		assertEquals(0, tile & 0x31);
		// Waits up to 400 frames while phase 1 lasts.
		for (int i = 0; i < 400 && GameHarness.integer("minigamePhase") == 1; i++) {
			GameHarness.frames(1);
		}
		assertEquals(3, GameHarness.integer("minigamePhase"));
		assertEquals(-1, GameHarness.integer("flowCell"));
		GameHarness.waitForState(11, 60);
		assertEquals(0, GameHarness.integer("tileLevel"));
		assertArrayEquals(new int[] { 0x0C50, 0x0C51 }, GameHarness.items());
		short[] flags = (short[]) GameHarness.get("itemAttrs");
		// Item 4's attributes, three shorts per item, start at index 12; they hold no 528 before
		// the give-up.
		assertTrue(flags[4 * 3] != 528);
		GameHarness.focus(0x0C51);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
		assertEquals(528, ((short[]) GameHarness.get("itemAttrs"))[4 * 3]);
	}
}
