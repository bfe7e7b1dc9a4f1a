/*
 * Drives one running game through the front end with key presses and reads its static fields by
 * reflection through GameHarness. The tests run in name order and share the game, so each test
 * starts from the state the one before it left. Most checks compare the top state, the state
 * stack, the item ids of the focused list and the focus index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a player goes through it, one job per test, in order on one running game: boot
 * and loader, sound prompt and title, main menu, Extras, options, help, popups, credits, pause,
 * the cheat, and exit last. Each test leaves the game in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	private static final int[] MAIN_MENU = {3073, 2308, 3077, 3078, 3079, 3080}; // without a save
	/**
	 * Read in start before the wait for state 5, so a1 can check the state the boot showed first.
	 */
	private static int stateBeforeLoader;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		stateBeforeLoader = GameHarness.state();
		GameHarness.waitForState(5, 400);
	}

	private static Object get(String name) throws Exception {
		return GameHarness.get(name);
	}

	private static boolean sound() throws Exception {
		return GameHarness.game.getClassLoader().loadClass("Sound").getField("enabled").getBoolean(null);
	}

	// The states on the stack, bottom first.
	private static int[] stack() throws Exception {
		// The top bit of each slot is masked off, so only the state number is compared.
		int[] slots = (int[]) get("stateStack");
		int[] states = new int[(Integer) get("currentIndex") + 1];
		for (int i = 0; i < states.length; i++) {
			states[i] = slots[i] & 0x7FFFFFFF;
		}
		return states;
	}

	// The item ids of the focus list now in use, and the focused one.
	private static int list() throws Exception {
		return ((Number) get("activeList")).intValue();
	}

	private static int focus() throws Exception {
		return ((int[]) get("listCursors"))[list()];
	}

	private static void menuEntry(int index) throws Exception {
		// At most 10 DOWN presses; if focus never reaches index, the assert below fails before
		// FIRE is pressed.
		for (int i = 0; i < 10 && focus() != index; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(index, focus());
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void a1_bootShowsLogosThenTheLoaderThatOpensTheSave() throws Exception {
		// a1 runs first, so it sees the state start captured.
		assertEquals(4, stateBeforeLoader);
		GameHarness.waitForState(17, 200);
		// The loader has opened the game's record store, and statusWord bit 0 is clear because
		// nothing has been saved yet.
		assertEquals(1, RecordStore.listRecordStores().length);
		assertEquals("no save yet", 0, (Short) get("statusWord") & 1);
	}

	@Test
	public void a2_soundPromptSetsSoundThenTitleGoesToMainMenu() throws Exception {
		assertFalse(sound());
		// UP then FIRE picks the top choice of the prompt, the one that turns sound on.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(7, 20);
		assertTrue("the top choice turns sound on", sound());
		// Twenty frames with no key show that the title stays in state 7 until a key is pressed.
		GameHarness.frames(20);
		assertEquals("the title waits for a key", 7, GameHarness.state());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
		assertArrayEquals(new int[] {8}, stack());
	}

	@Test
	public void a3_mainMenuMovesFocusAndLeavesOutContinueWithoutSave() throws Exception {
		assertArrayEquals(MAIN_MENU, GameHarness.items());
		assertEquals(0, focus());
		GameHarness.press(GameHarness.UP);
		// From focus 0, UP wraps to 5; the two DOWN presses below go 5 to 0 to 1, so DOWN wraps as
		// well.
		assertEquals("UP wraps to the last entry", 5, focus());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, focus());
	}

	@Test
	public void a4_extrasOpensItsPageAndComesBackToTheMenu() throws Exception {
		menuEntry(1);
		GameHarness.waitForState(9, 20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 20);
		assertArrayEquals(new int[] {8}, stack());
	}

	@Test
	public void a5_optionsToggleSoundAndSaveItInTheRecordStoreOrCancel() throws Exception {
		// Entry 2 opens the options, state 10.
		menuEntry(2);
		GameHarness.waitForState(10, 20);
		GameHarness.press(GameHarness.FIRE);
		assertFalse("FIRE on the first row turns sound off", sound());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(8, 20);
		assertTrue("cancel brings the sound back", sound());

		menuEntry(2);
		GameHarness.waitForState(10, 20);
		// The second row sets statusWord bit 3, which stays set until the options are saved.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the display toggle waits for the save", 8, (Short) get("statusWord") & 8);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		byte[] before = GameHarness.savedRecord();
		// SOFT_LEFT saves: sound stays off, bit 3 is cleared and the save record bytes change.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(8, 20);
		assertFalse(sound());
		assertFalse("saving keeps the sound setting", (Boolean) get("savedSoundEnabled"));
		assertEquals(0, (Short) get("statusWord") & 8);
		assertFalse("the save record was written", Arrays.equals(before, GameHarness.savedRecord()));
	}

	@Test
	public void a6_helpTopicPopupOpensPagesThatTurn() throws Exception {
		menuEntry(3);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(10);
		// The topic popup in state 11 lists three topics.
		assertArrayEquals(new int[] {3232, 3233, 3234}, GameHarness.items());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, focus());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(10, 20);
		// Picking topic 1 closes the popup and leaves help in state 10 on top of the menu, with
		// panel 21 in slot 1 and menuIndex 1.
		assertArrayEquals("the topic popup closed", new int[] {8, 10}, stack());
		assertEquals(21, ((int[]) get("screenPanelIds"))[1]);
		assertEquals(1, ((Number) get("menuIndex")).intValue());
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, ((Number) get("menuPage")).intValue());
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, ((Number) get("menuPage")).intValue());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(8, 20);
	}

	@Test
	public void a7_creditsScrollWithTheVersionAndKey5GoesBack() throws Exception {
		// The loop runs twice, so the credits also work after their text has been dropped and
		// loaded again.
		for (int time = 0; time < 2; time++) { // the second time, the dropped text is loaded again
			menuEntry(4);
			GameHarness.waitForState(6, 20);
			// Block 9472 is the credits text, which holds the version string.
			String text = new String((byte[]) GameHarness.call("getBlock", 9472));
			assertTrue(text, text.contains("1.0.0"));
			int before = (Integer) get("creditsScrollY");
			GameHarness.frames(10);
			assertTrue("the text scrolls", (Integer) get("creditsScrollY") > before);
			GameHarness.hold(GameHarness.UP, 10);
			assertTrue("holding UP slows it", (Integer) get("creditsSpeed") < 5120);
			GameHarness.press('5');
			GameHarness.waitForState(8, 20);
		}
	}

	@Test
	public void a8_pauseStopsTheFramesAndResumeGoesOnWithKeysCleared() throws Exception {
		Object canvas = get("instance");
		int focus = focus();
		// hideNotify is called directly, as the platform would call it when the canvas is hidden.
		GameHarness.game.getMethod("hideNotify").invoke(canvas);
		int tick = GameHarness.tick();
		Thread.sleep(300);
		assertEquals("no frame runs while paused", tick, GameHarness.tick());
		// DOWN is pressed while paused and released only after showNotify, so focus staying the
		// same shows that resuming clears the keys.
		GameHarness.key("keyPressed", GameHarness.DOWN);
		GameHarness.game.getMethod("showNotify").invoke(canvas);
		GameHarness.key("keyReleased", GameHarness.DOWN);
		GameHarness.frames(3);
		assertEquals("the DOWN pressed while paused is dropped", focus, focus());
		assertArrayEquals(new int[] {8}, stack());
	}

	@Test
	public void a9_cheatUnlocksChaptersAndMiniGames() throws Exception {
		// Typing 139713 in the main menu sets allUnlocked and adds two entries, so the list grows
		// from 6 to 8.
		for (char c : "139713".toCharArray()) {
			GameHarness.press(c);
		}
		assertTrue((Boolean) get("allUnlocked"));
		assertEquals(8, GameHarness.items().length);
	}

	@Test
	public void b1_saveEnablesContinue() throws Exception {
		set("statusWord", (short) ((Short) get("statusWord") | 1));
		// Going to Extras and back enters the main menu again, and its first entry is then 3072
		// instead of 3073.
		menuEntry(1);
		GameHarness.waitForState(9, 20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 20);
		assertEquals(3072, GameHarness.items()[0]);
	}

	@Test
	public void z_exitFromTheMainMenuEndsTheLoopAndDestroysTheMidlet() throws Exception {
		// The last entry opens the exit confirmation, state 11, with 3168 focused.
		menuEntry(GameHarness.items().length - 1);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(10);
		assertEquals("Yes is focused", 3168, GameHarness.items()[focus()]);
		// Only keyPressed is sent; the confirmation ends the loop, and the test waits up to 5
		// seconds for gameThread to become null.
		GameHarness.key("keyPressed", GameHarness.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (get("gameThread") != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(null, get("gameThread"));
	}

	private static void set(String name, Object value) throws Exception {
		GameHarness.set(name, value);
	}
}
