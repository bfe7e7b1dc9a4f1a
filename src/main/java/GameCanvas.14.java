import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance shares one game state.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static final int MAX_SLOT = 250;

    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static int frameDelta = 0;
    private static boolean active = true;
    private static int[] frameTimes = new int[10];

    static int currentIndex;

    private static int[] frameOffsets2;
    private static byte[] commandBuffer;
    private static int writePos;
    private static byte[][][] resourceChunks;
    private static int[] auxValues;
    private static Sprite[] fonts = new Sprite[2];
    private static int heldKeys;
    private static int lastPaintState;
    private static int combo;
    private static Graphics screenGraphics;

    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] keyMap;

    private static int scrollX;
    private static int scrollY;
    private static int clipW;
    private static int clipH;
    private static int innerX;
    private static int innerY;
    private static int innerWidth;
    private static int innerHeight;
    private static int animZ;
    private static int eventCount;
    private static int modeValue;
    private static int gaugeValue;
    private static int timerValue;
    private static boolean pendingFlag;

    public static int currentMode;
    private static int stepValue;
    private static int hintCount;

    public static int[] bounds;
    private static int dirtyFlags;

    private static Sprite[] enemyList2;
    private static short[][] itemTable2;
    private static String statusText;
    private static int selectedRecord;

    private static short[] attrTable;
    private static short[][] cellTable;
    private static short[] levelTable;
    private static short[][] doorTable;
    public static short[][] itemTable;
    private static short displayFlags;
    private static short[] cellState;
    public static byte[] dataBuffer;

    private static byte lastKey2 = -1;

    /**
     * activeSlots and lastX2 are parallel arrays of MAX_SLOT entries.
     */
    private static Sprite[] activeSlots = new Sprite[MAX_SLOT];
    private static short[] lastX2 = new short[MAX_SLOT];

    private static int[][] blockTable;

    private static int[] anchorX = new int[5];
    private static int[] anchorY = new int[5];
    private static int[] menuWidth = new int[5];
    private static int[] heightTable = new int[5];
    private static int activeActor = 0;

    private static short entryCount;

    public static Actor[] actors;
    private static Actor[] leftSprites;
    private static Actor[] centerSprites;
    private static Actor[] rightSprites;
    private static Actor[] recordsD;
    private static Sprite[] aSlots;

    public static int[] keyStates = new int[3];
    private static boolean[] animTriggers = new boolean[15];

    private static short[][] menuItemTexts;
    private static short[][] menuStates;

    private static boolean drawDimmed;

    private static Sprite background;
    private static int lastEvent;

    private static boolean busy2;

    private static int matchCount;
    private static int[] indexList;
    private static int activeIndex;
    private static int listType;
    private static int filterType;

    private static int[] selectedIndices;

    private static boolean isDone;

    private static byte phase;
    /*
     * 0: start showing
     * 1: showing
     * 2: shown
     * 3: hiding
     * 4: hidden
     */

    private static int progress;
    private static int forcedSlot = -1;

    private static long timeStamp = 0L;
    private static Sprite currentDialog = null;
    private static byte fillValue = 0;

    private static short[] commandQueue;
    private static int[] commandArgs;
    private static short barValue;
    private static int loadState;

    private static String[][] textTable;

    private static boolean hasOptions;
    private static short[][] gridCells;
    private static boolean isEnabled = true;

    private static int[][] itemStats;
    private static int[] chainIds;
    private static short[][] flagTable;
    private static int[] maxIndices;
    private static int[] currentIndices;
    private static byte menuIndex;
    private static int menuOffsetX;

    /*
     * menuStates[menu][0]: selected item
     * menuStates[menu][1]: bit mask of visible items
     * menuStates[menu][2]: visible item count
     *
     * style 0: plain text, 1: item panels, 2: check boxes with expandable text
     */
    private static void drawMenu(int menu, int x, int y, int anchorFlags, int anchor, int style, int spacing)
    {
        // Computed before the negative-menu check, so fonts[0] must exist even when nothing is
        // drawn. The low byte of metrics[0] is taken unsigned.
        int lineHeight = fonts[0].getLineHeight() + (fonts[0].metrics[0] & 0xff);
        if (menu < 0)
        {
            return;
        }
        int itemY = y;
        // Bit 0x20 lifts the block by its full height and bit 2 by half of it. Four items at
        // spacing 16 move up 64 or 32. The shift binds after the product.
        if ((anchorFlags & 0x20) != 0)
        {
            itemY -= menuStates[menu][2] * spacing;
        }
        else if ((anchorFlags & 2) != 0)
        {
            itemY -= menuStates[menu][2] * spacing >> 1;
        }
        int totalHeight = 0;
        if (style == 2)
        {
            for (int item = 0; item < menuItemTexts[menu].length; item++)
            {
                // The mask is a short, so only items 0 to 15 have a bit of their own.
                if ((menuStates[menu][1] & 1 << item) != 0)
                {
                    byte[] text = getText(menuItemTexts[menu][item]);
                    byte lines = 1;
                    if (item == menuStates[menu][0])
                    {
                        lines = (byte) fonts[0].countLines(text, 140);
                    }
                    // Only the selected item adds its extra wrapped lines; the others count as one
                    // line, matching how they are drawn below.
                    totalHeight += lineHeight * (lines - 1) + spacing;
                }
            }
            // spread the remaining height over the visible items
            if (menuStates[menu][2] > 0)
            {
                // Uses integer division. Three visible items at spacing 12, with the selected one
                // wrapping to three 10-pixel lines, give totalHeight 56 and spacing 12 + 15/3 =
                // 17. Once totalHeight passes 71 the spacing shrinks.
                spacing += (71 - totalHeight) / menuStates[menu][2];
            }
        }
        for (int item = 0; item < menuItemTexts[menu].length; item++)
        {
            if ((menuStates[menu][1] & 1 << item) != 0)
            {
                switch (style)
                {
                    case 0:
                        {
                            byte[] text = getText(menuItemTexts[menu][item]);
                            setFontStyle(fonts[0], 0);
                            fonts[0].drawText(screenGraphics, text, x, itemY, anchor);
                            break;
                        }
                    case 1:
                        // Selected and unselected panels differ only in their last two arguments.
                        if (item != menuStates[menu][0])
                        {
                            drawPanel(2 + menuOffsetX, itemY, 171, 16, 220, -1, 0, 0, -2236963, 1);
                            break;
                        }
                        drawPanel(2 + menuOffsetX, itemY, 171, 16, 220, -1, 0, 0, -38400, 3);
                        break;
                    case 2:
                        {
                            byte[] text = getText(menuItemTexts[menu][item]);
                            byte lines = (byte) fonts[0].countLines(text, 140);
                            if (item == menuStates[menu][0])
                            {
                                setFontStyle(fonts[0], 0);
                            }
                            else
                            {
                                setFontStyle(fonts[0], 16);
                            }
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawRect(6, itemY, 7, 7);
                            // blinking check mark on the selected item
                            if (item == menuStates[menu][0] && System.currentTimeMillis() % 500L < 350L)
                            {
                                // The mark shows for 350 ms of every 500 ms.
                                screenGraphics.setColor(15168808);
                                screenGraphics.fillRect(8, itemY + 2, 4, 4);
                            }
                            if (item == menuStates[menu][0])
                            {
                                // drawDimmed is set only around this call and cleared right after,
                                // so later text draws undimmed.
                                drawDimmed = false;
                                drawWrappedText(fonts[0], screenGraphics, text, x, itemY, anchor, 0, lines, lines);
                            }
                            else
                            {
                                drawDimmed = true;
                                drawWrappedText(fonts[0], screenGraphics, text, x, itemY, anchor, 0, 1, 1);
                            }
                            drawDimmed = false;
                            // Unselected items are drawn collapsed to one line, marked "+" when
                            // they hold more. lines is reset so the advance below adds nothing. A
                            // selected multi-line item gets "-".
                            if (item != menuStates[menu][0])
                            {
                                if (lines > 1)
                                {
                                    fonts[0].drawText(screenGraphics, "+".getBytes(), 167, itemY, anchor);
                                }
                                lines = 1;
                            }
                            else if (lines > 1)
                            {
                                fonts[0].drawText(screenGraphics, "-".getBytes(), 167, itemY, anchor);
                            }
                            itemY += lineHeight * (lines - 1);
                            break;
                        }
                    default:
                        break;
                }
                itemY += spacing;
            }
        }
    }

    private static void setInnerRect(int x, int y, int width, int height)
    {
        innerX = x;
        innerY = y;
        innerWidth = width;
        innerHeight = height;
    }

    private static void setViewport(int unusedX, int y, int unusedWidth, int height)
    {
        // x and width are ignored: the viewport always spans the full 176-pixel width from x 0.
        scrollX = 0;
        scrollY = y;
        clipW = 176;
        clipH = height;
        setInnerRect(0, y, 176, height);
    }

    private static boolean fireCellEvents(boolean unused1, boolean unused2)
    {
        for (int slot = 0; slot < 65; slot++)
        {
            // Slots 0 to 64 map to attrTable entries 4 to 68, three shorts each, and both bits of
            // 0x208 must be set. At most one event is fired per call.
            if ((attrTable[(slot + 3 + 1) * 3] & 0x208) == 520)
            {
                // The row index is the high byte of the entry's second short.
                int row = attrTable[(slot + 3 + 1) * 3 + 1] >> 8;
                short event;
                if ((event = cellTable[row][8]) != -1 && !isEventFired(event))
                {
                    fireEvent((int) event);
                    runPendingEvents();
                    return true;
                }
            }
            else if ((attrTable[(slot + 3 + 1) * 3] & 0x210) == 528)
            {
                // Same as above, with bits 0x210 and column 11 in place of column 8.
                int row = attrTable[(slot + 3 + 1) * 3 + 1] >> 8;
                short event;
                if ((event = cellTable[row][11]) != -1 && !isEventFired(event))
                {
                    fireEvent((int) event);
                    runPendingEvents();
                    return true;
                }
            }
        }
        return false;
    }

    private static void triggerByType(int type)
    {
        // Only the first record of the given type is used, and nothing happens while busy2 is set.
        if (recordsD != null && !busy2)
        {
            for (int i = 0; i < recordsD.length; i++)
            {
                if (recordsD[i].getAttr(0x07) == type)
                {
                    int findIndex = findItemRow(itemTable, recordsD[i].getAttr(0x01));
                    // Column 5 of the found row indexes another row, whose column 0 is the item
                    // passed on.
                    useItem(itemTable[itemTable[findIndex][0x05]][0x00]);
                    break;
                }
            }
        }
    }

    private static void notifyAndFlush(boolean flush, int value)
    {
        if (lastEvent > -1 && value != -1)
        {
            // The swap is skipped when lastEvent or value is -1, and the cell index is offset by
            // 4.
            swapCellData(lastEvent + 4, value);
        }

        if (flush) showPrompt(0x110);
    }

    private static int countGroupEntries(int mode, int group)
    {
        int count = 0;
        for (int slot = 0; slot < 65; slot++)
        {
            int base = (slot + 3 + 1) * 3;
            boolean matches;
            if (mode == 1)
            {
                // Mode 1 counts entries of the group with bits 1 and 2 clear and 0x400 set. Mode 2
                // also counts group entries with both bits of 0x402 set, and takes the mode 1 case
                // only when group is 1. Any other mode counts 0.
                matches = cellTable[attrTable[base + 1] >> 8][32] == group && (0xff & attrTable[base] & 2) != 2
                    && (0xff & attrTable[base] & 1) != 1 && (0xf00 & attrTable[base] & 0x400) == 1024;
            }
            else if (mode == 2)
            {
                matches = cellTable[attrTable[base + 1] >> 8][32] == group && (attrTable[base] & 0x402) == 1026
                    || cellTable[attrTable[base + 1] >> 8][32] == group && (0xff & attrTable[base] & 2) != 2
                    && (0xff & attrTable[base] & 1) != 1 && (0xf00 & attrTable[base] & 0x400) == 1024
                    && cellTable[attrTable[base + 1] >> 8][32] == 1;
            }
            else
            {
                matches = false;
            }
            if (matches)
            {
                count++;
            }
        }
        return count;
    }

    private static boolean isCellEnabled(int row, int column, int unused)
    {
        // Column c's triple starts at c*3. Only a low byte of exactly 1 counts as enabled.
        if ((cellTable[row][column * 3] & 0xff) == 1)
        {
            return true;
        }
        return false;
    }

    private static void openList(int cursor, int slotIndex)
    {
        activeIndex = -1;
        resetPaths(4);
        resetSlot(4);
        menuIndex = 4;
        configureChain(chainIds[slotIndex], getListRows(listType), 2, 65535);
        // With no matches nothing is built and activeIndex stays -1.
        if (matchCount > 0)
        {
            activeIndex = clamp(cursor, 0, matchCount - 1);
            setChainState(chainIds[slotIndex], 3);
            if (matchCount > 1)
            {
                // The line sits at the vertical centre less 11 pixels; bounds[3] of 31 puts it 10
                // below the top.
                drawSeparator(bounds[0] + 3, bounds[1] + (bounds[3] - 11 >> 1), bounds[0] + bounds[2] - 3, bounds[1] + (bounds[3] - 11 >> 1), 3);
            }
            int entry = indexList[activeIndex];
            int row = attrTable[entry * 3 + 1] >> 8;
            int chain = chainIds[slotIndex];
            if (listType == 0)
            {
                setMenuItemValue(1, chain, 4, cellTable[row][2]);
            }
            else if (listType == 2)
            {
                selectedRecord = indexList[activeIndex];
                setMenuItemValue(1, chain, 4, cellTable[row][2]);
                setMenuItemValue(1, chain, 5, activeIndex + 1);
                setMenuItemValue(1, chain, 7, matchCount);
            }
            configureChain(chainIds[slotIndex], getListRows(listType), 2, 65535);
            // Columns run from 12 to the last whole triple, so a 45-short row gives columns 12 to
            // 14.
            int lastColumn = cellTable[row].length / 3 - 1;
            for (int column = 12; column <= lastColumn; column++)
            {
                if (isCellEnabled(row, column, 1))
                {
                    addMenuIcon(cellTable[row][column * 3 + 2], 72, 4, 4);
                }
            }
            // A negative stored cursor falls back to the first item.
            selectMenuItem(currentIndices[menuIndex] < 0 ? 0 : currentIndices[menuIndex], false);
            if (filterType == 0)
            {
                resetHint(-1);
                setMenuItemValue(1, 10, 6, 3602);
            }
            else if (filterType == 2)
            {
                resetHint(-1);
                setMenuItemValue(1, 10, 6, 3604);
            }
            else if (filterType == 1)
            {
                countGroupEntries(filterType, cellTable[attrTable[indexList[activeIndex] * 3 + 1] >> 8][32]);
                resetHint(-1);
                setMenuItemValue(1, 10, 6, 3601);
            }
            else if (filterType == 3)
            {
                resetHint(-1);
                setMenuItemValue(1, 10, 6, 3603);
            }
            activateChain(chainIds[slotIndex], 1);
            dirtyFlags |= 1;
        }
    }

    /**
     * Type 0 lists use 7 rows, every other type 10.
     */
    private static int getListRows(int type)
    {
        if (type == 0)
        {
            return 7;
        }
        return 10;
    }

    private static int[] collectIndices(int mask, int group, int from, int to, boolean storeCount)
    {
        int count = 0;
        // Sized to every entry, not to the match count. Only the first count slots are meaningful
        // and the rest stay 0. If from or to lies past the entry count, nothing is collected.
        int[] indices = new int[attrTable.length / 3];
        if (indices.length >= to && indices.length >= from)
        {
            for (int i = from; i < to; i++)
            {
                int base = i * 3;
                if (mask == 0)
                {
                    if ((0xff & attrTable[base] & 4) == 4 || (0xff & attrTable[base] & 8) == 8)
                    {
                        // The byte cast keeps indices correct only up to 127; the ranges used here
                        // end at 70.
                        indices[count++] = (byte) i;
                    }
                }
                else if ((attrTable[base] & mask) == mask)
                {
                    if (group == -1)
                    {
                        indices[count++] = (byte) i;
                    }
                    else if (group == cellTable[attrTable[base + 1] >> 8][14])
                    {
                        indices[count++] = (byte) i;
                    }
                }
            }
        }
        if (storeCount)
        {
            matchCount = count;
        }
        return indices;
    }

    private static int countIndices(int mask, int group, int from, int to)
    {
        // Must apply exactly the same tests as collectIndices, since callers use this count to
        // decide whether element 0 of a collected array exists.
        int count = 0;
        if (attrTable.length / 3 >= to && attrTable.length / 3 >= from)
        {
            for (int i = from; i < to; i++)
            {
                int base = i * 3;
                if (mask == 0)
                {
                    if ((0xff & attrTable[base] & 4) == 4 || (0xff & attrTable[base] & 8) == 8)
                    {
                        count++;
                    }
                }
                else if ((attrTable[base] & mask) == mask)
                {
                    if (group == -1)
                    {
                        count++;
                    }
                    else if (group == cellTable[attrTable[base + 1] >> 8][14])
                    {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static int countByType(int typeId, int trigger, int triggerMask)
    {
        // Type 0 covers entry 2, type 1 entry 70, and type 2 entries 4 to 68.
        if (typeId == 0) return countIndices(trigger, triggerMask, 2, 3);
        else if (typeId == 1) return countIndices(trigger, triggerMask, 70, 71);
        else if (typeId == 2) return countIndices(trigger, triggerMask, 4, 69);
        return 0;
    }

    private static void handleInput(int slotIndex, int trigger)
    {
        if (trigger == 0x02)
        {
            if (phase == 0)
            {
                setMenuBounds(chainIds[slotIndex], 0, getMenuWidth(chainIds[slotIndex]));
                phase = 1;
                progress = 0;
                dirtyFlags |= 1;
            }
            else if (phase == 1)
            {
                progress += frameDelta;
                int fullwidth = getMenuWidth(chainIds[slotIndex]);
                if (progress > 100)
                {
                    progress = 100;
                    phase = 2;
                }
                
                // Width shrinks linearly with progress. With a full width of 120, progress 25
                // gives 90 and progress 100 gives 0.
                int width = fullwidth - (fullwidth * progress / 100);
                setMenuBounds(chainIds[slotIndex], itemStats[chainIds[slotIndex]][0], width);
                
                
                dirtyFlags |= 1;
            }

            // This is a new if, not an else-if, so the tick that finishes the opening animation
            // already handles keys.
            if (phase == 2)
            {
                if (isKeyDown(0x2040) && !isDone)
                {
                    int keep = currentIndices[menuIndex];
                    int loop = 0;
                    int cur = 0;
                    // Steps forward past items flagged 0x10. If that runs off the end, or
                    // selectNext stops moving, the original selection is restored, so the cursor
                    // only rests on an item not flagged 0x10.
                    do
                    {
                        cur = currentIndices[menuIndex];
                        selectNext(1);
                    }
                    while (currentIndices[menuIndex] < maxIndices[menuIndex] && cur != currentIndices[menuIndex] && flagTable[menuIndex][currentIndices[menuIndex]] == 0x10);
                    if (currentIndices[menuIndex] >= maxIndices[menuIndex] || cur == currentIndices[menuIndex]) currentIndices[menuIndex] = keep;
                    else
                    {
                        dirtyFlags |= 1;
                    }
                }
                else if (isKeyDown(0x810) && !isDone)
                {
                    int keep = currentIndices[menuIndex];
                    int loop = 0;
                    int cur = 0;
                    // The same walk run backwards, bounded at index 0.
                    do
                    {
                        cur = currentIndices[menuIndex];
                        selectPrev(1);
                    }
                    while (currentIndices[menuIndex] >= 0 && cur != currentIndices[menuIndex] && flagTable[menuIndex][currentIndices[menuIndex]] == 0x10);
                    if (currentIndices[menuIndex] < 0 || cur == currentIndices[menuIndex]) currentIndices[menuIndex] = keep;
                    else
                    {
                        dirtyFlags |= 1;
                    }
                }
                else if (isKeyDown(0x60020) && !isDone)
                {
                    int find = findMatchIndex(0x10);
                    if (find != -1)
                    {
                        // Puts row 0x10 in the high half and find*4 in the low half, so each entry
                        // spans four shorts. For example, find 1 reads gridCells[16][6] and
                        // gridCells[16][7].
                        int index = ((find << 2) & 0x0000ffff) | (0x00100000);
                        beginItem(gridCells[index >> 16][(index & 0x0000ffff) + 2], gridCells[index >> 16][(index & 0x0000ffff) + 3]);
                    }
                }
                else if (isKeyDown(0x14000))
                {
                    // Closing is not gated by isDone, so it stays possible when every entry is
                    // skipped.
                    phase = 3;
                }
            }
            else if (phase == 3)
            {
                // Runs the phase 1 animation in reverse until progress reaches 0, then hands over
                // to phase 4.
                progress -= frameDelta;

                int fullwidth = getMenuWidth(chainIds[slotIndex]);
                if (progress < 0)
                {
                    progress = 0;
                    phase = 4;
                }
                
                int width = fullwidth - (fullwidth * progress / 100);
                setMenuBounds(chainIds[slotIndex], itemStats[chainIds[slotIndex]][0], width);
                
                
                dirtyFlags |= 1;
            }
            else if (phase == 4)
            {
                popState();
            }

            // Scripts are held back while 0x1000 is set together with 0x200 or with 0x400.
            if ((getCurrentFlags() & (0x1000 | 0x0200)) == (0x1000 | 0x0200)
                || (getCurrentFlags() & (0x1000 | 0x0400)) == (0x1000 | 0x0400))
            {
            }
            else
            {
                runScripts(frameDelta);
            }
        }
        else if (trigger == 0x03)
        {
            if ((dirtyFlags & 1) == 1)
            {
                initState(slotIndex);
                updateChain(slotIndex, 1);

                menuIndex = 2;
                showPrompt(20);
                redrawClipped(chainIds[slotIndex], 0, 0);
            }
        }
        else if (trigger == 0x0)
        {
            // Skips 13 bytes after the frame offset: three 4-byte values and one byte. An offset
            // of 100 leaves writePos at 113.
            writePos = frameOffsets2[currentIndex];
            writePos += 4;
            writePos += 4;

            writePos += 4;
            writePos += 1;


            isDone = false;

            if (shouldRedraw()) setTarget(6, 0);
            assignSlot(2);

            phase = 0;

            if (hasOptions) isEnabled = false;
        }
        else if (trigger == 0x01)
        {
            if (isRedrawPending()) showPrompt(13);
            resetPaths(2);
            resetSlot(2);
            forcedSlot = -1;

            selectedIndices = null;
            if (hasOptions) isEnabled = true;
        }
        else if (trigger == 0x05)
        {
            int typeref = 0;

            // Grid row 0x10, columns 0 to 2, hold one entry per type. 0x04 marks an entry
            // selectable, and 0x10 makes the key walk skip it.
            if ((typeref = countByType(0, 0, -1)) > 0)
            {
                selectedIndices = collectIndices(0, -1, 2, 3, false);

                // countByType(0, 0, -1) above applies the same test as this collect call, so
                // element 0 is filled whenever this branch runs.
                int index = selectedIndices[0] * 3;
                int targetRow = attrTable[index + 1] >> 0x08;
                int sum = 0;
                // Type 0 is selectable only if its row has at least one enabled column from 12
                // upward.
                for (int i = cellTable[targetRow].length / 3 - 1; i >= 0x0c; i--)
                {
                    if (isCellEnabled(targetRow, i, 1)) sum++;
                }

                if (sum > 0)
                {
                    setGridCell(0x10, 0, 0x04);
                }
                else
                {
                    setGridCell(0x10, 0, 0x10);
                }
            }
            else
            {
                setGridCell(0x10, 0, 0x10);
            }

            if ((typeref = countByType(1, 0, -1)) > 0)
            {
                setGridCell(0x10, 1, 0x04);
            }
            else
            {
                setGridCell(0x10, 1, 0x10);
            }
            if ((typeref = countByType(2, 0, -1)) > 0)
            {
                setGridCell(0x10, 2, 0x04);
            }
            else
            {
                setGridCell(0x10, 2, 0x10);
            }
            // When all three are skipped, the navigation and confirm keys are ignored.
            isDone = getGridCell(0x10, 0) == 0x10
                && getGridCell(0x10, 1) == 0x10
                && getGridCell(0x10, 2) == 0x10;

            menuIndex = 2;
            buildPath(0x10, 0xa05, 2);
            if (!isDone)
            {
                if (getGridCell(0x10, 0) == 0x04)
                    currentIndices[menuIndex] = 0;
                else if (getGridCell(0x10, 1) == 0x04)
                    currentIndices[menuIndex] = 1;
                else if (getGridCell(0x10, 2) == 0x04)
                    currentIndices[menuIndex] = 2;
            }

            // A forced slot overrides the first selectable choice, even when that slot is flagged
            // 0x10.
            if (forcedSlot > -1) currentIndices[menuIndex] = forcedSlot;
            setMenuItemValue(1, 10, 6, 4360);
            if (currentMode == 1)
            {
                setSelectedSlot(-1, 0);
            }
            // The frame is pushed here and popped on trigger 0x04 under the same mask test. Both
            // tests must stay identical or pushes and pops stop pairing.
            if ((getCurrentStateMask() & 0x100400) != 0x100400)
            {
                // Coordinates go out in 8.8 fixed point. The shift binds after the sums, so x =
                // (anchorX - menuWidth/2 + clipW/2) << 8. clipH - (clipH >> 1) rounds the half up,
                // e.g. clipH 205 gives 103.
                pushFrame(anchorX[activeActor] - (menuWidth[activeActor] >> 1) + (clipW >> 1) << 8,
                    anchorY[activeActor] - (heightTable[activeActor] >> 1) + (clipH - (clipH >> 1)) << 8,
                    getCurrentFlags(), 0, animZ, 24, 220, 0);
            }
        }
        else if (trigger == 0x04)
        {
            if ((getCurrentStateMask() & 0x100400) != 0x100400)
            {
                popFrame(false, true);
            }
        }
    }

    private static void initDialog(int messageRow, int mode, int d)
    {
        currentDialog = createSprite(messageRow, 0, true, 0);
        placeSprite(currentDialog, 0, 0);
        // 0x58 and 0x6e are 88 and 110, and the dialog is centred on that point. Bounds of 120 by
        // 60 give a top-left of (28, 80).
        allocSlot(currentDialog, 0, 0x58 - (bounds[2] >> 1), 0x6e - (bounds[3] >> 1), 0, 0x05, 0x03, false, false, -1, -1, 0x0102, 0, 0x02);

        // Resets barValue so the next queued entries start at index 0.
        timeStamp = 0;
        barValue = 0;
        fillValue = (byte) d;
    }

    private static void addEntry(int opcode, int param2)
    {
        // The opcode passes through a byte, so values above 127 would turn negative; every opcode
        // queued here is at most 54. barValue is not checked, so both arrays must hold every entry
        // queued since initDialog reset it.
        commandQueue[barValue] = (byte) opcode;
        commandArgs[barValue] = param2;
        barValue++;
    }

    private static void addDefaultEntries()
    {
        addEntry(23, -1);
        addEntry(53, -1);
        addEntry(42, -1);
        addEntry(43, -1);
        addEntry(40, -1);
        addEntry(52, -1);
    }

    private static void loadEntries()
    {
        // Queues 23 entries plus one per value read from resource 102, appending after whatever is
        // already queued.
        addEntry(22, -1);
        addEntry(9, -1);

        addEntry(45, 1);
        addEntry(45, 2);
        addEntry(45, 4);

        addEntry(2, 7);
        addEntry(5, -1);
        addEntry(0, -1);
        addEntry(10, -1);
        addDefaultEntries();
        addEntry(14, -1);
        addEntry(15, -1);
        
        byte[] src = loadResource(102);
        DataInputStream bs = new DataInputStream(new ByteArrayInputStream(src));

        short[] arr = readShortArray(bs, 1);
        
        // packs the entry index into the high half and its value into the low half
        for (int i = 0; i < arr.length; i++)
        {
            // Index 2 with value -1 packs as 0x2FFFF. The mask stops a negative short from
            // overwriting the high half.
            addEntry(7, ((i << 16) | (arr[i] & 0xffff)));
        }

        addEntry(50, 7);
        addEntry(6, -1);
        addEntry(1, -1);
        addEntry(51, -1);
        addEntry(8, -1);
        addEntry(49, -1);

        loadState = 0;
    }

    private static void buildEntries(int index)
    {
        // Level records are 12 shorts wide, so index 2 starts at offset 24.
        int offset = index * 12;
        short size = levelTable[offset + 0x03];
        short flag = levelTable[offset + 0x05];
        short flag2 = levelTable[offset + 0x04];
        entryCount = levelTable[offset + 0x0a];

        if (hintCount > -1)
        {
            // Queues 28 entries plus entryCount, and one more when hintCount is not negative.
            addEntry(44, -1);
        }

        addEntry(4, -1);
        addEntry(53, -1);
        addEntry(2, 17);
        addEntry(38, 0);
        addEntry(24, flag);
        // The same size goes to every opcode from 25 to 37.
        addEntry(25, size);
        addEntry(26, size);
        addEntry(27, size);
        addEntry(28, size);
        addEntry(29, size);
        addEntry(30, size);
        addEntry(31, size);
        addEntry(32, size);
        addEntry(33, size);
        addEntry(34, size);
        addEntry(35, size);
        addEntry(36, size);
        addEntry(37, size);
        
        for (int i = 0; i < entryCount; i++)
        {
            addEntry(20, i);
        }
        addEntry(21, -1);

        addEntry(41, flag2);
        addEntry(50, 17);

        // Only the high byte of column 7 is passed.
        addEntry(47, levelTable[offset + 0x07] >> 8);

        addEntry(38, 0);
        addEntry(18, -1);
        addEntry(19, -1);
        addEntry(54, -1);
        addEntry(3, -1);
        addEntry(12, -1);

        loadState = 1;
    }

    private static void releaseSlot(int slotIndex)
    {
        // An empty slot is simply cleared again.
        if (enemyList2[slotIndex] != null) enemyList2[slotIndex].dispose();
        enemyList2[slotIndex] = null;
    }

}
