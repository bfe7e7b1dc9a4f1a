/**
 * One object of a room: the room itself (category 0, GameCanvas.roomActor), hotspots, sprite actors,
 * triggers and the rest, read from the room's actor resource by GameCanvas.loadActors. An actor
 * has two parameter arrays: short attributes (getAttr) and int fields (getField, the public
 * params). A sprite actor (kind 3) shows itself through one display slot of GameCanvas.
 *
 * Actor record (loadActors walks them; little-endian like the rest of the room data):
 *   +0  u16  attribute 0, the definition id
 *   +2  s16  attribute 1, the id (findActorById, item table key)
 *   +4  s16  attribute 2, x in world pixels
 *   +6  s16  attribute 3, y in world pixels
 *   +8  u8   n (at least 4); the record is 4n+1 bytes long
 *   +9  s16  attribute 4 (not read by the game)
 *   +11 s16  attribute 5, the animation of the actor's sprite
 *   +13 s16  attribute 6, the state: bit 0 active (drawn, takes part), bit 1 a hotspot can be
 *            picked, bit 2 on a kind 7 actor refuses state 4; conditions compare the whole value
 *   +15 s16  attribute 7, the pick radius of a hotspot, the type of a spawner
 *   +17 s32  x (n-4): fields 0 .. n-5. Fields the record leaves out read -1, up to field 15.
 * Fields: 0, 1 width and height of the actor's area (panels, camera, paths); 2, 3 width and height
 * of a hotspot's pick box (hasBounds when both are above 0); 4 the palette of a sprite actor, or
 * 32768 for a hotspot with its own cursor; 6 a hotspot's label text; 7 its cursor (-1 none); 8 its
 * cursor type. On the room (category 0): 4, 5 camera start, 6 camera mode, 7 cursor, 10, 11
 * soft keys, 12 music track (-1 none), 13, 14 map width and height. A fixed hotspot (category 2)
 * is rebuilt by GameCanvas.linkReferences: its record fields 0..4 move to 4..8, 0..3 come from
 * the actor it copies and 9 holds that actor's id, so such a record needs n of at least 9.
 *
 * Definition (GameCanvas.actorDefData from index actorDefOffsets[definition id], resource 48):
 *   [0] type (getType; 132 and 133 are special to the game), [1] sprite resource id (-1 none),
 *   [2] category 0-14 (kind).
 * Item table row of the actor (GameCanvas.itemTable, the row whose column 0 is the id; values
 * are row numbers whose column 0 holds the value, as the game itself reads columns 4-6):
 *   [3] hint value, read as it is; [5] use script; [6] script of getScript(1); [7 + state] verb
 *   script for that verb state. A missing row or column gives -1 (none).
 *
 * Save entry (section 25, one per actor of the room, little-endian): attributes 2-7 as u16, 12
 * bytes.
 */
public class Actor {
	// Fields a loaded actor has at least, the size setLimit gives the placeholder room.
	private static final int FIELDS = 16;
	/**
	 * Attributes 2 to 7, two bytes each: 6 x 2 = 12.
	 */
	private static final int SAVE_SIZE = 12;

	/**
	 * Empty until load or setLimit, so getField on a fresh actor throws.
	 */
	public int[] params = new int[0];
	private short[] attrs = new short[8];

	// Position in GameCanvas.actors, set by linkReferences.
	public int index = -1;
	// Category of the definition.
	public int kind;
	public boolean fixed;
	public boolean done;
	/**
	 * When set, the next place() runs refresh() instead; refresh() clears it.
	 */
	public boolean dirty;
	public boolean moving;
	// Display slot of GameCanvas, -1 when the actor has none.
	public short slot = -1;
	// The sprite resource id, renumbered by compactEntities into an index of the room's sprites.
	public short spriteIndex = -1;
	public Sprite sprite;
	public short behavior;
	// Per verb, the state that picks the verb's script (getVerbScript); scripts 193 and 194 set it.
	public int[] verbStates = new int[32];
	public int hintValue = -1;

	private int type;
	private int spriteId = -1;

	/**
	 * Keeps the existing fields up to count and fills the new ones with -1. A smaller count drops
	 * the tail.
	 */
	public void setLimit(int count) {
		int[] old = params;
		params = new int[count];
		for (int i = 0; i < count; i++) {
			params[i] = i < old.length ? old[i] : -1;
		}
	}

