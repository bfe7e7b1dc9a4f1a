import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics backBuffer2;
    public static boolean running = true;
    private static int lastFrameTime = 0;
    private static int frameDelta = 0;
    private static byte subState = 0;
    static int recordIndex;
    /**
     * One entry per screen at recordIndex: the high bit is set once entered, and the low 31 bits
     * hold the screen id.
     */
    private static int[] rowSlots;
    private static boolean dirty = false;
    private static boolean paused = false;
    private static Graphics screenGraphics;
    private static byte[] tileIds;
    private static short[] tileFlags;
    private static short[] cellState;
    private static short[] hudSlots;
    private static int scrollX;
    private static int scrollY;
    private static int current_bonus_severity;
    private static int camera_paused;
    private static int areaWidth;
    private static int areaHeight;
    public static int currentLevel;
    public static int cursorSlot;
    private static int dirtyFlags;
    private static short[][] bonusGrid;
    private static boolean dirtyFlag;
    private static short[] mapData;
    private static byte anchorX2;
    private static int targetIndex;
    private static int bufferIndex;
    private static boolean animDone;
    private static int elapsedTime;
    private static int lastKey;

    /** Number of slots currently taken from the free list {@link #activeSlots2}. */
    private static int slotCount;
    /**
     * Free list: the first slotCount entries are taken slot indexes and the rest are free. All
     * per-slot arrays below share these 250 indexes.
     */
    private static short[] activeSlots2 = new short[250];
    private static Sprite[] activeSlots = new Sprite[250];
    private static byte[] buffer = new byte[250];
    public static short[] slotX = new short[250];
    public static short[] slotY = new short[250];
    public static byte[] entityType = new byte[250];
    private static byte[] slotGroup = new byte[250];
    private static byte[] entityLayer = new byte[250];
    private static short[] lastX2 = new short[250];
    private static short[] entityWidth = new short[250];
    private static short[] boundsX = new short[250];
    private static short[] boundsY = new short[250];
    public static short[] slotWidth = new short[250];
    public static short[] slotHeight = new short[250];
    private static byte[] nextFrame = new byte[250];
    private static byte[] nextMode = new byte[250];
    private static short[] endEffect = new short[250];
    private static short[] hitEffect = new short[250];
    private static short[] exitEffect = new short[250];

    /** Per-slot bits: 0x01, 0x02 from creation, 0x04 cleared on sprite change, 0x20 changed, 0x40 active. */
    private static byte[] slotBits = new byte[250];
    private static byte[] itemFlags = new byte[250];
    private static int[] slotDeltaX = new int[250];
    private static int[] slotFraction = new int[250];
    private static int[] entityStates = new int[250];
    private static int[] slotBaseX = new int[250];
    private static int[] prevVersion = new int[250];
    private static int[] slotLink = new int[250];
    private static byte[] slotGroup2 = new byte[250];
    private static Actor[] entityRefs;
    public static Actor player;
    public static int[] gradientColors;
    public static int[] keyStates = new int[3];
    private static boolean inMenu;
    private static boolean fillVisible;
    private static int actionFlags;
    private static int actionTimer;
    private static int drawFlags = 0;
    private static int shakeTimer = 0;
    private static int lastKeyA = -1;
    private static int lastKeyB = -1;
    private static byte[] menuDataA;
    private static byte[] hintBytes;
    private static int mode;
    private static int cursorPos = -1;
    private static int displayedPercent;
    private static int baseLevel;
    private static byte gameState;
    private static boolean inMenu2 = false;
    private static byte sideMode;
    private static boolean hasSave;
    private static boolean hasOptions;
    private static int[] chainIds;
    private static short[] cursorTable;
    private static short[][] itemIds;
    private static int[] currentIndices;
    private static int[] queueC;
    private static byte menuIndex;
    private static int hintTimer;
    private static int colIndex;
    private static int pendingCommand = -1;
    private static int pendingCommandEnd = -1;
    private static int animTimer = -1;
    private static int animOffset = 0;
    private static boolean endingStarted;
    private static int[] animSlots;
    private static int[] animSources;
    private static int offsetX2;
    private static int offsetY2;
    private static int lastTarget;
    private static int pulsePhaseX;
    private static int pulsePhaseY;
    private static byte pulseDirX;
    private static byte pulseDirY;
    private static int pulseWidthX = 50;
    private static int pulseWidthY = 50;
    private static int baseOffset;
    private static int pulse2Y;
    private static int pulse2Timer;
    private static int pulse2PhaseX;
    private static int pulse2PhaseY;
    private static byte pulse2DirX;
    private static byte pulse2DirY;
    private static int pulse2WidthX = 50;
    private static int pulse2WidthY = 50;
    private static int fadeMode;

    /**
     * Drives the current screen by phase: 2 updates, 3 draws, 4 hides HUD slots, 5 runs once on
     * the first update, 6 leaves the screen and 7 enters or resumes it.
     */
    public static final void onEvent(int index, int phase) {
        // All drawing in this method goes to backBuffer2.
        screenGraphics = backBuffer2;
        if (phase == 2) {
            if (isFadeRunning()) {
                clearKeyState();
            }
        }
        // the high bit of the screen entry marks that it has been entered
        if (phase == 3 && (rowSlots[recordIndex] & 0x80000000) == 0) {
            return;
        }
        // The first update after entering sets the entered bit before running phase 5, so neither
        // the nested call nor later frames repeat the entry work, and phase 3 draws only from then
        // on.
        if (phase == 2 && (rowSlots[recordIndex] & 0x80000000) == 0) {
            rowSlots[recordIndex] |= Integer.MIN_VALUE;
            onEvent(index, 5);
        }
        // The low 31 bits of the screen entry hold the screen id. Phases 0 and 1 on screen 1
        // restart elapsedTime and animDone.
        if ((phase == 0 || phase == 1) && (rowSlots[recordIndex] & Integer.MAX_VALUE) == 1) {
            elapsedTime = 0;
            animDone = false;
        }
        // handleEvent sees every phase before the shared per-phase work below.
        handleEvent(rowSlots[recordIndex] & Integer.MAX_VALUE, index, phase);

        switch (phase) {
            case 1:
                chainIds[index] = -1;
                break;
            case 2: {
                updateMenuIcons(rowSlots[recordIndex] & Integer.MAX_VALUE, index);
                int selected = -1;
                // If both key bits are down, 65536 wins and lastKeyA is taken.
                if (isKeyDown(65536)) {
                    selected = lastKeyA;
                    if (lastKeyA == 8 && !fillVisible && (actionFlags & 1) != 0) {
                        shakeTimer = 4;
                    }
                } else if (isKeyDown(131072)) {
                    selected = lastKeyB;
                }
                if (selected != -1) {
                    // cursorTable holds three shorts per entry: +1 is the message to show, and +2
                    // equal to 1 also plays effect 72.
                    showMessage(cursorTable[selected * 3 + 1], 0);
                    if (cursorTable[selected * 3 + 2] == 1) {
                        Sound.playEffect(72);
                    }
                }
                int pulseDelta = frameDelta;
                // The pulse runs while lastTarget is zero or negative, counting up by frame time.
                // The first frame that finds it positive stops it, clears the offsets and raises
                // event 262.
                if (lastTarget >= 0) {
                    if (lastTarget > 0) {
                        lastTarget = -1;
                        offsetX2 = 0;
                        offsetY2 = 0;
                        triggerEvent(262);
                    } else {
                        lastTarget += pulseDelta;
                        // Each axis ping-pongs: once its phase reaches the width it restarts at 0
                        // with the direction flipped. interpolate sees the unwrapped phase, so
                        // width 50 with 30 ms frames goes 30, 60, then 30 in the other direction.
                        pulsePhaseX += pulseDelta;
                        pulsePhaseY += pulseDelta;
                        offsetX2 = interpolate(pulsePhaseX, 0, 0, pulseWidthX, pulseDirX);
                        if (pulsePhaseX >= pulseWidthX) {
                            pulsePhaseX = 0;
                            pulseDirX = (byte) (pulseDirX == 0 ? 1 : 0);
                        }
                        offsetY2 = interpolate(pulsePhaseY, 0, 0, pulseWidthY, pulseDirY);
                        if (pulsePhaseY >= pulseWidthY) {
                            pulsePhaseY = 0;
                            pulseDirY = (byte) (pulseDirY == 0 ? 1 : 0);
                        }
                    }
                }
                int pulse2Delta = frameDelta;
                // Second pulse with the same rules. Ending it also cancels the first pulse, but
                // offsetX2 and offsetY2 are left as they were. It then raises event 270.
                if (pulse2Timer >= 0) {
                    if (pulse2Timer > 0) {
                        lastTarget = -1;
                        pulse2Timer = -1;
                        baseOffset = 0;
                        pulse2Y = 0;
                        triggerEvent(270);
                    } else {
                        pulse2Timer += pulse2Delta;
                        pulse2PhaseX += pulse2Delta;
                        pulse2PhaseY += pulse2Delta;
                        baseOffset = interpolate(pulse2PhaseX, 0, 0, pulse2WidthX, pulse2DirX);
                        if (pulse2PhaseX >= pulse2WidthX) {
                            pulse2PhaseX = 0;
                            pulse2DirX = (byte) (pulse2DirX == 0 ? 1 : 0);
                        }
                        pulse2Y = interpolate(pulse2PhaseY, 0, 0, pulse2WidthY, pulse2DirY);
                        if (pulse2PhaseY >= pulse2WidthY) {
                            pulse2PhaseY = 0;
                            pulse2DirY = (byte) (pulse2DirY == 0 ? 1 : 0);
                        }
                    }
                }
                int fadeDelta = frameDelta;
                // Timed overlay: animTimer counts up and animOffset climbs towards 0 and is held
                // there. Passing pendingCommandEnd raises event 263 and disables the timer.
                if (animTimer >= 0) {
                    animTimer += fadeDelta;
                    if ((animOffset += fadeDelta) > 0) {
                        animOffset = 0;
                    }
                    if (animTimer > pendingCommandEnd) {
                        triggerEvent(263);
                        animTimer = -1;
                        pendingCommandEnd = -1;
                    }
                }
                int barDelta = frameDelta;
                // animSlots holds 7 ints per bar (x, y, index 2 not read here, w, h, progress,
                // active). animSources holds 8 (target x, y, color, w, h, active, limitA, limitB).
                if (endingStarted && animSlots != null && animSources != null) {
                    for (int bar = 0; bar < 2; bar++) {
                        int base = bar * 7;
                        int src = bar << 3;
                        if (animSlots[base + 6] == 1 && animSources[src + 5] == 1) {
                            animSlots[base + 5] += barDelta;
                            // A limit below the progress is raised to it, so both limits end up
                            // equal to progress and the bar completes. Bar 0 raises event 0x104,
                            // bar 1 raises 0x105.
                            if (animSlots[base + 5] >= animSources[src + 6]) {
                                animSources[src + 6] = animSlots[base + 5];
                            }
                            if (animSlots[base + 5] >= animSources[src + 7]) {
                                animSources[src + 7] = animSlots[base + 5];
                            }
                            if (animSlots[base + 5] == animSources[src + 6] && animSlots[base + 5] == animSources[src + 7]) {
                                triggerEvent(bar + 4 | 0x100);
                                // Completed bars get active 0, not -1, so phase 3 keeps drawing
                                // them at their final size.
                                animSlots[base + 6] = 0;
                                animSources[src + 5] = 0;
                            } else if (!dirtyFlag) {
                                animateHudSprite(12, 1);
                                animateHudSprite(10, 1);
                            }
                        }
                    }
                }
                // Bit 0 of actionFlags is recomputed every frame. It is cleared here, then set
                // only by the screen cases below, and it gates the HUD item drawn in phase 3.
                actionFlags &= ~1;
                if (!inMenu2 && !hasSave) {
                    int current = recordIndex;
                    if (chainIds[current] == -1) {
                        switch (rowSlots[recordIndex] & Integer.MAX_VALUE) {
                            case 0:
                                if (mode != 6) {
                                    actionFlags |= 1;
                                }
                                break;
                            case 1:
                            case 13:
                                actionFlags |= 1;
                                break;
                            case 11:
                                if (lastKeyA == 8) {
                                    actionFlags |= 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((actionFlags & 1) != 0) {
                    int alternate = (actionFlags & 4) != 0 ? 1 : 0;
                    int frame;
                    if (lastKeyB == 14) {
                        frame = 16;
                    } else if (isScriptActive() && (getScriptCommand() == 4608 || getScriptCommand() == 5120) || isDialogOpen()
                            || (rowSlots[recordIndex] & Integer.MAX_VALUE) != 1 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 13) {
                        frame = 18;
                    } else if ((actionFlags & 0x20) != 0) {
                        // Bit 0x40 flips whenever actionTimer drops below 0, and the timer reloads
                        // with 400, so the frame alternates between 2 and 1 about every 400 ms.
                        if (actionTimer < 0) {
                            actionFlags ^= 0x40;
                            actionTimer = 400;
                        }
                        actionTimer -= frameDelta;
                        if ((actionFlags & 0x40) == 0) {
                            frame = 2;
                        } else {
                            frame = 1;
                        }
                    } else if ((actionFlags & 0x14) != 0) {
                        if (alternate != 0) {
                            frame = 2;
                        } else {
                            frame = 4;
                        }
                        // On these side modes the alternate choice is carried into bit 8, and bits
                        // 0x02, 0x04 and 0x10 are cleared. This branch therefore runs once, and
                        // later frames fall to frame 3 or 1.
                        if ((actionFlags & 2) != 0 && sideMode != 0 && sideMode != 3) {
                            if (alternate != 0) {
                                actionFlags |= 8;
                            } else {
                                actionFlags &= ~8;
                            }
                            actionFlags &= ~0x16;
                        }
                    } else if ((actionFlags & 8) != 0) {
                        frame = 3;
                    } else {
                        frame = 1;
                    }
                    setAnimation(1, 10, 4, frame);
                }
                if (!hasOptions && !isFadeRunning() && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 11) {
                    updateEntities(-1, false, frameDelta);
                }
                if (hintTimer > 0) {
                    hintTimer--;
                    refreshScreen(index);
                }
                // delayed music start, counted down by at most 75 ms per frame
                if (colIndex > 0 && (colIndex -= Math.min(frameDelta, 75)) <= 0 && pendingCommand >= 0) {
                    Sound.play(pendingCommand, -1);
                }
                if (isScriptActive() && (getScriptCommand() == 4608 || getScriptCommand() == 5120)) {
                    setAnimation(1, 10, 6, -1);
                    return;
                }
                break;
            }
            case 3: {
                int layer = 8;
                // Pre-decrement visits layers 7 down to 3. Layer 7 is left for after the HUD and
                // layer 3 is not drawn here. Layer 4 is skipped on screens 0, 1, 10 and 11, and
                // layer 5 on screen 0.
                while (layer > 2) {
                    if (--layer != 7 && ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 0 || layer != 4)
                            && ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 1 || layer != 4)
                            && ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 11 || layer != 4)
                            && ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 10 || layer != 4)
                            && ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 0 || layer != 5)
                            && layer != 3) {
                        drawSlots(screenGraphics, layer, true);
                    }
                }
                if (isRegionDirty(20)) {
                    clearDirtyRegion(20);
                    if (currentLevel != 7) {
                        if (inMenu && mode != 6) {
                            drawHudSprite(12, 0, 0);
                        }
                        if ((actionFlags & 1) != 0) {
                            drawHudSprite(10, 0, 0);
                        }
                        if ((actionFlags & 1) != 0 || inMenu) {
                            Graphics gfx = backBuffer2;
                            if (endingStarted && animSlots != null && animSources != null) {
                                for (int bar = 0; bar < 2; bar++) {
                                    int base = bar * 7;
                                    int src = bar << 3;
                                    if (animSlots[base + 6] != -1 && animSources[src + 5] != -1) {
                                        // 8.8 fixed-point progress of the bar towards its target rectangle
                                        int progress = animSlots[base + 5] << 8;
                                        int limitA = animSources[src + 6] << 8;
                                        int limitB = animSources[src + 7] << 8;
                                        // Ratio of progress to limit in 8.8: both are shifted by 8
                                        // and the dividend by 16 more, leaving progress*256/limit.
                                        // Progress 50 against limit 200 gives 64, a quarter. Both
                                        // limits must be non-zero here.
                                        int ratioA = (int) (((long) progress << 16) / limitA >> 8);
                                        int ratioB = (int) (((long) progress << 16) / limitB >> 8);
                                        int diffX = animSources[src] - animSlots[base] << 8;
                                        int diffY = animSources[src + 1] - animSlots[base + 1] << 8;
                                        int diffW = animSources[src + 3] - animSlots[base + 3] << 8;
                                        int diffH = animSources[src + 4] - animSlots[base + 4] << 8;
                                        // Each step is the ratio times the 8.8 difference, still
                                        // 8.8 after the shift. With ratio 64 and a 40 px
                                        // difference, 64*10240>>8 is 2560, which becomes 10 px
                                        // below.
                                        int stepX = (int) ((long) ratioA * diffX >> 8);
                                        int stepY = (int) ((long) ratioA * diffY >> 8);
                                        int stepW = (int) ((long) ratioA * diffW >> 8);
                                        // Height alone follows the second limit, so it can finish
                                        // at a different pace than position and width.
                                        int stepH = (int) ((long) ratioB * diffH >> 8);
                                        int x = animSlots[base] + (stepX >> 8);
                                        int y = animSlots[base + 1] + (stepY >> 8);
                                        int w = animSlots[base + 3] + (stepW >> 8);
                                        int h;
                                        // fillVisible keeps whether the last bar drawn had
                                        // positive size. The next update and the soft-key choice
                                        // read it. The clip is left on the bar rectangle.
                                        if (fillVisible = (h = animSlots[base + 4] + (stepH >> 8)) > 0 && w > 0) {
                                            gfx.setColor(animSources[src + 2]);
                                            gfx.setClip(x, y, w, h);
                                            gfx.fillRect(x, y, w, h);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // displayedPercent steps one point per frame towards cursorPos. At 40 the bar
                    // is 150*40/100 = 60 px wide and the blend weight is 40*255/100 = 102.
                    if (cursorPos >= 0) {
                        applyClip(screenGraphics, 0);
                        screenGraphics.setColor(16777215);
                        if (displayedPercent != cursorPos) {
                            if (cursorPos == 100 && System.currentTimeMillis() % 500L < 250L) {
                                screenGraphics.setColor(65280);
                            }
                            if (cursorPos == 0 && System.currentTimeMillis() % 500L < 250L) {
                                screenGraphics.setColor(16711680);
                            }
                        }
                        screenGraphics.setColor(blendColor(16711680, 65280, displayedPercent * 255 / 100));
                        screenGraphics.fillRect(1, 22, 150 * displayedPercent / 100, 2);
                        if (displayedPercent != cursorPos) {
                            int diff;
                            displayedPercent += (diff = cursorPos - displayedPercent) >= 0 ? 1 : -1;
                        }
                    }
                }
                // Layer 7 is drawn after the HUD strip so it appears above it.
                drawSlots(screenGraphics, 7, true);
                if (isRegionDirty(21)) {
                    clearDirtyRegion(21);
                    drawHudSprite(6, 0, 0);
                    animateHudSprite(6, 1);
                    drawSlots(screenGraphics, 2, true);
                }
                Graphics gfx = backBuffer2;
                if (animTimer >= 0 && animOffset <= 0) {
                    applyClip(screenGraphics, 1);
                    gfx.setColor(0);
                    gfx.fillRect(scrollX, scrollY, current_bonus_severity, camera_paused);
                }
                if (fadeMode != 1 || !hasOptions) {
                    updateEffects(frameDelta);
                    drawEffects(screenGraphics);
                }
                // drawFlags bits: 1 draws soft keys, 2 a black 15 px strip, 0x10 a black 40 px
                // strip, 8 the HUD panel or item, and 4 no extra backdrop. Bit 1 is dropped when
                // actionFlags bit 0 is set and neither hasSave nor inMenu2 is.
                if (menuDataA != null || hintBytes != null) {
                    drawFlags |= 1;
                    int current = recordIndex;
                    decide: {
                        if (chainIds[current] != 21 && mode != 6 && !fillVisible) {
                            special: {
                                if (baseLevel == 9 || baseLevel == 7 || baseLevel == 2) {
                                    if ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 11) {
                                        int screen = recordIndex;
                                        if (chainIds[screen] != 20) {
                                            break special;
                                        }
                                    }
                                    if (gameState != 99) {
                                        drawFlags |= 0x10;
                                        break decide;
                                    }
                                }
                            }
                            if (inMenu2) {
                                int screen = recordIndex;
                                if (chainIds[screen] == 20) {
                                    drawFlags |= 2;
                                    break decide;
                                }
                            }
                            if (!hasSave && !inMenu2 || (rowSlots[recordIndex] & Integer.MAX_VALUE) != 10
                                    && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 11) {
                                if (!hasSave && !inMenu2) {
                                    if ((actionFlags & 1) != 0) {
                                        drawFlags &= ~1;
                                    } else if ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 6) {
                                        if ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 11) {
                                            int screen = recordIndex;
                                            if (chainIds[screen] == -1) {
                                                drawFlags |= 4;
                                            } else {
                                                drawFlags |= 8;
                                            }
                                        } else {
                                            drawFlags |= 8;
                                        }
                                    } else {
                                        drawFlags |= 4;
                                    }
                                } else {
                                    drawFlags |= 4;
                                }
                            } else if (baseLevel == 6) {
                                drawFlags |= 2;
                            } else {
                                drawFlags |= 4;
                            }
                        } else {
                            drawFlags |= 2;
                        }
                    }
                    if ((drawFlags & 1) != 0) {
                        // While a fade runs, none of the soft-key strip is drawn.
                        if (isFadeRunning()) {
                            return;
                        }
                        int shaken = 0;
                        if ((drawFlags & 2) != 0) {
                            screenGraphics.setColor(0);
                            // Each backdrop ends at y 220 across 176 px: 205+15, 180+40 and
                            // 184+36.
                            screenGraphics.setClip(0, 205, 176, 15);
                            screenGraphics.fillRect(0, 205, 176, 15);
                        } else if ((drawFlags & 0x10) != 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(0, 180, 176, 40);
                            screenGraphics.fillRect(0, 180, 176, 40);
                        } else if ((drawFlags & 8) != 0) {
                            screenGraphics.setClip(0, 184, 176, 36);
                            if ((rowSlots[recordIndex] & Integer.MAX_VALUE) == 11) {
                                drawHudPanel(10, 0, false);
                            } else {
                                int screen = recordIndex;
                                if (chainIds[screen] != -1) {
                                    drawHudItem(10, 0);
                                }
                            }
                        }
                        // For the four frames set by a key press, HUD item frame 6 replaces the
                        // hint soft key, and then the animation goes back to frame 5.
                        if (shakeTimer > 0) {
                            shakeTimer--;
                            setAnimation(1, 10, 3, 6);
                            drawHudItem(10, 3);
                            setAnimation(1, 10, 3, 5);
                            shaken = 1;
                        }
                        if (shaken == 0) {
                            drawSoftKey(hintBytes, false);
                        }
                        drawSoftKey(menuDataA, true);
                    }
                }
                // Cleared every drawn frame so the choice above is made afresh.
                drawFlags = 0;
                return;
            }
            // Hides HUD slots 13 to 20, 23 and 24 and drops key state.
            case 4:
                clearKeyState();
                setSlotActive(hudSlots[23], false);
                setSlotActive(hudSlots[24], false);
                setSlotActive(hudSlots[17], false);
                setSlotActive(hudSlots[18], false);
                setSlotActive(hudSlots[19], false);
                setSlotActive(hudSlots[20], false);
                setSlotActive(hudSlots[13], false);
                setSlotActive(hudSlots[14], false);
                setSlotActive(hudSlots[15], false);
                setSlotActive(hudSlots[16], false);
                return;
            case 5:
                updateMenuIcons(rowSlots[recordIndex] & Integer.MAX_VALUE, index);
                refreshScreen(index);
                clearKeyState();
                return;
            case 6:
                // Saves the menu's current index in queueC for phase 7 to restore. colIndex 0
                // cancels any delayed music.
                queueC[menuIndex] = currentIndices[menuIndex];
                Sound.stop();
                colIndex = 0;
                Sound.reset();
                return;
            case 7:
                dirty = true;
                currentIndices[menuIndex] = queueC[menuIndex];
                // A first item id of 2827 always restores index 0.
                if (itemIds[menuIndex][0] == 2827) {
                    currentIndices[menuIndex] = 0;
                }
                if ((rowSlots[recordIndex] & Integer.MAX_VALUE) == 17) {
                    anchorX2 = 4;
                }
                if ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 2 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 3
                        && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 5 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 11
                        && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 10 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 6
                        && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 8 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 17
                        && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 9 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 7
                        && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 0 && (rowSlots[recordIndex] & Integer.MAX_VALUE) != 15
                        && currentLevel != -1) {
                    if (dirty) {
                        targetIndex = bufferIndex;
                    }
                    if (hasSave) {
                        showMessage(5, 0);
                    } else {
                        showMessage(33, 0);
                    }
                }
                if (hasSave && !inMenu2 || (rowSlots[recordIndex] & Integer.MAX_VALUE) == 7) {
                    // Music 59 starts after 1000 ms. At no more than 75 ms credited per frame,
                    // that takes at least 14 frames, so one long stall cannot skip the wait.
                    colIndex = 1000;
                    pendingCommand = 59;
                } else if ((rowSlots[recordIndex] & Integer.MAX_VALUE) != 5 && !hasOptions) {
                    Sound.stop();
                    colIndex = 0;
                    if (inMenu2) {
                        Sound.play(62, -1);
                    } else if (player != null && player.getProperty(12) != -1) {
                        colIndex = 1000;
                        pendingCommand = player.getProperty(12);
                    }
                    paused = false;
                }
                hintTimer = 10;
                if ((rowSlots[recordIndex] & Integer.MAX_VALUE) == 10) {
                    // Screen 10 gets an immediate update and draw. When hasOptions is set and the
                    // chain is 20, it is cleared for those calls so entities update and effects
                    // draw, then set again.
                    if (hasOptions && chainIds[index] == 20) {
                        hasOptions = false;
                        onEvent(index, 2);
                        onEvent(index, 3);
                        hasOptions = true;
                    } else {
                        onEvent(index, 2);
                        onEvent(index, 3);
                    }
                }
                dirtyFlags |= 1;
                return;
            default:
                break;
        }
    }

    /**
     * Every index goes back on the free list in order and per-slot state returns to its defaults,
     * so the next allocSlot returns 0.
     */
    private static void resetSlots() {
        slotCount = 0;
        for (short i = 0; i < 250; i++) {
            activeSlots2[i] = i;
            activeSlots[i] = null;
            slotDeltaX[i] = 65536;
            slotFraction[i] = 0;
            slotBaseX[i] = -1;
            entityStates[i] = -2;
            slotLink[i] = -1;
            prevVersion[i] = -2;
        }
    }

    public static final short createEmptySlot() {
        return createSlot(null, 0, 0, 0, 0, 0, 0, true, 0);
    }

    /**
     * Takes the next index from the free list and returns -1 when all 250 are in use; the setters
     * below ignore -1. Fields initSlot does not write are zeroed first. slotBits must start at 0
     * because initSlot only ORs into it.
     */
    private static short allocSlot(Sprite sprite, int kind, int x, int y, int type, int group, int layer, boolean dieOnAnimEnd,
                                   boolean visible, int frame, int frameMode, int speed, int flags, int tag) {
        if (slotCount >= 250) {
            return -1;
        }
        short j1 = activeSlots2[slotCount];
        slotCount++;
        lastX2[j1] = 0;
        entityWidth[j1] = 0;
        boundsX[j1] = 0;
        boundsY[j1] = 0;
        slotWidth[j1] = 0;
        slotHeight[j1] = 0;
        hitEffect[j1] = 0;
        exitEffect[j1] = 0;
        slotBits[j1] = 0;
        itemFlags[j1] = 0;
        initSlot(j1, sprite, kind, x, y, type, group, layer, dieOnAnimEnd, false, -1, -1, speed, flags, tag);
        return j1;
    }

    public static final short createSlot(Sprite sprite, int kind, int x, int y, int type, int group, int layer,
                                         boolean dieOnAnimEnd, int tag) {
        return allocSlot(sprite, 0, x, y, type, group, layer, dieOnAnimEnd, false, -1, -1, 0, 0, tag);
    }

    private static void initSlot(short slotIndex, Sprite sprite, int kind, int x, int y, int type, int group, int layer,
                                 boolean dieOnAnimEnd, boolean visible, int frame, int frameMode, int speed, int flags, int tag) {
        if (slotIndex < 0) {
            return;
        }
        activeSlots[slotIndex] = sprite;
        buffer[slotIndex] = (byte) kind;
        slotX[slotIndex] = (short) x;
        slotY[slotIndex] = (short) y;
        itemFlags[slotIndex] = (byte) flags;
        setCell(slotIndex, type, 0);
        slotGroup[slotIndex] = (byte) group;
        entityLayer[slotIndex] = (byte) layer;
        slotBits[slotIndex] |= dieOnAnimEnd ? 1 : 0;
        slotBits[slotIndex] |= visible ? 2 : 0;
        slotBits[slotIndex] |= 0x40;
        nextFrame[slotIndex] = (byte) frame;
        nextMode[slotIndex] = (byte) frameMode;
        endEffect[slotIndex] = (short) speed;
        slotDeltaX[slotIndex] = 65536;
        slotFraction[slotIndex] = 0;
        setFrame(slotIndex, 0);
        slotGroup2[slotIndex] = (byte) tag;
    }

    /**
     * Re-applies type on layer 2 with tag 2, forcing setCell even when the type is unchanged.
     */
    private static void resetSlotKind(short slotIndex, int type, int layer, int tag) {
        setSlotSprite(slotIndex, type, 2, true, 2);
    }

    public static final void setSlotSprite(short slotIndex, int type, int layer, boolean force, int tag) {
        if (slotIndex < 0) {
            return;
        }
        // setCell runs only when forced or when the type changes. The frame state below is reset
        // either way.
        if (force || entityType[slotIndex] != type) {
            setCell(slotIndex, type, 0);
        }
        slotBits[slotIndex] &= ~4;
        entityLayer[slotIndex] = (byte) layer;
        nextFrame[slotIndex] = -1;
        nextMode[slotIndex] = 0;
        endEffect[slotIndex] = 0;
        slotGroup2[slotIndex] = (byte) tag;
    }

    // toggles the active bit of a slot and marks it as changed
    public static final void setSlotActive(short slotIndex, boolean visible) {
        if (slotIndex < 0) {
            return;
        }
        if (visible) {
            slotBits[slotIndex] |= 0x40;
        } else {
            slotBits[slotIndex] &= ~0x40;
        }
        slotBits[slotIndex] |= 0x20;
    }

    /**
     * Negative indexes, as returned by a full allocSlot, are ignored.
     */
    public static final void setSlotSpeed(short slotIndex, int speed) {
        if (slotIndex >= 0) {
            endEffect[slotIndex] = (short) speed;
        }
    }

}
