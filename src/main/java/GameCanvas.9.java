import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private static int tickCount;
    private static int[] frameTimes;
    static int recordIndex;
    private static int[] rowSlots;
    private static byte[] writeBuffer;
    private static byte[][][] tileData;
    public static byte[] pageIndex;
    private static Sprite[] fonts;
    private static int currentKeys;
    private static int combo;
    private static boolean paused;
    private static Random random;
    private static byte[] animData;
    private static short[] tileIds;
    private static int scrollX;
    private static int scrollY;
    private static int clipW;
    private static int clipH;
    private static int scrollX2;
    private static int clipY;
    public static int currentMode;
    public static int cursorSlot;
    public static int[] bounds;
    private static Sprite[] fontSprites;
    private static byte anchorX2;
    private static int targetIndex;
    private static byte[] flagBytes;
    private static short[] attrTable;
    private static short[][] cellTable;
    private static short[][] animTable;
    private static short[][] actionTable2;
    private static short[][] animTable2;
    private static short displayFlags;
    private static byte[] buffer;
    public static Actor[] actors;
    public static Actor[] enemyList;
    private static Actor[] centerSprites;
    private static Actor[] entityRefs;
    public static Actor player;
    private static int ammoCount;
    private static int comboFlag;
    public static int difficulty;
    private static int[] anchorTableX;
    private static int[] anchorTableY;
    private static int[] laneU;
    private static int[] laneV;
    private static int[] laneW;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneZ;
    private static short[][] laneTiles;
    private static int anchorIndex;
    private static int cursorPos;
    private static int offsetX2;
    private static int offsetY2;

    public static final Actor findActorById(int id) {
        int index = 0;
        while (true) {
            if (index >= actors.length) {
                return null;
            }
            // The first actor whose attribute 1 equals id wins. The result is null when none
            // matches.
            if (actors[index].getAttribute(1) == id) {
                return actors[index];
            }
            ++index;
        }
    }

    private static int indexOfVisibleActor(int id) {
        int index = 0;
        while (true) {
            if (index >= enemyList.length) {
                // -1 means no enemy carries this id.
                return -1;
            }
            if (enemyList[index].getAttribute(1) == id) {
                return index;
            }
            ++index;
        }
    }

    private static void markActorsDirty() {
        if (actors != null) {
            int index = 0;
            while (true) {
                if (index >= actors.length) {
                    return;
                }
                if (actors[index] != null) {
                    actors[index].dirty = true;
                }
                ++index;
            }
        }
    }

    private static int getDirectionSign() {
        // Only mode 1 gives -1; every other mode gives 0.
        if (currentMode != 1) {
            return 0;
        }
        return -1;
    }

    private static void setCellValue(int row, int col, int value) {
        // Each column holds three shorts, and the value goes into the first of the triple.
        cellTable[row][col * 3] = (short)value;
    }

    // Packs a condition as value (bits 32-47), type (bits 16-31) and operand (bits 0-15).
    private static long packKey(int type, int value, int operand) {
        long high = value & 65535L;
        long mid = type & 65535L;
        long low = operand & 65535L;
        // Adding binds tighter than shifting, so value and type are shifted together by the last
        // shift. For example, type 2, value 5 and operand 0x0304 give 0x0000_0005_0002_0304.
        return ((((high & 65535L) << 16) + (mid & 65535L) << 16) + (low & 65535L));
    }

    // Each row holds packed conditions, then an actor index and an event id; the event runs when all conditions hold.
    private static void checkConditions(long[][] conditions, long trigger, int flags) {
        if (conditions == null) {
            return;
        }
        int count = conditions.length;
        // A trigger of -1 lets a row fire on its conditions alone, with no matching key needed.
        int triggered = trigger == -1L ? 1 : 0;
        for (int row = 0; row <= count - 1; row++) {
            // The last two entries of a row are the actor index and the event id, so only entries
            // before them are conditions.
            int last = conditions[row].length - 2;
            int allMet = 1;
            // A row whose actor in centerSprites is inactive never fires, whatever its conditions.
            if (centerSprites[(int)conditions[row][last]].isActive()) {
                for (int col = 0; col < last; col++) {
                    long key = conditions[row][col];
                    int expected = (int)(key >> 32 & 0xFFFF);
                    int type = (int)(key >> 16 & 0xFFFF);
                    int operand = (int)(key & 0xFFFF);
                    int actual = -1;
                    boolean met;
                    if (type == 1) {
                        short attr = attrTable[operand * 3];
                        // Expected 32 matches a low byte of exactly 32. Expected 8 matches any low
                        // byte of 8 or more, and expected 4 any of 4 or more. Otherwise the full
                        // short must equal the expected value.
                        if (expected == 32) {
                            actual = (attr & 0xFF) == 32 ? 32 : attr;
                        } else if (expected == 8) {
                            actual = (attr & 0xFF) >= 8 ? 8 : attr;
                        } else if (expected == 4 && (attr & 0xFF) >= 4) {
                            actual = 4;
                        } else {
                            actual = attr;
                        }
                        met = actual == expected;
                    } else if (type == 2) {
                        // The operand's high byte is the row and its low byte the column. For
                        // example, 0x0304 reads cellTable[3][12], taking only its low byte.
                        actual = cellTable[operand >> 8][(operand & 0xFF) * 3] & 0xFF;
                        met = actual == expected;
                    } else if (type == 7) {
                        met = (displayFlags & expected) == expected;
                    } else if (type == 3) {
                        Actor actor = findActorById(operand);
                        actual = actor != null ? (int)actor.getAttribute(6) : -1;
                        met = actual == expected;
                    } else if (type == 4) {
                        met = comboFlag >= expected;
                    } else if (type == 5) {
                        met = ammoCount <= 0;
                    } else if (type == 6) {
                        met = difficulty == expected;
                    } else if (type == 9) {
                        // Masking drops the sign bit before comparing with 14.
                        met = (rowSlots[recordIndex] & 0x7FFFFFFF) != 14;
                    } else if (type == 10) {
                        // Expected 0 means less than, 1 means greater than and 2 means equal. Any
                        // other value never matches.
                        met = expected == 0 && cursorPos < operand || expected == 1 && cursorPos > operand || expected == 2 && cursorPos == operand;
                    } else {
                        met = actual == expected;
                    }
                    if (!met) {
                        allMet = 0;
                        break;
                    }
                    // Only bits 28 and up are compared: the value and the top 12 bits of the type.
                    // The operand and the low type bits are ignored. Once set, triggered is not
                    // cleared for later rows.
                    if ((trigger & ~0xFFFFFFFL) == (conditions[row][col] & ~0xFFFFFFFL)) {
                        triggered = 1;
                    }
                }
            } else {
                allMet = 0;
            }
            // The event is skipped while another event is busy, even when every condition holds.
            if (allMet != 0 && triggered != 0 && !isEventBusy()) {
                useItem((int)conditions[row][last + 1]);
            }
        }
    }

    private static boolean hasCurrentFrame() {
        // Unlike the other accessors, this checks both ends of the range before laneZ is read.
        if (laneZ == null || anchorIndex < 0 || anchorIndex >= laneZ.length) {
            return false;
        }
        return true;
    }

    private static int getCurrentFlags() {
        if (anchorIndex < 0) {
            return 0;
        }
        return laneZ[anchorIndex];
    }

    private static void setCurrentFlags(int flags) {
        if (anchorIndex >= 0) {
            laneZ[anchorIndex] = flags;
        }
    }

    private static boolean isCurrentFlagSet(int first, int second) {
        // Only bit 1 of the mode is tested; the arguments play no part.
        if ((laneZ[anchorIndex] & 15 & 2) == 2) {
            return true;
        }
        return false;
    }

    private static int getCurrentMode() {
        // The low 4 bits of laneZ hold the mode. Bits 4 to 23 (mask 0xFFFFF0) hold the state.
        return laneZ[anchorIndex] & 15;
    }

    private static int getCurrentStateMask() {
        return laneZ[anchorIndex] & 16777200;
    }

    private static void setCurrentPosition(int x, int y) {
        anchorTableX[anchorIndex] = x;
        anchorTableY[anchorIndex] = y;
    }

    private static void clearCurrentSprites() {
        if (anchorIndex >= 0) {
            int slot = 0;
            while (true) {
                if (slot >= 6) {
                    break;
                }
                releaseSlot(laneTiles[anchorIndex][slot]);
                laneTiles[anchorIndex][slot] = -1;
                ++slot;
            }
        }
        // Slots are refreshed even when no frame exists.
        updateSlots(-1, true, 0);
    }

    private static void pushFrame(int x, int y, int flags, int reserved, int valueW, int valueX, int valueY, int extra) {
        // Slots of the frame being covered are released before the index moves. Otherwise they
        // would stay allocated and on screen.
        clearCurrentSprites();
        ++anchorIndex;
        laneZ[anchorIndex] = flags;
        setCurrentPosition(x, y);
        int laneYValue = valueY;
        int laneXValue = valueX;
        int laneWValue = valueW;
        // laneU and laneV always start at 0 for a new frame.
        laneV[anchorIndex] = 0;
        laneW[anchorIndex] = laneWValue;
        laneX[anchorIndex] = laneXValue;
        laneY[anchorIndex] = laneYValue;
        laneU[anchorIndex] = 0;
        rebuildSprites();
        clearSpriteSlots();
    }

    private static void popFrame(boolean restorePosition, boolean cascade) {
        int repeat = 0;
        if ((anchorIndex < 0 ? 1 : 0) != 0) {
            return;
        }
        // A frame whose laneU low byte is 15 also pops the frame under it, unless key 271 is held.
        if (cascade && (laneU[anchorIndex] & 255) == 15 && !isKeyPressed(271)) {
            repeat = 1;
        }
        clearCurrentSprites();
        // The position is read before the index drops, so restorePosition copies the popped
        // frame's cursor into the uncovered frame.
        int x = anchorTableX[anchorIndex];
        int y = anchorTableY[anchorIndex];
        // Sprites are rebuilt only when a frame remains. anchorIndex -1 means the stack is empty.
        if (--anchorIndex >= 0) {
            if (restorePosition) {
                setCurrentPosition(x, y);
            }
            rebuildSprites();
            clearSpriteSlots();
        }
        if (repeat != 0) {
            popFrame(restorePosition, cascade);
        }
    }

    private static void setCurrentFlagBit(boolean set) {
        if (set) {
            int bit = 1;
            if (anchorIndex >= 0) {
                laneZ[anchorIndex] |= 1;
            }
        } else {
            int bit = 1;
            if (anchorIndex >= 0) {
                laneZ[anchorIndex] &= ~bit;
            }
        }
    }

    private static void rebuildSprites() {
        releaseSlot(laneTiles[anchorIndex][0]);
        laneTiles[anchorIndex][0] = -1;
        releaseSlot(laneTiles[anchorIndex][1]);
        laneTiles[anchorIndex][1] = -1;
        releaseSlot(laneTiles[anchorIndex][2]);
        laneTiles[anchorIndex][2] = -1;
        releaseSlot(laneTiles[anchorIndex][3]);
        laneTiles[anchorIndex][3] = -1;
        releaseSlot(laneTiles[anchorIndex][4]);
        laneTiles[anchorIndex][4] = -1;
        releaseSlot(laneTiles[anchorIndex][5]);
        laneTiles[anchorIndex][5] = -1;
        updateSlots(-1, true, 0);
        // Slot 0 is the cursor and slot 1 its partner arrow. Slots 2 to 5 are the four corners.
        // All six start hidden, and updateSprites2 decides visibility.
        laneTiles[anchorIndex][0] = allocSlot(fontSprites[2], 0, 0, 0, 15, 4, 2, false, false, -1, -1, laneU[anchorIndex], 0, 2);
        laneTiles[anchorIndex][1] = createSlot(fontSprites[2], 0, 0, 0, 15, 4, 2, false, 2);
        laneTiles[anchorIndex][2] = createSlot(fontSprites[2], 0, 0, 0, 3, 3, 2, false, 2);
        laneTiles[anchorIndex][3] = createSlot(fontSprites[2], 0, 0, 0, 4, 3, 2, false, 2);
        laneTiles[anchorIndex][4] = createSlot(fontSprites[2], 0, 0, 0, 5, 3, 2, false, 2);
        laneTiles[anchorIndex][5] = createSlot(fontSprites[2], 0, 0, 0, 6, 3, 2, false, 2);
        int slot = 0;
        while (true) {
            if (slot >= 6) {
                return;
            }
            setSlotActive(laneTiles[anchorIndex][slot], false);
            ++slot;
        }
    }

    private static void snapCursorTo(int index) {
        // Centre is position plus half the size. For example, x 40 with width 20 gives 50.
        int centerX = enemyList[index].getX() + (enemyList[index].getParam(2) >> 1);
        int centerY = enemyList[index].getY() + (enemyList[index].getParam(3) >> 1);
        int cursorX = anchorTableX[anchorIndex] >> 8;
        int cursorY = anchorTableY[anchorIndex] >> 8;
        // The cursor is left where it is when it sits within 2 pixels of the centre on either axis
        // without being exactly on it.
        if ((Math.abs(cursorX - centerX) <= 2 && cursorX != centerX) || (Math.abs(cursorY - centerY) <= 2 && cursorY != centerY)) {
            return;
        }
        setCurrentPosition(centerX << 8, centerY << 8);
        setSelectedSlot(enemyList[index].getParam(6), 0);
    }

    private static void updateSprites2() {
        int slot = 0;
        if (anchorIndex < 0) {
            return;
        }
        int mode = getCurrentMode();
        if ((mode & 1) == 1) {
            int mask = getCurrentStateMask();
            // The cursor slot shows when the state mask contains any of these bit combinations.
            boolean showCursor = (mask & 16) == 16 || (mask & 64) == 64 || (mask & 4352) == 4352 || (mask & 4608) == 4608 || (mask & 5120) == 5120 || (mask & 6144) == 6144 || (mask & 66048) == 66048 || (mask & 65792) == 65792 || (mask & 66560) == 66560 || (mask & 67584) == 67584 || (mask & 69632) == 69632 || (mask & 73728) == 73728 || (mask & 81920) == 81920 || (mask & 98304) == 98304 || (mask & 1048832) == 1048832 || (mask & 1049088) == 1049088 || (mask & 1049600) == 1049600 || (mask & 1050624) == 1050624 || (mask & 1052672) == 1052672 || (mask & 1056768) == 1056768 || (mask & 1064960) == 1064960;
            setSlotActive(laneTiles[anchorIndex][0], showCursor);
            setSlotActive(laneTiles[anchorIndex][1], (mask & 64) == 64);
            boolean showCorners = (mask & 32) == 32 && targetIndex != -1;
            setSlotActive(laneTiles[anchorIndex][2], showCorners);
            setSlotActive(laneTiles[anchorIndex][3], showCorners);
            setSlotActive(laneTiles[anchorIndex][4], showCorners);
            setSlotActive(laneTiles[anchorIndex][5], showCorners);
        } else {
            while (true) {
                if (slot >= 6) {
                    break;
                }
                setSlotActive(laneTiles[anchorIndex][slot], false);
                ++slot;
            }
        }
    }

    private static void layoutSprites() {
        if (anchorIndex < 0) {
            return;
        }
        int mode = getCurrentMode();
        if ((mode & 1) == 1) {
            int mask = getCurrentStateMask();
            // This mask list must match the showCursor list in updateSprites2, or slot 0 is shown
            // without being positioned, or positioned while hidden.
            if ((mask & 16) == 16 || (mask & 64) == 64 || (mask & 4352) == 4352 || (mask & 4608) == 4608 || (mask & 5120) == 5120 || (mask & 6144) == 6144 || (mask & 66048) == 66048 || (mask & 65792) == 65792 || (mask & 66560) == 66560 || (mask & 67584) == 67584 || (mask & 69632) == 69632 || (mask & 73728) == 73728 || (mask & 81920) == 81920 || (mask & 98304) == 98304 || (mask & 1048832) == 1048832 || (mask & 1049088) == 1049088 || (mask & 1049600) == 1049600 || (mask & 1050624) == 1050624 || (mask & 1052672) == 1052672 || (mask & 1056768) == 1056768 || (mask & 1064960) == 1064960) {
                // Anchor positions are 8.8 fixed point, so shifting right by 8 gives the tile. For
                // example, 0x0500 is tile 5.
                setPosition(laneTiles[anchorIndex][0], tileToScreenX(anchorTableX[anchorIndex] >> 8) + offsetX2, tileToScreenY(anchorTableY[anchorIndex] >> 8) + offsetY2);
            }
            if ((mask & 32) == 32 && targetIndex != -1) {
                loadUnitStats(targetIndex);
                int width = bounds[2];
                int height = bounds[3];
                int left = bounds[0];
                int top = bounds[1];
                setPosition(laneTiles[anchorIndex][2], left, top);
                // The corner pieces are inset by 5 so they sit inside the target's bounds.
                setPosition(laneTiles[anchorIndex][3], left, top + height - 5);
                setPosition(laneTiles[anchorIndex][4], left + width - 5, top);
                setPosition(laneTiles[anchorIndex][5], left + width - 5, top + height - 5);
                if (currentMode == 8 && (mask & 64) == 64) {
                    // In mode 8 the two arrows flank the target at mid height minus 6. If 18
                    // pixels do not fit left of the box, slot 0 is pinned at x = 18.
                    if (left - 12 - 6 < 0) {
                        setPosition(laneTiles[anchorIndex][0], 0 + 18, top + (height >> 1) - 6);
                    } else {
                        setPosition(laneTiles[anchorIndex][0], left, top + (height >> 1) - 6);
                    }
                    // The right arrow is kept at least 18 pixels inside player.getParam(13).
                    if (left + width + 12 + 6 > player.getParam(13)) {
                        setPosition(laneTiles[anchorIndex][1], player.getParam(13) - 18, top + (height >> 1) - 6);
                    } else {
                        setPosition(laneTiles[anchorIndex][1], left + width, top + (height >> 1) - 6);
                    }
                }
            }
        }
    }

    // Moves every allocated slot of the current frame off screen.
    private static void clearSpriteSlots() {
        int slot = 0;
        while (true) {
            if (slot >= 6) {
                return;
            }
            if (laneTiles[anchorIndex][slot] != -1) {
                // -130 places each sprite fully off screen rather than freeing it.
                setPosition(laneTiles[anchorIndex][slot], -130, -130);
            }
            ++slot;
        }
    }

    static {
        GameCanvas.tickCount = 0;
        GameCanvas.frameTimes = new int[10];
        GameCanvas.paused = false;
        GameCanvas.fonts = new Sprite[2];
        GameCanvas.random = new Random();
        GameCanvas.buffer = new byte[250];
        // -1 already satisfies a type 5 condition, which holds whenever ammoCount is 0 or less.
        GameCanvas.ammoCount = -1;
        GameCanvas.comboFlag = 0;
        GameCanvas.cursorPos = -1;
    }
}
