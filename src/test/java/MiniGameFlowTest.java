import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 27 (the shared mini-game flow) and job 15 (the replay menu) from one start, with the wins
 * of types 3, 4 and 6: the replay menu before any play, the tile puzzle won in the story, the
 * replay menu the story's win and chapter progress unlock, then the replays. Each test goes on
 * from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameFlowTest {
	/**
	 * One game start serves every test. Tests run in name order, and each one needs the state the
	 * one before left, so none can run alone.
	 */
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
	}

	private static int below() throws Exception {
		// The state just under the top; it needs at least two states on the stack.
		return ((int[]) GameHarness.get("stateStack"))[((Integer) GameHarness.get("currentIndex")).intValue() - 1] & 0x7FFFFFFF;
	}

	// A new game into the room; hotspot D (right of A and B) lists its item for verb 5, and
	// using it opens the tile puzzle (type 3) over the room, story side.
	@Test
	public void a_storyOpensTilePuzzle() throws Exception {
		// Without the cheat or a story, the main menu leaves the Mini-games entry out.
		assertEquals(1, ((short[][]) GameHarness.get("menuRecords"))[0][4 * 4]);
		GameHarness.storyTilePuzzle();
		assertEquals(3, GameHarness.integer("minigameType"));
		// Closes the puzzle's instructions before play.
		GameHarness.closeMessage();
		GameHarness.waitForState(14, 50);
	}

	private static int[] cells() throws Exception {
		return (int[]) GameHarness.get("tileCells");
	}

	// Lays a path from the start cell (0) down the left column and along the bottom row to the
	// goal (19): each cell gets the tile it needs by one swap (FIRE marks, FIRE swaps) from a cell
	// off the path or further along it. 1 is up-down, 2 left-right, 32 up-right, 4 left-down.
	private static void layPath() throws Exception {
		// On the five-wide grid, cells 0, 5, 10 and 15 are the left column and 15 to 19 the bottom
		// row.
		int[] path = { 0, 5, 10, 15, 16, 17, 18, 19 };
		int[] tiles = { 1, 1, 1, 32, 2, 2, 2, 4 };
		for (int i = 0; i < path.length; i++) {
			// The tile is in the low byte of the cell.
			if ((cells()[path[i]] & 0xFF) == tiles[i]) {
				continue;
			}
			int from = -1;
			// Counting down leaves from on the lowest matching cell. Cells already laid, including
			// this one, are never taken.
			for (int c = 19; c >= 0; c--) {
				boolean laid = false;
				for (int j = 0; j <= i; j++) {
					laid |= path[j] == c;
				}
				if (!laid && (cells()[c] & 0xFF) == tiles[i]) {
					from = c;
				}
			}
			GameHarness.cursorTo(path[i]);
			// The first FIRE marks the path cell; the FIRE at from swaps the two cells.
			GameHarness.press(GameHarness.FIRE);
			GameHarness.cursorTo(from);
			GameHarness.press(GameHarness.FIRE);
			assertEquals(tiles[i], cells()[path[i]] & 0xFF);
		}
	}

	// Type 3, level 1 of the story: a laid path makes the flow run fast (a step every 5 frames)
	// and reach the goal: the win message, then the room again, the win marked (bit 1) and save
	// section 23 written with it; the story's level goes on to 2, the replay's does not.
	@Test
	public void b_storyTilePuzzleWinMarksAndSaves() throws Exception {
		assertEquals(0, GameHarness.integer("tileLevel"));
		layPath();
		// 5 is the fast step, set once the path is laid.
		assertEquals(5, GameHarness.integer("flowDelay"));
		GameHarness.waitForState(11, 100);
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(15, 100);
		// State 1, the room, lies under the report.
		assertEquals(1, below());
		assertEquals(1, GameHarness.integer("minigameWinFlags") & 1);
		// Read from the game's save buffer in memory; test c checks the stored record.
		assertEquals(1, GameHarness.section((byte[]) GameHarness.get("saveData"), 23) & 1);
		assertEquals(1, GameHarness.integer("storyTileLevel"));
		assertEquals(0, GameHarness.integer("demoTileLevel"));
	}

	// The win's result starts the chapter end in the room: the report (the first FIRE shows it
	// all, the second closes it), the save, the end credits (232, left soft key), and the end of
	// the game (233), which opens every chapter (highestChapter 11) and shows the end screen (state
	// 16), whose right soft key (cmd 45) goes to the main menu. The replay menu, without the
	// cheat: entry 0 (type 3) by the story's win, entries 1, 5, 6, 7 by chapter progress; the rest
	// stay out.
	@Test
	public void c_chapterEndUnlocksReplays() throws Exception {
		// The report is still running when this test starts. One FIRE moves its ticks to at least
		// 75.
		assertTrue(GameHarness.integer("statsScreenTicks") < 75);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, GameHarness.state());
		assertTrue(GameHarness.integer("statsScreenTicks") >= 75);
		GameHarness.reportToMainMenu();
		assertEquals(11, GameHarness.integer("highestChapter"));
		// Read back from the record store, so the save reached RMS and not only memory.
		assertEquals(1, GameHarness.section(GameHarness.savedRecord(), 23) & 1);
		assertArrayEquals(new short[] { 4, 4, 1, 1, 1, 4, 4, 4, 1 }, GameHarness.replayEntries());
	}

	// Closes the message on top and waits for the state under it.
	private static void closeMessage(int wanted) throws Exception {
		GameHarness.closeMessage();
		GameHarness.waitForState(wanted, 100);
	}

	// Type 3 replayed (entry 0, open by the story's win): the replay keeps its own level (1 of 5,
	// while the story's is at 2); the win pops back to the replay menu and moves only the
	// replay's level.
	@Test
	public void d_replayTilePuzzleWinKeepsItsOwnLevel() throws Exception {
		// Test c ended in the replay menu, which replayEntries opened, so the entry is started
		// from there.
		GameHarness.startEntry(0x0C10);
		assertEquals(0, GameHarness.integer("tileLevel"));
		layPath();
		closeMessage(10);
		// The replay menu (10) sits on the main menu (8).
		assertEquals(8, below());
		assertEquals(1, GameHarness.integer("demoTileLevel"));
		assertEquals(1, GameHarness.integer("storyTileLevel"));
	}

	private static int minigamePhase() throws Exception {
		return ((Byte) GameHarness.get("minigamePhase")).intValue();
	}

	private static final int[] LAMPS = { GameHarness.LEFT, GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT };

	// Type 6: waits until the shown sequence takes keys, then presses lamp n of it, or a wrong
	// one.
	private static void lamp(int n, boolean right) throws Exception {
		// Up to 300 frames for phase 5 with the signal timer run out.
		for (int i = 0; i < 300 && (minigamePhase() != 5 || ((Long) GameHarness.get("signalTimeLeft")).longValue() > 0); i++) {
			GameHarness.frames(1);
		}
		assertEquals(5, minigamePhase());
		int shown = ((byte[]) GameHarness.get("lampSequence"))[n];
		// A wrong lamp is the next index mod 4, which never equals the shown one: shown 3 presses
		// LAMPS[0], LEFT.
		GameHarness.press(LAMPS[right ? shown : (shown + 1) % 4]);
	}

	// Type 6 (entry 1, open by chapter progress): sequences of 3, 4, 5 and 6 lamps, each one
	// longer after it is repeated right; the sequence of 6 wins, with the 3 lives kept, and pops
	// back to the replay menu.
	@Test
	public void e_signalLampsWin() throws Exception {
		GameHarness.startEntry(0x0C11);
		for (int length = 3; length <= 6; length++) {
			assertEquals(length, GameHarness.integer("lampSequenceLength"));
			for (int n = 0; n < length; n++) {
				lamp(n, true);
			}
		}
		assertEquals(10, minigamePhase());
		assertEquals(3, GameHarness.integer("livesLeft"));
		closeMessage(10);
	}

	// Type 6 lost: the third wrong lamp takes the last life; the loss message, then the retry /
	// give-up popup, whose give up (cmd 43) leaves for the main menu.
	@Test
	public void f_signalLampsLossAndGiveUp() throws Exception {
		GameHarness.startEntry(0x0C11);
		// The lives go from 3 to 2, 1 and 0, one for each wrong lamp.
		for (int lives = 2; lives >= 0; lives--) {
			lamp(0, false);
			assertEquals(lives, GameHarness.integer("livesLeft"));
		}
		GameHarness.waitForState(11, 100);
		assertEquals(9, minigamePhase());
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		// Lets the retry / give-up popup follow the loss message.
		GameHarness.frames(30);
		assertEquals(11, GameHarness.state());
		GameHarness.focus(0x0C51);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
	}

	private static int[][] targets() throws Exception {
		return (int[][]) GameHarness.get("targetSlots");
	}

	// Type 4 (entry 2, open by the cheat): every target claimed by its region's digit is a hit;
	// 40 hits with no miss win, and the game pops back to the replay menu.
	@Test
	public void g_reflexWin() throws Exception {
		// Test f ended on the main menu. replayEntries only opens the replay menu here, and its
		// result is not used.
		GameHarness.typeCheat();
		GameHarness.replayEntries();
		GameHarness.startEntry(0x0C12);
		// Stops on phase 5, or when the game leaves state 14, or after 3000 frames.
		for (int i = 0; i < 3000 && minigamePhase() != 5 && GameHarness.state() == 14; i++) {
			for (int t = 0; t < 9; t++) {
				// Only targets not yet hit ([3] is 0) are pressed, and only in phase 3.
				if (minigamePhase() == 3 && targets()[t] != null && targets()[t][3] == 0) {
					int region = ((int[][]) GameHarness.get("sinks"))[targets()[t][0] & 0xFFFF][1];
					// The region is a single bit whose index is the digit: region 0x10 gives key
					// '4'.
					GameHarness.press('0' + Integer.numberOfTrailingZeros(region));
				}
			}
			GameHarness.frames(1);
		}
		assertEquals(40, GameHarness.integer("hitCount"));
		assertEquals(0, GameHarness.integer("missCount"));
		closeMessage(10);
	}
}
