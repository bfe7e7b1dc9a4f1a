import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Image canvasImage;
    private static int scale = 0;
    static int recordIndex;
    private static int[] rowSlots;
    private static int[] recordOffsets;
    private static byte[] commandBuffer;
    private static int bufferIndex2;
    private static Sprite[] fonts = new Sprite[2];
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] cellState;
    private static int pendingCount;
    private static int animStep;
    private static int cursorY;
    private static int cursor;
    private static int delayLimit;
    private static int eventCount;
    private static int delayFlag;
    private static int drawCounter;
    private static int cameraOffset;
    private static int menuCount;
    public static int currentMode;
    public static int[] bounds;
    private static int dirtyFlags;
    private static Sprite[] fontSprites;
    private static short[] actorX;
    private static short[] actorY;
    private static short[] actorFrame;
    private static short[][] itemTable2;
    private static byte menuState;
    private static boolean animDone;
    private static String statusText;
    private static short[] attrTable;
    private static short[][] cellTable;
    private static short[] levelTable;
    private static short[][] actionTable2;
    public static int[] hitCounts;
    public static int[] counterTable;
    private static short displayFlags;
    private static short[] keyMap;
    public static byte[] dataBuffer;
    private static short cursorState;
    private static boolean running2 = true;
    private static short[] activeSlots2 = new short[250];
    public static byte[] entityType = new byte[250];
    private static int[][] blockTable;
    private static Actor[] entryList;
    public static Actor player;
    private static long[][] pendingEvents;
    private static int[] counts;
    public static int difficulty;
    public static int[][][] actionTable = new int[3][30][5];
    public static int difficulty2;
    public static int soundId = -1;
    private static int maxLevel = -1;
    private static int pendingA;
    private static int pendingC;
    private static int pendingD;
    private static int pendingE;
    public static int pagesTotal;
    private static byte[][] animSequences = new byte[15][];
    private static Sprite[] layerCache;
    private static int[] cacheKeys;
    private static int[] cacheRefs;
    private static byte cacheCursor;
    private static int[] animWidth = new int[2];
    private static int[] animHeight = new int[2];
    private static byte[] animState = new byte[2];
    private static int[] speedBaseline = new int[2];
    private static int[] speedCurrent = new int[2];
    private static byte[] animMode = new byte[2];
    private static byte[] animFrameA = new byte[2];
    private static byte[] animFrameB = new byte[2];
    private static int activeSlot;
    private static short[][] searchTable;
    private static short searchValue;
    private static int[] activeIndex2 = new int[4];
    private static int[] weaponLevels = new int[4];
    private static int[][] slotGrid = new int[7][4];
    private static int primaryIndex;
    private static int panelRow;
    private static int panelMask;
    private static int costSum;
    private static byte sectionIndex;
    private static byte[] sectionCounts;
    private static int costLimit;
    private static short[][] rowValues;
    private static short[][] rowExtras;
    private static short[][] rowBits;
    private static int[] flagSlots = new int[11];
    private static int itemTotal;
    private static short currentPage;
    private static int[] statTotals = new int[5];

    // Restores one saved section from dataBuffer; sections that are flagged empty are skipped.
    private static void applySectionData(int level) {
        // Sections are numbered from 1, and byte level-1 of dataBuffer marks whether that section
        // holds data.
        if (dataBuffer[level - 1] == 0) {
            return;
        }
        int pos, i, j, k, l, flag, tmp;
        pos = sectionOffset(level);
        tmp = keyMap[level];
        switch (level) {
            case 1:
                // Clearing all 16 bits first leaves the stored value alone as the new
                // displayFlags.
                displayFlags = (short) ((displayFlags &= ~0xFFFF) | (short) readUShort(dataBuffer, pos));
                break;
            case 2:
                currentMode = (short) readUShort(dataBuffer, pos);
                break;
            case 14:
                for (j = 0; j < 10; j++) {
                    // Each row record is 13 shorts (26 bytes): a count followed by up to six
                    // value/extra pairs, so a count above 6 would read into the next row's record.
                    l = pos + (j * 2 * 13);
                    if ((flag = (short) readUShort(dataBuffer, l)) != 0) {
                        allocRow(j, flag);
                        for (i = 0; i < rowValues[j].length; i++) {
                            rowValues[j][i] = (short) readUShort(dataBuffer, l + (2 * (1 + i * 2)));
                            rowExtras[j][i] = (short) readUShort(dataBuffer, l + (2 * (1 + 1 + i * 2)));
                        }
                    }
                }
                break;
            case 15:
                // Only rows allocated by section 14 take their bits here, so section 14 must be
                // applied before this one.
                for (k = 0; k < 10; k++) {
                    if (rowValues[k] != null) {
                        for (j = 0; j < 3; j++) {
                            rowBits[k][j] = (short) readUShort(dataBuffer, pos + (k * 3 << 1) + j * 2);
                        }
                    }
                }
                break;
            case 3:
                difficulty2 = (short) readUShort(dataBuffer, pos);
                break;
            case 4:
                soundId = (short) readUShort(dataBuffer, pos);
                break;
            case 5:
                maxLevel = (short) readUShort(dataBuffer, pos);
                break;
            case 16:
                difficulty = (short) readUShort(dataBuffer, pos);
                break;
            case 17:
                pendingA = (short) readUShort(dataBuffer, pos);
                break;
            case 18:
                pendingC = readIntLittleEndian(dataBuffer, pos);
                break;
            case 19:
                tmp = readIntLittleEndian(dataBuffer, pos);
                // Two 16-bit halves share one int, for example 0x00030002 gives pendingD 2 and
                // pendingE 3; the high half keeps its sign through the arithmetic shift.
                pendingD = tmp & 0xFFFF;
                pendingE = tmp >> 16;
                break;
            case 20:
                k = readIntLittleEndian(dataBuffer, pos);
                // Bits 0 to 10 map to the 11 slots, for example k = 5 sets slots 0 and 2 and
                // clears the rest.
                for (i = 0; i < flagSlots.length; i++) {
                    flagSlots[i] = 0;
                    if ((k & (1 << i)) != 0) {
                        flagSlots[i] = 1;
                    }
                }
                break;
            case 21:
                // Only the first four of slotGrid's seven rows are restored, 16 shorts in all.
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 4; j++) {
                        slotGrid[i][j] = (short) readUShort(dataBuffer, pos);
                        pos += 2;
                    }
                }
                break;
            case 22:
                for (i = 0; i < 5; i++) {
                    statTotals[i] = (short) readUShort(dataBuffer, pos);
                    pos += 2;
                }
                break;
            case 23:
                itemTotal = (short) readUShort(dataBuffer, pos);
                break;
            case 24:
                player.setAttribute(12, (short) readUShort(dataBuffer, pos));
                break;
            case 6:
                // Layout is actorX.length shorts, then 4 frame shorts, then two rows of 4 item
                // shorts.
                for (i = 0; i < actorX.length; i++) {
                    actorX[i] = (short) readUShort(dataBuffer, pos);
                    pos += 2;
                }
                for (i = 0; i < 4; i++) {
                    actorFrame[i] = (short) readUShort(dataBuffer, pos);
                    pos += 2;
                }
                for (k = 0; k < 2; k++) {
                    for (i = 0; i < 4; i++) {
                        itemTable2[k][i] = (short) readUShort(dataBuffer, pos);
                        pos += 2;
                    }
                }
                break;
            case 7:
                fillShortRange(actorY, 0, 1, pos, tmp);
                break;
            case 8:
                fillShortRange(levelTable, 0, 12, pos, tmp);
                break;
            case 9:
                fillShortRange(levelTable, 1, 12, pos, tmp);
                break;
            case 10:
                break;
            case 11:
                fillShortRange(attrTable, 2, 3, pos, 70);
                pos += 70;
                pos = readShortRange(attrTable, 0, 3, pos, 140);
                readShortRange(attrTable, 210, 1, pos, 3 << 1);
                break;
            case 12:
                if (cellTable == null) {
                    break;
                }
                // Rows that are null take no bytes, so the layout depends on which rows were
                // allocated before loading.
                for (i = 0; i < cellTable.length; i++) {
                    if (cellTable[i] == null) {
                        continue;
                    }
                    for (j = 0; j < cellTable[i].length; j++) {
                        cellTable[i][j] = (short) readUShort(dataBuffer, pos);
                        pos += 2;
                    }
                }
                break;
            case 25:
                l = sectionOffset(25);
                // Depends on currentMode, so section 2 must be applied before this one.
                k = levelOffset(currentMode);
                for (i = 0; i < counts[currentMode]; i++) {
                    l = Actor.readState(l, currentMode, i, k);
                }
                break;
        }
    }

    private static void resetCounters() {
        for (int i = 0; i < actorX.length; i++) {
            // Index 25 keeps its value through the reset.
            if (i == 25) {
                continue;
            }
            actorX[i] = 0;
        }
    }

    private static short[][] readShortTable(DataInputStream file, int size) {
        try {
            // The leading int is the row count; any read failure, including a negative count,
            // gives null and never a partly filled table.
            short[][] table = new short[file.readInt()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readShortArray(file, size);
            }
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int signOf(int tmp) {
        // Zero counts as positive: 0 gives 1, and any negative value gives -1.
        return -1 + ((tmp >= 0 ? 1 : 0) << 1);
    }

    // Writes num as right-aligned ASCII digits into the 8-byte list, inserting fill every fourth place.
    private static void fillDigits(int num, byte[] list, int left, char fill) {
        int val, i;
        for (i = 0; i < list.length; i++) {
            list[i] = 0;
        }
        // The list must hold 8 bytes, and a zero byte means a blank position. left is the minimum
        // number of digits kept, so zeros are written as '0' within that width.
        if (num == 0 && left == 1) {
            list[7] = '0';
            return;
        }
        val = num;
        for (i = 7; i >= 0; i--) {
            if (val <= 0 && i < (8 - left)) {
                list[i] = 0;
            } else if ((fill == 0) || ((8 - i) % 4 != 0)) {
                list[i] = (byte) ('0' + (val % 10));
                val /= 10;
            } else {
                list[i] = (byte) fill;
            }
        }
    }

    private static int computeScroll(int diff, int prev, int next, int size, int limit) {
        // With scale 1000 each call adds or subtracts 6144, and a change of direction first drops
        // the opposite speed to zero.
        limit = limit * scale / 1000;
        if (isPrevKeyDown(prev)) {
            if (diff < 0) {
                diff = 0;
            }
            diff += 6 * 1024 * scale / 1000;
        } else if (isPrevKeyDown(next)) {
            if (diff > 0) {
                diff = 0;
            }
            diff -= 6 * 1024 * scale / 1000;
        } else {
            diff = 0;
        }
        diff = clampInt(diff, -limit, limit);
        return diff;
    }

    // Wraps an index that ran past either end of 0..max back into that range.
    private static int wrapIndex(int val, int min, int max) {
        if (val < 0) {
            // Values step back in from the far end: with max 9, -1 gives 9 and 10 gives 0.
            val = clampInt(max - (0 - (val + 1)), 0, max);
        } else if (val > max) {
            val = clampInt(0 + ((val - 1) - max), 0, max);
        }
        return val;
    }

    private static int clampInt(int val, int min, int max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    private static long clampLong(long val) {
        if (val < 0) {
            val = 0;
        }
        val = val + scale;
        return val;
    }

    private static void measureSprite(Sprite sprite, int flags, int frame) {
        if (flags >= 0) {
            sprite.getAnimFrameBounds(bounds, flags, frame, 0, 0, 0);
        } else {
            sprite.getFrameBounds(bounds, frame, 0, 0, 0);
        }
        // Turns the corner pair into a size, for example {4, 2, 20, 10} becomes {4, 2, 16, 8}.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
    }

    private static void initSpriteCache() {
        layerCache = new Sprite[4];
        cacheKeys = new int[4];
        cacheRefs = new int[4];
        cacheCursor = 0;
        for (int i = 0; i < 4; i++) {
            // A key of -1 marks an empty slot, so callers must never use -1 as a key.
            cacheKeys[i] = -1;
            cacheRefs[i] = 0;
        }
    }

    // Returns the cached sprite for key; otherwise loads it into an unreferenced slot,
    // or into the slot at the cursor when every slot is still referenced.
    private static Sprite acquireSprite(int key) {
        int found = -1;
        for (int i = 0; i < cacheKeys.length; i++) {
            if (key == cacheKeys[i]) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            cacheRefs[found]++;
            return layerCache[found];
        }
        int free = -1;
        for (int i = 0; i < cacheRefs.length; i++) {
            if (cacheRefs[i] == 0) {
                free = i;
                break;
            }
        }
        if (free != -1) {
            cacheCursor = (byte) free;
        }
        // The old sprite is dropped and collected before the new one loads, so both never have to
        // fit in memory at once.
        cacheKeys[cacheCursor] = -1;
        if (layerCache[cacheCursor] != null) {
            layerCache[cacheCursor].dispose();
        }
        layerCache[cacheCursor] = null;
        System.gc();
        cacheKeys[cacheCursor] = key;
        layerCache[cacheCursor] = loadSprite(key, -1, false, 1);
        cacheRefs[cacheCursor]++;
        Sprite sprite = layerCache[cacheCursor];
        // Adding 5 modulo 4 moves the cursor one slot forward, so the next eviction with every
        // slot referenced picks a different slot.
        cacheCursor = (byte) ((cacheCursor + 5) % 4);
        return sprite;
    }

    private static void releaseSprite(Sprite sprite) {
        int index = -1;
        // A null sprite or one not in the cache is ignored. A sprite at zero references stays
        // loaded until a later key takes its slot.
        for (int i = 0; i < cacheKeys.length && sprite != null; i++) {
            if (sprite == layerCache[i]) {
                index = i;
                break;
            }
        }
        if (index != -1 && cacheRefs[index] > 0) {
            cacheRefs[index]--;
        }
    }

    private static void setActiveSlot(int slot) {
        // Only two animation slots exist; values of 2 and above leave the current slot active.
        if (slot < 2) {
            activeSlot = slot;
        }
    }

    private static void startSlot(int rate, int ignored, int fillFrame, int mode) {
        animFrameA[activeSlot] = 2;
        animFrameB[activeSlot] = (byte) fillFrame;
        measureSprite(fontSprites[7], -1, animFrameA[activeSlot]);
        animWidth[activeSlot] = bounds[2];
        animHeight[activeSlot] = bounds[3];
        // rate must be nonzero because drawSlotPair divides by it.
        speedBaseline[activeSlot] = rate;
        speedCurrent[activeSlot] = 0;
        // State -1 keeps the slot hidden and frozen until resetSlotState sets it to 0; it becomes
        // 2 once progress reaches rate.
        animState[activeSlot] = -1;
        animMode[activeSlot] = (byte) mode;
    }

    private static boolean isAnimDone() {
        return animState[activeSlot] == 2;
    }

    private static void resetSlotState() {
        animState[activeSlot] = 0;
    }

    private static void advanceSlot(int step) {
        if (animState[activeSlot] > -1) {
            if (animState[activeSlot] == 0) {
                speedCurrent[activeSlot] += step;
                if (speedCurrent[activeSlot] < 0) {
                    speedCurrent[activeSlot] = 0;
                }
                if (speedCurrent[activeSlot] >= speedBaseline[activeSlot]) {
                    speedCurrent[activeSlot] = speedBaseline[activeSlot];
                    animState[activeSlot] = 2;
                }
            }
        }
    }

    // Draws the background frame, then the fill frame clipped to the current progress.
    private static void drawSlotPair(Graphics g, int x, int y) {
        if (animState[activeSlot] <= -1) {
            return;
        }
        byte type = animMode[activeSlot];
        if ((type != 0) && (type != 1)) {
            return;
        }
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();
        Sprite sprite = fontSprites[7];
        g.setClip(0, y, animWidth[activeSlot], animHeight[activeSlot]);
        sprite.drawFrame(g, animFrameA[activeSlot], 0, y, 0);
        if (animMode[activeSlot] == 0) {
            // Mode 0 shrinks and mode 1 grows the fill: with width 40, rate 100 and progress 25,
            // mode 0 shows 30 pixels and mode 1 shows 10.
            g.setClip(0, y,
                    animWidth[activeSlot]
                    - ((speedCurrent[activeSlot] * animWidth[activeSlot]) / speedBaseline[activeSlot]),
                    animHeight[activeSlot]);
        } else {
            g.setClip(0, y,
                    (speedCurrent[activeSlot] * animWidth[activeSlot]) / speedBaseline[activeSlot],
                    animHeight[activeSlot]);
        }
        sprite.drawFrame(g, animFrameB[activeSlot], 0, y, 0);
        // Restoring the saved clip keeps the caller's clip unchanged.
        g.setClip(prevX, prevY, prevW, prevH);
    }

    // Binary search on the first column of a table sorted by it.
    public static final int findRow(short[][] table, int key) {
        // Search state lives in static fields, so calls must not overlap. The key is cut to a
        // short, an empty table gives -1, and with duplicate keys any matching row may be
        // returned.
        searchTable = table;
        searchValue = (short) key;
        return searchRows(0, table.length - 1);
    }

    private static int searchRows(int l, int r) {
        if (r < l) {
            return -1;
        }
        int m = (l + r) >> 1;
        short row = searchTable[m][0];
        if (row == searchValue) {
            return m;
        }
        if (row < searchValue) {
            return searchRows(1 + m, r);
        }
        return searchRows(l, m - 1);
    }

    private static void resetSlotRange(int slot) {
        int i = slot;
        int j = 1 + slot;
        // -1 resets all four slots and the panel selection together; otherwise slot must be 0 to
        // 3.
        if (slot == -1) {
            i = 0;
            j = 4;
            panelMask = 0;
            panelRow = -1;
        }
        while (i < j) {
            weaponLevels[i] = -1;
            activeIndex2[i] = -1;
            i++;
        }
    }

    private static void writeRecord(int m0, int m1, int m2, int m3) {
        // Each record takes 20 bytes: a leading value 2, then m0 to m3, all big-endian, starting
        // at the offset of entry recordIndex + 1.
        bufferIndex2 = recordOffsets[1 + recordIndex];
        writeIntBigEndian(commandBuffer, bufferIndex2, 2);
        bufferIndex2 += 4;
        writeIntBigEndian(commandBuffer, bufferIndex2, m0);
        bufferIndex2 += 4;
        writeIntBigEndian(commandBuffer, bufferIndex2, m1);
        bufferIndex2 += 4;
        writeIntBigEndian(commandBuffer, bufferIndex2, m2);
        bufferIndex2 += 4;
        writeIntBigEndian(commandBuffer, bufferIndex2, m3);
        bufferIndex2 += 4;
        pushState(0);
    }

    private static int cellValue(int r, int c) {
        if (r < 0) {
            r = 0;
        }
        if (c < 0) {
            c = 0;
        }
        // Negative indices are raised to 0, and each c uses every third column from 5, so c = 2
        // reads column 11.
        return actionTable2[r][5 + c * 3];
    }

    // Splits the current text block into pages of at most capacity lines.
    private static void computePages(int capacity) {
        int total = primaryIndex;
        if (total < 0) {
            return;
        }
        byte[] source = getBlock(currentPage = (short) total);
        setFrame(fonts[0], 0);
        applyFrame(fonts[0], 0);
        costLimit = total = fonts[0].countLines(source, 141);
        if (capacity == -1) {
            capacity = total;
        }
        // For example, 10 lines with capacity 4 give three pages of 4, 4 and 2. Capacity -1 puts
        // every line on one page, and sectionCounts must have room for every page.
        boolean exact = total % capacity == 0;
        int pages = (total / capacity) + (exact ? 0 : 1);
        for (int i = 0; i < pages; i++) {
            sectionCounts[i] = (byte) capacity;
        }
        if (!exact) {
            sectionCounts[pages - 1] = (byte) (total % capacity);
        }
    }

    private static void updateScrollButtons(boolean rebuild) {
        if (rebuild) {
            int scroll = 60;
            delayFlag = 0;
            delayLimit = 0;
            eventCount = 0;
            drawCounter = 0;
            // 60 shifted by 8 gives 15360, a value with 8 fraction bits.
            cameraOffset = (scroll > 0 ? scroll : 1) << 8;
        }
        // Slot 25 exists only while costSum is nonzero, and slot 26 only while canScroll holds.
        if (costSum != 0) {
            if (cellState[25] == -1) {
                cellState[25] = allocSlot(fontSprites[3], 0, 0, 0, 9, 5, 2, false, false, -1, -1, 0, 0, 2);
            }
            if (canScroll()) {
                if (cellState[26] == -1) {
                    cellState[26] = allocSlot(fontSprites[3], 0, 0, 0, 8, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                cellState[26] = release(cellState[26]);
            }
        } else {
            cellState[25] = release(cellState[25]);
            if (canScroll()) {
                if (cellState[26] == -1) {
                    cellState[26] = allocSlot(fontSprites[3], 0, 0, 0, 8, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                cellState[26] = release(cellState[26]);
            }
        }
        dirtyFlags |= 1;
    }

    private static void resetScroll() {
        costLimit = 0;
        costSum = 0;
        sectionIndex = 0;
        // With costLimit at 0, canScroll stays false until computePages sets the line total.
        sectionCounts[0] = 4;
    }

    private static boolean canScroll() {
        // True while lines remain past the current page, for example costSum 4, page count 4 and
        // 10 lines in all.
        return (costSum + sectionCounts[sectionIndex]) < costLimit;
    }

    private static void allocRow(int slot, int total) {
        rowValues[slot] = new short[total];
        rowExtras[slot] = new short[total];
        // rowBits holds the cursor bit, the bit mask and the number of bits set, in that order.
        rowBits[slot] = new short[3];
    }

    private static int indexOfValue(int row, int value) {
        for (int i = 0; i < rowValues[row].length; i++) {
            if (rowValues[row][i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static void setRowFlag(int row, int bit) {
        if (rowBits[row][1] == 0) {
            // The first bit set on an empty mask also becomes the cursor.
            rowBits[row][0] = (short) bit;
        }
        // Setting a bit that is already set leaves the count unchanged.
        if ((rowBits[row][1] & (1 << bit)) == 0) {
            rowBits[row][1] |= (1 << bit);
            rowBits[row][2]++;
        }
    }

    // Moves the row cursor to the next set bit in the given direction, wrapping around.
    private static boolean moveRowCursor(int row, int dir) {
        if (row < 0) {
            return false;
        }
        // Every position except the current one is tried, so false means no other bit is set. For
        // example, with length 5, cursor 3 and bits 1 and 3 set, moving forward lands on 1.
        for (int i = 1; i < rowValues[row].length; i++) {
            int bit;
            if (dir == 1) {
                bit = (rowBits[row][0] + (i + rowValues[row].length)) % rowValues[row].length;
            } else {
                bit = (rowBits[row][0] - i + rowValues[row].length) % rowValues[row].length;
            }
            if ((rowBits[row][1] & (1 << bit)) != 0) {
                rowBits[row][0] = (short) bit;
                return true;
            }
        }
        return false;
    }
}
