import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Saving and going on, in order on one running game: a new game autosaves (script 230), which
 * shows Continue; New game over that save asks first; the chapters open up to the highest one
 * reached; and after the game is quit and started again over the same record store, Continue
 * comes back to the saved scene with the saved values.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
	/**
	 * Text ids of the main menu entries, used to focus an entry and to check items().
	 */
	private static final int CONTINUE = 3072, NEW_GAME = 3073, CHAPTERS = 3075, QUIT = 3080;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToMainMenu();
	}

	private static void menuEntry(int text) throws Exception {
		GameHarness.focus(text);
		GameHarness.press(GameHarness.FIRE);
	}

	// The loader's tip screen, then the room, whose hotspot A speaks; FIRE closes the line and
	// its script goes on to chapter 1 (228) and the autosave (230), seen in the record.
	private static void playRoomToTheAutosave() throws Exception {
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1, 50);
		// Capped at 100 frames; 6 more frames give the autosave that follows chapter 1 time to
		// write the record.
		for (int i = 0; i < 100 && GameHarness.integer("lastReachedChapter") != 1; i++) {
			GameHarness.frames(1);
		}
		GameHarness.frames(6);
		byte[] save = GameHarness.savedRecord();
		// Section 4 holds the chapter (1), and bit 0 of section 1 is the statusWord save bit.
		assertEquals(1, GameHarness.section(save, 4));
		assertEquals(1, GameHarness.section(save, 1) & 1);
	}

	// The pause menu's last entry, then yes.
	private static void backToMainMenu() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(11, 50);
		GameHarness.frames(10);
		// 0x0C34 is the pause menu's last entry and 0x0C70 the yes that follows.
		menuEntry(0x0C34);
		GameHarness.frames(10);
		menuEntry(0x0C70);
		GameHarness.waitForState(8, 100);
	}

	// Job 2: without a save the main menu leaves out Continue and the chapters; the new game's
	// autosave (script 230) sets statusWord bit 0 in the record, and back in the main menu
	// Continue and the chapters are there.
	@Test
	public void a_autosaveShowsContinue() throws Exception {
		// With no save, New game is the first entry.
		assertEquals(NEW_GAME, GameHarness.items()[0]);
		menuEntry(NEW_GAME);
		GameHarness.waitForState(10, 50);
		GameHarness.press(GameHarness.FIRE);
		playRoomToTheAutosave();
		assertEquals(1, GameHarness.integer("statusWord") & 1);
		backToMainMenu();
		assertEquals(CONTINUE, GameHarness.items()[0]);
		assertEquals(CHAPTERS, GameHarness.items()[3]);
	}

	// Job 1: with a save, New game asks first (popup, record 9); yes (cmd 48) starts scene 2
	// afresh, with the save bit cleared until the room autosaves again.
	@Test
	public void b_newGameOverASaveAsksFirst() throws Exception {
		menuEntry(NEW_GAME);
		GameHarness.waitForState(10, 50);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(11, 50);
		GameHarness.frames(10);
		// The question popup's first entry (3216) is yes, which FIRE takes.
		assertEquals(3216, GameHarness.items()[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(5, 50);
		// The room state 1 is at the bottom of the stack while the loader runs.
		assertEquals(1, ((int[]) GameHarness.get("stateStack"))[0] & 0x7FFFFFFF);
		assertEquals(2, GameHarness.integer("currentRoom"));
		assertEquals(0, GameHarness.integer("statusWord") & 1);
		playRoomToTheAutosave();
		assertEquals(1, GameHarness.integer("statusWord") & 1);
		backToMainMenu();
	}

	// Job 2: chapter i is listed when i is at most the highest chapter reached (1): chapter 2
	// is not in the list, and the last one listed, chapter 1, starts (currentChapter 1).
	@Test
	public void c_chaptersOpenUpToTheHighestReached() throws Exception {
		menuEntry(CHAPTERS);
		GameHarness.waitForState(10, 50);
		// Chapters 0 and 1 only; DOWN picks chapter 1.
		assertArrayEquals(new int[] {0x0C20, 0x0C21}, GameHarness.items());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(5, 50);
		assertEquals(1, GameHarness.integer("currentChapter"));
		playRoomToTheAutosave();
		assertEquals(1, GameHarness.section(GameHarness.savedRecord(), 3));
	}

	// Job 3: quit, start the MIDlet again over the same record store: Continue (cmd 10) goes
	// back to the saved scene with the saved values, the item owned and hotspot A done.
	@Test
	public void d_continueAfterARestartComesBackAsSaved() throws Exception {
		backToMainMenu();
		menuEntry(QUIT);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(10);
		GameHarness.key("keyPressed", GameHarness.FIRE);
		restartAndContinue();
		GameHarness.loadRoom();
		GameHarness.waitForState(1, 50);
		GameHarness.frames(20);
		assertEquals(1, GameHarness.state());
		assertEquals(2, GameHarness.integer("currentRoom"));
		assertEquals(1, GameHarness.integer("currentChapter"));
		assertEquals(1, GameHarness.integer("highestChapter"));
		// itemAttrs has 3 shorts per record, so record 5 starts at index 15; flag 4 is "owned".
		assertEquals(4, ((short[]) GameHarness.get("itemAttrs"))[5 * 3] & 4);
	}

	// Job 3 from the save a chapter's start writes when its room shows: the game is closed there,
	// before the room's autosave; after a restart, Continue runs the loader and comes back to
	// that room (its first conversation) in that chapter, with the highest chapter reached and
	// the wins (the tile puzzle's, as its win sets it) kept.
	@Test
	public void e_continueFromAChapterStartSave() throws Exception {
		backToMainMenu();
		// Set by hand as if the tile puzzle had been won, to check that it is saved and loaded
		// back.
		GameHarness.set("minigameWinFlags", 1);
		menuEntry(CHAPTERS);
		GameHarness.waitForState(10, 50);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
		// The thread is fetched before destroyApp so it can still be joined, for at most 15 s.
		Thread loop = (Thread) GameHarness.get("gameThread");
		MIDletBridge.getMIDletAccess().destroyApp(true);
		loop.join(15000);
		restartAndContinue();
		GameHarness.loadRoom();
		GameHarness.waitForState(0, 50);
		assertEquals(2, GameHarness.integer("currentRoom"));
		assertEquals(1, GameHarness.integer("currentChapter"));
		assertEquals(1, GameHarness.integer("highestChapter"));
		assertEquals(1, GameHarness.integer("minigameWinFlags"));
	}

	// Once the game has ended, starts the MIDlet again over the same record store and picks
	// Continue in the main menu.
	private static void restartAndContinue() throws Exception {
		// Waits, within a single 15 s limit for the whole restart, until the old game thread has
		// cleared gameThread.
		long end = System.currentTimeMillis() + 15000;
		while (GameHarness.get("gameThread") != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The emulator starts the MIDlet again (a new class loader: the game's fields start
		// afresh) and keeps its memory record store.
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Fields must be read through the new MIDlet's class, because the old class still holds
		// the old run's values.
		GameHarness.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
		// Waits for the canvas to exist and run its first tick.
		while ((GameHarness.get("instance") == null || GameHarness.tick() == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// -1 shows the fields started afresh, so the values checked afterwards come from the
		// record.
		assertEquals(-1, GameHarness.integer("highestChapter"));
		GameHarness.waitForState(17, 400);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(7, 400);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 400);
		assertEquals(CONTINUE, GameHarness.items()[0]);
		menuEntry(CONTINUE);
	}
}