	public void load(byte[] data, int offset) {
		int n = data[offset + 8] & 0xFF;
		attrs = new short[8];
		attrs[0] = (short) readU16(data, offset);
		for (int i = 1; i < 4; i++) {
			attrs[i] = (short) readU16(data, offset + 2 * i);
		}
		for (int i = 4; i < 8; i++) {
			// Attributes 4 to 7 start at +9, after the n byte: attribute 4 at +9, attribute 7 at
			// +15.
			attrs[i] = (short) readU16(data, offset + 9 + 2 * (i - 4));
		}
		// Cleared first so that setLimit cannot carry fields over from an earlier load.
		params = new int[0];
		// At least 16 fields, so fields the record leaves out read -1. For n = 6, two fields are
		// read and the array has 16. An n below 4 reads none.
		setLimit(Math.max(n - 4, FIELDS));
		for (int i = 0; i < n - 4; i++) {
			// Two little-endian halves make an s32: bytes 0x70 0x11 0x01 0x00 give 0x00011170 =
			// 70000.
			params[i] = readU16(data, offset + 17 + 4 * i) | readU16(data, offset + 19 + 4 * i) << 16;
		}
		int at = GameCanvas.actorDefOffsets[attrs[0] & 0xFFFF];
		type = GameCanvas.actorDefData[at];
		spriteId = GameCanvas.actorDefData[at + 1];
		spriteIndex = (short) spriteId;
		kind = GameCanvas.actorDefData[at + 2];
		// Needs attribute 1 (the id) set above. It reads column 3 as stored, and gives -1 when
		// itemTable is not loaded yet.
		hintValue = itemColumn(3, false);
	}

