import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: each test goes on from the game the one before left, and d_ starts on c_'s
 * loss popup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
	/**
	 * Reads one cell's bits from the puzzle's tileCells array.
	 */
	private static int bits(int cell) throws Exception {
		return ((int[]) GameHarness.get("tileCells"))[cell];
	}

	// Type 3: FIRE marks the cell under the cursor, DOWN moves one row, FIRE swaps the two tile
	// types; the RSK leaves for the main menu.
	@Test
	public void a_tilePuzzleSwapsMarkedCell() throws Exception {
		GameHarness.startToMainMenu();
		GameHarness.typeCheat();
		GameHarness.startReplay(0x0C10);
		assertEquals(3, ((Integer) GameHarness.get("minigameType")).intValue());
		assertEquals(1, ((Byte) GameHarness.get("minigamePhase")).intValue());
		// FIRE marks cell 0 and DOWN then lands on cell 5, so a row here is 5 cells wide.
		int top = bits(0), below = bits(5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, ((Integer) GameHarness.get("markedCell")).intValue());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(5, ((Integer) GameHarness.get("cursorCell")).intValue());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, ((Integer) GameHarness.get("markedCell")).intValue());
		// Bits 8 to 11 (0x0F00) are masked out, so only the other bits of each cell have to change
		// places.
		assertEquals(below & 0xF0FF, bits(0) & 0xF0FF);
		assertEquals(top & 0xF0FF, bits(5) & 0xF0FF);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(8, 50);
	}

	private static int minigamePhase() throws Exception {
		return ((Byte) GameHarness.get("minigamePhase")).intValue();
	}

	// Type 6: once the sequence has been shown (state 5 reads the keys), a lamp other than the
	// first one shown costs one of the 3 lives and replays the sequence (state 7).
	@Test
	public void b_signalLampsWrongLampCostsALife() throws Exception {
		GameHarness.startReplay(0x0C11);
		assertEquals(6, ((Integer) GameHarness.get("minigameType")).intValue());
		// Waits for the key-reading phase with the show's time used up, capped at 200 frames so
		// the assertion below reports a hang.
		for (int i = 0; i < 200 && (minigamePhase() != 5 || ((Long) GameHarness.get("signalTimeLeft")).longValue() > 0); i++) {
			GameHarness.frames(1);
		}
		assertEquals(5, minigamePhase());
		assertEquals(3, ((Integer) GameHarness.get("livesLeft")).intValue());
		int[] lamps = { GameHarness.LEFT, GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT };
		// Takes the lamp after the first one shown, in LEFT, UP, DOWN, RIGHT order, wrapping with
		// % 4, so it is always wrong: first lamp 3 (RIGHT) gives LEFT.
		GameHarness.press(lamps[(((byte[]) GameHarness.get("lampSequence"))[0] + 1) % 4]);
		assertEquals(2, ((Integer) GameHarness.get("livesLeft")).intValue());
		assertEquals(7, minigamePhase());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(8, 50);
	}

	private static int[][] targets() throws Exception {
		return (int[][]) GameHarness.get("targetSlots");
	}

	/**
	 * Index of the first of the 9 target slots that is filled with element 3 at 0, or -1 if there
	 * is none.
	 */
	private static int live() throws Exception {
		for (int i = 0; i < 9; i++) {
			if (targets()[i] != null && targets()[i][3] == 0) {
				return i;
			}
		}
		return -1;
	}

	// Type 4: the digit of the region a target flies to claims it, which counts as a hit (hitCount)
	// 500 ms later; a target left to arrive is a miss (missCount), and one miss loses: loss popup.
	@Test
	public void c_reflexHitCountsAndMissLoses() throws Exception {
		GameHarness.startReplay(0x0C12);
		assertEquals(4, ((Integer) GameHarness.get("minigameType")).intValue());
		for (int i = 0; i < 200 && (minigamePhase() != 3 || live() == -1); i++) {
			GameHarness.frames(1);
		}
		// The low 16 bits of the target's element 0 pick its sink, whose element 1 holds the
		// region as one bit. The key is that bit's index: region 0x10 gives '4'.
		int region = ((int[][]) GameHarness.get("sinks"))[targets()[live()][0] & 0xFFFF][1];
		GameHarness.press('0' + Integer.numberOfTrailingZeros(region));
		// Waits out the delay before the claim counts as a hit.
		GameHarness.frames(12);
		assertEquals(1, ((Integer) GameHarness.get("hitCount")).intValue());
		assertEquals(0, ((Integer) GameHarness.get("missCount")).intValue());
		// No key is pressed for later targets, so one of them arrives and counts as the miss.
		for (int i = 0; i < 200 && ((Integer) GameHarness.get("missCount")).intValue() == 0; i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, ((Integer) GameHarness.get("missCount")).intValue());
		GameHarness.waitForState(11, 100);
		assertEquals(7, minigamePhase());
	}

	// The loss message closes onto popup record 2: retry (cmd 41) puts type 4 back to its intro.
	@Test
	public void d_lossPopupRetryRestarts() throws Exception {
		// Starts on the loss message c_ left open; FIRE closes it onto the retry popup.
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(30);
		assertEquals(11, GameHarness.state());
		short[] options = ((short[][]) GameHarness.get("listItemTexts"))[1];
		assertEquals(0x0C50, options[0]);
		assertEquals(0x0C51, options[1]);
		assertEquals(0x0C50, GameHarness.focused());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(30);
		assertEquals(2, minigamePhase());
	}
}
