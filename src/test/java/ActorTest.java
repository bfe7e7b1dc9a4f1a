/*
 * Tests Actor against hand-built data: loaded() puts one room record and a one-entry definition
 * table into GameCanvas, and the tests check the attributes, fields and definition values it
 * reads, a save entry written and read back through GameCanvas.saveData and actorStates, and the
 * -1 padding of setLimit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {
	// A record with n = 6: definition 1, id 7, x 100, y -20, attributes 4-7 = 0, 3, 0x0003, 12,
	// then fields 0 and 1 = 40, 70000.
	private static final byte[] RECORD = {
		1, 0, 7, 0, 100, 0, (byte) 0xEC, (byte) 0xFF, 6,
		0, 0, 3, 0, 3, 0, 12, 0,
		40, 0, 0, 0, 0x70, 0x11, 0x01, 0,
	};

	private static Actor loaded() {
		// Definition 1 starts at index 3: type 132, no sprite, category 3.
		GameCanvas.actorDefOffsets = new int[] {0, 3};
		GameCanvas.actorDefData = new int[] {0, -1, 0, 132, -1, 3};
		GameCanvas.itemTable = null;
		// The record starts at offset 4, not 0, so the test also shows that load reads relative to
		// its offset.
		byte[] data = new byte[4 + RECORD.length];
		System.arraycopy(RECORD, 0, data, 4, RECORD.length);
		Actor actor = new Actor();
		actor.load(data, 4);
		return actor;
	}

	@Test
	public void answersTheParametersOfItsRecord() {
		Actor actor = loaded();
		assertEquals(1, actor.getAttr(0));
		assertEquals(7, actor.getAttr(1));
		assertEquals(100, actor.getX());
		// Bytes 0xEC 0xFF read as 0xFFEC, which is -20 as a short.
		assertEquals(-20, actor.getY());
		assertEquals(3, actor.getAttr(5));
		assertEquals(12, actor.getAttr(7));
		assertEquals(40, actor.getField(0));
		// Field 1 is built from bytes 0x70 0x11 0x01 0: 0x11170, which is 70000.
		assertEquals(70000, actor.getField(1));
		assertEquals(-1, actor.getField(12));
		// The record has n - 4 = 2 fields, fewer than 16, so load pads the array to 16 and field
		// 12 reads -1.
		assertEquals(16, actor.params.length);
		assertEquals(132, actor.getType());
		assertEquals(3, actor.kind);
		assertTrue(actor.isActive());
		assertFalse(actor.isPlaced());
		// itemTable is null, so itemColumn gives -1 for every column.
		assertEquals(-1, actor.getUseScript());
	}

	@Test
	public void readStateGivesBackWhatSaveEntryWrote() {
		Actor actor = loaded();
		GameCanvas.actors = new Actor[] {actor};
		GameCanvas.saveData = new byte[20];
		GameCanvas.actorStates = new int[] {-1, -1, -1};
		// The 12-byte entry starts at offset 3 and ends at 15, inside the 20-byte buffer.
		assertEquals(15, Actor.saveEntry(3, 0, 0, 2));
		Actor.moveBy(actor, 5, -5);
		actor.setAttr(6, 0);
		// readState restores x, y and state 3 from saveData and also writes that state to
		// actorStates[base + n], which is index 2 here.
		assertEquals(15, Actor.readState(3, 0, 0, 2));
		assertEquals(100, actor.getX());
		assertEquals(-20, actor.getY());
		assertEquals(3, actor.getAttr(6));
		assertEquals(3, GameCanvas.actorStates[2]);
	}

	@Test
	public void setLimitSizesTheFieldsOfThePlaceholder() {
		Actor actor = new Actor();
		actor.setLimit(16);
		assertEquals(-1, actor.getField(12));
	}
}
