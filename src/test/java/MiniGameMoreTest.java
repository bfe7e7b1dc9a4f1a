import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 28, 29 and 31 (type 5), started from the replay menu: the wave-chain shooter (type 1), the
 * text decryption (type 2) and the 3 x 3 reflex game's second variant (type 5), each won and lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameMoreTest {
	private static boolean flag(String name) throws Exception {
		return (Boolean) GameHarness.get(name);
	}

	// From the main menu: the replay menu's entry starts its game, behind the loading screen.
	private static void start(int text) throws Exception {
		GameHarness.focus(0x0C04);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(10, 50);
		GameHarness.focus(text);
		GameHarness.press(GameHarness.FIRE);
		// Phase 99 lasts while the loading screen shows, before the instructions.
		GameHarness.waitForState(14, 20);
		assertEquals(99, GameHarness.integer("minigamePhase"));
	}

	// The message, then the loss popup (record 2): give up (cmd 43) leaves for the main menu.
	private static void lossPopupGiveUp() throws Exception {
		GameHarness.closeMessage();
		GameHarness.frames(30);
		assertEquals(11, GameHarness.state());
		assertEquals(0x0C50, GameHarness.focused());
		// The focus starts on retry; DOWN moves it to give up.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
	}

	/**
	 * Counts equal pieces from 'from' in the direction of step. It gives 0 when 'from' is out of
	 * the row or holds another type.
	 */
	private static int run(int[] row, int from, int step, int type) {
		int n = 0;
		for (int k = from; k >= 0 && k < row.length && row[k] == type; k += step) {
			n++;
		}
		return n;
	}

	private static int[] ints(String name) throws Exception {
		return (int[]) GameHarness.get(name);
	}

	// Type 1, a win: the next piece (shotType) is shot where it makes a run of three or more in
	// the row under the launcher (LEFT and RIGHT move it); 25 cleared pieces fill the count bar
	// (slot 0), and the win message is followed by the main menu. The replay leaves the story's
	// win flag 0x80 alone.
	@Test
	public void a_waveChainWin() throws Exception {
		// This class has no @BeforeClass. Test a starts the game, and b to d go on from the main
		// menu each one before them leaves.
		GameHarness.startToMainMenu();
		GameHarness.typeCheat();
		start(0x0C16);
		assertEquals(1, GameHarness.integer("minigameType"));
		GameHarness.closeMessage();
		GameHarness.waitForState(14, 50);
		assertEquals(1, GameHarness.integer("minigamePhase"));
		assertEquals(60000, ints("progressTotal")[1]);
		int shots = 0;
		for (int i = 0; i < 600 && GameHarness.integer("minigamePhase") == 1 && !flag("chainTargetReached"); i++) {
			// Acts only while no shot or board animation runs.
			if (flag("shotFlying") || flag("shotInserting") || flag("runVanishing") || flag("gapClosing")) {
				GameHarness.frames(1);
				continue;
			}
			int[][] items = (int[][]) GameHarness.get("segmentType");
			int[][] xs = (int[][]) GameHarness.get("segmentX");
			int top = GameHarness.integer("shotType"), row = GameHarness.integer("aimRow"), at = ints("aimSegments")[row];
			// One for the shot itself plus the equal neighbours on both sides of the aim. Two
			// equal pieces to the left and none to the right make 3, so it fires.
			if (1 + run(items[row], at, -1, top) + run(items[row], at + 1, 1, top) >= 3) {
				GameHarness.press(GameHarness.FIRE);
				shots++;
				continue;
			}
			int to = -1;
			for (int r = 0; r < 2; r++) {
				for (int k = 0; k + 1 < items[r].length; k++) {
					// x >> 8 drops the 8 fraction bits of the position.
					int x = (xs[r][k] >> 8) + 2;
					if (x > 10 && x < 166 && 1 + run(items[r], k, -1, top) + run(items[r], k + 1, 1, top) >= 3
							&& (to < 0 || Math.abs(x - GameHarness.integer("launcherX")) < Math.abs(to - GameHarness.integer("launcherX")))) {
						to = x;
					}
				}
			}
			int dx = to < 0 ? 0 : to - GameHarness.integer("launcherX");
			if (to < 0) {
				// With no spot anywhere, a shot is fired anyway, so the next piece changes.
				GameHarness.press(GameHarness.FIRE);
				shots++;
			} else if (Math.abs(dx) >= 3) {
				// At 5 px a frame, (|dx| + 2) / 5 frames round to the nearest step: dx = 12 holds
				// for 2 frames, 10 px. A dx under 3 is too small for a step, so the loop only
				// waits a frame.
				GameHarness.hold(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT, (Math.abs(dx) + 2) / 5);
			} else {
				GameHarness.frames(1);
			}
		}
		assertTrue(shots > 0);
		assertEquals(25, ints("progressValue")[0]);
		// The cleared board waits 4 s, then the win message (6660).
		GameHarness.closeMessage();
		assertEquals(-1, GameHarness.integer("minigamePhase"));
		assertTrue(flag("chainWon"));
		GameHarness.waitForState(8, 100);
		assertEquals(0, GameHarness.integer("minigameWinFlags") & 0x80);
	}

	// Type 1, a loss: difficulty 2 (progressCounters[25], set by the new-game choice) gives 40 s; when
	// the clock (slot 1) runs out the waves crash, and 3 s later the loss message (6659) and popup.
	@Test
	public void b_waveChainTimeRunsOut() throws Exception {
		((short[]) GameHarness.get("progressCounters"))[25] = 2;
		start(0x0C16);
		GameHarness.closeMessage();
		GameHarness.waitForState(14, 50);
		assertEquals(40000, ints("progressTotal")[1]);
		// LEFT moves the launcher 5 px a frame, down to x 8.
		GameHarness.hold(GameHarness.LEFT, 20);
		assertEquals(8, GameHarness.integer("launcherX"));
		// The clock moved on to its last 300 ms.
		ints("progressValue")[1] = 39700;
		GameHarness.frames(20);
		assertTrue(flag("chainTimeUp"));
		assertFalse(flag("chainTargetReached"));
		GameHarness.waitForState(11, 100);
		assertEquals(3, GameHarness.integer("minigamePhase"));
		lossPopupGiveUp();
		// The unboxed difficulty is set back after the give-up, so c and d do not run at
		// difficulty 2.
		assertEquals(-1, GameHarness.integer("minigamePhase"));
		((short[]) GameHarness.get("progressCounters"))[25] = 0;
	}

	// Type 2: UP from the first filter wraps to the confirm row; confirming the wrong filters
	// fails (message 6659, then the loss popup, whose retry, cmd 41, deals a new answer); the
	// right three filters bring the bar to 100, and confirming them wins (6662): the main menu.
	@Test
	public void c_decryptionLossRetryWin() throws Exception {
		start(0x0C17);
		assertEquals(2, GameHarness.integer("minigameType"));
		for (int i = 0; i < 100 && GameHarness.integer("minigamePhase") != 1; i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, GameHarness.integer("minigamePhase"));
		GameHarness.press(GameHarness.UP);
		// UP from row 0 wraps to row 5, the confirm row.
		assertEquals(5, GameHarness.integer("filterCursor"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameHarness.integer("minigamePhase"));
		GameHarness.closeMessage();
		GameHarness.frames(30);
		assertEquals(0x0C50, GameHarness.focused());
		// Retry has the focus first.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 50);
		GameHarness.frames(2);
		assertEquals(1, GameHarness.integer("minigamePhase"));
		// Retry puts the cursor back on row 0 with a new answer.
		assertEquals(0, GameHarness.integer("filterCursor"));

		boolean[] wanted = (boolean[]) GameHarness.get("filterAnswer");
		// After the five rows, the last DOWN stands on the confirm row.
		for (int row = 0; row < 5; row++) {
			if (wanted[row]) {
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(100, GameHarness.integer("filterWeightSum"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.closeMessage();
		assertEquals(-1, GameHarness.integer("minigamePhase"));
		GameHarness.waitForState(8, 100);
		assertEquals(0, GameHarness.integer("minigameWinFlags") & 0x100);
	}

	private static int live() throws Exception {
		int[][] targets = (int[][]) GameHarness.get("targetSlots");
		for (int i = 0; i < 9; i++) {
			// Returns the first slot holding a target that has not been hit.
			if (targets[i] != null && targets[i][3] == 0) {
				return i;
			}
		}
		return -1;
	}

	// Type 5: two instruction messages, then nine targets; each takes three presses of the digit
	// of the region it flies to (one press leaves two); nine hits win, and the win pops the game
	// (updateReflexGame, also in the replay) back onto the replay menu, without the story's flag 4. A target
	// left to arrive loses (as type 4, tested).
	@Test
	public void d_reflexNineHitsOfThreePressesWin() throws Exception {
		start(0x0C13);
		assertEquals(5, GameHarness.integer("minigameType"));
		// Closes each instructions message as it comes, until phase 3 has a live target.
		for (int i = 0; i < 300 && (GameHarness.integer("minigamePhase") != 3 || live() == -1); i++) {
			if (GameHarness.state() == 11) {
				GameHarness.closeMessage();
			}
			GameHarness.frames(1);
		}
		assertEquals(9, GameHarness.integer("hitGoal"));
		boolean first = true;
		for (int i = 0; i < 400 && GameHarness.integer("hitCount") < 9 && GameHarness.integer("missCount") == 0; i++) {
			int t = live();
			if (t == -1) {
				GameHarness.frames(1);
				continue;
			}
			int[] target = ((int[][]) GameHarness.get("targetSlots"))[t];
			int region = ((int[][]) GameHarness.get("sinks"))[target[0] & 0xFFFF][1];
			int key = '0' + Integer.numberOfTrailingZeros(region);
			GameHarness.press(key);
			if (first) {
				// One press leaves two more needed ([4]) and no hit yet ([3]).
				assertEquals(2, target[4]);
				assertEquals(0, target[3]);
				first = false;
			}
			GameHarness.press(key);
			GameHarness.press(key);
			// The third press marks the hit.
			assertTrue(target[3] > 0);
		}
		assertEquals(0, GameHarness.integer("missCount"));
		assertEquals(9, GameHarness.integer("hitCount"));
		GameHarness.closeMessage();
		GameHarness.waitForState(10, 100);
		assertEquals(0, GameHarness.integer("minigameWinFlags") & 4);
	}
}