	private static int readU16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	private static void writeU16(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	public short getAttr(int i) {
		return attrs[i];
	}

	public void setAttr(int i, int value) {
		attrs[i] = (short) value;
	}

	public int getField(int i) {
		return params[i];
	}

	public void setField(int i, int value) {
		params[i] = value;
	}

	public int getX() {
		return attrs[2];
	}

	public int getY() {
		return attrs[3];
	}

	public int getType() {
		return type;
	}

	public boolean isActive() {
		return (attrs[6] & 1) != 0;
	}

	public boolean shouldDraw() {
		return isActive();
	}

	public boolean isPlaced() {
		return spriteId >= 0;
	}

	public boolean needsSprite() {
		return isPlaced();
	}

	public int getSpriteData() {
		return spriteId;
	}

	// Actors with the same sprite share it: the one already loaded is returned.
	public Sprite createSprite(Sprite existing, int resourceId) {
		if (existing != null) {
			return existing;
		}
		return new Sprite(GameCanvas.loadResource(resourceId), 0, true, 0);
	}

	public boolean hasAnimation() {
		return sprite != null;
	}

	public boolean hasBounds() {
		return params[2] > 0 && params[3] > 0;
	}

	// Column c of the actor's item row: followed to the row it names when follow is set.
	private int itemColumn(int c, boolean follow) {
		short[][] table = GameCanvas.itemTable;
		if (table == null) {
			return -1;
		}
		int row = GameCanvas.findRow(table, attrs[1]);
		if (row < 0 || c >= table[row].length) {
			return -1;
		}
		// With follow set, the cell holds a row number and the answer is column 0 of that row.
		return follow ? table[table[row][c]][0] : table[row][c];
	}

	public int getScript(int n) {
		// n = 0 reads column 5 (use script) and n = 1 reads column 6.
		return itemColumn(5 + n, true);
	}

	public int getUseScript() {
		return getScript(0);
	}

	public int getVerbScript(int n, int state) {
		// Verb n in state s reads column 7 + n + s. Verb 0 in state 1 therefore shares a column
		// with verb 1 in state 0.
		return itemColumn(7 + n + state, true);
	}

	// Gives a placed sprite actor (kind 3) its display slot, once; linkReferences sets sprite
	// and index first.
	public void link() {
		if (slot < 0) {
			slot = GameCanvas.createSlot(sprite, 0, 0, 0, attrs[5], 0, 2, false, 0);
			GameCanvas.setAnchor(slot, 1);
			GameCanvas.setActorLink(slot, index, -1);
		}
		// Set on every call, and the slot is refreshed even when it already existed.
		done = true;
		refresh();
	}

	// Applies the animation, the palette and the position to the display slot.
	public void refresh() {
		// Cleared before anything else: refresh() ends in place(), which would call refresh()
		// again while dirty is set.
		dirty = false;
		if (slot < 0) {
			return;
		}
		GameCanvas.setSlotAnim(slot, attrs[5], 2, false, 0);
		// A record without field 4 reads -1 here, so the slot keeps its palette.
		if (params[4] >= 0) {
			GameCanvas.setSlotPalette(slot, params[4]);
		}
		place();
	}

	// Puts the display slot at the actor's screen position for the current view. The slots are
	// updated every frame, so the actor follows the camera.
	public void place() {
		if (dirty) {
			refresh();
			return;
		}
		if (slot >= 0) {
			GameCanvas.setPosition(slot, GameCanvas.toScreenX(attrs[2]), GameCanvas.toScreenY(attrs[3]));
		}
	}

	public void release() {
		// The sprite goes too. A later link() needs sprite set again before it makes a new slot.
		slot = GameCanvas.freeSlot(slot);
		sprite = null;
	}

	public static void moveBy(Actor actor, int dx, int dy) {
		// Short compound assignment: the position wraps at 16 bits.
		actor.attrs[2] += dx;
		actor.attrs[3] += dy;
		actor.place();
	}

	// Shifts the drawn position of every actor with a slot (renderViewport shifts them back).
	public static void translateAll(int dx, int dy) {
		Actor[] actors = GameCanvas.actors;
		if (actors == null) {
			return;
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].slot >= 0) {
				// Only the drawn slot moves; attributes 2 and 3 stay as they are.
				GameCanvas.slotX[actors[i].slot] += dx;
				GameCanvas.slotY[actors[i].slot] += dy;
			}
		}
	}

	/**
	 * Moves the actor along path n, set by the room scripts: pathPoints[n][k] = {x, y, animation
	 * or -1}, pathLengths[n] points, each reached pathStepTimes[n] ms after the one before.
	 * pathPointIndex[n] is the point being walked to, pathElapsed[n] the time spent on it and
	 * pathStartX/pathStartY[n] where the walk to it started (-1 until it starts).
	 */
	public void update(int dt, int n) {
		int k = GameCanvas.pathPointIndex[n];
		// Once the index passes the last point, the path is done and later calls do nothing.
		if (k >= GameCanvas.pathLengths[n]) {
			return;
		}
		int[] point = GameCanvas.pathPoints[n][k];
		// The start point and the point's animation are taken once per point, on the first update
		// of its walk.
		if (GameCanvas.pathStartX[n] == -1) {
			GameCanvas.pathStartX[n] = attrs[2];
			GameCanvas.pathStartY[n] = attrs[3];
			if (point[2] >= 0 && point[2] != attrs[5]) {
				attrs[5] = (short) point[2];
				refresh();
			}
		}
		int time = GameCanvas.pathStepTimes[n];
		int spent = GameCanvas.pathElapsed[n] += dt;
		int x = point[0];
		int y = point[1];
		if (spent < time) {
			// Linear from the start point. For start 0, target 100, step 400 ms and 100 ms spent,
			// the result is 0 + 100 * 100 / 400 = 25.
			x = GameCanvas.pathStartX[n] + (x - GameCanvas.pathStartX[n]) * spent / time;
			y = GameCanvas.pathStartY[n] + (y - GameCanvas.pathStartY[n]) * spent / time;
		} else {
			// On arrival the actor lands exactly on the point. Time past the step is dropped, not
			// carried to the next point. A step time of 0 arrives at once, with no division.
			GameCanvas.pathPointIndex[n] = k + 1;
			GameCanvas.pathElapsed[n] = 0;
			GameCanvas.pathStartX[n] = -1;
			GameCanvas.pathStartY[n] = -1;
		}
		moveBy(this, x - attrs[2], y - attrs[3]);
	}

	// Sets the state of verb id of every actor.
	public static void setSharedValue(int id, int value) {
		Actor[] actors = GameCanvas.actors;
		// Does nothing when no actors are loaded. id must be below 32.
		for (int i = 0; actors != null && i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].verbStates[id] = value;
			}
		}
	}

	/**
	 * Writes actor n of the room at offset of GameCanvas.saveData and returns the offset after
	 * it. mode is the room and base its first entry in actorStates; the entry does not need them.
	 */
	public static int saveEntry(int offset, int mode, int n, int base) {
		// mode and base are not used; the entry holds the attributes only.
		Actor actor = GameCanvas.actors[n];
		for (int i = 2; i < 8; i++) {
			// Negative attributes are written as their low 16 bits; readState restores the sign
			// through its short cast.
			writeU16(GameCanvas.saveData, offset + 2 * (i - 2), actor.attrs[i]);
		}
		return offset + SAVE_SIZE;
	}

	/**
	 * Reads the entry of actor n back; its state also goes to actorStates[base + n], where the
	 * game keeps the states of the room's actors. With no actors loaded only that is kept.
	 */
	public static int readState(int offset, int mode, int n, int base) {
		short[] values = new short[8];
		for (int i = 2; i < 8; i++) {
			values[i] = (short) readU16(GameCanvas.saveData, offset + 2 * (i - 2));
		}
		// The state is kept even when no actors are loaded. An index past actorStates is skipped.
		if (GameCanvas.actorStates != null && base + n < GameCanvas.actorStates.length) {
			GameCanvas.actorStates[base + n] = values[6];
		}
		Actor[] actors = GameCanvas.actors;
		if (actors != null && n < actors.length && actors[n] != null) {
			Actor actor = actors[n];
			// Indexes match between values and attrs, so attributes 0 and 1 (definition and id)
			// stay as loaded.
			System.arraycopy(values, 2, actor.attrs, 2, 6);
			// Applies the restored animation and position to the display slot.
			actor.refresh();
		}
		return offset + SAVE_SIZE;
	}
}
