import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] pixelBuffer;
    private static int tickCount = 0;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static boolean active = true;

    static int currentIndex;
    private static int[] rowSlots;
    private static byte[] commandBuffer;

    private static byte[][][] frameTable;
    private static int[] resourceOffsets;
    private static int combo;

    private static boolean paused = false;
    private static Random random = new Random();
    private static Graphics screenGraphics;
    private static byte[] animData;
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] cellState;
    private static int scrollX;
    private static int animX;
    private static boolean confirmed;
    public static int currentMode;
    public static int cursor;
    private static int countdown;
    private static boolean busy;
    private static int bufferIndex;

    private static int slotCount;
    private static short[] slotOrder = new short[250];
    private static Sprite[] activeSlots = new Sprite[250];
    private static byte[] slotLayer = new byte[250];
    public static short[] slotX = new short[250];
    public static short[] slotY = new short[250];
    public static byte[] entityType = new byte[250];
    private static byte[] entityDir = new byte[250];
    private static byte[] frameTimer = new byte[250];
    private static byte[] slotGroup = new byte[250];
    private static byte[] entityLayer = new byte[250];
    private static short[] lastX = new short[250];
    private static short[] lastY = new short[250];
    private static short[] boundsX = new short[250];
    private static short[] boundsY = new short[250];
    public static short[] slotWidth = new short[250];
    public static short[] slotHeight = new short[250];
    private static byte[] nextFrame = new byte[250];
    private static byte[] nextMode = new byte[250];
    private static short[] endEffect = new short[250];
    private static short[] hitEffect = new short[250];
    private static short[] exitEffect = new short[250];
    private static byte[] slotBits = new byte[250];
    private static byte[] itemFlags = new byte[250];
    private static int[] slotDeltaX = new int[250];
    private static int[] slotFraction = new int[250];
    private static byte[] slotAnchor = new byte[250];
    private static int[] prevActorIndex = new int[250];
    private static int[] actorIndex = new int[250];
    private static int[] prevActorMode = new int[250];
    private static int[] actorMode = new int[250];
    private static byte[] linkKind = new byte[250];

    private static int[] boundsBuf = new int[4];
    private static int[] queue;
    private static int animTick;
    private static int currentTask;

    private static byte[][][] animFrames;
    private static short[] groupIds;
    private static short[] groupCounts;
    private static int[][] frameLengths;
    private static int[][] sectionTable;

    private static int needsRedraw = 0;
    private static int[] targets;
    private static int nextState;

    public static Actor[] actors;

    public static Actor[] links;

    private static long[][] timeTable;
    public static int pagesTotal;

    public static int clockSlot = -1;
    private static boolean clockPaused;

    private static Sprite[] activeImages = new Sprite[4];
    private static int[] slotTop = new int[4];
    private static int[][] boxBounds = new int[7][4];

    private static int focusIndex;
    private static int focusPhase;
    private static int choiceIndex;
    private static int clockStart;

    /**
     * Sets the animation and frame and restarts its timer from the sprite's duration, or 0 with no
     * sprite attached. Bit 32 marks the frame change. As in the other setters, negative slots are
     * ignored.
     */
    private static void setCell(short slot, int type, int dir) {
        if (slot < 0) return;
        entityType[slot] = (byte) type;
        entityDir[slot] = (byte) dir;
        frameTimer[slot] = 0;
        if (activeSlots[slot] != null) {
            frameTimer[slot] = (byte) activeSlots[slot].getFrameDuration(type, dir);
        }
        slotBits[slot] |= 32;
    }

    private static void hideSlot(short slot) {
        if (slot < 0) return;
        slotBits[slot] |= 8;
    }

    public static final void lock(short slot) {
        if (slot < 0) return;
        slotBits[slot] |= 4;
    }

    public static final void unlock(short slot) {
        if (slot < 0) return;
        slotBits[slot] &= 0xFFFFFFFB;
    }

    public static final void setPosition(short slot, int x, int y) {
        if (slot < 0) return;
        slotX[slot] = (short) x;
        slotY[slot] = (short) y;
    }

    public static final void setLayer(short slot, int layer) {
        if (slot < 0) return;
        slotLayer[slot] = (byte) layer;
    }

    /**
     * Returns -1 so a caller can clear its handle with slot = release(slot). Unlocking lets the
     * next updateSlots pass mark the hidden slot for removal.
     */
    public static final short release(short slot) {
        if (slot != -1) {
            hideSlot(slot);
            unlock(slot);
            slot = -1;
        }
        return slot;
    }

    /**
     * group -1 updates every group. Removals cover all groups and run even when skipUpdate is
     * true.
     */
    public static final void updateSlots(int group, boolean skipUpdate, int delta) {
        int index = 0;
        while (index < slotCount) {
            short slot = slotOrder[index];
            if ((slotBits[slot] & 16) != 0) {
                // The removed id moves to position slotCount, just past the live range, so
                // slotOrder still holds every id. index is not advanced, so the entry shifted into
                // this position is checked too.
                int removeAt = index;
                if (slotCount > 0) {
                    slotCount--;
                    short moved = slotOrder[removeAt];
                    for (int k = removeAt; k < slotCount; k++) {
                        slotOrder[k] = slotOrder[k + 1];
                    }
                    slotOrder[slotCount] = moved;
                    activeSlots[moved] = null;
                    actorIndex[moved] = -1;
                    // -2 differs from every link value, including -1, so the next user of this id
                    // sees a change and rebinds in drawSlots.
                    prevActorIndex[moved] = -2;
                    actorMode[moved] = -1;
                    prevActorMode[moved] = -2;
                }
                continue;
            }
            index++;
        }
        if (skipUpdate) return;
        for (int i = 0; i < slotCount; i++) {
            short slot = slotOrder[i];
            if (group != -1 && group != slotGroup[slot]) continue;
            int step = delta;
            short s = slot;
            if (slot < 0) continue;
            short target = s;
            if ((slotBits[target] & 4) != 0) {
                // locked slots still keep their actor link in sync
                if (actorIndex[target] != -1 && (rowSlots[currentIndex] & 0x7FFFFFFF) != 5) {
                    applySlotFrame(target, actorIndex[target], linkKind[target]);
                }
                continue;
            }
            int hidden;
            // A hidden slot is only marked with bit 16 here and is removed at the start of the
            // next call. A slot that is both locked and hidden never reaches this point, which is
            // why release() also unlocks.
            if ((hidden = (slotBits[target] & 8) != 0 ? 1 : 0) != 0) {
                slotBits[target] |= 16;
            }
            Sprite sprite = activeSlots[target];
            if (hidden != 0) continue;
            // 16.16 fixed-point step; the integer part is the number of frames to advance
            slotDeltaX[target] = (int) (((long) (step << 16) << 32) / 6553600L >> 16);
            // The step is in hundredths of a frame, (step << 16) / 100 in 16.16. Step 150 adds
            // 98304, which is 1.5 frames, and the remainder carries into the next call.
            slotFraction[target] += slotDeltaX[target];
            int whole;
            // The whole part is taken only at a full frame or more. Below that the fraction just
            // accumulates.
            if (slotFraction[target] >= 65536) {
                whole = slotFraction[target] >> 16;
                slotFraction[target] -= whole << 16;
            } else {
                whole = 0;
            }
            if (actorIndex[target] != -1 && (rowSlots[currentIndex] & 0x7FFFFFFF) != 5) {
                applySlotFrame(target, actorIndex[target], linkKind[target]);
            }
            if (sprite != null) {
                while (whole > 0) {
                    byte[] counters = frameTimer;
                    byte counter = (byte) (counters[target] - 1);
                    counters[target] = counter;
                    // A duration of 0 still advances, because the byte drops to -1 and passes the
                    // <= 0 test. Such frames last one step.
                    if (counter <= 0) {
                        int nextIndex;
                        // entityLayer acts as the playback mode. 4 holds the current frame. 1
                        // plays once, then chains to nextFrame/nextMode or stops. 2 loops back to
                        // frame 0. 3 stops on the last frame and locks.
                        if (entityLayer[target] != 4) {
                            nextIndex = entityDir[target] + 1;
                        } else {
                            nextIndex = entityDir[target];
                        }
                        byte type = entityType[target];
                        int count = sprite.getFrameCount((int) type);
                        slotBits[target] |= 32;
                        if (nextIndex >= count) {
                            if (entityLayer[target] == 1) {
                                if (nextFrame[target] != -1) {
                                    byte newType = entityType[target] = nextFrame[target];
                                    entityLayer[target] = nextMode[target];
                                    nextFrame[target] = -1;
                                    nextIndex = 0;
                                    frameTimer[target] = (byte) sprite.getFrameDuration(newType, 0);
                                } else {
                                    // This is a play-once animation ending with nothing chained.
                                    // Clearing bit 64 stops drawSprite from drawing it, and bit 4
                                    // locks it on its last frame.
                                    slotBits[target] &= 0xFFFFFFBF;
                                    slotBits[target] |= 4;
                                    if (links != null) {
                                        for (int j = 0; j < links.length; j++) {
                                            Actor link;
                                            if ((link = links[j]) != null && link.slot == target) {
                                                short value = link.getProperty(6);
                                                // value & -7 clears the bits worth 2 and 4 in
                                                // property 6 before it is stored.
                                                setStatValue(cursor, link.id, value & -7, link.getProperty(1));
                                            }
                                        }
                                    }
                                    nextIndex = count - 1;
                                    frameTimer[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                                    fireEffect((int) endEffect[target]);
                                }
                            } else if (entityLayer[target] == 2) {
                                nextIndex = 0;
                                frameTimer[target] = (byte) sprite.getFrameDuration(type, 0);
                            } else if (entityLayer[target] == 3) {
                                nextIndex = count - 1;
                                frameTimer[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                                slotBits[target] |= 4;
                                fireEffect((int) endEffect[target]);
                            }
                            entityDir[target] = (byte) nextIndex;
                        } else {
                            int flags;
                            if (((flags = sprite.getFrameFlags(type, nextIndex)) & 16) != 0) {
                                fireEffect((int) hitEffect[target]);
                            }
                            if ((flags & 32) != 0) {
                                fireEffect((int) exitEffect[target]);
                            }
                            entityDir[target] = (byte) nextIndex;
                            frameTimer[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                        }
                    }
                    // Once the slot is locked or hidden (bits 4 or 8), the rest of this tick's
                    // whole frames are dropped, so an animation that just ended does not run past
                    // its last frame.
                    if (--whole > 0 && (slotBits[target] & 12) != 0) {
                        whole = 0;
                    }
                }
            }
        }
    }

    private static void drawSlots(Graphics graphics, int group, boolean flag) {
        for (int i = 0; i < slotCount; i++) {
            short slot = slotOrder[i];
            if (slotGroup[slot] != group) continue;
            Sprite sprite = activeSlots[slot];
            if ((slotBits[slot] & 8) == 0 && (slotBits[slot] & 64) != 0 && actorIndex[slot] != -1) {
                boolean draw;
                int index = actorIndex[slot];
                byte mode = linkKind[slot];
                int idx = index;
                short s = slot;
                if (mode == 0) {
                    if (actors != null && idx < actors.length && actors[idx].slot == s) {
                        if (actors[idx].getType() == 132) {
                            for (int k = 0; k < slotHeight[s]; k++) {
                                // Each row gets a horizontal jitter strictly between -pagesTotal/2
                                // and pagesTotal/2, so pagesTotal must not be 0. Rows are read
                                // from pixelBuffer starting at row 170 of a 176-wide image.
                                int offset = random.nextInt() % pagesTotal / 2;
                                screenGraphics.drawRGB(pixelBuffer, (k + 170) * 176, 176, slotX[s] + offset, slotY[s] + k, slotWidth[s], 1, true);
                            }
                            draw = false;
                        } else {
                            draw = actors[idx].shouldDraw();
                        }
                    } else {
                        draw = true;
                    }
                } else if (mode == 4) {
                    Sprite panel;
                    if ((panel = activeSlots[(short) s]) != null) {
                        int[] is = new int[4];
                        activeSlots[s].getFrameRect(is, entityType[s], entityDir[s], (int) slotX[s], (int) slotY[s], (int) itemFlags[s]);
                        int panelIdx = 0;
                        for (int k = 0; k < 4; k++) {
                            // A sprite not found among activeImages is treated as panel 0.
                            if (activeSlots[s] == activeImages[k]) {
                                panelIdx = k;
                                break;
                            }
                        }
                        int w;
                        int h;
                        // Stored box bounds are used only when one of their fields is non-zero.
                        // Otherwise, or when slotTop is negative, the size falls back to 73 x 68.
                        if (slotTop[panelIdx] >= 0 && (boxBounds[slotTop[panelIdx]][0] != 0 || boxBounds[slotTop[panelIdx]][1] != 0 || boxBounds[slotTop[panelIdx]][2] != 0 || boxBounds[slotTop[panelIdx]][3] != 0)) {
                            w = boxBounds[slotTop[panelIdx]][2];
                            h = boxBounds[slotTop[panelIdx]][3];
                        } else {
                            w = 73;
                            h = 68;
                        }
                        // Panels sit in two columns 88 wide and rows 80 tall below a 24-pixel top,
                        // centred in their cell. A 73-wide panel in column 1 starts at 88 + 7 =
                        // 95.
                        int baseX = 0 + ((panelIdx % 2) * 88) + (88 - w >> 1);
                        int baseY;
                        if (choiceIndex == 0) {
                            baseY = 24 + ((focusIndex / 2) * 80) + (80 - h >> 1);
                        } else {
                            baseY = 24 + (80 - h >> 1);
                        }
                        int boxX;
                        int boxY;
                        // The panel's bit in focusPhase picks the offset. When it is clear, the
                        // box moves 10 or 9 pixels outward. When it is set, the box moves 5 or 6
                        // inward.
                        if ((focusPhase & (1 << panelIdx)) == 0) {
                            boxX = baseX + (panelIdx % 2 == 0 ? -10 : 9);
                            boxY = baseY + (focusIndex / 2 == 0 ? -10 : 9);
                        } else {
                            boxX = baseX + (panelIdx % 2 == 0 ? 5 : -6);
                            boxY = baseY + (focusIndex / 2 == 0 ? 5 : -6);
                        }
                        if (slotTop[panelIdx] >= 0 && (boxBounds[slotTop[panelIdx]][0] != 0 || boxBounds[slotTop[panelIdx]][1] != 0 || boxBounds[slotTop[panelIdx]][2] != 0 || boxBounds[slotTop[panelIdx]][3] != 0)) {
                            drawScene(screenGraphics, boxBounds[slotTop[panelIdx]][0] + 88, boxBounds[slotTop[panelIdx]][1] + 80, boxX, boxY, w, h, boxX, boxY - 24);
                        }
                        screenGraphics.setClip(boxX, boxY, w + 1, h + 1);
                        if (prevActorIndex[(short) s] != actorIndex[(short) s]) {
                            if (choiceIndex != 0) {
                                panel.bindActor(1, index);
                            }
                            prevActorIndex[(short) s] = actorIndex[(short) s];
                        }
                        setLayer((short) s, 0);
                        drawSprite(screenGraphics, (short) s, false);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(boxX, boxY, w, h);
                        screenGraphics.drawRect(boxX + 1, boxY + 1, w - 2, h - 2);
                        int total;
                        // Fills w*h+1 entries with the actor index as alpha, so pixelBuffer must
                        // hold at least that many. The overlay covers the inner (w-3) x (h-3)
                        // area.
                        for (int p = total = w * h; p >= 0; p--) {
                            pixelBuffer[p] = index << 24;
                        }
                        screenGraphics.drawRGB(pixelBuffer, 0, w, boxX + 2, boxY + 2, w - 3, h - 3, true);
                    }
                    draw = false;
                } else {
                    draw = true;
                }
                if (!draw) continue;
            }
            drawSprite(graphics, (short) slot, true);
            if (slot == clockSlot && !clockPaused) {
                if (currentMode == 2) {
                    // clock display: fixed start offset plus elapsed seconds
                    int secs;
                    int mins = (secs = 26580 + (int) (System.currentTimeMillis() - (long) clockStart) / 1000) / 60 % 60;
                    // With no time elapsed, 26580 s reads as 07:23:00. Hours wrap at 24.
                    int hours = secs / 3600 % 24;
                    int sec = secs % 60;
                    // Digit d is drawn as module 31 + d, and module 41 is the separator. They are
                    // placed from x 16 to x 62.
                    sprite.drawModule(graphics, hours / 10 + 31, 16, 31, 0);
                    sprite.drawModule(graphics, hours % 10 + 31, 24, 31, 0);
                    sprite.drawModule(graphics, 31 + 10, 32, 31, 0);
                    sprite.drawModule(graphics, mins / 10 + 31, 35, 31, 0);
                    sprite.drawModule(graphics, mins % 10 + 31, 43, 31, 0);
                    sprite.drawModule(graphics, 31 + 10, 51, 31, 0);
                    sprite.drawModule(graphics, sec / 10 + 31, 54, 31, 0);
                    sprite.drawModule(graphics, sec % 10 + 31, 62, 31, 0);
                }
                // clockSlot is reset after one draw, so the clock shows only in frames where it is
                // set again.
                clockSlot = -1;
            }
        }
    }

    /**
     * Draws only when a sprite is attached, bit 8 is clear and bit 64 is set. Otherwise the stored
     * bounds are zeroed. The slot's layer is swapped in for the draw and the sprite's own layer is
     * restored after.
     */
    public static final void drawSprite(Graphics graphics, int slot, boolean withAnchor) {
        Sprite sprite;
        if ((sprite = activeSlots[slot]) != null && (slotBits[slot] & 8) == 0 && (slotBits[slot] & 64) != 0) {
            byte savedMode = slotLayer[slot];
            int oldMode = sprite.getLayer();
            sprite.setLayer((int) savedMode);
            if (withAnchor) {
                applyAnchor(graphics, (int) slotAnchor[slot]);
            }
            sprite.drawFrame(graphics, (int) entityType[slot], (int) entityDir[slot], (int) slotX[slot], (int) slotY[slot], (int) itemFlags[slot]);
            if (savedMode != oldMode) {
                sprite.setLayer(oldMode);
            }
            lastX[slot] = (short) slotX[slot];
            lastY[slot] = (short) slotY[slot];
            sprite.getFrameBounds(boundsBuf, (int) entityType[slot], (int) entityDir[slot], 0, 0, 0);
            boundsX[slot] = (short) (slotX[slot] + boundsBuf[0]);
            boundsY[slot] = (short) (slotY[slot] + boundsBuf[1]);
            slotWidth[slot] = (short) (boundsBuf[2] - boundsBuf[0]);
            slotHeight[slot] = (short) (boundsBuf[3] - boundsBuf[1]);
        } else {
            boundsX[slot] = boundsY[slot] = slotWidth[slot] = slotHeight[slot] = 0;
        }
    }

    private static short findSlot(Sprite sprite, int type) {
        for (int i = 0; i < slotCount; i++) {
            short slot = slotOrder[i];
            if (activeSlots[slot] == sprite && entityType[slot] == 0) {
                return slot;
            }
        }
        return -1;
    }

    public static final void setAnchor(short slot, int anchor) {
        if (slot < 0) return;
        slotAnchor[slot] = (byte) anchor;
    }

    /**
     * The prev arrays keep the last value other than -1, so unlinking does not erase what was
     * bound before.
     */
    public static final void setActorLink(short slot, int target, int value) {
        if (slot < 0) return;
        if (actorIndex[slot] != -1) {
            prevActorIndex[slot] = actorIndex[slot];
        }
        actorIndex[slot] = target;
        if (actorMode[slot] != -1) {
            prevActorMode[slot] = actorMode[slot];
        }
        actorMode[slot] = value;
    }

    private static boolean isIdle() {
        if (animTick == 5) {
            return true;
        }
        return false;
    }

    /**
     * The queue fills downward from index 4, and animTick is the lowest occupied index. 5 means
     * empty and 0 means full.
     */
    private static void resetQueue() {
        if (queue == null) {
            queue = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            queue[i] = -1;
        }
        animTick = 5;
        currentTask = -1;
    }

    /**
     * Returns true only when the item was added. Negative items, items already queued and a full
     * queue are refused. Newest entries sit at the lowest index, so queue[4] holds the oldest.
     */
    private static boolean push(int item) {
        boolean wasBelow = false;
        if (item >= 0) {
            int value = item;
            int i = 4;
            int found;
            while (true) {
                if (i < animTick) {
                    found = 0;
                    break;
                }
                if (queue[i] == value) {
                    found = 1;
                    break;
                }
                i--;
            }
            if (found == 0 && (animTick == 0 ? 1 : 0) == 0) {
                queue[--animTick] = item;
                wasBelow = true;
            }
        }
        return wasBelow;
    }

    /**
     * Example: a frame ending in bytes 0x10, 0x02 gives 0x0210 = 528. Every frame must be at least
     * two bytes long.
     */
    private static void loadFrameSizes(int group) {
        byte[][] frames = animFrames[group];
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            // little-endian 16-bit length stored in the last two bytes
            frameLengths[group][i] = (frame[frame.length - 2] & 255) + ((frame[frame.length - 1] & 255) << 8);
        }
    }

    private static void reloadAll() {
        if (groupCounts == null || animFrames == null) return;
        needsRedraw = 0;
        for (int i = 0; i < groupCounts.length; i++) {
            groupCounts[i] = -1;
        }
        for (int i = 0; i < groupIds.length; i++) {
            byte[][] frames = animFrames[i];
            for (int j = 0; j < frames.length; j++) {
                byte[] frame = frames[j];
                frameLengths[i][j] = (frame[frame.length - 2] & 255) + ((frame[frame.length - 1] & 255) << 8);
            }
        }
        targets[0] = -1;
        resetQueue();
    }

    private static void runLoop() {
        // Repeats whole update passes until bit 4 of needsRedraw is cleared. finishSlot leaves it
        // clear once the queue is empty.
        needsRedraw |= 4;
        while ((needsRedraw & 4) != 0) {
            preUpdate();
            advanceFrame();
            layoutSprites();
            if (hasSprites()) {
                updateSprites();
            }
            tweenStep();
            runScripts(frameDelta);
        }
    }

    private static boolean startNext() {
        if (hasActive() || isIdle()) {
            checkConditions(timeTable, -1L, -1);
            return false;
        }
        int i = 4;
        // The head task is read but not removed. It stays in queue[4] until finishSlot drops it,
        // so push refuses it meanwhile.
        if ((currentTask = (animTick >= 0 && animTick < 5) ? queue[4] : -1) >= 0) {
            loadFrameSizes(currentTask);
            int task;
            if ((task = currentTask) >= 0) {
                countdown = currentMode;
                // groupCounts uses -1 for idle, -2 for finished and 0 or more for active.
                // hasActive and isActive test for 0 or more.
                groupCounts[task] = 0;
                // Assigning 1 drops any pending-redraw and loop bits.
                needsRedraw = 1;
                nextState = 83;
            }
            return true;
        }
        checkConditions(timeTable, -1L, -1);
        return false;
    }

    private static void finishSlot(int group) {
        if (!hasQueueRoom(false)) return;
        int value = group;
        if (animTick < 5) {
            // Removing an entry shifts each lower entry up one place and frees the lowest, keeping
            // the occupied range contiguous at the top.
            for (int i = 4; i >= animTick; i--) {
                if (queue[i] == value) {
                    for (int j = i; j >= animTick; j--) {
                        if (j == 0) {
                            queue[0] = -1;
                        } else {
                            queue[j] = queue[j - 1];
                        }
                    }
                    animTick++;
                    break;
                }
            }
        }
        // This is read before needsRedraw is zeroed below. The loop bit is set again only while
        // more tasks are queued.
        boolean looping = isLooping();
        groupCounts[group] = -2;
        for (int i = 0; i < sectionTable[group].length; i++) {
            sectionTable[group][i] = 0;
        }
        needsRedraw = 0;
        if (looping && !isIdle()) {
            needsRedraw |= 4;
        }
        resetTargets();
        if (actors != null) {
            int savedMode = currentMode;
            currentMode = countdown;
            currentMode = savedMode;
        }
    }

    private static void requestRedraw() {
        if (shouldRedraw()) {
            needsRedraw |= 2;
        }
    }

    private static void clearRedraw() {
        // Bit 2 is cleared only while no target is set.
        if (hasActive() && isRedrawPending()) {
            if (targets[0] == -1) {
                needsRedraw &= -3;
            }
        }
    }

    private static boolean isRedrawPending() {
        if ((needsRedraw & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isLooping() {
        if ((needsRedraw & 4) != 0) {
            return true;
        }
        return false;
    }

    private static int indexOf(int code) {
        for (int i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == code) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasActive() {
        if (groupCounts != null) {
            for (int i = 0; i < groupCounts.length; i++) {
                if (groupCounts[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isActive(int groupId) {
        if (groupId <= -1) {
            return false;
        }
        if (groupCounts == null || groupId >= groupCounts.length || groupCounts[groupId] < 0) {
            return false;
        }
        return true;
    }

    /**
     * A redraw is requested once until it is cleared, and only while some group is active.
     */
    private static boolean shouldRedraw() {
        if (isRedrawPending()) {
            return false;
        }
        return hasActive();
    }

    /**
     * The redraw is requested before the target is stored, because clearRedraw only clears while
     * targets[0] is -1.
     */
    private static void setTarget(int index, int value) {
        requestRedraw();
        targets[0] = index;
        targets[1] = value;
    }

    private static void resetTargets() {
        for (int i = 0; i < 2; i++) {
            targets[i] = -1;
        }
        clearRedraw();
        bufferIndex = -1;
    }

    private static void refreshAll() {
        // The queue is emptied first, so finishSlot below finds nothing to remove and only closes
        // each active group.
        if (!isIdle()) {
            resetQueue();
        }
        if (animFrames == null) return;
        for (int i = 0; i < groupIds.length; i++) {
            if (groupCounts[i] >= 0) {
                finishSlot(i);
            }
        }
    }

}
