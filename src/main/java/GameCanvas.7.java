import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] valueTable;
    private static int lastTick = 0;
    private static int currentTick = 0;
    private static int frameDelta = 0;
    public static long startTime = 0L;
    private static int[] counters = new int[10];
    private static byte stateFlag = 0;
    static int currentIndex;
    private static int[] slotFlags;
    private static byte[] commandBuffer;
    private static int bufferIndex2;
    private static byte[][][] tileData;
    private static short[] tileIds;
    private static short[] tileFlags;
    private static int scrollX;
    private static int scrollY;
    private static int clipW;
    private static int clipH;
    private static int scrollX2;
    private static int clipY;
    private static int animX;
    private static int animY;
    private static boolean needsRedraw2;
    private static int elapsed;
    public static int currentMode;
    public static int cursorSlot;
    public static int[] bounds;
    private static short[] palette;
    private static Sprite[] fontSprites;
    private static Sprite[] enemyList2;
    private static boolean dirtyFlag;
    private static byte anchorX2;
    private static byte cursorDir;
    private static int bufferIndex;
    private static byte[] glyphMapA;
    private static short[][] cellTable;
    private static short[][] frameTable;
    public static int[] definitionData;
    public static int[] counterTable;
    public static short[][] itemTable;
    public static short[] slotX = new short[250];
    public static short[] slotY = new short[250];
    public static byte[] entityType = new byte[250];
    private static byte[] slotBits = new byte[250];
    private static byte[] stringData;
    private static int[] queue = new int[28];
    private static int queueSize;
    private static int[] anchorX = new int[5];
    private static int[] anchorY = new int[5];
    private static int[] menuWidth = new int[5];
    private static int[] heightTable = new int[5];
    private static int[] posX = new int[5];
    private static int[] posY = new int[5];
    private static int[] stackX = new int[5];
    private static int[] stackY = new int[5];
    private static int[] stackW = new int[5];
    private static int[] stackH = new int[5];
    private static int[] moveMode = new int[5];
    private static int activeActor = 0;
    private static short entryCount;
    public static Actor[] actors;
    public static Actor[] links;
    public static Actor[] enemyList;
    private static Actor[] leftSprites;
    private static Actor[] enemies;
    private static Actor[] centerSprites;
    private static Actor[] entryList;
    private static Actor[] entityRefs;
    private static Actor[] spriteList;
    private static Actor[] recordsD;
    private static Actor[] specialList;
    private static Actor[] extraList;
    private static Actor[] pathList;
    private static Actor[] itemList;
    public static Actor player;
    private static int index;
    private static int entityCount;
    private static short[] entityTable;
    private static Sprite[] spriteSlots;
    private static int offsetX;
    private static int offsetY;
    private static int[] anchorTableX;
    private static int[] anchorTableY;
    private static int anchorIndex;
    private static short[] cellFlags;
    private static int recordIndex;
    private static int[][] history = new int[16][4];
    private static int eventCount2 = 0;
    private static int offsetX2;
    private static int offsetY2;

    /**
     * The string indexes start at 100 (0x64), so n must be at least 100. n = 100 reads
     * stringData[0].
     */
    private static int stringAt(int n) {
        return stringData[n - 0x64];
    }

    /**
     * Returns cancel when entries were pending and true when there were none. The history count is
     * cleared in both cases.
     */
    private static boolean flushQueue(boolean cancel) {
        if (eventCount2 > 0) {
            if (!cancel) {
                // replay the recorded entries, newest first
                for (int i = eventCount2 - 1; i >= 0; --i) {
                    copyRecord(0);
                    setRecordField(0, history[i][0]);
                    setRecordField(1, history[i][1]);
                    setRecordField(2, history[i][2]);
                    setRecordField(3, history[i][3]);
                    setRecordField(8, scrollY + 26);
                    // The newest entry gets order 0 and the oldest gets eventCount2 - 1.
                    cellFlags[recordIndex] = (short)(eventCount2 - 1 - i);
                    pushState(11);
                }
            }
            eventCount2 = 0;
            return cancel;
        }
        return true;
    }

    /**
     * A negative slot reads as 0 instead of indexing the array.
     */
    private static int entityTypeAt(int n) {
        if (n <= -1) {
            return 0;
        }
        return entityType[n];
    }

    public static final int slotXAt(int n) {
        if (n <= -1) {
            return 0;
        }
        return slotX[n];
    }

    public static final int slotYAt(int n) {
        if (n <= -1) {
            return 0;
        }
        return slotY[n];
    }

    /**
     * Clip ids other than 0, 1, 2 and 4 leave the current clip unchanged. Id 1 widens the stored
     * width and height by one pixel.
     */
    private static void setClipRegion(Graphics graphics, int n) {
        if (n == 0) {
            graphics.setClip(0, 0, 177, 221);
            return;
        }
        if (n == 1) {
            graphics.setClip(scrollX2, clipY, animX + 1, animY + 1);
            return;
        }
        if (n == 2) {
            graphics.setClip(0, 24, 176, 160);
            return;
        }
        if (n == 4) {
            graphics.setClip(palette[0], palette[1], palette[2], palette[3]);
        }
    }

    /**
     * Negative slots never carry a flag.
     */
    private static boolean hasFlag64(short n) {
        if (n >= 0) {
            if ((slotBits[n] & 0x40) != 0x0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Negative slots are ignored.
     */
    public static final void markFlag(short n) {
        if (n >= 0) {
            slotBits[n] |= 16;
        }
    }

    private static boolean hasFlag4(short n) {
        if (n >= 0) {
            if ((slotBits[n] & 0x4) != 0x0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void resetActorIfMatch(int typeId, int slot, int mode) {
        // This takes effect only in mode 0 and only for an in-range slot whose actor has the given
        // type.
        if (mode == 0 && GameCanvas.actors != null && slot < GameCanvas.actors.length && actors[slot].typeId == typeId) {
            actors[slot].reset();
        }
    }

    /**
     * A full queue of 28 drops the value. A zero low byte is never queued.
     */
    private static void enqueue(int value) {
        if (queueSize < 28) {
            if ((value & 0xFF) == 0x0) {
                return;
            }
            // entries with bit 0x100 are queued only once
            if ((value & 0x100) == 0x0 || indexOfEntry(value) < 0) {
                queue[queueSize] = value;
                queueSize++;
            }
        }
    }

    /**
     * Returns true on a match even when bit 0x200 keeps the entry queued.
     */
    private static boolean removeEntry(int value) {
        int position;
        if ((position = indexOfEntry(value)) == -1) {
            return false;
        }
        // entries with bit 0x200 stay in the queue
        if ((queue[position] & 0x200) == 0x0) {
            --queueSize;
            while (position < queueSize) {
                queue[position] = queue[position + 1];
                ++position;
            }
        }
        return true;
    }

    public static final void removeAll(final int value) {
        while (removeEntry(value)) {}
    }

    /**
     * Only the low 8 bits are compared, and the first match wins.
     */
    private static int indexOfEntry(int n) {
        n &= 255;

        for (int i = 0; i < queueSize; ++i) {
            if ((queue[i] & 255) == n) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The four values are the left, right, top and bottom world limits that updateAnchor keeps the
     * view inside, whatever the parameter names say.
     */
    private static void setStack(final int minX, final int maxX, final int minY, final int maxY) {
        stackX[activeActor] = minX;
        stackY[activeActor] = maxX;
        stackW[activeActor] = minY;
        stackH[activeActor] = maxY;
    }

    public static final int getAnchorX() {
        return anchorX[activeActor];
    }

    public static final int getAnchorY() {
        return anchorY[activeActor];
    }

    public static final int getMenuWidth() {
        return menuWidth[activeActor];
    }

    public static final int getViewHeight() {
        return heightTable[activeActor];
    }

    private static void setPos(final int x, final int y) {
        posX[activeActor] = x;
        posY[activeActor] = y;
        // The anchor is the whole-pixel part. A posX of 4736 (0x1280) gives anchor 18.
        anchorX[activeActor] = posX[activeActor] >> 8;
        anchorY[activeActor] = posY[activeActor] >> 8;
        menuWidth[activeActor] = 176;
        heightTable[activeActor] = 160;
    }

    /**
     * Moves the active view towards anchor entry anchorIndex, one axis at a time, in the way
     * moveMode selects: 0 snaps, 1 holds, 2 glides, 3 jumps. A negative anchorIndex disables
     * tracking.
     */
    private static void updateAnchor() {
        if (anchorIndex < 0) {
            return;
        }

        int wasAway = 0;
        if (anchorX[activeActor] != GameCanvas.anchorTableX[anchorIndex] >> 8 || anchorY[activeActor] != GameCanvas.anchorTableY[anchorIndex] >> 8) {
            wasAway = 1;
        }

        final int targetX = anchorTableX[anchorIndex] >> 8;
        if (anchorX[activeActor] != targetX) {
            if (moveMode[activeActor] == 0) {
                anchorX[activeActor] = targetX;
                posX[activeActor] = GameCanvas.anchorTableX[anchorIndex];
            } else if (moveMode[activeActor] != 1) {
                if (moveMode[activeActor] == 2) {
                    // Positions are 24.8 fixed point and frameDelta is in milliseconds, so this
                    // glides at 43520/256 = 170 pixels per second. At frameDelta 20 the step is
                    // 870 units, about 3.4 pixels.
                    final int step = (int)(43520L * frameDelta / 1000L);
                    final int target = targetX << 8;
                    final int distance = Math.abs(target - posX[activeActor]);
                    int delta;
                    if (posX[activeActor] < target) {
                        delta = step;
                    } else {
                        delta = -step;
                    }
                    // Clamping to the remaining distance stops the glide exactly on the target
                    // instead of overshooting and oscillating around it.
                    posX[activeActor] += clampValue(delta, -distance, distance);
                    anchorX[activeActor] = posX[activeActor] >> 8;
                    if (bufferIndex != -1) {
                        snapCursorTo(bufferIndex);
                    }
                } else if (moveMode[activeActor] == 3) {
                    // Mode 3 moves only when the target lies beyond half the clip width minus a 43
                    // pixel margin. With clipW 176 this means diff below -45 or above 45. It then
                    // jumps by whole pixels taken from offsetX, and only in the target's
                    // direction.
                    final int diff = targetX - anchorX[activeActor];
                    final int jump = offsetX >> 8;
                    if (diff < 0) {
                        final int edge = diff - 43;
                        if (edge < -(clipW >> 1) && jump < 0) {
                            setPos(anchorX[activeActor] + jump << 8, anchorY[activeActor] << 8);
                        }
                    } else {
                        final int edge = diff + 43;
                        if (edge > clipW >> 1 && jump > 0) {
                            setPos(anchorX[activeActor] + jump << 8, anchorY[activeActor] << 8);
                        }
                    }
                }
            }
        }

        final int targetY = anchorTableY[anchorIndex] >> 8;
        if (anchorY[activeActor] != targetY) {
            if (moveMode[activeActor] == 0) {
                anchorY[activeActor] = targetY;
                posY[activeActor] = GameCanvas.anchorTableY[anchorIndex];
            } else if (moveMode[activeActor] != 1) {
                if (moveMode[activeActor] == 2) {
                    final int step = (int)(43520L * frameDelta / 1000L);
                    final int target = targetY << 8;
                    final int distance = Math.abs(target - posY[activeActor]);
                    int delta;
                    if (posY[activeActor] < target) {
                        delta = step;
                    } else {
                        delta = -step;
                    }
                    posY[activeActor] += clampValue(delta, -distance, distance);
                    anchorY[activeActor] = posY[activeActor] >> 8;
                    if (bufferIndex != -1) {
                        snapCursorTo(bufferIndex);
                    }
                } else if (moveMode[activeActor] == 3) {
                    // Vertical counterpart of mode 3, with a 34 pixel margin against half of
                    // clipH.
                    final int diff = targetY - anchorY[activeActor];
                    final int jump = offsetY >> 8;
                    if (diff < 0) {
                        final int edge = diff - 34;
                        if (edge < -(clipH >> 1) && jump < 0) {
                            setPos(anchorX[activeActor] << 8, anchorY[activeActor] + jump << 8);
                        }
                    } else {
                        final int edge = diff + 34;
                        if (edge > clipH >> 1 && jump > 0) {
                            setPos(anchorX[activeActor] << 8, anchorY[activeActor] + jump << 8);
                        }
                    }
                }
            }
        }

        // Queues event 280 only on the frame the view arrives at the target after being away. Bit
        // 0x100 of 280 keeps it from being queued twice.
        if (wasAway != 0 && anchorX[activeActor] == GameCanvas.anchorTableX[anchorIndex] >> 8 && anchorY[activeActor] == GameCanvas.anchorTableY[anchorIndex] >> 8) {
            enqueue(280);
        }
        // The view centre is limited so the view edges stay inside the setStack limits. Mode 1
        // leaves the target alone but still gets this clamp.
        final int minX = stackX[activeActor] + (menuWidth[activeActor] >> 1);
        final int maxX = stackY[activeActor] - (menuWidth[activeActor] >> 1);
        final int minY = stackW[activeActor] + (heightTable[activeActor] >> 1);
        final int maxY = stackH[activeActor] - (heightTable[activeActor] >> 1);
        posX[activeActor] = clampValue(posX[activeActor], minX << 8, maxX << 8);
        posY[activeActor] = clampValue(posY[activeActor], minY << 8, maxY << 8);
        // Re-derives the whole-pixel anchors from the clamped fixed-point position. It also resets
        // the view size to 176 by 160.
        setPos(posX[activeActor], posY[activeActor]);
    }

    private static void setMoveMode(final int mode) {
        moveMode[activeActor] = mode;
    }

    /**
     * Subtracts the view's left world edge, then adds scrollX. With anchor 200, offsetX2 0 and
     * width 176 the edge is 112, so world x 150 maps to 38 + scrollX.
     */
    public static final int toScreenX(int n) {
        return n - (anchorX[activeActor] + offsetX2 - (menuWidth[activeActor] >> 1)) + scrollX;
    }

    public static final int toScreenY(final int n) {
        return n - (anchorY[activeActor] + offsetY2 - (heightTable[activeActor] >> 1)) + scrollY;
    }

    /**
     * Adds the same left edge as toScreenX but does not subtract scrollX.
     */
    public static final int toWorldX(int n) {
        return n + (anchorX[activeActor] + offsetX2 - (menuWidth[activeActor] >> 1));
    }

    public static final int toWorldY(final int n) {
        return n + (anchorY[activeActor] + offsetY2 - (heightTable[activeActor] >> 1));
    }

    private static void resetAll() {
        for (int i = 0; i < queueSize; ++i) {
            queue[i] = 0;
        }
        queueSize = 0;
        // The actors are released before the lists are cleared, because every list holds the same
        // actor objects.
        entryCount = 0;
        if (actors != null) {
            for (int j = 0; j < actors.length; ++j) {
                actors[j].release();
            }
            actors = null;
        }
        player = null;
        links = null;
        enemyList = null;
        leftSprites = null;
        enemies = null;
        centerSprites = null;
        entryList = null;
        entityRefs = null;
        spriteList = null;
        recordsD = null;
        extraList = null;
        pathList = null;
        itemList = null;
    }

    private static void loadItemTable(final int resourceId) {
        final byte[] data = loadResource(resourceId);
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int rows;
            // Format: an int row count, then for each row an int length followed by that many
            // bytes. The bytes are read unsigned, so every value is 0..255.
            GameCanvas.itemTable = new short[rows = stream.readInt()][];
            for (int i = 0; i < rows; ++i) {
                final int length = stream.readInt();
                itemTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    itemTable[i][j] = (short)(stream.readByte() & 0xFF);
                }
            }
        }
        catch (Exception ex) {
            // a truncated resource leaves the table partially filled
        }
    }

    private static void loadActors(final int resourceId, final int group) {
        final byte[] data = loadResource(resourceId);
        final int[] counts = new int[15];
        byte countWords;
        // first pass: count the records of each category
        for (int offset = 0; offset < data.length; offset += 16 + (countWords - 8 << 2) + 1) {
            countWords = (byte)((data[offset + 8] & 0xFF) + 4);
            final short definition = (short)readUShort(data, offset);
            // The category comes from the definition tables and must lie in 0..14 to fit counts.
            counts[GameCanvas.definitionData[GameCanvas.counterTable[definition] + 2]]++;
        }
        // The actors array is created only on the first call, sized to entryCount. Later calls for
        // other groups fill the same array, and entityCount keeps accumulating across them.
        GameCanvas.index = GameCanvas.entryCount;
        if (GameCanvas.actors == null) {
            GameCanvas.entityCount = 0;
            GameCanvas.actors = new Actor[index];
        }
        if (group == 25) {
            GameCanvas.specialList = new Actor[counts[4]];
            GameCanvas.links = new Actor[counts[3]];
        }
        if (group == 26) {
            GameCanvas.enemyList = new Actor[counts[1] + counts[2]];
        }
        if (group == 27) {
            GameCanvas.leftSprites = new Actor[counts[6]];
        }
        if (group == 28) {
            GameCanvas.enemies = new Actor[counts[7]];
        }
        if (group == 29) {
            GameCanvas.centerSprites = new Actor[counts[8]];
        }
        if (group == 30) {
            GameCanvas.entryList = new Actor[counts[5]];
        }
        if (group == 31) {
            GameCanvas.entityRefs = new Actor[counts[9]];
        }
        if (group == 32) {
            GameCanvas.spriteList = new Actor[counts[10]];
        }
        if (group == 33) {
            GameCanvas.recordsD = new Actor[counts[11]];
        }
        if (group == 34) {
            GameCanvas.extraList = new Actor[counts[12]];
        }
        if (group == 35) {
            GameCanvas.pathList = new Actor[counts[13]];
        }
        if (group == 36) {
            GameCanvas.itemList = new Actor[counts[14]];
        }
        // The counts are reused as fill positions for the second pass.
        GameCanvas.index = 0;
        for (int i = 0; i < 15; ++i) {
            counts[i] = 0;
        }
        byte recordWords;
        // second pass: create the actors of the requested group
        for (int offset = 0; offset < data.length; offset += 16 + (recordWords - 8 << 2) + 1) {
            recordWords = (byte)((data[offset + 8] & 0xFF) + 4);
            final short definition = (short)readUShort(data, offset);
            final int category = GameCanvas.definitionData[GameCanvas.counterTable[definition] + 2];
            switch (group) {
                case 25: {
                    if (category == 0) {
                        GameCanvas.actors[GameCanvas.index] = new Actor();
                        GameCanvas.player = GameCanvas.actors[GameCanvas.index];
                        final Actor actor = GameCanvas.actors[GameCanvas.index];
                        actor.load(data, offset);
                        GameCanvas.index++;
                        if (actor.isPlaced()) {
                            GameCanvas.entityCount++;
                        }
                        break;
                    }
                    if (category == 4) {
                        GameCanvas.actors[GameCanvas.index] = new Actor();
                        GameCanvas.specialList[counts[4]] = GameCanvas.actors[GameCanvas.index];
                        final Actor actor = GameCanvas.specialList[counts[4]];
                        actor.load(data, offset);
                        GameCanvas.index++;
                        counts[4]++;
                        if (actor.isPlaced()) {
                            GameCanvas.entityCount++;
                        }
                        break;
                    }
                    loadEntry(offset, GameCanvas.links, 3, category, counts, data);
                    break;
                }
                case 26: {
                    if (loadEntry(offset, GameCanvas.enemyList, 1, category, counts, data)) {
                        // The actor just created sits at index - 1. Category 2 records are marked
                        // fixed inside the shared enemy list.
                        GameCanvas.actors[GameCanvas.index - 1].fixed = (category == 2);
                    }
                    break;
                }
                case 27: {
                    loadEntry(offset, GameCanvas.leftSprites, 6, category, counts, data);
                    break;
                }
                case 28: {
                    loadEntry(offset, GameCanvas.enemies, 7, category, counts, data);
                    break;
                }
                case 29: {
                    loadEntry(offset, GameCanvas.centerSprites, 8, category, counts, data);
                    break;
                }
                case 30: {
                    loadEntry(offset, GameCanvas.entryList, 5, category, counts, data);
                    break;
                }
                case 31: {
                    loadEntry(offset, GameCanvas.entityRefs, 9, category, counts, data);
                    break;
                }
                case 32: {
                    loadEntry(offset, GameCanvas.spriteList, 10, category, counts, data);
                    break;
                }
                case 33: {
                    loadEntry(offset, GameCanvas.recordsD, 11, category, counts, data);
                    break;
                }
                case 34: {
                    loadEntry(offset, GameCanvas.extraList, 12, category, counts, data);
                    break;
                }
                case 35: {
                    loadEntry(offset, GameCanvas.pathList, 13, category, counts, data);
                    break;
                }
                case 36: {
                    loadEntry(offset, GameCanvas.itemList, 14, category, counts, data);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean loadEntry(final int offset, final Actor[] list, final int wanted, final int category, final int[] counts, final byte[] data) {
        // category 2 records also belong to the list of category 1
        if (wanted == category || (wanted == 1 && category == 2)) {
            actors[GameCanvas.index] = new Actor();
            list[counts[wanted]] = actors[GameCanvas.index];
            final Actor actor = list[counts[wanted]];
            actor.load(data, offset);
            counts[wanted]++;
            GameCanvas.index++;
            if (actor.isPlaced()) {
                entityCount = entityCount + 1;
            }
            return true;
        }
        // A skipped record still consumes its position in actors, so that slot is left untouched
        // for the group that owns it.
        GameCanvas.index++;
        return false;
    }

    private static void compactEntities() {
        // Renumbers actor.slot into a dense range and shares one number between actors with the
        // same raw slot. Raw slots 7, 3, 7 become 0, 1, 0, and entityTable becomes [7, 3], mapping
        // back from dense to raw. The array is sized by the placed count, which is never less than
        // the number of distinct slots.
        final short[] slots = new short[GameCanvas.entityCount];
        GameCanvas.entityCount = 0;
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i] != null) {
                final Actor actor;
                if ((actor = GameCanvas.actors[i]).isPlaced()) {
                    int j;
                    for (j = 0; j < GameCanvas.entityCount && slots[j] != actor.slot; ++j) {}
                    if (j < GameCanvas.entityCount) {
                        actor.slot = (short)j;
                    }
                    else {
                        slots[GameCanvas.entityCount] = actor.slot;
                        actor.slot = (short)GameCanvas.entityCount;
                        GameCanvas.entityCount++;
                    }
                }
            }
        }
        GameCanvas.entityTable = new short[GameCanvas.entityCount];
        System.arraycopy(slots, 0, GameCanvas.entityTable, 0, GameCanvas.entityCount);
    }

    private static void releaseSprites() {
        if (GameCanvas.spriteSlots != null) {
            for (int i = 0; i < GameCanvas.spriteSlots.length; ++i) {
                GameCanvas.spriteSlots[i].release();
            }
            GameCanvas.spriteSlots = null;
        }
    }

    private static void linkReferences() {
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            // done keeps an actor from being linked again on a later call.
            if (GameCanvas.actors[i] != null && !GameCanvas.actors[i].done) {
                final Actor actor = GameCanvas.actors[i];
                actor.index = i;
                if (actor.kind == 3 && actor.isPlaced()) {
                    // The sprite is assigned before link() runs. actor.slot must already be a
                    // valid index into spriteSlots.
                    actor.sprite = GameCanvas.spriteSlots[actor.slot];
                }
                if (actor.kind == 3 && actor.isPlaced()) {
                    actor.link();
                }
            }
        }
        for (int k = 0; k < GameCanvas.enemyList.length; ++k) {
            if (GameCanvas.enemyList[k] != null && !GameCanvas.enemyList[k].done) {
                final Actor enemy = GameCanvas.enemyList[k];
                final int row = findRow(GameCanvas.itemTable, enemy.param(1));
                if (enemy.fixed) {
                    final int[] saved = new int[enemy.params.length];
                    for (int l = 0; l < enemy.params.length; ++l) {
                        saved[l] = enemy.params[l];
                    }
                    enemy.params = new int[10];
                    // The loop runs while l < 5, so saved[0..4] move to params[4..8]. params[0..3]
                    // and params[9] start at zero, and the old params need at least five entries.
                    for (int l = 0; l + 4 < enemy.params.length - 1; ++l) {
                        enemy.params[l + 4] = saved[l];
                    }
                    // Column 4 of the enemy's item row names a parent row. Column 0 of that parent
                    // row is the id of the actor the enemy copies its state from.
                    final short parentRow = itemTable[row][4];
                    short sourceId;
                    final Actor source = findActorById(sourceId = itemTable[parentRow][0]);
                    enemy.moving = source.moving;
                    enemy.setParam(2, source.param(2));
                    enemy.setParam(3, source.param(3));
                    enemy.setField(0, source.getField(0));
                    enemy.setField(1, source.getField(1));
                    // bindSprite fills bounds, and fields 2 and 3 are taken from it right after.
                    bindSprite(source.sprite, source.param(5), 0);
                    enemy.setField(2, bounds[2]);
                    enemy.setField(3, bounds[3]);
                    // Field 9 holds the source actor id, or -1 for enemies that are not fixed.
                    enemy.setField(9, sourceId);
                }
                else {
                    enemy.setField(9, -1);
                }
                enemy.done = true;
            }
        }
    }

}
