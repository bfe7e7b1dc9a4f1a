import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From one start: the waveform tuning game (type 9) from the replay menu, then a new
 * game's story into the document viewer (type 8): its pointer, tabs, list, document and link.
 * Each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {
	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class; the tests share one game, so NAME_ASCENDING and the a_ to d_
		// prefixes fix their order.
		GameHarness.startToMainMenu();
	}

	// Type 9 (job 33): UP wraps to the confirm row, whose FIRE is refused (message 6659) while a
	// row differs; FIRE toggles the rows the game wants, and the confirm then wins: message 6662,
	// 0x208 in result record 4, no story win flag (0x40) from the menu, back to the main menu.
	@Test
	public void a_waveTuningRefusesThenWins() throws Exception {
		GameHarness.typeCheat();
		GameHarness.startReplay(0x0C18);
		assertEquals(9, GameHarness.integer("minigameType"));
		assertEquals(1, GameHarness.integer("minigamePhase"));
		GameHarness.press(GameHarness.UP);
		assertEquals(5, GameHarness.integer("optionCursor"));
		GameHarness.press(GameHarness.FIRE);
		// The refused confirm only shows a message: after it closes, the game is back in state 14
		// and still in phase 1.
		GameHarness.closeMessage();
		GameHarness.waitForState(14, 50);
		assertEquals(1, GameHarness.integer("minigamePhase"));
		GameHarness.toggleWantedRows();
		assertEquals(0, GameHarness.integer("mismatchCount"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(11, 200);
		assertEquals(-1, GameHarness.integer("minigamePhase"));
		// Each result record holds 3 shorts, so record 4 starts at index 12.
		assertEquals(0x208, ((short[]) GameHarness.get("itemAttrs"))[4 * 3]);
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
		// Only the story win bit is checked; other flags may be set.
		assertEquals(0, GameHarness.integer("minigameWinFlags") & 0x40);
	}

	private static int x() throws Exception {
		return GameHarness.integer("viewerPointerX");
	}

	private static int y() throws Exception {
		return GameHarness.integer("viewerPointerY");
	}

	// Type 8 (job 34), reached as StoryTest does: new game, the conversation, FIRE on hotspot B
	// uses the document with verb 7. The pointer starts at 88,110 on tab 1's list (minigamePhase 2);
	// a tap of UP moves it 1 then 2 pixels, key 1 as much up and left, held key 9 down and right
	// a pixel a frame faster (1 + 2 + ... + 5); held long, it stops at the screen's edges
	// (x 0, y 193 and 20).
	@Test
	public void b_viewerPointerMovesDiagonallyAndStaysOnScreen() throws Exception {
		GameHarness.focus(0x0C01);
		GameHarness.newGameToRoom();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(2, 50);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 50);
		// Waits at most 200 frames for the list phase; if it never comes, the asserts below fail.
		for (int i = 0; i < 200 && GameHarness.integer("minigamePhase") != 2; i++) {
			GameHarness.frames(1);
		}
		assertEquals(8, GameHarness.integer("minigameType"));
		assertEquals(2, GameHarness.integer("minigamePhase"));
		assertEquals(88, x());
		assertEquals(110, y());
		GameHarness.press(GameHarness.UP);
		// One tap moves 1 then 2 pixels: 110 - 3 = 107.
		assertEquals(107, y());
		GameHarness.press('1');
		// Key 1 moves 3 up and 3 left: 88 to 85, 107 to 104.
		assertEquals(85, x());
		assertEquals(104, y());
		GameHarness.hold('9', 5);
		// Held 5 frames, the step grows 1 + 2 + 3 + 4 + 5 = 15: 85 to 100, 104 to 119.
		assertEquals(100, x());
		assertEquals(119, y());
		GameHarness.hold('7', 25);
		assertEquals(0, x());
		assertEquals(193, y());
		GameHarness.hold(GameHarness.UP, 25);
		assertEquals(20, y());
	}

	// FIRE on tab 2 (kinds 22-24) shows its empty list, on tab 1 the document's list; FIRE on the
	// list's row opens the document (record 5, the item's name). In a document FIRE on the tabs
	// or above the text does nothing; the left soft key (id 27, cmd 57) goes back to the list.
	@Test
	public void c_viewerTabsListAndDocument() throws Exception {
		moveTo(70, 40);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, GameHarness.integer("minigamePhase"));
		assertEquals(0, GameHarness.integer("listRowCount"));
		moveTo(30, 40);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameHarness.integer("minigamePhase"));
		assertEquals(1, GameHarness.integer("listRowCount"));
		moveTo(30, 55);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.integer("minigamePhase"));
		assertEquals(5 * 3, GameHarness.integer("openDocumentOffset"));
		assertEquals(0x0F03, ((int[]) GameHarness.get("documentFields"))[0]);
		// The pointer is still at 30,55, above the document's text, so this FIRE must leave phase
		// 8.
		GameHarness.press(GameHarness.FIRE);
		moveTo(70, 40);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.integer("minigamePhase"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(2, GameHarness.integer("minigamePhase"));
		moveTo(30, 55);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.integer("minigamePhase"));
	}

	// The document's first word is its link: off it the pointer is plain, on it it shows the
	// link; FIRE runs script group 3, which leaves 0x210 in record 4 and closes the viewer (217).
	// Back in the room that result starts the chapter end (its report, state 15).
	@Test
	public void d_viewerLinkClosesTheViewer() throws Exception {
		moveTo(60, 158);
		assertEquals(0, GameHarness.integer("viewerPointerOnLink"));
		moveTo(14, 158);
		assertEquals(1, GameHarness.integer("viewerPointerOnLink"));
		GameHarness.press(GameHarness.FIRE);
		// State 1 is the room after the viewer closes; state 15 is the chapter-end report.
		GameHarness.waitForState(1, 50);
		GameHarness.waitForState(15, 100);
	}

	// Moves the pointer to within 2 pixels of x, y: held keys while far, taps when near.
	private static void moveTo(int tx, int ty) throws Exception {
		for (int i = 0; i < 60; i++) {
			int dx = tx - x(), dy = ty - y();
			if (Math.abs(dx) > 2) {
				step(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.abs(dx));
			} else if (Math.abs(dy) > 2) {
				step(dy > 0 ? GameHarness.DOWN : GameHarness.UP, Math.abs(dy));
			} else {
				return;
			}
		}
		throw new AssertionError("pointer at " + x() + "," + y());
	}

	private static void step(int key, int distance) throws Exception {
		// Holding 4 frames moves 1 + 2 + 3 + 4 = 10 pixels. Above 20 pixels away, that cannot
		// overshoot; nearer, taps of 3 are used.
		if (distance > 20) {
			GameHarness.hold(key, 4);
		} else {
			GameHarness.press(key);
		}
	}
}
