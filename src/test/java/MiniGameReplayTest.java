import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Jobs 15 and 27, with type 7 (job 33): the cheat unlocks the replay menu, an entry starts its
 * mini-game behind the loading screen and the instructions, a wrong confirm is refused, and the
 * restored image wins and goes back to the main menu without marking the story's win flag.
 */
public class MiniGameReplayTest {
	@Test
	public void replayMenuStartsImageRestoreAndWinReturnsToMainMenu() throws Exception {
		GameHarness.startToMainMenu();
		GameHarness.typeCheat();
		// Every entry is enabled by the cheat but entry 4 (the viewer), which is left out.
		assertArrayEquals(new short[] { 4, 4, 4, 4, 1, 4, 4, 4, 4 }, GameHarness.replayEntries());

		// The replay entry whose type is asserted as 7 below.
		GameHarness.focus(0x0C15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 20);
		assertEquals(7, ((Integer) GameHarness.get("minigameType")).intValue());
		assertEquals(99, ((Byte) GameHarness.get("minigamePhase")).intValue());
		// The status panel stays hidden while the loading screen shows.
		assertFalse((Boolean) GameHarness.get("statusPanelShown"));
		// The instructions, then the game.
		GameHarness.waitForState(11, 100);
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 50);

		// Nothing toggled: confirming (UP wraps to the confirm row) is refused.
		GameHarness.press(GameHarness.UP);
		// With nothing toggled, confirming opens the refusal message instead of winning.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(11, 20);
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(14, 50);
		// Back to play (phase 1) after the refusal.
		assertEquals(1, ((Byte) GameHarness.get("minigamePhase")).intValue());

		// The rows come from optionTargets; toggleWantedRows ends on the confirm row, so the next
		// FIRE confirms.
		GameHarness.toggleWantedRows();
		GameHarness.press(GameHarness.FIRE);
		// The win message (6662), then the main menu.
		GameHarness.waitForState(11, 200);
		// Phase -1 once won, while the win message shows.
		assertEquals(-1, ((Byte) GameHarness.get("minigamePhase")).intValue());
		GameHarness.frames(15);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(8, 100);
		// The replay leaves the story's flag 0x20 unset.
		assertEquals(0, ((Integer) GameHarness.get("minigameWinFlags")).intValue() & 0x20);
	}
}
