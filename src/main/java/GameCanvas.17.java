import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable {

    public static Image bgImage;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static byte displayMode = 0;
    private static int layoutMode;
    private static Sprite[] fonts = new Sprite[2];
    private static Random random = new Random();
    private static Graphics screenGraphics;
    private static short[] mapData;
    private static short[] cellState;
    private static int scrollX;
    private static int scrollY;
    private static int clipW;
    private static int clipH;
    private static int clipY;
    private static int font;
    public static int cursorSlot;
    private static int cursorSlotOld;
    public static int[] bounds;
    private static int dirtyTimer;
    private static int work;
    private static Sprite[] fontSprites;
    private static short[] frameTable;
    private static int dirtyFlags;
    private static int logoOffset;
    private static int addr;
    private static String titleText;
    private static boolean canScroll = true;
    public static short[] slotY = new short[250];
    private static short[] slotX = new short[250];
    private static byte[] itemFlags = new byte[250];
    private static int[][] rectTable;
    public static int[] keyStates = new int[3];
    private static int clockStart;
    private static int menuStep;
    private static int bonusCount = 0;
    private static int elapsedMs;
    private static int menuDuration = 1250;
    private static byte gameState;
    private static boolean busy2;
    private static int itemTotal;
    private static int[] statTotals = new int[5];
    private static int pageTick;
    private static Sprite menuPanel;
    private static boolean initialized;
    private static int[] animSlotData;
    private static int[] animSrcData;
    private static int fadeColor;
    private static int fadeTimer;
    private static int fadeDuration;
    private static boolean fadeIn2;
    private static int fadeMode;
    // cell flags: 0xFF tile type, 0xF00 direction group, 0xF000 layer
    private static int[] cellFlags2;
    private static int selectedCell;
    private static int startCell;
    private static int goalCell;
    private static int levelNumber;
    private static int markedCell;
    private static int cursorCell;
    private static int moveTicks;
    private static int moveDelay;
    private static Sprite tileSprites;

    private static void onPhaseChange(int phase) {
        switch (phase) {
        case 0:
            pageTick = 0;
            // clockStart keeps only the low 32 bits of the clock. Casting the difference back to
            // int recovers the true gap as long as it is under about 24 days.
            statTotals[0] += (int) (System.currentTimeMillis() - clockStart) / 1000;
            clockStart = (int) System.currentTimeMillis();

            menuPanel = createSprite(119, 0, true, 0);
            break;
        case 1:
            cellState[0] = release(cellState[0]);
            break;
        case 2:
            if (pageTick == 75) {
                cellState[0] = release(cellState[0]);
                cellState[0] = allocSlot(fontSprites[2], 0, 84/*x*/,
                    203 /*y*/, 9, 6, 2, false, false, -1, -1, 0, 0, 2);
            }

            pageTick++;

            if (isKeyDown(0x40020)) {
                // first press skips the delay, the next one leaves
                if (pageTick < 75) {
                    pageTick = 75;
                    break;
                }

                setPhase(13);
                popState();
            }
            break;

        case 3:  // stats screen
            menuPanel.updateLayer(0, 0, 0, 0);
            menuPanel.updateLayer(1, 0, 0, 0);

            fonts[0].drawText(screenGraphics/*target*/,
                       getBlock(9760), 88/*drawX*/, 6/*drawY*/, 16 | 1/*anchor*/);

            fonts[0].drawText(screenGraphics/*target*/,
                       (statTotals[4] * 100 / 7 + "% " +
                               new String(getBlock(9761)) + " " +
                               statTotals[4] + "/" + 7).getBytes(),
                       88/*drawX*/, 16/*drawY*/, 16 | 1/*anchor*/);
            for (int k = 0; k < 3; k++) {
                fonts[0].drawText(screenGraphics/*target*/,
                           getBlock(9757 + k), 51/*drawX*/, 42 + k * 42/*drawY*/, 16 | 4/*anchor*/);
                // One icon per 20 points, revealed one every 15 ticks. A value of 65 shows 3
                // icons.
                for (int i = 0; i < statTotals[k + 1] / 20; i++) {
                    if (i <= pageTick / 15) {
                        fontSprites[3].drawFrame(screenGraphics/*target*/,
                                         18/*frame*/, 16 + i * 31/*baseX*/, 42 + k * 42 + 11/*baseY*/, 0);
                    }
                }
            }

            setFrame(fonts[0], 0);
            fonts[0].drawText(screenGraphics/*target*/,
                       getBlock(9756), 88/*drawX*/, 171/*drawY*/, 16 | 1/*anchor*/);

            // elapsed time as mm:ss
            int min = statTotals[0] / 60;
            int sec = statTotals[0] % 60;
            // Zero-padded to two digits; 125 seconds shows "02:05". Minutes above 99 keep only
            // their last two digits.
            String str = new StringBuffer().append("00").append(min).toString();
            str = str.substring(str.length() - 2);

            String str2 = new StringBuffer().append("00").append(sec).toString();
            str2 = str2.substring(str2.length() - 2);
            fonts[0].drawText(screenGraphics/*target*/,
                       (str + ":" + str2).getBytes(), 88/*drawX*/, 181/*drawY*/, 16 | 1/*anchor*/);
            break;
        default:
            break;
        }
    }

    private static void initAnimSlots() {
        initialized = true;
        // Two slots of 7 ints and two sources of 8 ints; -1 marks an unused entry.
        animSlotData = new int[14];
        animSrcData = new int[16];

        for (int i = 0; i < animSlotData.length; i++) {
            animSlotData[i] = -1;
        }
        for (int i = 0; i < animSrcData.length; i++) {
            animSrcData[i] = -1;
        }
    }

    private static void copyAnimFrame(int slotIdx, int srcIdx, int halt) {
        int off = slotIdx * 7;
        // Sources use a stride of 8 and slots a stride of 7. Only fields 0..4 are copied; field 5
        // is reset to 0.
        int srcOff = (srcIdx << 3);
        animSlotData[off] = animSrcData[srcOff];
        animSlotData[off + 1] = animSrcData[srcOff + 1];
        animSlotData[off + 2] = animSrcData[srcOff + 2];
        animSlotData[off + 3] = animSrcData[srcOff + 3];
        animSlotData[off + 4] = animSrcData[srcOff + 4];
        animSlotData[off + 5] = 0;

        animSlotData[off + 6] = 1;
    }

    private static void resetSlot(int slotIdx, int frame, int enableMask,
                                  int startX, int startY, int delta, int mode) {
        int off = slotIdx * 7;
        animSlotData[off] = 0;
        animSlotData[off + 1] = startX;
        animSlotData[off + 2] = 0;
        animSlotData[off + 3] = 176;
        animSlotData[off + 4] = 0;
        animSlotData[off + 5] = 0;
        animSlotData[off + 6] = 1;
    }


    private static void setSourceSlot(int idx, int mode1, int mode2, int frame,
                                 int startX, int startY, int endY, int duration) {
        int off = (idx << 3);
        animSrcData[off] = 0;
        animSrcData[off + 1] = startX;
        animSrcData[off + 2] = 0;
        animSrcData[off + 3] = 176;
        animSrcData[off + 4] = endY;

        animSrcData[off + 6] = mode1;
        animSrcData[off + 7] = mode2;
        animSrcData[off + 5] = 1;
    }

    // fixed-point interpolation between startVal and endVal by elapsed/duration
    private static int easeValue(int elapsed, int endVal, int startVal,
                                 int duration, int easing) {
        int t;
        // t is elapsed as a share of duration on a 0..256 scale: 500 of 1000 gives 128, and
        // anything past the end clamps to 256. duration must be nonzero. elapsed is shifted as an
        // int before widening, so it has to stay below 2^23.
        if ((t = (int)(((long)(elapsed << 8) << 16) / (duration << 8) >> 8)) > 256) {
            t = 256;
        }
        // Easing 0 runs the curve backwards, from endVal towards startVal.
        if (easing == 0) {
            t = 256 - t;
        }
        // Adds t/256 of the span to startVal; going from 0 to 100 at t=128 gives 50. endVal comes
        // before startVal in the parameter list.
        return startVal + ((int)((long)(
            (endVal - startVal) << 8) * t >> 8) >> 8);
    }

    private static boolean isFadeRunning() {
        // A mode 1 fade held at its end counts as finished, even though drawFade still draws it.
        if (fadeTimer == fadeDuration && fadeMode == 1) {
            return false;
        }
        if (fadeDuration > 0) {
            return true;
        }
        return false;
    }

    private static void resetTimer() {
        fadeTimer = 0;
        fadeDuration = -1;
        checkFlag(8);
    }

    private static void startFade(int mode, int color, int duration,
                                  boolean fadeIn) {
        // resetTimer comes first so the new fade starts from timer 0.
        resetTimer();
        fadeMode = mode;
        fadeColor = color;
        fadeDuration = duration;
        fadeIn2 = fadeIn;
    }
    private static void advanceFade(int delta) {
        if (fadeDuration <= 0) {
            return;
        }
        // The end is checked before advancing, so the final value is drawn for one frame before
        // the fade is cleared. A mode 1 fade-in is kept at its end instead, and setPhase(264) is
        // then called again on every call.
        if (fadeTimer >= fadeDuration) {
            setPhase(264);
            if (!fadeIn2 || fadeMode != 1) {
                fadeTimer = 0;
                fadeDuration = -1;
            }
        }
        if (fadeTimer < fadeDuration) {
            if ((fadeTimer += delta) > fadeDuration) {
                fadeTimer = fadeDuration;
            }
        }
    }
    private static void drawFade(Graphics g) {
        if (fadeDuration <= 0) {
            return;
        }
        int a;
        // a runs 0..255 as the fade proceeds. Fading out flips it to 256 - a.
        if ((a = (int)(((long)(fadeTimer << 8) << 16) / (fadeDuration << 8) >> 8)) >= 256) {
            a = 255;
        }
        if (!fadeIn2) {
            a = 256 - a;
        }

        if (fadeMode == 0) {
            // horizontal bands, one every 16 pixels, growing with the fade
            int bandH = (int)((long)a << 12 >> 8) >> 8;
            for (int ay = 0; ay < 13; ay++) {
                g.setColor(fadeColor);
                g.fillRect(0, ay << 4, 176, bandH + 1);
            }
        } else if (fadeMode == 1) {
            drawColorBand(a, fadeColor, scrollX, scrollY, clipW, clipH, g, true);
        }
    }

    private static void setCellFlags(int cell, int v, int mask) {
        // Bits of v outside mask are also set, so v must lie within mask. For example, (c, 8192,
        // 61440) replaces the layer nibble with 0x2000.
        cellFlags2[cell] &= ~mask;
        cellFlags2[cell] |= v;
    }

    /**
     * Entries 33..52 of cellState are the 20 per-cell slots, and 31 and 32 are the two swap-effect
     * slots.
     */
    private static void refreshCellImages() {
        for (int j = 19; j >= 0; j--) {
            cellState[j + 33] = release(cellState[j + 33]);
        }
        cellState[31] = release(cellState[31]);
        cellState[32] = release(cellState[32]);
    }

    private static void updateGame(int elapsed1) {
        boolean doReset = false;
        int nextState = -1;
        int flag2 = -1;
        int flag3 = -1;
        if (checkFlag(16)) {
            if (busy2) {
                switchState(8, true);
            } else {
                popState();
            }
            return;
        }
        switch (gameState) {
        case 0: // set up the board from the level layout
            moveDelay = 160;
            if (levelNumber >= 5) {
                levelNumber = 0;
            }

            if (levelNumber == 0) {
                // Level 0 runs at half speed: 320 ticks per step instead of 160.
                moveDelay *= 2;
            }
            moveTicks = 0;
            cursorCell = 0;
            markedCell = -1;
            selectedCell = -1;
            // Each level record is 22 shorts: the start cell, the goal column, and then the 20
            // cells. Adding 15 puts the goal in the bottom row (15..19).
            int boardPos = levelNumber * 22;
            startCell = levelLayouts[boardPos];
            goalCell = levelLayouts[boardPos + 1] + 15;

            for (int j = 19; j >= 0; j--) {
                cellFlags2[j] = levelLayouts[boardPos + 2 + j];

                int meta;
                if ((meta = cellFlags2[j] & 0xFF) == 64) {
                    // random tile type
                    meta = 1 << Math.abs(random.nextInt()) % 6;
                }
                // The layout's upper bits are dropped; every cell starts in group 0x100 and layer
                // 0x1000.
                cellFlags2[j] = meta | 0x1100;
            }

            for (int j = 19; j >= 0; j--) {
                cellState[j + 33] = release(cellState[j + 33]);
            }

            Sound.playMusic(62, -1);
            canScroll = true;
            if (levelNumber == 0 || busy2) {
                doReset = true;
                flag3 = 6718;
                flag2 = 6719;
            }

            nextState = 1;
            break;
        case 1: // play phase: cursor movement and tile swapping
            moveTicks++;

            // A delay of exactly 5 is set only once the path already reaches the goal; after that
            // the board is frozen and the flow runs fast.
            if (moveDelay != 5) {
                int inputDir = 0;
                int delta = 0;
                if (isKeyDown(0x0404) ||
                    isKeyDown(0x1100) ||
                    isKeyDown(0x0810) ||
                    isKeyDown(0x2040)) {
                    Sound.playEffect(71);
                    if (isKeyDown(0x0404)) {
                        delta = -5;
                    } else if (isKeyDown(0x1100)) {
                        delta = 5;
                    } else if (isKeyDown(0x0810)) {
                        delta = -1;
                        inputDir = 1;
                    } else if (isKeyDown(0x2040)) {
                        delta = 1;
                        inputDir = 1;
                    }
                }

                if (delta != 0) {
                    // step over blocked cells; horizontal moves stay in the row
                    int probe = cursorCell;
                    boolean inRange;
                    do {
                        inRange = (probe += delta) >= 0 && probe < cellFlags2.length;
                        if (inputDir != 0 && inRange) {
                            inRange = cursorCell / 5 == probe / 5;
                        }
                    } while (inRange && (cellFlags2[probe] & 0xFF) == 128);

                    if (inRange) {
                        cursorCell = probe;
                    }
                } else if (isKeyDown(0x40020)) {
                    if (cursorCell == markedCell) {
                        markedCell = -1;
                    } else {
                        // Only cells still in layer 0x1000 can be swapped; cells the flow has
                        // entered (0x2000) or filled (0x4000) stay in place.
                        if ((cellFlags2[cursorCell] & 0xF000) == 0x1000) {
                            if ((cellFlags2[cursorCell] & 0xFF) != 128) {
                                if (markedCell == -1) {
                                    markedCell = cursorCell;
                                    Sound.playEffect(72);
                                } else {
                                    Sound.playEffect(84);
                                    // stY and endY hold the horizontal pixel centre (column * 34 +
                                    // 19), and stX and endX the vertical one (35 + row * 34 + 20).
                                    // These are the same points drawBoard uses for cell slots.
                                    int stY = 0 + 34 * (cursorCell % 5) + 19;
                                    int stX = 35 + 34 * (cursorCell / 5) + 20;

                                    int endY = 0 + 34 * (markedCell % 5) + 19;
                                    int endX = 35 + 34 * (markedCell / 5) + 20;
                                    cellState[31] = release(cellState[31]);
                                    cellState[32] = release(cellState[32]);
                                    cellState[31] = allocSlot(tileSprites, 0, stY, stX, 3, 1, 3, false, false, -1, -1, 0, 0, 2);
                                    cellState[32] = allocSlot(tileSprites, 0, endY, endX, 3, 1, 3, false, false, -1, -1, 0, 0, 2);

                                    int sf = cellFlags2[cursorCell];
                                    cellFlags2[cursorCell] = cellFlags2[markedCell];
                                    cellFlags2[markedCell] = sf;
                                    markedCell = -1;

                                    // follow the path; if it already reaches the goal, speed up
                                    boolean reached = false;
                                    if (selectedCell < cellFlags2.length) {
                                        int probe = selectedCell;
                                        if (probe < 0) {
                                            probe = startCell;
                                        }

                                        // findLinkedCell rewrites the entry group (0xF00) of every
                                        // cell it reaches, so this lookahead changes those bits
                                        // along the path before any of them fills.
                                        while (probe != goalCell && (probe = findLinkedCell(probe)) != -1) {
                                            // iterate to goal
                                        }

                                        if (probe != -1 && (cellFlags2[probe] & 0xFF & 0xD) != 0) {
                                            reached = true;
                                        }
                                    }
                                    if (reached) {
                                        // With moveDelay 5, moveTicks 5 makes the next moveTicks %
                                        // moveDelay test pass at once. While the delay is 5,
                                        // cursor and swap input are ignored.
                                        moveDelay = 5;
                                        moveTicks = 5;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            if (selectedCell == -1) {
                if (moveTicks > 0 && moveTicks % moveDelay == 0) {
                    selectedCell = startCell;
                    moveTicks = 0;
                    int f;
                    // The start cell must open upward (1, 16 or 32); any other type fails the
                    // level at once.
                    if ((f = (cellFlags2[selectedCell] & 0xFF)) == 1 ||
                        f == 16 ||
                        f == 32) {
                        setCellFlags(selectedCell, 8192, 61440);
                        // markedCell is cleared once the flow enters it, so a later swap can never
                        // move a cell that is already on the path.
                        if (markedCell == selectedCell) {
                            markedCell = -1;
                        }
                    } else {
                        selectedCell = -1;
                        nextState = 3;
                        moveTicks = 0;
                    }
                }
            } else if (selectedCell >= 0 && selectedCell < cellFlags2.length) {
                if (moveTicks > 0 && moveTicks % moveDelay == 0) {
                    Sound.playEffect(76);
                    moveTicks = 0;
                    setCellFlags(selectedCell, 16384, 61440);
                    Sound.playEffect(76);
                    if (selectedCell == goalCell) {
                        int f;
                        // The goal must open downward (1, 4 or 8, the same 0xD set as the
                        // lookahead). The break skips the swap-slot cleanup below for this tick.
                        if ((f = (cellFlags2[selectedCell] & 0xFF)) == 1 ||
                            f == 4 ||
                            f == 8) {

                            setCellFlags(selectedCell, 16384, 61440);

                            nextState = 2;
                            doReset = true;
                            flag3 = 6720;
                            flag2 = 6721;
                            break;
                        } else {
                            nextState = 3;
                            moveTicks = 0;
                        }
                    }
                    int j = findLinkedCell(selectedCell);
                    if (j != -1) {

                        selectedCell = j;
                        setCellFlags(selectedCell, 8192, 61440);
                        if (markedCell == selectedCell) {
                            markedCell = -1;
                        }
                    } else {
                        nextState = 3;
                        moveTicks = 0;
                    }
                }
            }

            if (needsRelease(cellState[31])) {
                cellState[31] = release(cellState[31]);
            }
            if (needsRelease(cellState[32])) {
                cellState[32] = release(cellState[32]);
            }
            break;
        case 2: // level solved
            Sound.playEffect(68);
            levelNumber++;

            if (!busy2) {
                notifyAndFlush(true, 520);
                itemTotal |= 1;
                enterPhase(23);
            }
            popState();
            break;
        case 3: // level failed: restart after a short delay
            Sound.playEffect(88);

            // Waits about 41 ticks before restarting; the sound is requested on each of those
            // ticks. The level number then drops by one, but not below 0.
            if (moveTicks++ > 40) {
                if (--levelNumber < 0) {
                    levelNumber = 0;
                }
                refreshCellImages();
                copyRecord(2);
                pushState(11);
            }
            break;
        case 99: // transition
            elapsedMs += elapsed1;
            if (menuStep == 0) {
                canScroll = false;
                setFrameTimeIndex(16);
            }

            // Leaves only after more than 8 steps, menuDuration ms, and bonusCount above 8 all
            // hold.
            if (menuStep++ > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                gameState = 0;
            }
            break;
        default:
            break;
        }
        if (nextState != -1) {
            gameState = (byte) nextState;
        }
        if (doReset) {
            emitEvent(flag3, flag2, 131, -1, false);
        }
    }

    private static void drawBoard(Graphics g) {
        if (gameState == 3) {
            g.setColor(0xFF);
            g.fillRect(0, 0, 176, 220);

            drawTextId(6722, 10, 10, 156, 120, 2560, false);
            drawTextId(6723, 10, 10, 156, 220, 2624, false);
            return;
        }

        tileSprites.drawFrame(g/*target*/, 1, 0, 0, 0);

        final int startX = 0 + 34 * (startCell % 5);
        // Before the flow starts, the start marker steps through frames 5..12 over one delay. With
        // moveDelay 160 and moveTicks 80 it shows frame 9.
        int frame = selectedCell == -1 ? (5 + 8 * moveTicks / moveDelay) : 12;
        final int startY = 35;

        tileSprites.drawFrame(g/*target*/,
                      frame/*frame*/, startX, startY, 32);

        final int goalX = 0 + 34 * (goalCell % 5);
        frame = gameState == 2 ? 4 : 3;
        tileSprites.drawFrame(g/*target*/,
                      frame/*frame*/, goalX, 174/*destY*/, 16);

        for (int i = cellFlags2.length - 1; i >= 0; i--) {
            int idx = i;
            Graphics target = g;
            int x = 0 + 34 * (idx % 5);
            int y = 35 + 34 * (idx / 5);
            int marginPx = 0;
            int frame2 = -1;
            frame = 0;
            int grp = cellFlags2[idx] & 0xF00;
            int cnt = cellFlags2[idx] & 0xFF;
            int lvl = cellFlags2[idx] & 0xF000;

            // cursor / marked cell highlight
            if (idx == cursorCell) {
                frame2 = 0;
            } else if (idx == markedCell) {
                frame2 = 2;
            }
            if (frame2 != -1) {
                tileSprites.drawFrame(target/*target*/,
                              frame2/*frame*/, x/*destX*/, y/*destY*/, 0);
            }

            switch (cnt) {
            case 1:
                frame2 = 0;
                frame = 19;
                if (grp == 512) {
                    marginPx = 2;
                }
                break;
            case 2:
                frame2 = 1;
                frame = 32;
                if (grp == 512) {
                    marginPx = 1;
                }
                break;
            case 4:
            case 8:
            case 16:
            case 32:
                frame2 = 2;
                frame = (grp == 256 ? 46 : 54);
                if (cnt == 8 || cnt == 4) {
                    marginPx = 2;
                }
                if (cnt == 16 || cnt == 4) {
                    marginPx |= 1;
                }
                break;
            case 128:
                target.setColor(0xFF0000);
                target.fillRect(x + 4, y + 4, 31, 31);
                tileSprites.drawFrame(target/*target*/, 13, x, y, 0);
                // Blocked cells never get a slot, so the slot logic below is skipped for them.
                continue;
            default:
                break;
            }

            if (lvl == 16384) {
                // animated slot for this cell, recreated when its frame or flip changes
                if (cellState[idx + 33] == -1) {
                    cellState[idx + 33] = allocSlot(tileSprites, 0,
                        x + 19, y + 20, frame2, 1, 2, false, false, -1, -1, 0,
                        marginPx, 2);
                } else {
                    short slot;
                    // The slot is rebuilt only when its kind or its itemFlags entry differs from
                    // this cell's values, not on every frame.
                    if (getItemKind(cellState[idx + 33]) != frame2
                        || ((slot = cellState[idx + 33]) <= -1 ? (byte) 0 : itemFlags[slot]) != marginPx) {

                        initSlot(cellState[idx + 33], tileSprites, 0,
                                 x + 19, y + 20,
                                 frame2, 1, 2, false, false, -1, -1, 0, marginPx,
                                 2);
                    }
                }
            } else {
                int frame4 = frame;
                // Both bend groups share underlay frame 45: 46 - 1 for group 256, and 45 directly
                // for 54.
                if (frame4 == 54) {
                    frame4 = 45;
                } else {
                    frame4 = frame4 - 1;
                }
                tileSprites.drawFrame(target/*target*/,
                              frame4/*frame*/, x + 19/*baseX*/, y + 20/*baseY*/, marginPx/*marginPx*/);

                if (idx == selectedCell) {
                    frame4 = frame;
                    // Fill progress for the active cell uses frames frame..frame+7 across one
                    // delay.
                    frame4 += 8 * moveTicks / moveDelay;
                    tileSprites.drawFrame(target/*target*/,
                                  frame4/*frame*/, x + 19/*baseX*/, y + 20/*baseY*/, marginPx/*marginPx*/);
                }

            }

        }

        drawSlots(g, 1, true);
    }

    // next cell along the path out of this one, or -1 if the path is blocked
    private static int findLinkedCell(int cell) {
        int nextCell = -1;

        int grp = cellFlags2[cell] & 0xF00;
        int j;
        int f = cellFlags2[cell] & 0xFF;
        int dir = 0;
        // The group marks which end the path came in by, and that picks the exit: a type 1 cell
        // with group 256 leads down, with any other group it leads up.
        if (grp == 256) {
            switch (f) {
            case 1:
                dir = 1;
                break;
            case 8:
            case 2:
            case 32:
                dir = 3;
                break;
            case 4:
            case 16:
                dir = 2;
                break;
            default:
                break;
            }
        } else {
            switch (f) {
            case 1:
            case 16:
            case 32:
                dir = 0;
                break;
            case 4:
            case 8:
                dir = 1;
                break;
            case 2:
                dir = 2;
                break;
            default:
                break;
            }
        }


        // dir 0 is up (-5), 1 is down (+5), 2 is left (-1) and 3 is right (+1). The board is 5
        // columns by 4 rows, so leaving through the bottom row is caught by the nextCell >= 20
        // test below.
        switch (dir) {
        case 0:
            if (cell < 5) {
                return -1;
            }
            nextCell = cell - 5;
            break;
        case 1:
            if (cell > 19) {
                return -1;
            }

            nextCell = cell + 5;
            break;
        case 2:
            if (cell % 5 == 0) {
                return -1;
            }
            nextCell = cell - 1;
            break;
        case 3:
            if ((cell - 4) % 5 == 0) {
                return -1;
            }
            nextCell = cell + 1;
            break;
        default:
            break;
        }
        if (nextCell >= 20) {
            return -1;
        }

        j = cellFlags2[nextCell] & 0xFF;
        f = cellFlags2[nextCell] & 0xF00;

        grp = cellFlags2[nextCell] & 0xF000;
        // A cell that is filled (layer 0x4000) or blocked (128) ends the path. Otherwise its type
        // must have an opening facing the way in: moving up needs 1, 4 or 8 (0xD), down needs 1,
        // 16 or 32 (0x31), left needs 2, 8 or 32 (0x2A), right needs 2, 4 or 16 (0x16).
        if (grp == 16384 ||
            j == 128 ||
            (dir == 0 && ((j & 0xD) == 0)) ||
            (dir == 1 && ((j & 0x31) == 0)) ||
            (dir == 2 && ((j & 0x2A) == 0)) ||
            (dir == 3 && ((j & 0x16) == 0))
            ) {
            return -1;
        } else {
            // record from which side the path entered the next cell
            if (j == 1) {
                if (dir == 1) {
                    f = 256;
                } else {
                    f = 512;
                }
            } else if (j == 2) {
                if (dir == 3) {
                    f = 256;
                } else {
                    f = 512;
                }
            } else if (j == 4) {
                if (dir == 0) {
                    f = 256;
                } else {
                    f = 512;
                }
            } else if (j == 8) {

                if (dir == 0) {
                    f = 256;
                } else {
                    f = 512;
                }
            } else if (j == 16) {
                if (dir == 1) {
                    f = 256;
                } else {
                    f = 512;
                }
            } else if (j == 32) {
                if (dir == 1) {
                    f = 256;
                } else {
                    f = 512;
                }
            }
            // Mask 0xFFFF replaces type, group and layer at once; the layer and type are written
            // back unchanged, and only the group changes.
            setCellFlags(nextCell, grp | f | j, 0xFFFF);

            return nextCell;
        }
    }



    private static void drawProgressBar(Graphics g,
                                        int x1, int y1, int x2, int y2,
                                        int percent, int alt) {
        // The bar splits the 176-pixel width: 50 percent gives 88 pixels of green and the rest
        // red.
        int x = percent * 176 / 100;
        g.setColor(0x508038);
        g.fillRect(0, 168, x, 10);
        g.setColor(0xDB0000);
        g.fillRect(x + 0, 168, 176 - x, 10);
        g.setColor(0xD8E0D8);
        g.drawRect(0, 168, 175, 10);
    }

}
