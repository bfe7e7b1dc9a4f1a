import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as the game's Runnable. Almost all state is static, so every instance
 * shares one game. Drawing code assumes a 176 x 220 screen throughout.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics g2;
    public static boolean running = true;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] pixelBuffer;
    private static int screenFlags = 0;
    private static int ticksHeld = 0;
    private static int frameTimeAccum = 0;
    public static long lastFrameTime = 0L;
    private static boolean canDraw = true;
    private static int[] frameTimeBuffer = new int[10];
    private static byte frameTimeIndex = 0;
    static int recordIndex;
    private static int[] indexTree;
    private static int[] edgeFlags;
    private static byte[] commandBuffer;
    private static int bufferIndex2;
    private static boolean needsFullRedraw = false;
    private static byte[][][] tileData;
    private static byte[][][] animData;
    private static int[] frameCount;
    private static Sprite[] imageData = new Sprite[2];
    private static int currentKeys;
    private static int prevLevel;
    private static int heldKeys;
    private static int lastPaintState;
    private static int combo;
    private static boolean paused = false;
    private static Random random = new Random();
    private static Graphics screenGraphics;
    private static byte[] animDelays;
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] cellHandles;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean cameraReset;
    private static int textBoxX;
    private static int textBoxY;
    private static int textScroll;
    private static int textScrollFixed;
    private static int textScrollTimer;
    private static int textStyle;
    private static int textScrollSpeed;
    private static int textVisibleLines;
    private static int textTotalLines;
    private static boolean textFinished;
    public static int roomId;
    public static int roomFlags;
    private static int roomTimer;
    private static int lastRoomId;
    private static boolean roomLoaded;
    public static int[] bounds;
    private static int redrawFlags;
    private static int hudLayout;
    private static Sprite[] sprites;
    private static Sprite[] extraSprites;
    private static short[] progressFlags;
    private static short[] progressValues;
    private static short[][] eventTable;
    private static boolean roomActive;
    private static boolean roomScripted;
    private static byte menuColumn;
    private static byte menuRow;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorSpeed;
    private static int cursorFrame;
    private static int hotspotIndex;
    private static int previousHotspot;
    private static boolean hintReady;
    private static int hintTimer;
    private static int cursorFlags;
    private static int inputMode;
    private static String hotspotLabel;
    private static int hudTop;
    private static int savedCursor;
    private static int hudBottom;
    private static short[] itemTable;
    private static short[] inventory;
    private static short[][] itemDefs;
    private static short[] roomTable;
    private static short[][] characterDefs;
    private static short[][] dialogDefs;
    public static int[] characterFrames;
    private static short settingsFlags;
    private static short[] menuValues;
    private static byte lastSelection = -1;
    private static int dialogFrames;
    private static boolean systemReady = true;
    private static long lastTick = 0L;
    /**
     * Slot pool: eight parallel arrays of 250 entries indexed by the same handle. cellHandles
     * stores such handles, with -1 meaning none.
     */
    private static Sprite[] slotSprites = new Sprite[250];
    private static byte[] slotStates = new byte[250];
    public static short[] slotFrames = new short[250];
    public static byte[] slotIds = new byte[250];
    private static byte[] slotLayers = new byte[250];
    private static byte[] slotFlags = new byte[250];
    private static short[] slotValues = new short[250];
    private static int[] slotTimers = new int[250];
    private static int[][] slotLinks;
    private static int[] areaX = new int[5];
    private static int[] areaY = new int[5];
    private static int[] areaWidth = new int[5];
    private static int[] areaHeight = new int[5];
    private static int areaIndex = 0;
    private static int blinkPeriod = 20;
    public static Actor[] actors;
    public static Actor[] hotspots;
    private static Actor[] props;
    private static Actor[] exits;
    public static Actor currentRoom;
    private static Sprite[] roomSprites;
    private static long[][] timedEvents;
    public static int[] colorTable;
    private static int pickedItem;
    private static int dragOffset;
    private static int selectedSlot = -1;
    private static int selectedTarget;
    private static int actionStep;
    private static int countdown = -1;
    private static int actionCount = 0;
    private static int blinkCounter = -1;
    public static int cursorVerb;
    private static int selectionMode = -1;
    private static int[] selectionRect = new int[4];
    private static int dragState = -1;
    private static boolean dragging;
    private static int proximity;
    public static int[] timerIds = new int[3];
    private static int[] activeTimers = new int[3];
    public static int[] timerValues = new int[3];
    public static int pendingScreen = -1;
    private static int pendingEffect;
    private static int effectTimer;
    private static int pendingCursor;
    private static int pendingX;
    private static int pendingY;
    public static int roomCounter;
    private static boolean hintShown;
    /**
     * Pointer coordinates are stored with 8 fractional bits; see the shifts by 8 when reading and
     * setting them.
     */
    private static int[] pointerX;
    private static int[] pointerY;
    private static int pointerIndex;
    private static byte[][] savedBlobs = new byte[15][];
    private static boolean[] unlockedFlags = new boolean[15];
    private static boolean gameStarted = false;
    private static boolean clockRunning;
    private static int gameOptions;
    private static int panelY;
    private static Sprite[] portraits = new Sprite[4];
    private static int[] portraitCharacter = new int[4];
    private static int[] portraitFrame = new int[4];
    /**
     * Stored x and y per portrait side, filled when a dialog record is read.
     */
    private static int[][] portraitPos = new int[4][2];
    private static int[] portraitAlphaTarget = new int[4];
    private static int[] portraitAlpha = new int[4];
    private static int speaker = -1;
    private static int previousSpeaker = -1;
    private static int fadeProgress;
    private static int dialogPhase;
    private static int dialogType;
    private static int titleText;
    private static int choiceSet = -1;
    private static int dialogText;
    private static int layoutSide;
    private static int sideMask;
    private static int textOffset;
    private static byte pageIndex;
    private static byte[] pageLines;
    private static int textEnd;
    private static int headerHeight;
    private static int meterTarget = -1;
    private static int meterValue;
    private static int closeMode;
    private static int closeTimer;
    private static int panelHeight;
    private static int minigameTop;

    /**
     * Single dispatcher for every screen state. type selects the state kind and slot is the
     * state's position, used as screen and to index screenIds and indexTree. event is the phase: 0
     * enters and reads parameters from commandBuffer, 1 leaves and drops what 0 loaded, 2 advances
     * one frame, 3 paints, and 4 and 5 hide and show the state's widgets.
     */
    private static void handleState(int type, int slot, int event) {
        // Nothing follows the switch, so a plain break inside any case ends the call just like
        // return. break dispatch leaves from inside a nested switch in one step.
        dispatch: switch (type) {
            case 0:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (dialogPhase == 0) {
                            if (textScrollTimer >= 0) {
                                textScrollTimer++;
                            }
                            if (textScrollTimer >= 1) {
                                // textScrollFixed holds 8 fractional bits, and textScrollSpeed is
                                // per second against frame time in ms. Example: speed 512 at 40 ms
                                // adds 20 per frame, so textScroll rises by 1 about every 13
                                // frames. textScrollTimer set to -1 at line 387 stops this once
                                // the text is complete.
                                textScroll = (textScrollFixed += textScrollSpeed * frameTimeAccum / 1000) >> 8;
                                textScrollTimer = 0;
                            }
                            if (dialogType == 4) {
                                if (isKeyPressed(262176)) {
                                    if (hasStateBelow()) {
                                        invalidate(13);
                                    }
                                    popState();
                                    if (choiceActions[choiceSet][choiceCursor[choiceSet][0]] != 0) {
                                        runScript(choiceActions[choiceSet][choiceCursor[choiceSet][0]]);
                                    }
                                } else if (isKeyPressed(1028)) {
                                    moveChoice(choiceSet, -1);
                                } else if (isKeyPressed(4352)) {
                                    moveChoice(choiceSet, 1);
                                }
                            } else {
                                // Type 6 closes by itself 2000 ms after its text finishes. The
                                // countdown is armed only while it is at 0.
                                if (autoCloseTimer == 0 && dialogType == 6 && textFinished) {
                                    autoCloseTimer = 2000;
                                }
                                // Frame time in ms is subtracted each update. The dialog is popped
                                // only when the count goes below zero.
                                if (autoCloseTimer > 0 && (autoCloseTimer -= frameTimeAccum) < 0) {
                                    autoCloseTimer = 0;
                                    // The state below is invalidated before this one is popped, so
                                    // it redraws fully once it is uncovered. With nothing below,
                                    // no invalidate is sent.
                                    if (hasStateBelow()) {
                                        invalidate(13);
                                    }
                                    popState();
                                }
                                if (isKeyPressed(262176)) {
                                    if (textFinished) {
                                        int hasNextPage;
                                        // A further page exists only while the next page's start,
                                        // textOffset plus the current page's lines, is still
                                        // before textEnd.
                                        if (textOffset + pageLines[pageIndex] < textEnd) {
                                            textOffset += pageLines[pageIndex];
                                            pageIndex++;
                                            // textOffset must advance by the old page's line count
                                            // before pageIndex moves on, and the height then comes
                                            // from the new page. pageLines needs an entry for that
                                            // next page. Example: a 3-line page gives 3 * 14 + 9 =
                                            // 51.
                                            panelHeight = pageLines[pageIndex] * 14 + 9;
                                            hasNextPage = 1;
                                        } else {
                                            hasNextPage = 0;
                                        }
                                        if (hasNextPage != 0) {
                                            prepareDialogText(true);
                                        } else {
                                            if (hasStateBelow()) {
                                                invalidate(13);
                                            }
                                            popState();
                                        }
                                    } else if (dialogType != 6) {
                                        textFinished = true;
                                    }
                                }
                            }
                            redrawFlags |= 1;
                        } else if (dialogPhase == 1) {
                            // The clamp runs before this frame's increment. The frame that pushes
                            // fadeProgress past 100 is still eased, and the next one eases with
                            // exactly 100 and then ends the fade.
                            if (fadeProgress > 100) {
                                fadeProgress = 100;
                                dialogPhase = 0;
                            }
                            for (int side = 0; side < 4; side++) {
                                if (portraitCharacter[side] != -1 && cellHandles[side + 8] != -1) {
                                    int unusedAlpha = 0;
                                    // Each frame closes fadeProgress percent of the remaining gap,
                                    // and at 100 the gap closes completely. Example: alpha 96
                                    // towards 255 at progress 40 gives 96 + 159 * 40 / 100 = 159.
                                    // The slot receives 255 minus alpha, and its timer is set back
                                    // to -2 after every alpha change, as at creation.
                                    portraitAlpha[side] += (portraitAlphaTarget[side] - portraitAlpha[side]) * fadeProgress / 100;
                                    setSlotAlpha(cellHandles[side + 8], 255 - portraitAlpha[side], -1);
                                    slotTimers[cellHandles[side + 8]] = -2;
                                }
                            }
                            redrawFlags |= 1;
                            fadeProgress += frameTimeAccum;
                        } else if (dialogPhase == 3) {
                            if (closeTimer > 0) {
                                if ((closeTimer -= frameTimeAccum) < 0) {
                                    closeTimer = 0;
                                }
                                for (int side = 0; side < 4; side++) {
                                    if (portraitCharacter[side] != -1 && cellHandles[side + 8] != -1) {
                                        slotTimers[cellHandles[side + 8]] = -2;
                                    }
                                }
                                // closeMode 2 and 3 become 0 and 1 when the slide ends, and the
                                // state is popped at that moment. Modes below 2 never pop here.
                                if (closeTimer == 0 && closeMode >= 2) {
                                    closeMode -= 2;
                                    invalidate(27);
                                    popState();
                                }
                            }
                            redrawFlags |= 1;
                            updateSlots(frameTimeAccum);
                        }
                        for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                            int side = handleIndex - 8;
                            if (cellHandles[handleIndex] != -1) {
                                handleState(cellHandles[handleIndex], portraitPos[side][0], portraitPos[side][1]);
                            }
                        }
                    } else if (phase == 3) {
                        if (dialogType != 6) {
                            invalidate(20);
                        }
                        if ((redrawFlags & 1) == 1) {
                            if (dialogType != 6) {
                                drawBackground(screen, 1);
                            } else {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 176, 220);
                            }
                            setLayerClip(screenGraphics, 0);
                            drawLayer(screenGraphics, 5, true);
                            int slide = 0;
                            if (dialogType != 6) {
                                if (closeMode != 0) {
                                    if (closeTimer > 0) {
                                        if (closeMode == 3) {
                                            // closeTimer is expected to start at 500 or less, so
                                            // slide stays within 0..78. Mode 3 shrinks slide from
                                            // 78 to 0 as the timer runs out, so the panel grows;
                                            // mode 2 does the reverse. Example: timer 250 gives
                                            // slide 39 and a panel at y 147 that is 39 px tall.
                                            slide = 78 * closeTimer / 500;
                                        } else if (closeMode == 2) {
                                            slide = 78 * (500 - closeTimer) / 500;
                                        }
                                    }
                                    drawPanel(1, slide + 108, 176, 78 - slide, 220, -1, 1, 0, -14126976, 1);
                                } else if (dialogText != -1) {
                                    // Tail choice: no speaker gives -1. Layout sides 0/1 give
                                    // speaker % 2. Sides 2/3 give speaker % 2 + 2. Any other
                                    // layoutSide keeps -1. Example: layout 2 with speaker 3 gives
                                    // tail 3.
                                    int tail = -1;
                                    if (speaker == -1) {
                                        tail = -1;
                                    } else if (layoutSide != 0 && layoutSide != 1) {
                                        if (layoutSide == 2 || layoutSide == 3) {
                                            tail = speaker % 2 + 2;
                                        }
                                    } else {
                                        tail = speaker % 2;
                                    }
                                    drawPanel(2 + offsetX, panelY + offsetY, 171, panelHeight, 220, tail, 0, 0, -2236963, 1);
                                }
                                if (titleText != -1) {
                                    imageData[1].setPalette(8);
                                    imageData[1].drawString(screenGraphics, getText(titleText), 88, panelY + offsetY + 9, 17);
                                }
                            }
                            if (dialogText != -1) {
                                handleState(cellHandles[25], 2 + offsetX + 10, panelY + offsetY + (panelHeight >> 1));
                                handleState(cellHandles[26], 2 + offsetX + 171 - 10, panelY + offsetY + (panelHeight >> 1));
                            }
                        }
                        if (dialogText != -1) {
                            handleState(cellHandles[25], 2 + offsetX + 10, panelY + offsetY + (panelHeight >> 1));
                            handleState(cellHandles[26], 2 + offsetX + 171 - 10, panelY + offsetY + (panelHeight >> 1));
                            setLayerClip(screenGraphics, 0);
                            int textX;
                            int textY;
                            if (dialogType == 6) {
                                textX = 2 + offsetX + 15;
                                textY = 110;
                            } else if (closeMode == 0) {
                                textX = 2 + offsetX + 15;
                                // Centres the text block vertically in the space reserved by
                                // panelHeight, counting at least 4 lines to match the 56 px
                                // minimum. 2 lines give 4 * 14 >> 1 = 28, and 6 lines give 42.
                                textY = panelY + offsetY + headerHeight
                                        + ((pageLines[pageIndex] >= 4 ? pageLines[pageIndex] : (byte) 4) * 14 >> 1);
                            } else {
                                textX = 19;
                                textY = 115 + (pageLines[pageIndex] * 14 >> 1);
                            }
                            if (closeMode == 0 || closeTimer == 0) {
                                setTextMode(-1);
                                int offset = textOffset;
                                byte lines = pageLines[pageIndex];
                                int start = offset;
                                int drawY = textY;
                                int drawX = textX;
                                boolean finished;
                                if (textId < 0) {
                                    finished = true;
                                } else {
                                    selectFont(imageData[0], 0);
                                    resetFont(imageData[0], 0);
                                    byte[] text;
                                    int lineCount = countLines((text = getText(textId)).length);
                                    setTextRange(textStyle, lineCount);
                                    drawTextBlock(imageData[0], screenGraphics, text, drawX, drawY, 6, start, lines, lines);
                                    // Text counts as finished when it was already marked finished,
                                    // or when every line is visible and both counts are non-zero.
                                    // Setting textScrollTimer to -1 freezes the scroll at line
                                    // 206.
                                    if (!textFinished && (textTotalLines == 0 || textVisibleLines == 0 || textVisibleLines < textTotalLines)) {
                                        finished = false;
                                    } else {
                                        textScrollTimer = -1;
                                        finished = true;
                                    }
                                }
                                textFinished = finished;
                            }
                        }
                        if (choiceSet != -1) {
                            if (closeMode != 0) {
                                if (closeTimer == 0) {
                                    int set = choiceSet;
                                    screenGraphics.setClip(6, 115, 166, 71);
                                    drawChoices(set, 19, 115, 20, 20, 2, 9);
                                }
                            } else {
                                int choiceX = 2 + offsetX + 5;
                                int choiceY = panelY + offsetY + headerHeight + 7;
                                if (dialogText != -1) {
                                    choiceY += pageLines[pageIndex] * 14;
                                }
                                int set = choiceSet;
                                int rowHeight = 20;
                                int drawY = choiceY;
                                int drawX = choiceX;
                                int drawSet = set;
                                // Choices are drawn twice: first with style 1, then with style 0
                                // four pixels lower. The clip is reset to the full screen before
                                // each pass so both passes start alike.
                                screenGraphics.setClip(0, 0, 176, 220);
                                drawChoices(drawSet, drawX, drawY, 20, 20, 1, 23);
                                screenGraphics.setClip(0, 0, 176, 220);
                                drawChoices(drawSet, drawX, drawY + 4, 20, 20, 0, 23);
                                // The up and down arrows are switched on only when an earlier or
                                // later option exists. choiceCursor[set][0] is the current option
                                // index.
                                if (choiceCursor[choiceSet][0] > 0) {
                                    setActive(cellHandles[21], true);
                                }
                                if (choiceCursor[choiceSet][0] < choiceOptions[choiceSet].length - 1) {
                                    setActive(cellHandles[22], true);
                                }
                                handleState(cellHandles[21], 2 + offsetX + 85, panelY + offsetY - 7);
                                handleState(cellHandles[22], 2 + offsetX + 85, panelY + offsetY + panelHeight - 7);
                            }
                        }
                        if (dialogType != 6) {
                            int current = screen;
                            int promptOffset = 0;
                            int promptY = panelY + offsetY + panelHeight - 7 - 2;
                            int promptX = 2 + offsetX + 171 - 12;
                            // The "more" prompt appears only once the text is finished, the panel
                            // is not closing and isBusy is false. Otherwise it follows its
                            // position while present and is released as soon as isBusy turns true.
                            if (!isBusy() && cellHandles[0] == -1 && textFinished && closeMode == 0) {
                                cellHandles[0] = releaseSlot(cellHandles[0]);
                                cellHandles[0] = createSlot(sprites[2], 0, promptX, promptY, 9, 6, 2, false, false, -1, -1, 0, 0, 2);
                            } else if (!isBusy() && cellHandles[0] != -1) {
                                handleState(cellHandles[0], promptX, promptY);
                            } else if (isBusy() && cellHandles[0] != -1) {
                                cellHandles[0] = releaseSlot(cellHandles[0]);
                            }
                            // indexTree entries hold the state type in their low 31 bits and a
                            // flag in bit 31. Without the flag, the arrow handles below are left
                            // as they are.
                            if ((indexTree[current] & 0x80000000) == 0) {
                                break;
                            }
                            if (cellHandles[26] != -1) {
                                if (textFinished && !isSlotShown(cellHandles[26])) {
                                    setActive(cellHandles[26], true);
                                } else if (!textFinished) {
                                    setActive(cellHandles[26], false);
                                }
                            }
                            if (cellHandles[25] == -1) {
                                break;
                            }
                            if (!textFinished || isSlotShown(cellHandles[25])) {
                                if (!textFinished) {
                                    setActive(cellHandles[25], false);
                                }
                                break;
                            }
                            setActive(cellHandles[25], true);
                        }
                    } else {
                        if (phase == 0) {
                            // Dialog record layout, one 4-byte int per field, read strictly in
                            // this order. All types start with the type field. Type 2 adds text,
                            // sides, character and frame. Type 3 adds text and title. Type 4 adds
                            // text, choiceSet, sides, character and frame. Type 5 has no fields.
                            // Type 6 adds text.
                            bufferIndex2 = edgeFlags[recordIndex];
                            dialogType = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            int character = -1;
                            int frame = 0;
                            int sides = 0;
                            dialogText = -1;
                            choiceSet = -1;
                            titleText = -1;
                            if (dialogType == 2) {
                                dialogText = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                sides = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                character = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                frame = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                            } else if (dialogType == 3) {
                                dialogText = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                titleText = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                            } else if (dialogType == 4) {
                                dialogText = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                choiceSet = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                sides = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                character = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                                frame = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                            } else if (dialogType == 5) {
                                dialogPhase = 3;
                            } else if (dialogType == 6) {
                                dialogText = readInt(commandBuffer, bufferIndex2);
                                bufferIndex2 += 4;
                            }
                            int side = -1;
                            // Only bits 0..3 of sides are used, one per portrait side. If several
                            // bits are set, the highest one becomes the speaker's side. No bit set
                            // leaves side -1, so no portrait changes and speaker becomes -1.
                            int sideBits = sides & 0xff;
                            int noPortraits = 1;
                            for (int n = 0; n < 4; n++) {
                                if ((sideBits & 1 << n) != 0) {
                                    side = n;
                                }
                                if (portraitCharacter[n] != -1) {
                                    noPortraits = 0;
                                }
                            }
                            // layoutSide changes only while no portrait is on screen. The first
                            // speaker of a conversation fixes the panel position until the
                            // portraits are gone.
                            if (noPortraits != 0) {
                                layoutSide = side;
                            }
                            if (side != -1) {
                                // Sides 0/2 and 1/3 are opposite pairs. Showing a side sets its
                                // bit and clears its opposite's bit, so at most one of each pair
                                // is marked. Example: side 1 sets bit 1 and clears bit 3.
                                sideMask = (sideMask |= 1 << side) & ~(1 << (side + 2) % 4);
                            }
                            if (side != -1) {
                                portraitCharacter[side] = character;
                                portraitFrame[side] = frame;
                                portraitFrame[side] = portraitFrame[side] < 0 ? 0 : portraitFrame[side];
                            }
                            previousSpeaker = speaker;
                            speaker = side;
                            updateSpeakers();
                            headerHeight = 0;
                            if (dialogType == 2) {
                                setTextMode(4);
                            } else if (dialogType == 3) {
                                setTextMode(-1);
                                headerHeight = 28;
                            } else if (dialogType == 4 || dialogType == 6) {
                                setTextMode(-1);
                            }
                            // Height is 9 px of padding, plus the header, plus 14 px per line with
                            // at least 4 lines (56 px), plus 23 px per choice row and 7 px. Type 2
                            // with 3 lines: 9 + 56 = 65. Type 3 with 5 lines: 9 + 28 + 70 = 107.
                            // Type 4 with 2 lines and 3 choice rows: 9 + 56 + 69 + 7 = 141.
                            panelHeight = 9 + headerHeight;
                            if (dialogText != -1) {
                                if (pageLines[pageIndex] >= 4) {
                                    panelHeight += pageLines[pageIndex] * 14;
                                } else {
                                    panelHeight += 56;
                                }
                            }
                            if (choiceSet != -1) {
                                panelHeight += choiceCursor[choiceSet][2] * 23 + 7;
                            }
                            for (int n = 0; n < 4; n++) {
                                if (portraitCharacter[n] != -1) {
                                    portraits[n] = loadPortrait(characterDefs[portraitCharacter[n]][2]);
                                }
                            }
                            // The panel is centred on y 103 with no layout side, 61 for sides 2/3
                            // and 144 for sides 0/1. Example: panelHeight 65 on side 0 gives
                            // panelY 144 - 32 = 112.
                            if (layoutSide == -1) {
                                panelY = 103;
                            } else if (layoutSide >= 2) {
                                panelY = 61;
                            } else {
                                panelY = 144;
                            }
                            panelY -= panelHeight >> 1;
                            setFontShadow(imageData[1], false);
                            setFontShadow(imageData[0], false);
                            setFontOutline(imageData[1], false);
                            setFontOutline(imageData[0], false);
                            dialogFrames = 0;
                            // Each pass picks one of two opposite sides by testing sideMask: bit 1
                            // decides positions 3 and 1, and bit 0 decides positions 2 and 0.
                            // Every side is visited exactly once; the mask only changes the
                            // visiting order. Example: mask 1 visits sides 1, 2, 3, 0, and mask 0
                            // visits 1, 0, 3, 2.
                            for (int position = 3; position >= 0; position--) {
                                int portraitSide;
                                if (position < 2) {
                                    portraitSide = (sideMask & 1 << position) != 0 ? position : (position + 2) % 4;
                                } else {
                                    portraitSide = (sideMask & 1 << position - 2) != 0 ? position : (position + 2) % 4;
                                }
                                int handleIndex = portraitSide + 8;
                                // Even sides sit at one quarter of the view width and odd sides at
                                // three quarters. With viewX 0 and viewWidth 176 that is x 44 or
                                // 132.
                                int baseX = viewX + (viewWidth >> 2) * ((portraitSide % 2 << 1) + 1);
                                int baseY;
                                if (closeMode == 0) {
                                    // Puts the portrait's bottom edge at half the view height for
                                    // layout sides 0/1, and at the full height for 2/3. Java
                                    // integer division makes -1 / 2 = 0, so layoutSide -1 behaves
                                    // like 0. With viewY 24 and viewHeight 160, the bottom edge is
                                    // at 104 or 184.
                                    baseY = viewY + (viewHeight >> 1) * (layoutSide / 2 + 1)
                                            - (getPortraitHeight(portraitCharacter[portraitSide], portraitFrame[portraitSide]) - 1);
                                } else {
                                    baseY = viewY + (viewHeight >> 1)
                                            - (getPortraitHeight(portraitCharacter[portraitSide], portraitFrame[portraitSide]) - 1);
                                }
                                int portraitX;
                                int portraitY;
                                // Positions 2 and 3 are pushed 10 px further out, and positions 0
                                // and 1 are pulled 5 or 6 px inwards. This staggers the two
                                // portraits that can share a corner.
                                if (position >= 2) {
                                    portraitX = baseX + (portraitSide % 2 == 0 ? -10 : 9);
                                    portraitY = baseY + (layoutSide / 2 == 0 ? -10 : 10);
                                } else {
                                    portraitX = baseX + (portraitSide % 2 == 0 ? 5 : -6);
                                    portraitY = baseY + (layoutSide / 2 == 0 ? 5 : -5);
                                }
                                portraitPos[portraitSide][0] = portraitX;
                                portraitPos[portraitSide][1] = portraitY;
                                if (portraitCharacter[portraitSide] != -1) {
                                    cellHandles[handleIndex] = releaseSlot(cellHandles[handleIndex]);
                                    // The current speaker starts on frame 0 and every other
                                    // portrait on its last frame. The y value is one pixel below
                                    // the stored position.
                                    cellHandles[handleIndex] = createSlot(portraits[portraitSide],
                                            speaker != portraitSide ? portraits[portraitSide].frameCount - 1 : 0, portraitX,
                                            portraitY + 1, portraitFrame[portraitSide] >= 0 ? portraitFrame[portraitSide] : 0, 5,
                                            3, false, false, -1, -1, 0, portraitSide % 2 == 0 ? 1 : 0, 4);
                                    setSlotAlpha(cellHandles[handleIndex], 0, -1);
                                    slotTimers[cellHandles[handleIndex]] = -2;
                                    // Only a change of speaker starts a fade. The new speaker goes
                                    // from 96 to 255 and the previous speaker from 255 to 96.
                                    // Portraits that did not change keep their current alpha.
                                    if (speaker != previousSpeaker) {
                                        if (portraitSide == speaker) {
                                            portraitAlphaTarget[portraitSide] = 255;
                                            portraitAlpha[portraitSide] = 96;
                                        } else if (portraitSide == previousSpeaker) {
                                            portraitAlpha[portraitSide] = 255;
                                            portraitAlphaTarget[portraitSide] = 96;
                                        }
                                    }
                                    setSlotAlpha(cellHandles[handleIndex], 255 - portraitAlpha[portraitSide], -1);
                                    slotTimers[cellHandles[handleIndex]] = -2;
                                    if (portraitCharacter[portraitSide] != -1) {
                                        setActive(cellHandles[handleIndex], true);
                                    } else {
                                        setActive(cellHandles[handleIndex], false);
                                    }
                                } else if (cellHandles[handleIndex] != -1) {
                                    cellHandles[handleIndex] = releaseSlot(cellHandles[handleIndex]);
                                }
                            }
                            // A new speaker starts the fade in phase 1 from 0. The same speaker
                            // goes straight to phase 0, with 101 marking the fade as done. Type 5
                            // keeps the dialogPhase 3 set while reading the record.
                            if (dialogType != 5) {
                                if (speaker != previousSpeaker) {
                                    dialogPhase = 1;
                                    fadeProgress = 0;
                                } else {
                                    dialogPhase = 0;
                                    fadeProgress = 101;
                                }
                            }
                            textFinished = false;
                            redrawFlags |= 1;
                            break;
                        }
                        if (phase == 1) {
                            dialogType = -1;
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (cellHandles[handleIndex] != -1) {
                                    cellHandles[handleIndex] = releaseSlot(cellHandles[handleIndex]);
                                }
                            }
                            for (int side = 0; side < 4; side++) {
                                unloadSprite(portraits[side]);
                                portraits[side] = null;
                            }
                            cellHandles[25] = releaseSlot(cellHandles[25]);
                            cellHandles[26] = releaseSlot(cellHandles[26]);
                            cellHandles[0] = releaseSlot(cellHandles[0]);
                            textFinished = false;
                            break;
                        }
                        if (phase == 5) {
                            setWidgetProperty(1, 10, 6, -1);
                            // prepareDialogText gets true only on the first activation after
                            // entering, because phase 0 resets dialogFrames to 0.
                            prepareDialogText(dialogFrames++ == 0);
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (cellHandles[handleIndex] != -1) {
                                    setActive(cellHandles[handleIndex], true);
                                }
                            }
                            if (cellHandles[26] != -1) {
                                setActive(cellHandles[26], true);
                            }
                            if (cellHandles[25] != -1) {
                                setActive(cellHandles[25], true);
                            }
                            if (cellHandles[0] != -1) {
                                setActive(cellHandles[0], true);
                                break;
                            }
                        } else if (phase == 4) {
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (cellHandles[handleIndex] != -1) {
                                    setActive(cellHandles[handleIndex], false);
                                }
                            }
                            if (cellHandles[26] != -1) {
                                setActive(cellHandles[26], false);
                            }
                            if (cellHandles[25] != -1) {
                                setActive(cellHandles[25], false);
                            }
                            if (cellHandles[0] != -1) {
                                setActive(cellHandles[0], false);
                            }
                            if (cellHandles[21] != -1) {
                                setActive(cellHandles[21], false);
                            }
                            if (cellHandles[22] != -1) {
                                setActive(cellHandles[22], false);
                            }
                            refreshLayout();
                        }
                    }
                    return;
                }
            case 1:
                {
                    int phase = event;
                    if (event == 2) {
                        updateScroll();
                        updateAnimations();
                        updateEffects();
                        if (isCutsceneActive()) {
                            showLabel(-1, 0);
                            updateCutscene();
                        }
                        updatePointer();
                        if (hotspots != null && !isInputLocked()) {
                            int lastHotspot = hotspotIndex;
                            hotspotIndex = -1;
                            int count = hotspots.length;
                            int keepPrevious = 0;
                            if (!hintReady) {
                                hintTimer += frameTimeAccum;
                            }
                            // A hint becomes available after 10000 ms, or 20000 ms once
                            // progressFlags[25] is non-zero. The timer stops counting while a hint
                            // is ready and is reset only when the hint is used, at line 897.
                            if (hintTimer >= (progressFlags[25] == 0 ? 10000 : 20000)) {
                                hintReady = true;
                            }
                            proximity = 0;
                            int index = 0;
                            // Hotspots are scanned in array order and the first eligible hit wins,
                            // so earlier entries take priority where they overlap. Every break
                            // inside this loop leaves only the loop, not the switch, so
                            // updateSlots, key handling and the timers below still run this frame.
                            // Running past count with no hit falls through with hotspotIndex still
                            // -1.
                            while (true) {
                                if (index < count) {
                                    int candidate = index;
                                    int spanX = 0;
                                    int spanY = 0;
                                    short attributes;
                                    // Only active hotspots whose attribute 6 has bit 1 (value 2)
                                    // set take part in picking.
                                    if (((attributes = hotspots[candidate].getAttribute(6)) & 2) == 0
                                            || !hotspots[candidate].isActive()) {
                                        index++;
                                        continue;
                                    }
                                    // pointerX and pointerY keep 8 fractional bits, so a shift by
                                    // 8 gives whole pixels.
                                    int pointerPosX = pointerX[pointerIndex] >> 8;
                                    int pointerPosY = pointerY[pointerIndex] >> 8;
                                    if (cursorVerb == 2) {
                                        int centerX = hotspots[candidate].getX() + (hotspots[candidate].getProperty(2) >> 1);
                                        int centerY = hotspots[candidate].getY() + (hotspots[candidate].getProperty(3) >> 1);
                                        short radius;
                                        int remainder;
                                        if ((remainder = (radius = hotspots[candidate].getAttribute(7)) * radius
                                                - (pointerPosX - centerX) * (pointerPosX - centerX)
                                                - (pointerPosY - centerY) * (pointerPosY - centerY)) > 0) {
                                            // integer square root of the remainder
                                            int rest = remainder;
                                            int root = 0;
                                            // Bit-by-bit square root. bit starts at 2^28 and drops
                                            // two places per round, which gives floor(sqrt(rest))
                                            // for any rest below 2^30. radius is a short, so
                                            // radius*radius is at most 32767^2 = 1,073,676,289,
                                            // just under 2^30, and the remainder can only be
                                            // smaller. Example: radius 20 with the pointer 12 px
                                            // from the centre leaves 400 - 144 = 256, so root is
                                            // 16.
                                            for (int bit = 268435456; bit != 0; bit >>= 2) {
                                                int trial = root + bit;
                                                root >>= 1;
                                                if (trial <= rest) {
                                                    rest -= trial;
                                                    root += bit;
                                                }
                                            }
                                            // Reaching here needs remainder > 0, which needs
                                            // radius non-zero, so this cannot divide by zero.
                                            // percent is 100 at the centre and falls towards 0 at
                                            // the rim; root 16 on radius 20 gives 80. proximity
                                            // keeps the largest value over all hotspots this frame
                                            // and was reset to 0 before the scan.
                                            int percent = root * 100 / radius;
                                            if (proximity < percent) {
                                                proximity = percent;
                                            }
                                        }
                                    }
                                    int hit;
                                    // With verb 1, any eligible hotspot counts as hit without
                                    // testing the pointer, and keepPrevious makes the scan leave
                                    // hotspotIndex as it was.
                                    if (cursorVerb == 1) {
                                        hit = 1;
                                        keepPrevious = 1;
                                    } else {
                                        int left = hotspots[candidate].getX();
                                        int top = hotspots[candidate].getY();
                                        int width = hotspots[candidate].getProperty(2);
                                        int height = hotspots[candidate].getProperty(3);
                                        int boxWidth = width;
                                        int boxTop = top;
                                        int boxLeft = left;
                                        int pointerWidth = 9;
                                        int pointerHeight = 9;
                                        int pointerTop = pointerPosY - 4;
                                        int pointerLeft = pointerPosX - 4;
                                        // Overlap test of the hotspot box against a 9 x 9 box
                                        // centred on the pointer, covering pointer - 4 to pointer
                                        // + 4. The strict comparisons mean edges that only touch
                                        // do not count.
                                        hit = boxLeft < pointerLeft + 9 && boxLeft + boxWidth > pointerLeft
                                                && boxTop < pointerTop + 9 && boxTop + height > pointerTop ? 1 : 0;
                                    }
                                    if (hit == 0) {
                                        index++;
                                        continue;
                                    }
                                    hotspotIndex = candidate;
                                }
                                if (hotspotIndex != -1) {
                                    int labelId = hotspots[hotspotIndex].getProperty(6);
                                    int cursorType = hotspots[hotspotIndex].getProperty(8);
                                    // The label, cursor and hotspot script are handled only when
                                    // the hovered hotspot changes; staying on the same one only
                                    // refreshes hotspotLabel.
                                    if (lastHotspot != hotspotIndex) {
                                        showLabel(labelId, 0);
                                        int mode;
                                        // Each test asks whether every bit of its mask is set in
                                        // the mode; for example 0x18000 == 98304 needs both 0x8000
                                        // and 0x10000. The cursor is retargeted only in those
                                        // modes.
                                        if (((mode = getCursorMode()) & 0x10) == 16 || (mode & 0x18000) == 98304
                                                || (mode & 0x100100) == 1048832 || (mode & 0x100200) == 1049088
                                                || (mode & 0x100800) == 1050624 || (mode & 0x102000) == 1056768
                                                || (mode & 0x104000) == 1064960 || (mode & 0x101000) == 1052672) {
                                            if (cursorType == 0) {
                                                setCursor(285212720);
                                            } else if (cursorType == 1) {
                                                setCursor(285311008);
                                            } else if (cursorType == 2) {
                                                setCursor(286261536);
                                            } else if (cursorType == 3) {
                                                setCursor(286261792);
                                            } else if (cursorType == 4) {
                                                setCursor(286263328);
                                            } else if (cursorType == 5) {
                                                setCursor(286265376);
                                            } else if (cursorType == 6) {
                                                setCursor(286269472);
                                            } else if (cursorType == 7) {
                                                setCursor(286277664);
                                            }
                                            applyCursor(true);
                                        }
                                        hotspotLabel = null;
                                        int heldItem;
                                        if (roomId == 1 && (heldItem = getHeldItem()) != -1) {
                                            hotspotLabel = new StringBuffer().append("").append(formatText(2, 516, heldItem)).toString();
                                        }
                                        // The block runs only if one of cursorFlags bits 0x1,
                                        // 0x8000 or 0x40..0x800 is set. The inner test picks the
                                        // case where only 0x1 or 0x8000 is set.
                                        if ((cursorFlags & 1) != 0 || (cursorFlags & 0x8000) != 0 || (cursorFlags & 0x40) != 0
                                                || (cursorFlags & 0x80) != 0 || (cursorFlags & 0x100) != 0
                                                || (cursorFlags & 0x200) != 0 || (cursorFlags & 0x400) != 0
                                                || (cursorFlags & 0x800) != 0) {
                                            if ((cursorFlags & 0x40) == 0 && (cursorFlags & 0x80) == 0 && (cursorFlags & 0x100) == 0
                                                    && (cursorFlags & 0x200) == 0 && (cursorFlags & 0x400) == 0
                                                    && (cursorFlags & 0x800) == 0) {
                                                if (hotspots[hotspotIndex].getProperty(4) == 32768) {
                                                    int cursorId;
                                                    // A hotspot whose property 4 is 32768 swaps in its
                                                    // own widget cursor. The value being replaced is
                                                    // saved only once, because savedCursor must still be
                                                    // -1, and it is restored when the pointer moves on
                                                    // to another hotspot.
                                                    if ((cursorId = hotspots[hotspotIndex].getProperty(7)) != -1 && savedCursor == -1) {
                                                        savedCursor = getWidgetProperty(1, 10, 6);
                                                        setWidgetProperty(1, 10, 6, cursorId);
                                                    }
                                                } else if (savedCursor != -1) {
                                                    setWidgetProperty(1, 10, 6, savedCursor);
                                                    savedCursor = -1;
                                                } else if (roomId == 1) {
                                                    setWidgetProperty(1, 10, 6, hotspots[hotspotIndex].getProperty(7));
                                                }
                                            } else {
                                                int cursorId;
                                                if ((cursorId = hotspots[hotspotIndex].getProperty(7)) != -1 && labelId == -1) {
                                                    setWidgetProperty(1, 10, 6, cursorId);
                                                } else {
                                                    setWidgetProperty(1, 10, 6, 4354);
                                                }
                                            }
                                            setHover(-1);
                                        }
                                        int script;
                                        if (cursorVerb == 1) {
                                            script = hotspots[hotspotIndex].getUseScript();
                                        } else {
                                            script = hotspots[hotspotIndex].getScript(1);
                                        }
                                        if (script != -1) {
                                            runScript(script);
                                        }
                                        // Restores the index from before the scan, so a verb 1 hit
                                        // is not kept as the hovered hotspot for the next frame.
                                        if (keepPrevious != 0) {
                                            hotspotIndex = lastHotspot;
                                        }
                                        break;
                                    }
                                    int heldItem;
                                    if (hotspotLabel == null && roomId == 1 && (heldItem = getHeldItem()) != -1) {
                                        hotspotLabel = new StringBuffer().append("").append(formatText(2, 516, heldItem)).toString();
                                    }
                                    break;
                                }
                                // Leaving all hotspots resets the cursor only if one was hovered
                                // last frame and one of the same cursorFlags bits is set.
                                if (lastHotspot != -1 && ((cursorFlags & 1) != 0 || (cursorFlags & 0x8000) != 0
                                        || (cursorFlags & 0x40) != 0 || (cursorFlags & 0x80) != 0 || (cursorFlags & 0x100) != 0
                                        || (cursorFlags & 0x200) != 0 || (cursorFlags & 0x400) != 0 || (cursorFlags & 0x800) != 0)) {
                                    int mode;
                                    if (((mode = getCursorMode()) & 0x18000) == 98304 || (mode & 0x100100) == 1048832
                                            || (mode & 0x100200) == 1049088 || (mode & 0x100800) == 1050624
                                            || (mode & 0x102000) == 1056768 || (mode & 0x104000) == 1064960
                                            || (mode & 0x101000) == 1052672) {
                                        setCursor(285212720);
                                        applyCursor(true);
                                    }
                                    setHover(-1);
                                }
                                // Nothing is under the pointer: the saved cursor and label are
                                // dropped, and unless widget flag (2, 15) is set the widget cursor
                                // goes back to 4354.
                                savedCursor = -1;
                                showLabel(-1, 0);
                                if (!hasWidgetFlag(2, 15)) {
                                    setWidgetProperty(1, 10, 6, 4354);
                                }
                                break;
                            }
                        }
                        updateSlots(frameTimeAccum);
                        // Input is ignored while input is locked, and while dragging in mode 4608
                        // or 5120.
                        if ((!isDragging() || getCursorMode() != 4608 && getCursorMode() != 5120) && !isInputLocked()) {
                            if (dragState == -1 && isKeyPressed(262176)) {
                                if (hotspotIndex != -1) {
                                    setHover(-1);
                                    int target = hotspotIndex;
                                    int script = hotspots[target].getUseScript();
                                    // In room 1, a hotspot with no use script falls back to its
                                    // verb script, chosen by verbStates, for verbs 13 to 17.
                                    if (roomId == 1 && script == -1 && cursorVerb >= 13 && cursorVerb <= 17) {
                                        script = hotspots[target].getVerbScript(0, hotspots[target].verbStates[cursorVerb]);
                                    }
                                    // Using a hotspot whose hintValue is 0 or more restarts the
                                    // hint countdown.
                                    if (hintReady && hotspots[target].hintValue >= 0) {
                                        hintTimer = 0;
                                        hintReady = false;
                                    }
                                    if (script != -1) {
                                        // In room 8, using a hotspot whose verbState is still 0
                                        // first zooms towards the centre of the hotspot's bounds.
                                        // The script is handed to startZoom and is not run here.
                                        if (roomId == 8 && hotspots[target].verbStates[cursorVerb] == 0) {
                                            getHotspotBounds(target);
                                            int width = bounds[2];
                                            int height = bounds[3];
                                            int left = bounds[0];
                                            int top = bounds[1];
                                            startZoom(left + (width >> 1), top + (height >> 1), 1, 1, left, top, width, height, true, script);
                                        } else {
                                            if ((getCursorMode() & 0x100400) == 1049600) {
                                                Sound.playSound(95);
                                            }
                                            runScript(script);
                                        }
                                    }
                                } else if (hasWidgetFlag(2, 15) && pendingDrop != -1) {
                                    executeAction(pendingDrop, 0);
                                    pendingDrop = -1;
                                } else {
                                    int message = -1;
                                    int mode;
                                    // Clicking empty space picks a message by cursor mode. The
                                    // first mode whose mask bits are all set wins. screenFlags
                                    // modulo n picks one of n consecutive text ids; for example,
                                    // mode bit 0x10 with screenFlags 7 gives 9730 + 2 = 9732.
                                    if (((mode = getCursorMode()) & 0x10) == 16) {
                                        message = 9730 + screenFlags % 5;
                                    } else if ((mode & 0x1800) == 6144) {
                                        message = 9735 + screenFlags % 3;
                                    } else if ((mode & 0x10100) == 65792) {
                                        message = 9738 + screenFlags % 3;
                                    } else if ((mode & 0x10400) == 66560) {
                                        message = 9744 + screenFlags % 3;
                                    } else if ((mode & 0x10800) == 67584) {
                                        message = 9747 + screenFlags % 3;
                                    } else if ((mode & 0x11000) == 69632) {
                                        message = 9750 + screenFlags % 3;
                                    } else if ((mode & 0x12000) == 73728) {
                                        message = 9753 + screenFlags % 2;
                                    } else if ((mode & 0x14000) == 81920) {
                                        message = 9741 + screenFlags % 3;
                                    }
                                    int messageId = message;
                                    if (message != -1) {
                                        showMessage(messageId, 4, 0, 0);
                                        lockInput(13);
                                    }
                                }
                            }
                            // Rooms 1, 6 and 8 answer this key with prompt 9755 instead of
                            // entering state 13.
                            if (isKeyPressed(131072)) {
                                if (roomId != 1 && roomId != 8 && roomId != 6) {
                                    enterState(13);
                                } else {
                                    showPrompt(-1, 9755, 131, -1, false);
                                }
                            }
                        }
                        // countdown counts update frames and fires timedEvents once, on the frame
                        // it reaches 0. A value of 0 or less never fires.
                        if (countdown > 0 && --countdown <= 0) {
                            fireEvents(timedEvents, -1L, -1);
                        }
                        for (int n = 0; n < 3; n++) {
                            if (activeTimers[n] != 0) {
                                Actor timer;
                                (timer = getTimerActor(activeTimers[n])).update(frameTimeAccum, n);
                            }
                        }
                    } else if (phase == 3) {
                        if (!isCutsceneActive()) {
                            drawRoom(screenGraphics);
                        } else {
                            drawCutscene(screenGraphics);
                        }
                        Graphics g = screenGraphics;
                        if (selectionMode >= 0) {
                            g.setClip(0, 24, 176, 160);
                            g.setColor(16777215);
                            g.fillRect(selectionRect[0], 24, 1, 160);
                            g.fillRect(selectionRect[2], 24, 1, 160);
                            g.fillRect(0, selectionRect[1], 176, 1);
                            g.fillRect(0, selectionRect[3], 176, 1);
                        }
                        drawSprites();
                        drawWidget(10, 1);
                        drawWidget(12, 1);
                        drawLayer(screenGraphics, 3, true);
                        // Layer 4 is drawn when the current state type, the low 31 bits of
                        // indexTree, is not 0, or while dragging in a mode with all bits of
                        // 0x100400 set.
                        if ((indexTree[recordIndex] & 0x7fffffff) != 0 || isDragging() && (getCursorMode() & 0x100400) == 1049600) {
                            drawLayer(screenGraphics, 4, true);
                        }
                        Graphics viewGraphics;
                        (viewGraphics = screenGraphics).setClip(0, 24, 176, 160);
                        if (countdown > 0) {
                            String text;
                            // The on-screen number is countdown / 25, so 100 frames show 4 and the
                            // last 24 frames show 0.
                            byte[] bytes = (text = new StringBuffer().append("").append(countdown / 25).toString()).getBytes();
                            imageData[1].drawString(viewGraphics, bytes, 5, 35, 20);
                        }
                        if (blinkCounter > 0 && !overlayActive) {
                            Graphics flashGraphics = screenGraphics;
                            // The overlay is drawn in the second half of each blink period. With
                            // period 20, counts 11 to 19 of every 20 paints flash. blinkCounter of
                            // 0 or less disables the blink.
                            if (++blinkCounter % blinkPeriod > blinkPeriod >> 1) {
                                fillOverlay(127, flashColor, viewX, viewY, viewWidth, viewHeight, flashGraphics, true);
                            }
                        }
                        invalidate(20);
                        if (roomId != 7 && meterTarget >= 0) {
                            setLayerClip(screenGraphics, 0);
                            screenGraphics.setColor(16777215);
                            if (meterValue != meterTarget) {
                                if (meterTarget == 100 && System.currentTimeMillis() % 500L < 250L) {
                                    screenGraphics.setColor(65280);
                                }
                                if (meterTarget == 0 && System.currentTimeMillis() % 500L < 250L) {
                                    screenGraphics.setColor(16711680);
                                }
                            }
                            // The bar fades from red to green and grows to 150 px at 100. Example:
                            // value 40 blends 102 of 255 and draws 60 px.
                            screenGraphics.setColor(blendColor(16711680, 65280, meterValue * 255 / 100));
                            screenGraphics.fillRect(1, 22, 150 * meterValue / 100, 2);
                            if (meterValue != meterTarget) {
                                int difference;
                                // The meter moves one unit per paint towards the target, so a full
                                // sweep takes 100 paints.
                                meterValue += (difference = meterTarget - meterValue) >= 0 ? 1 : -1;
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            clockRunning = true;
                            bufferIndex2 = edgeFlags[recordIndex];
                            roomId = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            // hudLayout is 19 when settingsFlags bit 8 is set, otherwise 3.
                            hudLayout = (settingsFlags & 8) == 8 ? 19 : 3;
                            loadRoom(roomId);
                            playTime[0] += (int) (System.currentTimeMillis() - roomEnterTime) / 1000;
                            roomEnterTime = (int) System.currentTimeMillis();
                            enterState(5);
                            hotspotIndex = -1;
                            actionCount = 0;
                            effectTimer = 0;
                            closeMode = 0;
                            closeTimer = 0;
                            roomCounter = 0;
                            for (int n = 0; n < 3; n++) {
                                activeTimers[n] = 0;
                            }
                            // cameraReset and paused tell phase 5 to recentre the camera and
                            // restart the room's music on the first activation after entering.
                            cameraReset = true;
                            paused = true;
                            break;
                        }
                        if (phase == 1) {
                            clockRunning = false;
                            actionStep = 0;
                            dragOffset = 0;
                            selectionMode = -1;
                            selectedSlot = -1;
                            hintShown = false;
                            dragging = false;
                            pickedItem = -1;
                            selectedTarget = -1;
                            blinkCounter = 0;
                            countdown = 0;
                            meterValue = 0;
                            meterTarget = -1;
                            closeTimer = 0;
                            showLabel(-1, 0);
                            setSelection(-1);
                            for (int n = 0; n < 4; n++) {
                                cellHandles[n + 8] = releaseSlot(cellHandles[n + 8]);
                            }
                            lastRoomId = roomId;
                            saveRoomState();
                            channelSound = -1;
                            clearChannel(7);
                            channelMusic = -1;
                            clearChannel(6);
                            clearActors();
                            timedEvents = null;
                            clearEffects();
                            int unusedSlot = 0;
                            // gameOptions bits 0x4, 0x8 and 0x10 are cleared on leaving a room
                            // unless bit 0x2 is set.
                            if ((gameOptions & 2) == 0) {
                                gameOptions &= ~0x1c;
                            }
                            pendingDrop = -1;
                            // roomTable holds 12 shorts per room. Entry 7 names a tileData slot in
                            // its high byte, or is -1 for none. Example: room 3 reads index 43,
                            // and an entry of 0x0205 frees tileData[2].
                            int base = roomId * 12;
                            short tileEntry;
                            if ((tileEntry = roomTable[base + 7]) != -1) {
                                tileData[tileEntry >> 8] = null;
                            }
                            cameraReset = true;
                            roomScripted = false;
                            roomActive = false;
                            resetPointer(1);
                            zoomActive = false;
                            resetHints();
                            setHudVisible(false, true);
                            setCursorVisible(true);
                            break;
                        }
                        if (phase == 5) {
                            initRoom();
                            setViewport(0, 24, 176, 160);
                            mapWidth = currentRoom.getProperty(13);
                            mapHeight = currentRoom.getProperty(14);
                            // The camera and pointer are placed from the room's properties 4, 5
                            // and 6 only on the first activation after entering. Returning from an
                            // overlay keeps the current view.
                            if (cameraReset) {
                                setPointer(currentRoom.getProperty(4) << 8, currentRoom.getProperty(5) << 8);
                                setScrollBounds(0, mapWidth, 0, mapHeight);
                                setScrollMode(3);
                                centerCamera(currentRoom.getProperty(4) << 8, currentRoom.getProperty(5) << 8,
                                        currentRoom.getProperty(6), 0, mapWidth, 0, mapHeight + viewY, 0);
                                cameraReset = false;
                            }
                            // Pending effect, cursor and pointer are applied once and cleared,
                            // with 0 meaning none. Because both pending coordinates are 0 when
                            // unset, a pointer request for (0, 0) cannot be queued.
                            if (pendingEffect != 0) {
                                applyEffect(pendingEffect);
                                pendingEffect = 0;
                            }
                            if (pendingCursor != 0) {
                                setCursor(pendingCursor);
                                pendingCursor = 0;
                            }
                            if (pendingX != 0 || pendingY != 0) {
                                setPointer(pendingX << 8, pendingY << 8);
                                pendingX = 0;
                                pendingY = 0;
                            }
                            int cursorValue = currentRoom.getProperty(7);
                            setWidgetProperty(1, 12, 1, 1);
                            setWidgetProperty(1, 12, 5, cursorValue);
                            setWidgetProperty(0, 12, 5, 0);
                            setWidgetProperty(2, 12, 5, 852);
                            setWidgetVisible(12, 5, true);
                            drawWidget(12, 1);
                            int visible = 1;
                            setWidgetVisible(12, 5, false);
                            // The saved cursor is dropped unless the remembered hotspot still
                            // exists and has property 4 equal to 32768.
                            if (hotspots == null || hotspotIndex == -1 || hotspotIndex >= hotspots.length
                                    || hotspots[hotspotIndex].getProperty(4) != 32768) {
                                savedCursor = -1;
                            }
                            spawnActors();
                            // timedEvents fire only when restoreEvents returns false.
                            if (!restoreEvents(false, true)) {
                                fireEvents(timedEvents, -1L, -1);
                            }
                            hotspotIndex = -1;
                            inputMode = 1;
                            // Music restarts only after a room entry or a minigame, both of which
                            // set paused, and only if the room has a track in property 12;
                            // otherwise paused stays set.
                            if (paused && currentRoom.getProperty(12) != -1) {
                                Sound.stopMusic();
                                musicTrack = 0;
                                Sound.playMusic(currentRoom.getProperty(12), -1);
                                paused = false;
                            }
                            refreshLayout();
                            applyCursor(true);
                            break;
                        }
                        if (phase == 4) {
                            hintReady = false;
                            drawSprites();
                            if (roomId == 1) {
                                animateWidget(10, 7, 512, 768);
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (panelPhase == 0) {
                            // The panel starts pushed down by its full height, so the slide begins
                            // fully hidden.
                            setWidgetOffset(screenIds[screen], 0, getWidgetHeight(screenIds[screen]));
                            panelPhase = 1;
                            slideProgress = 0;
                            if (itemCount > 1) {
                                measureWidget(screenIds[screen], 3);
                                int unusedX = 0;
                                int unusedY = 0;
                                int leftEdge = bounds[0] + 3;
                                int leftWidget = screenIds[screen];
                                int leftArrowX = leftEdge + widgetOffsets[leftWidget][0];
                                // Arrows are 11 px tall, so this centres them vertically. The
                                // subtraction binds before the shift: bounds[3] 41 gives (41 - 11)
                                // >> 1 = 15. The widget offset is added so the arrows move with
                                // the panel. Left and right arrows sit 3 px inside the panel
                                // edges.
                                int middleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int middleWidget = screenIds[screen];
                                int leftArrowY = middleY + widgetOffsets[middleWidget][1];
                                int rightEdge = bounds[0] + bounds[2] - 3;
                                int rightWidget = screenIds[screen];
                                int rightArrowX = rightEdge + widgetOffsets[rightWidget][0];
                                int rightMiddleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int lastWidget = screenIds[screen];
                                positionArrows(leftArrowX, leftArrowY, rightArrowX, rightMiddleY + widgetOffsets[lastWidget][1], 3);
                            }
                            redrawFlags |= 1;
                        } else if (panelPhase == 1) {
                            slideProgress += frameTimeAccum;
                            int height = getWidgetHeight(screenIds[screen]);
                            if (slideProgress > 100) {
                                slideProgress = 100;
                                panelPhase = 3;
                            }
                            // progress 0 leaves the panel a full height down and progress 100
                            // leaves it in place. Example: height 60 at progress 25 gives offset
                            // 45.
                            int offset = height - height * slideProgress / 100;
                            int widget = screenIds[screen];
                            int offsetWidget = screenIds[screen];
                            setWidgetOffset(widget, widgetOffsets[offsetWidget][0], offset);
                            if (itemCount > 1) {
                                measureWidget(screenIds[screen], 3);
                                int unusedX = 0;
                                int unusedY = 0;
                                int leftEdge = bounds[0] + 3;
                                int leftWidget = screenIds[screen];
                                int leftArrowX = leftEdge + widgetOffsets[leftWidget][0];
                                int middleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int middleWidget = screenIds[screen];
                                int leftArrowY = middleY + widgetOffsets[middleWidget][1];
                                int rightEdge = bounds[0] + bounds[2] - 3;
                                int rightWidget = screenIds[screen];
                                int rightArrowX = rightEdge + widgetOffsets[rightWidget][0];
                                int rightMiddleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int lastWidget = screenIds[screen];
                                positionArrows(leftArrowX, leftArrowY, rightArrowX, rightMiddleY + widgetOffsets[lastWidget][1], 3);
                            }
                            redrawFlags |= 1;
                        }
                        if (panelPhase == 2) {
                            if (isKeyPressed(8256)) {
                                selectItem(itemIndex + 1, screen);
                            } else if (isKeyPressed(2064)) {
                                selectItem(itemIndex - 1, screen);
                            } else if (isKeyPressed(4352)) {
                                int moved = 1;
                                scrollItems(scrollPositions[focusIndex] + 1, false);
                                redrawFlags |= 1;
                            } else if (isKeyPressed(1028)) {
                                int moved = 1;
                                scrollItems(scrollPositions[focusIndex] - 1, false);
                                redrawFlags |= 1;
                            } else if (isKeyPressed(81920) && panelOptions[2] > 0 || itemCount <= 0) {
                                panelPhase = 3;
                                targetVerb = -1;
                            } else if (isKeyPressed(65536) && panelOptions[2] == 0) {
                                panelPhase = 3;
                                targetVerb = -1;
                            } else if (targetVerb != -1 && isKeyPressed(393248)) {
                                panelPhase = 3;
                            }
                            if (itemCount > 1) {
                                measureWidget(screenIds[screen], 3);
                                int unusedX = 0;
                                int unusedY = 0;
                                int leftEdge = bounds[0] + 3;
                                int leftWidget = screenIds[screen];
                                int leftArrowX = leftEdge + widgetOffsets[leftWidget][0];
                                int middleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int middleWidget = screenIds[screen];
                                int leftArrowY = middleY + widgetOffsets[middleWidget][1];
                                int rightEdge = bounds[0] + bounds[2] - 3;
                                int rightWidget = screenIds[screen];
                                int rightArrowX = rightEdge + widgetOffsets[rightWidget][0];
                                int rightMiddleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int lastWidget = screenIds[screen];
                                positionArrows(leftArrowX, leftArrowY, rightArrowX, rightMiddleY + widgetOffsets[lastWidget][1], 3);
                            }
                        } else if (panelPhase == 3) {
                            slideProgress -= frameTimeAccum;
                            int height = getWidgetHeight(screenIds[screen]);
                            if (slideProgress < 0) {
                                // targetVerb -1 means nothing is applied when the panel has slid
                                // out; it is simply popped in phase 4.
                                if (targetVerb != -1) {
                                    int item;
                                    // inventory holds 3 shorts per item. The high byte of the
                                    // second short is the itemDefs row. Example: item 4 reads
                                    // inventory[13], and 0x0A01 selects row 10.
                                    int entry = (item = itemList[itemIndex]) * 3;
                                    if (targetVerb == 1) {
                                        // Verb 1 needs checkVerb on the item's column 32 to be
                                        // positive. Otherwise the panel slides back in via phase 0
                                        // and nothing is used.
                                        if (checkVerb(targetVerb, itemDefs[inventory[entry + 1] >> 8][32]) > 0) {
                                            int definition = inventory[entry + 1] >> 8;
                                            short script = itemDefs[definition][5];
                                            itemUsed = true;
                                            slideProgress = 0;
                                            panelPhase = 4;
                                            if (script != -1) {
                                                queueScript((int) script);
                                                runQueuedScripts();
                                            }
                                        } else {
                                            slideProgress = 0;
                                            panelPhase = 0;
                                        }
                                    } else {
                                        int definition = inventory[entry + 1] >> 8;
                                        short script = itemDefs[definition][5];
                                        itemUsed = true;
                                        slideProgress = 0;
                                        panelPhase = 4;
                                        if (script != -1) {
                                            queueScript((int) script);
                                            runQueuedScripts();
                                        }
                                    }
                                } else {
                                    slideProgress = 0;
                                    panelPhase = 4;
                                }
                            }
                            int offset = height - height * slideProgress / 100;
                            int widget = screenIds[screen];
                            int offsetWidget = screenIds[screen];
                            setWidgetOffset(widget, widgetOffsets[offsetWidget][0], offset);
                            if (itemCount > 1) {
                                measureWidget(screenIds[screen], 3);
                                int leftEdge = bounds[0] + 3;
                                int leftWidget = screenIds[screen];
                                int leftArrowX = leftEdge + widgetOffsets[leftWidget][0];
                                int middleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int middleWidget = screenIds[screen];
                                int leftArrowY = middleY + widgetOffsets[middleWidget][1];
                                int rightEdge = bounds[0] + bounds[2] - 3;
                                int rightWidget = screenIds[screen];
                                int rightArrowX = rightEdge + widgetOffsets[rightWidget][0];
                                int rightMiddleY = bounds[1] + (bounds[3] - 11 >> 1);
                                int lastWidget = screenIds[screen];
                                positionArrows(leftArrowX, leftArrowY, rightArrowX, rightMiddleY + widgetOffsets[lastWidget][1], 3);
                            }
                            redrawFlags |= 1;
                        } else if (panelPhase == 4) {
                            setActive(cellHandles[19], false);
                            setActive(cellHandles[20], false);
                            // With a target verb, the panel waits in phase 4 until input unlocks
                            // after the item's script before popping and choosing a chapter. A
                            // verb outside the mapping only pops.
                            if (targetVerb != -1) {
                                if (itemUsed && !isInputLocked()) {
                                    itemUsed = false;
                                    popState();
                                    int chapter = 0;
                                    if (targetVerb == 7) {
                                        chapter = 8;
                                    } else if (targetVerb == 5) {
                                        chapter = 3;
                                    } else if (targetVerb == 10) {
                                        chapter = 6;
                                    } else if (targetVerb == 9) {
                                        chapter = 5;
                                    } else if (targetVerb == 8) {
                                        chapter = 4;
                                    } else if (targetVerb == 11) {
                                        chapter = 7;
                                    } else if (targetVerb == 4) {
                                        chapter = 2;
                                    } else if (targetVerb == 3) {
                                        chapter = 1;
                                    } else if (targetVerb == 12) {
                                        chapter = 9;
                                    }
                                    if (chapter != 0) {
                                        fromMenu = false;
                                        // State parameters travel through commandBuffer. The
                                        // caller writes them at edgeFlags[recordIndex + 1] and
                                        // then calls enterState, and the new state's phase 0 reads
                                        // them back from edgeFlags[recordIndex]. Case 14 reads
                                        // this int as minigameType, so targetVerb 7 opens minigame
                                        // type 8.
                                        bufferIndex2 = edgeFlags[recordIndex + 1];
                                        writeInt(commandBuffer, bufferIndex2, chapter);
                                        bufferIndex2 += 4;
                                        enterState(14);
                                    }
                                }
                            } else {
                                popState();
                            }
                        }
                        updateSlots(frameTimeAccum);
                        break;
                    }
                    if (phase == 3) {
                        if ((redrawFlags & 1) == 1) {
                            drawWidgetBackground(screen);
                            drawBackground(screen, 1);
                            focusIndex = 4;
                            invalidate(20);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            bufferIndex2 = edgeFlags[recordIndex];
                            panelKind = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            panelSource = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            targetVerb = readInt(commandBuffer, bufferIndex2);
                            // The parameter cursor skips one extra byte after targetVerb.
                            bufferIndex2 = (bufferIndex2 += 4) + 1;
                            if (panelKind == 0) {
                                loadMenu(0);
                            } else {
                                loadMenu(1);
                            }
                            int kind = panelKind;
                            int current = screen;
                            int layout = kind;
                            int widget = screenIds[current];
                            if (layout == 1) {
                                setWidgetProperty(1, widget, 12, 3276);
                                setWidgetProperty(2, widget, 12, 2184);
                                setWidgetRect(widget, 12, 4, 123, 49, 44);
                                setWidgetRect(widget, 10, 56, 124, 109, 45);
                                setWidgetRect(widget, 8, 54, 124, 118, 46);
                                setWidgetRect(widget, 9, 55, 124, 117, 45);
                            } else if (layout == 2) {
                                setWidgetVisible(widget, 5, true);
                                setWidgetVisible(widget, 6, true);
                                setWidgetVisible(widget, 7, true);
                                setWidgetProperty(1, widget, 12, 4095);
                                setWidgetProperty(2, widget, 12, 4095);
                                setWidgetRect(widget, 12, 4, 127, 12, 12);
                                setWidgetRect(widget, 10, 19, 124, 146, 43);
                                setWidgetRect(widget, 8, 17, 124, 155, 46);
                                setWidgetRect(widget, 9, 18, 124, 154, 45);
                            }
                            itemIndex = 0;
                            itemUsed = false;
                            panelPhase = 0;
                            break;
                        }
                        if (phase == 1) {
                            itemCount = 0;
                            itemList = null;
                            break;
                        }
                        if (phase == 5) {
                            redrawFlags |= 1;
                            int kind = panelKind;
                            int source = panelSource;
                            int verb = targetVerb;
                            int sourceId = source;
                            int layout = kind;
                            if (kind == 0) {
                                itemList = collectItems(sourceId, verb, 2, 3, true);
                            } else if (layout == 1) {
                                itemList = collectItems(sourceId, verb, 70, 71, true);
                            } else if (layout == 2) {
                                itemList = collectItems(sourceId, verb, 4, 69, true);
                            }
                            measureWidget(screenIds[screen], 3);
                            if (itemCount > 1) {
                                showArrows(bounds[0] + 7, bounds[1] + (bounds[3] - 11 >> 1), bounds[0] + bounds[2] - 7,
                                        bounds[1] + (bounds[3] - 11 >> 1), 3);
                            }
                            if (!running) {
                                selectItem(itemIndex, screen);
                            }
                            if (roomId == 1) {
                                showLabel(-1, 0);
                            }
                            // Centres the camera on the current area. Coordinates are shifted into
                            // the same 8-bit fixed point as the pointer.
                            centerCamera(areaX[areaIndex] - (areaWidth[areaIndex] >> 1) + (viewWidth >> 1) << 8,
                                    areaY[areaIndex] - (areaHeight[areaIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8,
                                    getCameraSpeed(), 0, mapWidth, 24, 220, 0);
                            setWidgetVisible(6, 0, false);
                            // When collectItems finds nothing, the panel is popped immediately
                            // after activation.
                            if (itemCount <= 0) {
                                popState();
                                break;
                            }
                        } else if (phase == 4) {
                            setHudVisible(false, true);
                        }
                    }
                    return;
                }
            case 3:
                handleMapScreen(slot, event);
                return;
            case 4:
                {
                    int phase = event;
                    if (event == 2) {
                        loadTime = addElapsed(loadTime);
                        loadFrames += 1L;
                        if (loadPhase == 0) {
                            // loadStep goes 0, 1, 2, then is forced to -100 and incremented to
                            // -99. A negative value means every step has run; in phase 0 this
                            // takes two updates.
                            if (loadStep != 1 && loadStep != 0) {
                                loadStep = -100;
                            }
                            loadStep++;
                            // && binds before ||. Loading ends once at least 3000 ms have passed
                            // with every step done, or on every 60th update whatever the step.
                            if (loadTime >= 3000L && loadStep < 0 || loadFrames % 60L == 0L) {
                                finishLoad(readValue(resumeData, 0));
                                resumeData = null;
                                System.gc();
                                loadFrames = 0L;
                                openScreen(99, 0, 1);
                                break;
                            }
                        } else if (loadPhase == 2) {
                            if (loadStep == 0) {
                                loadGraphics();
                            } else if (loadStep == 1) {
                                loadText();
                            } else if (loadStep == 2) {
                                loadResources(2, 14);
                            } else {
                                loadStep = -100;
                            }
                            loadStep++;
                            if (loadTime >= 3000L && loadStep < 0 || loadFrames % 60L == 0L) {
                                finishLoad(readValue(resumeData, 0));
                                resumeData = null;
                                System.gc();
                                loadFrames = 0L;
                                openScreen(99, 0, 1);
                                break;
                            }
                        } else if (loadPhase == 1) {
                            if (loadStep == 0) {
                                loadGraphics();
                            } else if (loadStep == 1) {
                                loadText();
                            } else if (loadStep == 2) {
                                loadResources(2, 14);
                            } else {
                                loadStep = -100;
                            }
                            loadStep++;
                            if (loadTime >= 3000L && loadStep < 0 || loadFrames % 60L == 0L) {
                                finishLoad(readValue(resumeData, 0));
                                resumeData = null;
                                System.gc();
                                loadTime = 0L;
                                loadStep = 0;
                                loadFrames = 0L;
                                loadPhase = 3;
                                break;
                            }
                        } else if (loadPhase == 3 && (loadTime >= 3000L || loadFrames % 60L == 0L)) {
                            loadFrames = 0L;
                            startGame();
                            setActive(5, false);
                            break;
                        }
                    } else if (phase == 3) {
                        int background = -1;
                        if (loadPhase == 2) {
                            background = -1;
                        } else if (loadPhase == 1) {
                            background = 16470;
                        } else if (loadPhase == 3) {
                            background = 0;
                        }
                        g2.setColor(background);
                        g2.setClip(0, 0, 176, 220);
                        g2.fillRect(0, 0, 176, 220);
                        if (loadPhase == 3) {
                            drawTextBox(3587, 0, 0, 176, 220, 2624, false);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            systemReady = false;
                            loadStep = 0;
                            loadTime = 0L;
                            loadFrames = 0L;
                            loadPhase = 0;
                            startLoading();
                            loadPackage(9);
                            openScreen(97, 0, 0);
                            break;
                        }
                        if (phase == 1) {
                            animData[9] = null;
                            imageData[1] = null;
                            System.gc();
                            systemReady = true;
                            break;
                        }
                        if (phase == 5) {
                            if (resumeData != null) {
                                setActive(readValue(resumeData, 0), true);
                            }
                            loadFrames = 0L;
                        }
                    }
                    return;
                }
            case 5:
                handleLoadScreen(slot, event);
                return;
            case 6:
                handleOptionsScreen(slot, event);
                return;
            case 7:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (isIntroDone()) {
                            setActive(8, true);
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            drawWidgetAt(screenIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            loadMenu(7);
                            hudHidden = false;
                            setKeyMask(11, 131172);
                            setKeyMask(12, -1);
                            menuMode = 3;
                            enterState(5);
                            break;
                        }
                        if (phase == 5) {
                            Sound.playSound(59);
                        }
                    }
                    return;
                }
            case 8:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        // The list is measured and redrawn only when the focus actually moved.
                        if (isKeyPressed(4352) && moveFocusNext(1) || isKeyPressed(1028) && moveFocusPrev(1)) {
                            measureWidget(8, 4);
                            drawWidget(8, 4);
                            break;
                        }
                        if (isKeyPressed(393248)) {
                            Sound.playSound(72);
                            int entry;
                            if ((entry = getFocusedEntry(0)) != -1) {
                                // Menu index in the high 16 bits and entry * 4 in the low 16. Each
                                // entry takes 4 shorts: field +2 is the action and +3 its
                                // argument. Example: entry 3 of menu 0 reads shorts 14 and 15.
                                int key = 0 | entry << 2 & 0xffff;
                                executeAction(menuEntries[key >> 16][(key & 0xffff) + 2], menuEntries[key >> 16][(key & 0xffff) + 3]);
                                break;
                            }
                        }
                    } else {
                        if (phase == 3) {
                            if ((indexTree[recordIndex] & 0x7fffffff) != 8) {
                                setMenuStyle(0, 2560, 0);
                            }
                            drawWidget(screenIds[screen], 1);
                            focusIndex = 0;
                            drawWidgetAt(screenIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            loadMenu(8);
                            int extrasState = Extras.isAvailable() ? 4 : 1;
                            int extrasText = -1;
                            switch (Extras.getStatus()) {
                                case -1:
                                    extrasState = 1;
                                    break;
                                case 1:
                                    extrasText = 2307;
                                    break;
                                case 2:
                                    extrasText = 2309;
                                    break;
                                default:
                                    break;
                            }
                            if (extrasText != -1) {
                                int textId = extrasText;
                                int row = 2;
                                int column = 0;
                                // Row 2's field +1 is 2 * 4 + 1 = 9, so this replaces that row's
                                // text id.
                                menuEntries[0][9] = (short) textId;
                            }
                            setEntryState(0, 2, extrasState);
                            if (unlockedFlags[3]) {
                                pendingScreen = 11;
                            }
                            setEntryState(0, 0, hasSaveGame() ? 4 : 1);
                            prepareMenu(23);
                            setEntryState(0, 4, !gameStarted && pendingScreen == -1 ? 1 : 4);
                            setEntryState(0, 3, !gameStarted && pendingScreen == -1 ? 1 : 4);
                            setMenuStyle(0, 2560, 0);
                            clockRunning = false;
                            hudHidden = false;
                            setKeyMask(11, 131172);
                            inMainMenu = true;
                            menuMode = 3;
                            setKeyMask(12, -1);
                            enterState(5);
                            screenIds[recordIndex] = -1;
                            break;
                        }
                        if (phase == 1) {
                            hudHidden = true;
                            releaseResources(2);
                            inMainMenu = false;
                            Sound.stopMusic();
                            musicTrack = 0;
                            selectFont(imageData[0], 0);
                            selectFont(imageData[1], 4);
                            clockRunning = true;
                            break;
                        }
                        if (phase == 5) {
                            resetInput();
                            if (Extras.isAvailable() && menuBackground == null) {
                                backgroundSlot = -1;
                                menuBackground = loadSpriteSheet(101, 0, true, 0);
                            }
                            setViewport(0, 0, 176, 220);
                            setMenuStyle(0, 2560, 0);
                            Sound.playSound(59);
                            setScrollArrows(88, 109, 93, true, true, cellHandles[21], cellHandles[22]);
                            break;
                        }
                        if (phase == 4) {
                            setScrollArrows(0, 0, 0, false, false, cellHandles[21], cellHandles[22]);
                            if (menuBackground != null) {
                                if (backgroundSlot != -1) {
                                    freeSlot(backgroundSlot);
                                    backgroundSlot = -1;
                                }
                                menuBackground = null;
                            }
                        }
                    }
                    return;
                }
            case 9:
                {
                    int phase = event;
                    switch (event) {
                        case 0:
                            Sound.stopMusic();
                            musicTrack = 0;
                            Extras.open(new String(getText(3590)), 0);
                            break;
                        case 2:
                            {
                                int keyCode;
                                if (isKeyPressed(393248)) {
                                    keyCode = 25;
                                } else if (isKeyPressed(65536)) {
                                    keyCode = 26;
                                } else if (isKeyPressed(1028)) {
                                    keyCode = 21;
                                } else if (isKeyPressed(4352)) {
                                    keyCode = 32;
                                } else if (isKeyPressed(2064)) {
                                    keyCode = 23;
                                } else if (isKeyPressed(8256)) {
                                    keyCode = 24;
                                } else {
                                    keyCode = 0;
                                }
                                if (Extras.handleKey(keyCode)) {
                                    executeAction(45, 1);
                                    break dispatch;
                                }
                                break;
                            }
                        case 3:
                            Extras.paint(screenGraphics);
                            break dispatch;
                        default:
                            break;
                    }
                    return;
                }
            case 10:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        int backAllowed = 0;
                        int handled = 0;
                        switch (screenIds[screen]) {
                            case 3:
                            case 4:
                                backAllowed = 1;
                                break;
                            default:
                                break;
                        }
                        if (isKeyPressed(4352)) {
                            setCursorPosition(screenIds[screen], menuRow, menuColumn + 1);
                        } else if (isKeyPressed(1028)) {
                            setCursorPosition(screenIds[screen], menuRow, menuColumn - 1);
                        } else if (isKeyPressed(8256)) {
                            setCursorPosition(screenIds[screen], menuRow + 1, 0);
                        } else if (isKeyPressed(2064)) {
                            setCursorPosition(screenIds[screen], menuRow - 1, 0);
                        } else {
                            // Screens 3 and 4 also accept key 131072 together with the usual
                            // confirm keys. If none is pressed, nothing else happens this frame.
                            if (!isKeyPressed(0x40020 | (backAllowed != 0 ? 131072 : 0))) {
                                break;
                            }
                            int screenId;
                            switch (screenId = screenIds[screen]) {
                                case 3:
                                    {
                                        int entry = getFocusedEntry(1);
                                        int level = 0;
                                        if (entry != -1) {
                                            int key = 0x10000 | entry << 2 & 0xffff;
                                            int chapter = -1;
                                            switch (menuEntries[key >> 16][(key & 0xffff) + 2]) {
                                                case 15:
                                                    chapter = 3;
                                                    break;
                                                case 16:
                                                    chapter = 6;
                                                    break;
                                                case 17:
                                                    chapter = 4;
                                                    break;
                                                case 18:
                                                    chapter = 5;
                                                    break;
                                                case 19:
                                                    chapter = 8;
                                                    break;
                                                case 20:
                                                    chapter = 7;
                                                    break;
                                                case 21:
                                                    chapter = 1;
                                                    break;
                                                case 22:
                                                    chapter = 2;
                                                    break;
                                                case 23:
                                                    chapter = 9;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (chapter != -1) {
                                                setHudVisible(false, true);
                                                fromMenu = true;
                                                bufferIndex2 = edgeFlags[recordIndex + 1];
                                                writeInt(commandBuffer, bufferIndex2, chapter);
                                                bufferIndex2 += 4;
                                                enterState(14);
                                                break;
                                            }
                                        }
                                        break dispatch;
                                    }
                                case 4:
                                    {
                                        int entry;
                                        if ((entry = getFocusedEntry(2)) != -1) {
                                            int key = 0x20000 | entry << 2 & 0xffff;
                                            executeAction(menuEntries[key >> 16][(key & 0xffff) + 2], menuEntries[key >> 16][(key & 0xffff) + 3]);
                                        }
                                        break dispatch;
                                    }
                                case 7:
                                case 19:
                                    popState();
                                    break;
                                case 20:
                                    {
                                        executeAction(39, 0);
                                        break;
                                    }
                                case 22:
                                    {
                                        executeAction(3, 0);
                                        Sound.playSound(72);
                                        break;
                                    }
                                default:
                                    break dispatch;
                            }
                        }
                    } else {
                        if (phase == 3) {
                            if ((redrawFlags & 1) == 1) {
                                drawBackground(screen, 1);
                                if (inMainMenu) {
                                    drawMenuLayer(8, 0, false);
                                }
                                if (screenIds[screen] == 22) {
                                    setMenuStyle(4, 2560, 0);
                                } else if (screenIds[screen] == 3) {
                                    setMenuStyle(1, 2560, 0);
                                } else if (screenIds[screen] == 4) {
                                    setMenuStyle(2, 2560, 0);
                                }
                            }
                            drawWidget(screenIds[screen], 1);
                            focusIndex = 0;
                            if (overlayActive && screenIds[screen] == 20) {
                                drawWidgetAt(screenIds[screen], 0, -42);
                                break;
                            }
                            drawWidgetAt(screenIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            bufferIndex2 = edgeFlags[recordIndex];
                            int menuId = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            int sheetId = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            loadMenu(menuId);
                            if (sheetId > 0) {
                                extraSprites[1] = loadSpriteSheet(sheetId, 0, true, 0);
                                break;
                            }
                        } else if (phase == 1) {
                            // Skips the menu id to reach the sheet id written at enter, so only a
                            // sheet loaded in phase 0 is released.
                            bufferIndex2 = (bufferIndex2 = edgeFlags[recordIndex]) + 4;
                            int sheetId = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            if (sheetId > 0 && extraSprites[1] != null) {
                                extraSprites[1].release();
                                extraSprites[1] = null;
                                break;
                            }
                        } else if (phase == 5) {
                            setCursorPosition(screenIds[screen], menuRow, menuColumn);
                            if (screenIds[screen] == 21) {
                                setActive(cellHandles[17], true);
                                setActive(cellHandles[18], true);
                            }
                            redrawFlags |= 1;
                            drawWidget(screenIds[screen], 1);
                            if (screenIds[screen] == 3 || screenIds[screen] == 4) {
                                setScrollArrows(88, 109, 93, true, true, cellHandles[21], cellHandles[22]);
                                break;
                            }
                        } else if (phase == 4 && (screenIds[screen] == 3 || screenIds[screen] == 4)) {
                            setScrollArrows(0, 0, 0, false, false, cellHandles[21], cellHandles[22]);
                        }
                    }
                    return;
                }
            case 11:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (!overlayActive) {
                            updateScroll();
                        }
                        int targetX = getPopupValue(7);
                        int targetWidth = getPopupValue(9) << 8;
                        int growing;
                        // The popup grows in three steps, one per frame: x first, one pixel per
                        // frame, then width, then height. Only when all three have reached their
                        // targets are keys read.
                        if (popupX < targetX) {
                            popupX = clamp(popupX + 1, 0, targetX);
                            growing = 1;
                        } else if (popupWidth < targetWidth) {
                            // popupWidth and popupHeight keep 8 fractional bits. The growth rate
                            // is 862 / 256, about 3.37 target sizes per second, so any popup opens
                            // in about 300 ms. Example: 100 px gives 25600 * 862 >> 8 = 86200, 336
                            // whole px per second, and 3440 (about 13 px) per 40 ms frame.
                            popupWidth = clamp(popupWidth
                                    + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameTimeAccum / 1000L), 0,
                                    targetWidth);
                            growing = 1;
                        } else if (popupHeight < popupTargetHeight) {
                            int step = (int) ((long) popupTargetHeight * 862 >> 8) >> 8;
                            popupHeight = clamp(popupHeight + (int) ((long) (step << 8) * frameTimeAccum / 1000L), 0,
                                    popupTargetHeight);
                            growing = 1;
                        } else {
                            growing = 0;
                        }
                        if (growing != 0) {
                            drawWidget(12, 1);
                            drawWidget(10, 1);
                            break;
                        }
                        boolean confirmed;
                        // The confirm key set depends on popup kind 13. Kinds 2 to 6, 17, 18 and
                        // 25 use mask 393248; the rest use 262176.
                        switch (getPopupValue(13)) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 17:
                            case 18:
                            case 25:
                                confirmed = isKeyPressed(393248);
                                break;
                            default:
                                confirmed = isKeyPressed(262176);
                                break;
                        }
                        if (confirmed) {
                            int menu;
                            if ((menu = getPopupValue(11)) != -1) {
                                int entry;
                                if ((entry = getFocusedEntry(menu)) != -1) {
                                    int key = menu << 16 | entry << 2 & 0xffff;
                                    // When the action reports true, the popup stays as it is
                                    // without a redraw request.
                                    if (executeAction(menuEntries[key >> 16][(key & 0xffff) + 2], menuEntries[key >> 16][(key & 0xffff) + 3])) {
                                        break;
                                    }
                                }
                                redrawFlags |= 1;
                                break;
                            }
                            popState();
                            if (hasStateBelow()) {
                                invalidate(13);
                            }
                            break;
                        }
                        if (isKeyPressed(4352)) {
                            moveFocusNext(1);
                            redrawFlags |= 1;
                            break;
                        }
                        if (isKeyPressed(1028)) {
                            moveFocusPrev(1);
                            redrawFlags |= 1;
                            break;
                        }
                    } else if (phase == 3) {
                        drawLayer(screenGraphics, 4, true);
                        invalidate(20);
                        if (inMainMenu && isPopupAnimating() || !inMainMenu || (getPopupValue(4) & 1) == 1) {
                            redrawFlags |= 1;
                        }
                        if (!popupReady && overlayActive || popupLocks[popupDepth - 1] != 0 && getStateType(screen) == 11) {
                            if ((redrawFlags & 1) == 1) {
                                drawBackground(screen, 1);
                            }
                            break;
                        }
                        if ((redrawFlags & 1) == 1) {
                            drawBackground(screen, 1);
                            if (getStateType(screen) == 11) {
                                int self = screen;
                                int below;
                                // screen - 1 is the entry below; its low 31 bits give its state
                                // type. -1 stands in for no entry below slot 0.
                                if (((below = screen - 1) >= 0 ? indexTree[below] & 0x7fffffff : -1) != 11) {
                                    drawBackground(screen, 1);
                                    break;
                                }
                            }
                            if (dimMode == 1 && overlayActive) {
                                updateDim(frameTimeAccum);
                                drawDim(screenGraphics);
                            }
                            redrawFlags |= 1;
                            if ((getPopupValue(4) & 2) == 2) {
                                int overlayTop = minigameType != 0 ? 0 : viewY;
                                int overlayLeft = 0;
                                fillOverlay(127, 0, viewX, overlayTop, viewWidth, 220, screenGraphics, true);
                            }
                        }
                        setLayerClip(screenGraphics, 0);
                        focusIndex = 1;
                        int left = popupX;
                        int top = popupY;
                        int width = popupWidth >> 8;
                        int height = popupHeight >> 8;
                        int optionsStyle = getPopupValue(6);
                        int iconSheet = getPopupValue(2);
                        int titleId = getPopupValue(0);
                        int bodyId = getPopupValue(1);
                        int iconFrame = getPopupValue(3);
                        int optionMenu = getPopupValue(11);
                        int frame = iconFrame;
                        int body = bodyId;
                        int title = titleId;
                        int sheet = iconSheet;
                        int style = optionsStyle;
                        int boxHeight = height;
                        int boxWidth = width;
                        int boxY = top;
                        int boxX = left;
                        if ((redrawFlags & 1) == 1 || isPopupAnimating()) {
                            int iconBottom = 0;
                            int iconRemaining = 0;
                            int marginX = 0;
                            int marginY = 0;
                            drawPanel(boxX, boxY, boxWidth, boxHeight, 220, -1, 2, 0, -2236963, 1);
                            if (!isPopupAnimating()) {
                                int contentX = boxX + 1;
                                int contentWidth = boxWidth - 1 - 1;
                                int contentY = boxY + 6;
                                int contentHeight = boxHeight - 6 - 6;
                                if (frame > -1) {
                                    measureFrame(sprites[sheet & 0x7f], frame, 0);
                                    int iconWidth = bounds[2];
                                    int iconHeight = bounds[3];
                                    setActive(cellHandles[5], true);
                                    int iconX = contentX;
                                    int iconY = contentY + (contentHeight >> 1) - (iconHeight >> 1);
                                    if (bounds[2] < iconWidth) {
                                        iconX += iconWidth - bounds[2] >> 1;
                                    } else {
                                        iconWidth = bounds[2];
                                    }
                                    if (bounds[3] < iconHeight) {
                                        iconY = contentY + (contentHeight - bounds[3] >> 1);
                                    }
                                    handleState(cellHandles[5], iconX + 2, iconY);
                                    contentX += iconWidth + 2;
                                    contentWidth -= iconWidth + 2;
                                    iconBottom = contentY + (iconHeight + 4);
                                    iconRemaining = contentHeight - (iconHeight + 4);
                                }
                                if (title > -1) {
                                    int titleStyle = 596;
                                    if (body < 0 && optionMenu < 0) {
                                        titleStyle = 2644;
                                    }
                                    int lines = drawTextBox(title, contentX, contentY, contentWidth, contentHeight, titleStyle, false);
                                    int afterTitle;
                                    contentY = (afterTitle = contentY + ((lines * imageData[titleStyle & 3].metrics[0] & 0xff) + 4))
                                            + (lines - 1) * imageData[titleStyle & 3].getLineHeight();
                                    int remaining;
                                    contentHeight = (remaining = contentHeight - ((lines * imageData[titleStyle & 3].metrics[0] & 0xff) + 4))
                                            - (lines - 1) * imageData[titleStyle & 3].getLineHeight();
                                }
                                if (body > -1) {
                                    int lines = drawTextBox(body, contentX, contentY, contentWidth, contentHeight, 576, false);
                                    int afterBody;
                                    contentY = (afterBody = contentY + ((lines * imageData[0].metrics[0] & 0xff) + 4))
                                            + (lines - 1) * imageData[0].getLineHeight();
                                    int remaining;
                                    contentHeight = (remaining = contentHeight - ((lines * imageData[0].metrics[0] & 0xff) + 4))
                                            - (lines - 1) * imageData[0].getLineHeight();
                                }
                                if (optionMenu > -1) {
                                    // When the icon reaches lower than the text, the options start
                                    // below the icon.
                                    if (frame > -1 && iconBottom > contentY) {
                                        contentY = iconBottom;
                                        contentHeight = iconRemaining;
                                    }
                                    drawOptions(contentX, contentY, contentWidth, contentHeight, style);
                                }
                                redrawFlags &= ~1;
                            }
                        }
                        if ((getPopupValue(4) & 1) == 1 && !isPopupAnimating()) {
                            int listY = popupY + (popupHeight >> 8) + 2;
                            int listX = 141;
                            drawWidget(16, 1);
                            drawWidgetAt(16, 141, listY);
                            break;
                        }
                    } else if (phase == 0) {
                        // The clamp keeps popupDepth within 0..16 even if enters and leaves do not
                        // pair up.
                        popupDepth = clamp(popupDepth + 1, 0, 16);
                        updatePopupStack();
                        if (isInGame()) {
                            setWidgetState(6, 0);
                        }
                        int titleId;
                        if ((titleId = getPopupValue(0)) != 7428 && titleId != 7426 && titleId != 7429 && titleId == 7425) {
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            int menu = getPopupValue(11);
                            if (overlayActive && menu == 3) {
                                int entry = getFocusedEntry(menu);
                                needsFullRedraw = true;
                                restoreGame();
                                overlayActive = false;
                                Sound.stopMusic();
                                musicTrack = 0;
                                if (minigameActive) {
                                    Sound.playMusic(62, -1);
                                    paused = false;
                                } else if (entry == 0 && currentRoom != null) {
                                    paused = false;
                                    Sound.playMusic(currentRoom.getProperty(12), -1);
                                }
                            }
                            cellHandles[5] = releaseSlot(cellHandles[5]);
                            cellHandles[6] = releaseSlot(cellHandles[6]);
                            popupDepth = clamp(popupDepth - 1, 0, 16);
                            updatePopupStack();
                            break;
                        }
                        if (phase == 5) {
                            focusIndex = 1;
                            int menu;
                            if ((menu = getPopupValue(11)) != -1) {
                                setMenuStyle(menu, getPopupValue(5), 1);
                            }
                            popupTargetHeight = measurePopup(getPopupValue(9), getPopupValue(0), getPopupValue(1), getPopupValue(2),
                                    getPopupValue(3), getPopupValue(11));
                            if ((getPopupValue(4) & 4) == 4) {
                                // Each depth level owns 14 shorts of popupLayout, and slots 7 and
                                // 8 receive a centred x and y. Example: view width 176 with a
                                // popup 120 wide gives x 88 - 60 = 28.
                                popupLayout[(popupDepth - 1) * 14 + 7] = (short) (viewX + (viewWidth >> 1) - (getPopupValue(9) >> 1));
                                popupLayout[(popupDepth - 1) * 14 + 8] = (short) (viewY + (viewHeight >> 1) - (popupTargetHeight >> 1));
                            }
                            // The centring above needs the height in whole pixels, so the
                            // conversion to 8 fractional bits must come after it.
                            popupTargetHeight <<= 8;
                            popupX = getPopupValue(7);
                            popupY = getPopupValue(8);
                            // When a size is already present, the popup opens at full size at
                            // once. Otherwise it starts at 16 x 16 (4096 = 16 << 8) and grows.
                            if (popupWidth != -1 && popupHeight != -1) {
                                popupWidth = getPopupValue(9) << 8;
                                popupHeight = popupTargetHeight;
                            } else {
                                popupWidth = 4096;
                                popupHeight = 4096;
                            }
                            if (getPopupValue(3) > -1) {
                                cellHandles[5] = releaseSlot(cellHandles[5]);
                                cellHandles[5] = createSlot(sprites[getPopupValue(2) & 0x7f], 0, -130, -130, getPopupValue(3), 6, 2,
                                        false, false, -1, -1, 0, 0, 2);
                                setActive(cellHandles[5], false);
                            }
                            if (isDragging() && (getCursorMode() & 0x100400) != 1049600) {
                                centerCamera(0, 0, 0, 0, 0, 24, 220, 0);
                                break;
                            }
                        } else if (phase == 4) {
                            cellHandles[5] = releaseSlot(cellHandles[5]);
                            cellHandles[6] = releaseSlot(cellHandles[6]);
                            if (isDragging() && (getCursorMode() & 0x100400) != 1049600) {
                                setHudVisible(false, true);
                            }
                        }
                    }
                    return;
                }
            case 13:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (wheelPhase == 0) {
                            // The wheel is 62 px tall and rises from the bottom of the view.
                            // Halfway through wheelDuration, 31 px are showing.
                            int offset = (int) (62L * wheelTime / wheelDuration);
                            wheelTop = viewY + viewHeight - offset;
                            if ((wheelTime = addElapsed(wheelTime)) > wheelDuration) {
                                wheelTop = viewY + viewHeight - 62;
                                wheelIndex = 0;
                                setWheelIndex(0);
                                showLabel(8448 + wheelVerbs[wheelIndex], 0);
                                wheelPhase = 1;
                                break;
                            }
                        } else if (wheelPhase == 1) {
                            if (!isKeyPressed(8256) && !isKeyPressed(2064)) {
                                if (isKeyPressed(262176) || isKeyPressed(393248)) {
                                    Sound.playSound(85);
                                    setWheelVisible(true, false);
                                    wheelPhase = 3;
                                    wheelTime = 0L;
                                    wheelStep = 2;
                                    // Confirming with mask 262176 plays the pick animation from
                                    // step 0 and applies the verb. Mask 393248 alone starts at
                                    // step 2, so the wheel slides out with cursor and verb
                                    // unchanged.
                                    if (isKeyPressed(262176)) {
                                        wheelStep = 0;
                                        int cursor = -1;
                                        int unusedVerb = 0;
                                        if (wheelIndex > -1 && wheelVerbs.length > 0) {
                                            int verb;
                                            switch (wheelVerbs[wheelIndex]) {
                                                case 0:
                                                    cursor = 285212720;
                                                    verb = 0;
                                                    break;
                                                case 1:
                                                case 2:
                                                    cursor = 285218816;
                                                    verb = 2;
                                                    break;
                                                case 3:
                                                    cursor = 285278496;
                                                    verb = 3;
                                                    break;
                                                case 4:
                                                    cursor = 285278752;
                                                    verb = 4;
                                                    break;
                                                case 5:
                                                    cursor = 285279264;
                                                    verb = 6;
                                                    break;
                                                case 6:
                                                    cursor = 285280288;
                                                    verb = 7;
                                                    break;
                                                case 7:
                                                    cursor = 285282336;
                                                    verb = 8;
                                                    break;
                                                case 8:
                                                    cursor = 285286432;
                                                    verb = 9;
                                                    break;
                                                case 9:
                                                    cursor = 285294624;
                                                    verb = 5;
                                                    break;
                                                case 10:
                                                    cursor = 319816704;
                                                    verb = 20;
                                                    break;
                                                default:
                                                    verb = -1;
                                                    break;
                                            }
                                            // Wheel entries 1 and 2 both select verb 2. An unknown
                                            // entry changes neither cursor nor verb.
                                            if (cursor > -1) {
                                                setCursor(cursor);
                                            }
                                            if (verb > -1) {
                                                cursorVerb = verb;
                                            }
                                        }
                                        break;
                                    }
                                }
                            } else {
                                Sound.playSound(72);
                                wheelDirection = -1;
                                if (isKeyPressed(8256) && nextVerb != -1) {
                                    wheelDirection = 0;
                                } else if (isKeyPressed(2064) && prevVerb != -1) {
                                    wheelDirection = 1;
                                }
                                if (wheelDirection != -1) {
                                    wheelPhase = 2;
                                    wheelStep = 0;
                                    break;
                                }
                            }
                        } else if (wheelPhase == 2) {
                            if (wheelStep == 0) {
                                slideTime = 0L;
                                // With fewer than 3 verbs, both neighbours are already drawn, so
                                // no incoming icon is needed. Otherwise the next or previous index
                                // wraps around the ends of wheelVerbs.
                                if (wheelVerbs.length < 3) {
                                    incomingVerb = -1;
                                } else if (wheelDirection == 0) {
                                    if (nextVerb != wheelVerbs.length - 1) {
                                        incomingVerb = nextVerb + 1;
                                    } else {
                                        incomingVerb = 0;
                                    }
                                } else if (prevVerb != 0) {
                                    incomingVerb = prevVerb - 1;
                                } else {
                                    incomingVerb = wheelVerbs.length - 1;
                                }
                                wheelStep = 1;
                                break;
                            }
                            if (wheelStep == 1) {
                                slideTime = addElapsed(slideTime);
                                slideOffset = (int) (slideDistance * slideTime / slideDuration);
                                if (wheelDirection == 0) {
                                    slideOffset = -slideOffset;
                                }
                                if (slideTime >= slideDuration) {
                                    if (wheelDirection == 0) {
                                        wheelIndex++;
                                    } else if (wheelDirection == 1) {
                                        wheelIndex--;
                                    }
                                    // wheelIndex wraps at both ends, so turning past the last verb
                                    // returns to the first.
                                    if (wheelIndex < 0) {
                                        wheelIndex = wheelVerbs.length - 1;
                                    } else if (wheelIndex > wheelVerbs.length - 1) {
                                        wheelIndex = 0;
                                    }
                                    setWheelIndex(wheelIndex);
                                    slideOffset = 0;
                                    showLabel(8448 + wheelVerbs[wheelIndex], 0);
                                    wheelStep = 2;
                                    break;
                                }
                            } else if (wheelStep == 2) {
                                wheelPhase = 1;
                                break;
                            }
                        } else if (wheelPhase == 3) {
                            if (wheelStep == 0) {
                                cellHandles[12] = releaseSlot(cellHandles[12]);
                                cellHandles[12] = createSlot(wheelSprite, 0, wheelCenterX - 25, wheelCenterY + 3, 0, 1, 3, false, false,
                                        -1, -1, 2, 0, 2);
                                wheelStep = 1;
                                break;
                            }
                            if (wheelStep == 1) {
                                if (isSlotFinished(cellHandles[12])) {
                                    cellHandles[12] = releaseSlot(cellHandles[12]);
                                    wheelStep = 2;
                                    break;
                                }
                            } else if (wheelStep == 2) {
                                int offset = (int) (62L - 62L * wheelTime / wheelDuration);
                                wheelTop = viewY + viewHeight - offset;
                                if ((wheelTime = addElapsed(wheelTime)) > wheelDuration) {
                                    cellHandles[12] = releaseSlot(cellHandles[12]);
                                    wheelTop = viewY + viewHeight;
                                    wheelPhase = 4;
                                    break;
                                }
                            }
                        } else if (wheelPhase == 4) {
                            popState();
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            drawBackground(screen, 0);
                            g2.setClip(0, 0, 176, 220);
                            wheelSprite.drawFrame(g2, 0, 0, wheelTop, 0);
                            if (wheelPhase == 1 || wheelPhase == 2 || wheelPhase == 3 && wheelStep != 2) {
                                if (wheelPhase == 2 && incomingVerb != -1) {
                                    int shift = slideDistance << 1;
                                    if (wheelDirection == 1) {
                                        shift = -shift;
                                    }
                                    wheelSprite.drawFrame(g2, 1, wheelCenterX + shift + slideOffset - 25, wheelCenterY + 3, 0);
                                    sprites[2].drawFrame(g2, 26 + wheelVerbs[incomingVerb], wheelCenterX + shift + slideOffset,
                                            wheelCenterY + iconOffsetY, 0);
                                }
                                if (wheelVerbs.length > 0) {
                                    if (prevVerb != -1) {
                                        wheelSprite.drawFrame(g2, 1, wheelCenterX - slideDistance + slideOffset - 25, wheelCenterY + 3, 0);
                                        sprites[2].drawFrame(g2, 26 + wheelVerbs[prevVerb], wheelCenterX - slideDistance + slideOffset,
                                                wheelCenterY + iconOffsetY, 0);
                                    }
                                    if (nextVerb != -1) {
                                        wheelSprite.drawFrame(g2, 1, wheelCenterX + slideDistance + slideOffset - 25, wheelCenterY + 3, 0);
                                        sprites[2].drawFrame(g2, 26 + wheelVerbs[nextVerb], wheelCenterX + slideDistance + slideOffset,
                                                wheelCenterY + iconOffsetY, 0);
                                    }
                                }
                                if (wheelPhase != 2) {
                                    fillOverlay(128, 0, 0, wheelTop + 2, 176, 58, g2, false);
                                }
                                wheelSprite.drawFrame(g2, 1, wheelCenterX + slideOffset - 25, wheelCenterY + 3, 0);
                                sprites[2].drawFrame(g2, 26 + wheelVerbs[wheelIndex], wheelCenterX + slideOffset, wheelCenterY + iconOffsetY, 0);
                                // With exactly two verbs, only the arrow pointing to the other
                                // verb is drawn. With three or more, both are drawn.
                                if (wheelVerbs.length > 1) {
                                    if (wheelVerbs.length == 2) {
                                        if (wheelIndex == 0) {
                                            wheelSprite.drawFrame(g2, 8, wheelCenterX + slideOffset - 25, wheelCenterY + 3, 0);
                                        } else {
                                            wheelSprite.drawFrame(g2, 7, wheelCenterX + slideOffset - 25, wheelCenterY + 3, 0);
                                        }
                                    } else {
                                        wheelSprite.drawFrame(g2, 7, wheelCenterX + slideOffset - 25, wheelCenterY + 3, 0);
                                        wheelSprite.drawFrame(g2, 8, wheelCenterX + slideOffset - 25, wheelCenterY + 3, 0);
                                    }
                                }
                                if (wheelPhase == 2) {
                                    fillOverlay(128, 0, 0, wheelTop + 2, 176, 58, g2, false);
                                }
                                if (wheelPhase == 3) {
                                    drawLayer(g2, 1, true);
                                }
                            }
                            wheelSprite.drawFrame(g2, 6, 0, wheelTop, 0);
                            invalidate(20);
                            break;
                        }
                        if (phase == 0) {
                            wheelTime = 0L;
                            slideOffset = 0;
                            wheelTop = viewY + viewHeight;
                            tutorialFlags[0] = 1;
                            buildWheel();
                            wheelSprite = loadSpriteSheet(114, 0, true, 0);
                            wheelStep = 0;
                            wheelPhase = 0;
                            setWheelVisible(true, true);
                            break;
                        }
                        if (phase == 1) {
                            wheelSprite = null;
                            break;
                        }
                        if (phase == 5) {
                            setWidgetVisible(10, 1, true);
                            setWidgetVisible(10, 4, true);
                            applyCursor(false);
                            refreshHud();
                            drawWidget(10, 1);
                        }
                    }
                    return;
                }
            case 14:
                {
                    int phase = event;
                    if (event == 2) {
                        if (minigameType == 3) {
                            updateTileGame(frameTimeAccum);
                            break;
                        }
                        if (minigameType == 4 || minigameType == 5) {
                            updatePictureGame(frameTimeAccum);
                            break;
                        }
                        if (minigameType == 6) {
                            int delta;
                            updateSignalGame(delta = frameTimeAccum);
                            break;
                        }
                        if (minigameType == 7) {
                            updateMatchGame();
                            break;
                        }
                        if (minigameType == 9) {
                            updateMazeGame(frameTimeAccum);
                            break;
                        }
                        if (minigameType == 8) {
                            if (!minigameClosing) {
                                if (viewerPhase == 99) {
                                    loadingTime += frameTimeAccum;
                                    switch (loadingStep) {
                                        case 0:
                                            systemReady = false;
                                            clockRunning = true;
                                            break;
                                        case 1:
                                            documentIndex = -1;
                                            pointerState = 0;
                                            resetViewer();
                                            pendingScript = -1;
                                            viewerX = 88;
                                            viewerY = 110;
                                            listOffset = 0;
                                            listScroll = 0;
                                            scrollUpPressed = false;
                                            scrollDownPressed = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The loading screen stays until more than 7 steps have run,
                                    // minLoadingTime has passed and loadingFrame is past 8.
                                    // loadingFrame advances only while painting, so this also
                                    // waits for paints.
                                    if (++loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                                        viewerPhase = 1;
                                        Sound.playMusic(62, -1);
                                        systemReady = true;
                                    }
                                } else if (viewerPhase == 1) {
                                    openViewerTab(0);
                                    viewerPhase = 2;
                                } else if (viewerPhase == 3) {
                                    openViewerTab(1);
                                    viewerPhase = 4;
                                } else if (viewerPhase == 5) {
                                    openViewerTab(2);
                                    viewerPhase = 6;
                                } else if (viewerPhase != 2 && viewerPhase != 4 && viewerPhase != 6 && viewerPhase != 8) {
                                    if (viewerPhase == 7) {
                                        pointerState = 0;
                                        // documentInfo copies the item's name, kind and image from
                                        // itemDefs. For kinds 21 to 24 it also copies pairs of a
                                        // text id and a flag.
                                        documentInfo[0] = itemDefs[inventory[documentItem + 1] >> 8][2];
                                        documentInfo[1] = itemDefs[inventory[documentItem + 1] >> 8][32];
                                        documentInfo[2] = inventory[documentItem];
                                        documentInfo[3] = itemDefs[inventory[documentItem + 1] >> 8][29];
                                        if (documentInfo[3] != -1) {
                                            int imageKind = documentInfo[3];
                                            documentImage = null;
                                            switch (imageKind) {
                                                case 0:
                                                    documentImage = loadSpriteSheet(107, 0, true, 0);
                                                    break;
                                                case 1:
                                                    documentImage = loadSpriteSheet(103, 0, true, 0);
                                                    break;
                                                case 2:
                                                    documentImage = loadSpriteSheet(106, 0, true, 0);
                                                    break;
                                                case 3:
                                                    documentImage = loadSpriteSheet(105, 0, true, 0);
                                                    break;
                                                case 4:
                                                    documentImage = loadSpriteSheet(104, 0, true, 0);
                                                    break;
                                                case 5:
                                                    documentImage = loadSpriteSheet(111, 0, true, 0);
                                                    break;
                                                case 6:
                                                    documentImage = loadSpriteSheet(110, 0, true, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            documentFrame = 0;
                                        }
                                        if (documentInfo[1] == 21) {
                                            documentInfo[4] = itemDefs[inventory[documentItem + 1] >> 8][38];
                                            documentInfo[5] = itemDefs[inventory[documentItem + 1] >> 8][36];
                                            documentInfo[6] = itemDefs[inventory[documentItem + 1] >> 8][41];
                                            documentInfo[7] = itemDefs[inventory[documentItem + 1] >> 8][39];
                                            documentInfo[8] = itemDefs[inventory[documentItem + 1] >> 8][44];
                                            documentInfo[9] = itemDefs[inventory[documentItem + 1] >> 8][42];
                                            documentInfo[10] = itemDefs[inventory[documentItem + 1] >> 8][47];
                                            documentInfo[11] = itemDefs[inventory[documentItem + 1] >> 8][45];
                                            documentInfo[12] = itemDefs[inventory[documentItem + 1] >> 8][50];
                                            documentInfo[13] = itemDefs[inventory[documentItem + 1] >> 8][48];
                                            layoutParagraph(documentInfo[12], 10, 154, 146, 4, 0);
                                        } else if (documentInfo[1] == 22) {
                                            documentInfo[4] = itemDefs[inventory[documentItem + 1] >> 8][38];
                                            documentInfo[5] = itemDefs[inventory[documentItem + 1] >> 8][36];
                                            layoutParagraph(documentInfo[4], 10, 104, 146, 8, 0);
                                        } else if (documentInfo[1] == 24) {
                                            documentInfo[4] = itemDefs[inventory[documentItem + 1] >> 8][38];
                                            documentInfo[5] = itemDefs[inventory[documentItem + 1] >> 8][36];
                                            documentInfo[6] = itemDefs[inventory[documentItem + 1] >> 8][41];
                                            documentInfo[7] = itemDefs[inventory[documentItem + 1] >> 8][39];
                                            documentInfo[8] = itemDefs[inventory[documentItem + 1] >> 8][44];
                                            documentInfo[9] = itemDefs[inventory[documentItem + 1] >> 8][42];
                                            documentInfo[10] = itemDefs[inventory[documentItem + 1] >> 8][47];
                                            documentInfo[11] = itemDefs[inventory[documentItem + 1] >> 8][45];
                                            documentInfo[12] = itemDefs[inventory[documentItem + 1] >> 8][50];
                                            documentInfo[13] = itemDefs[inventory[documentItem + 1] >> 8][48];
                                            layoutParagraph(documentInfo[12], 10, 129, 146, 6, 0);
                                        } else if (documentInfo[1] == 23) {
                                            documentInfo[4] = itemDefs[inventory[documentItem + 1] >> 8][38];
                                            documentInfo[5] = itemDefs[inventory[documentItem + 1] >> 8][36];
                                            layoutParagraph(documentInfo[4], 10, 104, 146, 8, 0);
                                        }
                                        viewerPhase = 8;
                                    }
                                } else {
                                    if (pendingScript != -1) {
                                        queueScript(pendingScript);
                                        runQueuedScripts();
                                        pendingScript = -1;
                                    }
                                    // Releasing every direction key resets both the hold count and
                                    // the speed.
                                    if (!isKeyHeld(1028) && !isKeyHeld(4352) && !isKeyHeld(2064) && !isKeyHeld(8256) && !isKeyHeld(2)
                                            && !isKeyHeld(8) && !isKeyHeld(128) && !isKeyHeld(512)) {
                                        holdTicks = -1;
                                        pointerSpeed = 0;
                                    } else {
                                        // The first held frame only starts the count. Speed then
                                        // grows by 1 per frame for 50 frames, and by pointerAccel
                                        // after that, always within
                                        // minPointerSpeed..maxPointerSpeed. Keys 2, 8, 128 and 512
                                        // each move along both axes.
                                        if (holdTicks == -1) {
                                            holdTicks = 0;
                                        } else if (holdTicks >= 0) {
                                            if (++holdTicks > 50) {
                                                pointerSpeed += pointerAccel;
                                            } else {
                                                pointerSpeed++;
                                            }
                                        }
                                        if (pointerSpeed < minPointerSpeed) {
                                            pointerSpeed = minPointerSpeed;
                                        } else if (pointerSpeed > maxPointerSpeed) {
                                            pointerSpeed = maxPointerSpeed;
                                        }
                                        if (isKeyHeld(1028) || isKeyHeld(2) || isKeyHeld(8)) {
                                            viewerY -= pointerSpeed;
                                        }
                                        if (isKeyHeld(4352) || isKeyHeld(128) || isKeyHeld(512)) {
                                            viewerY += pointerSpeed;
                                        }
                                        if (isKeyHeld(2064) || isKeyHeld(2) || isKeyHeld(128)) {
                                            viewerX -= pointerSpeed;
                                        }
                                        if (isKeyHeld(8256) || isKeyHeld(8) || isKeyHeld(512)) {
                                            viewerX += pointerSpeed;
                                        }
                                        // The pointer is kept within x 0..174 and y 20..193.
                                        if (viewerX > 174) {
                                            viewerX = 174;
                                        } else if (viewerX < 0) {
                                            viewerX = 0;
                                        }
                                        if (viewerY > 193) {
                                            viewerY = 193;
                                        } else if (viewerY < 20) {
                                            viewerY = 20;
                                        }
                                        if (viewerPhase == 8) {
                                            updateDocumentHover();
                                        }
                                    }
                                    if (isKeyPressed(262176)) {
                                        if (viewerPhase != 2 && viewerPhase != 4 && viewerPhase != 6) {
                                            if (viewerPhase == 8 && viewerY >= listTop) {
                                                followDocumentLink();
                                            }
                                        } else if (isPointerIn(158, 49, 19, 143)) {
                                            Sound.playSound(71);
                                            if (isPointerIn(158, 49, 13, 20)) {
                                                scrollUpPressed = true;
                                                if (listScroll > 0) {
                                                    listScroll--;
                                                }
                                            } else if (isPointerIn(158, 178, 13, 20)) {
                                                scrollDownPressed = true;
                                                // The list shows 10 rows, so scrolling down stops at
                                                // listSize - 10. Lists of 10 or fewer never scroll.
                                                if (listSize > 10 && listScroll < listSize - 10) {
                                                    listScroll++;
                                                }
                                            }
                                        } else if (isPointerIn(0, 36, 176, 9)) {
                                            // The three tabs are 49 px wide starting at x 0, 49
                                            // and 99. Choosing one re-enters the odd phase that
                                            // opens it.
                                            if (isPointerIn(0, 36, 49, 9)) {
                                                viewerPhase = 1;
                                            } else if (isPointerIn(49, 36, 49, 9)) {
                                                viewerPhase = 3;
                                            } else if (isPointerIn(99, 36, 49, 9)) {
                                                viewerPhase = 5;
                                            }
                                        } else if (isPointerIn(14, 49, 144, 143)) {
                                            selectDocument();
                                        }
                                    }
                                    if (!fromMenu) {
                                        updateSlots(frameTimeAccum);
                                    }
                                }
                                invalidate(20);
                                break;
                            }
                            viewerPhase = -1;
                            popState();
                            minigameClosing = false;
                        } else {
                            if (minigameType == 1) {
                                updateCardGame(frameTimeAccum);
                                break;
                            }
                            if (minigameType == 2) {
                                updatePipeGame(frameTimeAccum);
                                break;
                            }
                        }
                    } else if (phase == 3) {
                        if (viewerPhase == 99) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 220);
                            if (loadingSprite != null) {
                                loadingSprite.drawFrame(screenGraphics, 0, 88, 110, 0);
                                // Before minLoadingTime the bar follows loadingStep; afterwards it
                                // gains one frame per paint, capped at 9.
                                if (loadingTime < minLoadingTime) {
                                    loadingFrame = loadingStep;
                                } else {
                                    loadingFrame++;
                                }
                                if (loadingFrame > 9) {
                                    loadingFrame = 9;
                                }
                                loadingSprite.drawFrame(screenGraphics, 1 + loadingFrame, 63, 85, 0);
                                break;
                            }
                        } else if (viewerPhase != 0) {
                            if (minigameType == 5 || minigameType == 4) {
                                Graphics g;
                                (g = screenGraphics).setClip(0, 0, 176, 220);
                                pictureSprite.drawFrame(g, 0, 0, 0, 0);
                                if (minigameType == 4) {
                                    pictureSprite.drawFrame(g, 1, 0, 0, 0);
                                }
                                if (viewerPhase == 3) {
                                    if (hintsUsed < 1) {
                                        drawPictureHints(g);
                                    }
                                    drawLayer(g, 1, true);
                                } else if (viewerPhase == 2) {
                                    drawPictureGrid(g);
                                }
                                drawPictureFrame(g);
                            }
                            if (minigameType == 3) {
                                drawTileGame(screenGraphics);
                            }
                            if (minigameType == 6) {
                                Graphics g;
                                (g = screenGraphics).setColor(0);
                                g.fillRect(0, 0, 176, 220);
                                int flash = -1;
                                int color;
                                switch (viewerPhase) {
                                    case 3:
                                    case 4:
                                        color = 255;
                                        flash = color;
                                        break;
                                    case 6:
                                    case 7:
                                        if (signalTicks % 10L > 5L) {
                                            color = viewerPhase == 6 ? 255 : 16711680;
                                            flash = color;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (flash != -1) {
                                    g.setColor(flash);
                                    g.fillRect(0, 15, 176, 159);
                                }
                                drawLayer(g, 1, true);
                                Graphics graphics = g;
                                if (viewerPhase == 3) {
                                    signalSprite.setPalette(0);
                                }
                                if ((signalLamps & 1) != 0) {
                                    signalSprite.drawFrame(graphics, 23, 0, 0, 0);
                                }
                                if ((signalLamps & 2) != 0) {
                                    signalSprite.drawFrame(graphics, 22, 0, 0, 0);
                                }
                                if ((signalLamps & 4) != 0) {
                                    signalSprite.drawFrame(graphics, 25, 0, 0, 0);
                                }
                                if ((signalLamps & 8) != 0) {
                                    signalSprite.drawFrame(graphics, 24, 0, 0, 0);
                                }
                            }
                            if (minigameType == 8) {
                                Graphics g = screenGraphics;
                                drawWidget(12, 1);
                                g.setClip(0, 0, 176, 220);
                                g.setColor(1581884);
                                g.fillRect(0, 0, 176, 220);
                                if (viewerPhase != 0) {
                                    if (viewerPhase != 2 && viewerPhase != 4 && viewerPhase != 6) {
                                        if (viewerPhase == 8) {
                                            viewerSprite.drawFrame(g, 1, 0, 20, 0);
                                            if (documentInfo[1] == 21) {
                                                String name = new String(getText(documentInfo[0]));
                                                String heading = new String(getText(6751));
                                                String title;
                                                byte[] bytes;
                                                drawText(bytes = (title = new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString()).getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                if (documentInfo[3] != -1) {
                                                    g.setColor(0);
                                                    g.fillRect(95, 54, 75, 73);
                                                    if (documentImage != null) {
                                                        documentImage.drawFrame(g, 0, 132, 54, 0);
                                                    }
                                                }
                                                byte[] label1;
                                                drawText(label1 = getText(6755), 10, 54, 176, 40, 0, 0, false);
                                                byte[] value1;
                                                // A flag of 1 shows the document's own text. Any
                                                // other value shows text 6766 in its place.
                                                if (documentInfo[5] == 1) {
                                                    value1 = getText(documentInfo[4]);
                                                } else {
                                                    value1 = getText(6766);
                                                }
                                                drawText(value1, 10, 64, 110, 40, 0, 0, false);
                                                byte[] label2;
                                                drawText(label2 = getText(6756), 10, 74, 176, 40, 0, 0, false);
                                                byte[] value2;
                                                if (documentInfo[7] == 1) {
                                                    value2 = getText(documentInfo[6]);
                                                } else {
                                                    value2 = getText(6766);
                                                }
                                                drawText(value2, 10, 84, 110, 40, 0, 0, false);
                                                byte[] label3;
                                                drawText(label3 = getText(6757), 10, 94, 176, 40, 0, 0, false);
                                                byte[] value3;
                                                if (documentInfo[9] == 1) {
                                                    value3 = getText(documentInfo[8]);
                                                } else {
                                                    value3 = getText(6766);
                                                }
                                                drawText(value3, 10, 104, 110, 40, 0, 0, false);
                                                byte[] label4;
                                                drawText(label4 = getText(6758), 10, 114, 176, 40, 0, 0, false);
                                                byte[] value4;
                                                if (documentInfo[11] == 1) {
                                                    value4 = getText(documentInfo[10]);
                                                } else {
                                                    value4 = getText(6766);
                                                }
                                                drawText(value4, 10, 124, 110, 40, 0, 0, false);
                                                byte[] label5;
                                                drawText(label5 = getText(6759), 10, 134, 176, 40, 0, 0, false);
                                                if (documentInfo[13] == 1) {
                                                    drawStamp(g);
                                                } else {
                                                    byte[] unknownText;
                                                    drawText(unknownText = getText(6766), 10, 144, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentInfo[1] == 22) {
                                                String name = new String(getText(documentInfo[0]));
                                                String heading = new String(getText(6748));
                                                String title;
                                                byte[] bytes;
                                                drawText(bytes = (title = new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString()).getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 27, 88, 69, 0);
                                                byte[] label;
                                                drawText(label = getText(6760), 10, 89, 176, 40, 0, 0, false);
                                                if (documentInfo[5] == 1) {
                                                    drawStamp(g);
                                                } else {
                                                    byte[] unknownText;
                                                    drawText(unknownText = getText(6766), 10, 159, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentInfo[1] == 24) {
                                                String name = new String(getText(documentInfo[0]));
                                                String heading = new String(getText(6749));
                                                String title;
                                                byte[] bytes;
                                                drawText(bytes = (title = new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString()).getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 30, 88, 64, 0);
                                                String value1;
                                                if (documentInfo[5] == 1) {
                                                    value1 = new String(getText(documentInfo[4]));
                                                } else {
                                                    value1 = new String(getText(6766));
                                                }
                                                String label1 = new String(getText(6761));
                                                String line1;
                                                byte[] bytes1;
                                                drawText(bytes1 = (line1 = new StringBuffer().append(label1).append(" ").append(value1)
                                                        .toString()).getBytes(), 10, 79, 176, 40, 0, 0, false);
                                                String value2;
                                                if (documentInfo[7] == 1) {
                                                    value2 = new String(getText(documentInfo[6]));
                                                } else {
                                                    value2 = new String(getText(6766));
                                                }
                                                String label2 = new String(getText(6762));
                                                String line2;
                                                byte[] bytes2;
                                                drawText(bytes2 = (line2 = new StringBuffer().append(label2).append(" ").append(value2)
                                                        .toString()).getBytes(), 10, 89, 176, 40, 0, 0, false);
                                                String value3;
                                                if (documentInfo[9] == 1) {
                                                    value3 = new String(getText(documentInfo[8]));
                                                } else {
                                                    value3 = new String(getText(6766));
                                                }
                                                String label3 = new String(getText(6763));
                                                String line3;
                                                byte[] bytes3;
                                                drawText(bytes3 = (line3 = new StringBuffer().append(label3).append(" ").append(value3)
                                                        .toString()).getBytes(), 10, 99, 176, 40, 0, 0, false);
                                                String value4;
                                                if (documentInfo[11] == 1) {
                                                    value4 = new String(getText(documentInfo[10]));
                                                } else {
                                                    value4 = new String(getText(6766));
                                                }
                                                String label4 = new String(getText(6764));
                                                String line4;
                                                byte[] bytes4;
                                                drawText(bytes4 = (line4 = new StringBuffer().append(label4).append(" ").append(value4)
                                                        .toString()).getBytes(), 10, 109, 176, 40, 0, 0, false);
                                                if (documentInfo[13] == 1) {
                                                    drawStamp(g);
                                                } else {
                                                    byte[] unknownText;
                                                    drawText(unknownText = getText(6766), 10, 179, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentInfo[1] == 23) {
                                                String name = new String(getText(documentInfo[0]));
                                                String heading = new String(getText(6750));
                                                String title;
                                                byte[] bytes;
                                                drawText(bytes = (title = new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString()).getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 37, 88, 69, 0);
                                                byte[] label;
                                                drawText(label = getText(6765), 10, 86, 176, 40, 0, 0, false);
                                                if (documentInfo[5] == 1) {
                                                    drawStamp(g);
                                                } else {
                                                    byte[] unknownText;
                                                    drawText(unknownText = getText(6766), 10, 114, 156, 80, 64, 0, false);
                                                }
                                            }
                                            if (scrollUpPressed) {
                                                viewerSprite.drawFrame(g, 11, scrollBarX + scrollBarOffset, listTop, 0);
                                                scrollUpPressed = false;
                                            } else if (scrollDownPressed) {
                                                viewerSprite.drawFrame(g, 13, scrollBarX + scrollBarOffset,
                                                        listTop + listSize * (imageData[listFont].getCharHeight(65) + 2), 0);
                                                scrollDownPressed = false;
                                            }
                                            if (pointerState == 0) {
                                                viewerSprite.drawFrame(g, 14, viewerX, viewerY, 0);
                                            } else {
                                                viewerSprite.drawFrame(g, 15, viewerX, viewerY, 0);
                                            }
                                        }
                                    } else {
                                        viewerSprite.drawFrame(g, 0, 0, 20, 0);
                                        viewerSprite.drawFrame(g, 1, 0, 20, 0);
                                        if (viewerPhase == 2) {
                                            viewerSprite.drawFrame(g, 6, 0, 36, 0);
                                        } else if (viewerPhase == 4) {
                                            viewerSprite.drawFrame(g, 6, 49, 36, 0);
                                        } else if (viewerPhase == 6) {
                                            viewerSprite.drawFrame(g, 6, 99, 36, 0);
                                        }
                                        byte[] tab1;
                                        drawTextEx(tab1 = getText(6752), 0, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        byte[] tab2;
                                        drawTextEx(tab2 = getText(6753), 49, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        byte[] tab3;
                                        drawTextEx(tab3 = getText(6754), 99, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        drawDocumentList(g);
                                        if (scrollUpPressed) {
                                            viewerSprite.drawFrame(g, 11, 160, 55, 0);
                                            scrollUpPressed = false;
                                        } else if (scrollDownPressed) {
                                            viewerSprite.drawFrame(g, 13, 160, 184, 0);
                                            scrollDownPressed = false;
                                        }
                                        viewerSprite.drawFrame(g, 14, viewerX, viewerY, 0);
                                    }
                                }
                            }
                            if (minigameType == 7) {
                                drawMatchGame(screenGraphics);
                            }
                            if (minigameType == 9) {
                                drawMazeGame(screenGraphics);
                            }
                            if (minigameType == 1) {
                                drawCardGame(screenGraphics);
                            }
                            if (minigameType == 2) {
                                drawPipeGame(screenGraphics);
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            lockInput(16);
                            Sound.stopMusic();
                            musicTrack = 0;
                            bufferIndex2 = edgeFlags[recordIndex];
                            minigameType = readInt(commandBuffer, bufferIndex2);
                            bufferIndex2 += 4;
                            loadResources(3, -1);
                            minigameTop = hudTop - 4;
                            // The clock is paused for the minigame and restored from
                            // savedClockRunning in phase 1.
                            savedClockRunning = clockRunning;
                            clockRunning = false;
                            viewerPhase = 99;
                            loadingStep = 0;
                            loadingTime = 0;
                            loadingFrame = 0;
                            if (loadingSprite == null) {
                                loadingSprite = loadSpriteSheet(164, 0, true, 0);
                            }
                            if (minigameType != 4 && minigameType != 5) {
                                if (minigameType == 3) {
                                    puzzleState = new int[20];
                                    puzzleSprite = loadSpriteSheet(165, 0, true, 0);
                                    lockInput(16);
                                    // The tile puzzle keeps separate progress for replays started
                                    // from the menu and for the story, chosen by fromMenu here and
                                    // written back in phase 1.
                                    puzzleProgress = fromMenu ? replayProgress : storyProgress;
                                } else if (minigameType == 8) {
                                    viewerSprite = loadSpriteSheet(155, 0, true, 0);
                                }
                            }
                            minigameActive = true;
                            minigameShown = false;
                            break;
                        }
                        if (phase == 1) {
                            minigameActive = false;
                            if (minigameType != 5 && minigameType != 4) {
                                if (minigameType == 3) {
                                    Sound.unloadMusic(62);
                                    if (fromMenu) {
                                        replayProgress = puzzleProgress;
                                    } else {
                                        storyProgress = puzzleProgress;
                                    }
                                    resetTileGame();
                                    puzzleState = null;
                                    puzzleSprite = null;
                                } else if (minigameType == 6) {
                                    closeSignalGame();
                                } else if (minigameType == 8) {
                                    documentTexts = null;
                                    documentTitles = null;
                                    documentFlags = null;
                                    documentLinks = null;
                                    documentPages = null;
                                    documentInfo = null;
                                    viewerSprite = null;
                                } else if (minigameType == 7) {
                                    closeMatchGame();
                                } else if (minigameType == 9) {
                                    setScrollArrows(138, 8, 146, false, false, cellHandles[21], cellHandles[22]);
                                    cellHandles[30] = releaseSlot(cellHandles[30]);
                                    cellHandles[30] = -1;
                                    mazeData = null;
                                    releaseResources(3);
                                    if (mazeSprite != null) {
                                        mazeSprite.release();
                                    }
                                    mazeSprite = null;
                                    tileSprite = null;
                                    mazeWalls = null;
                                    mazeItems = null;
                                    mazeMoves = 0;
                                } else if (minigameType == 1) {
                                    cellHandles[30] = releaseSlot(cellHandles[30]);
                                    cellHandles[30] = -1;
                                    loadingSprite = null;
                                    if (cardFaces != null) {
                                        cardFaces.release();
                                    }
                                    cardFaces = null;
                                    if (cardBacks != null) {
                                        cardBacks.release();
                                    }
                                    cardBacks = null;
                                    cardValues = null;
                                    cardStates = null;
                                    cardX = null;
                                    cardY = null;
                                    cardFlips = null;
                                    cardTimers = null;
                                    cardPairs = null;
                                    cardOrder = null;
                                    cardHighlights = null;
                                    cardMatched = null;
                                    cardImages = null;
                                    cardDeck = null;
                                    System.gc();
                                } else if (minigameType == 2) {
                                    cellHandles[30] = releaseSlot(cellHandles[30]);
                                    cellHandles[30] = -1;
                                    loadingSprite = null;
                                    releaseResources(3);
                                    if (pipeSprite != null) {
                                        pipeSprite.release();
                                    }
                                    pipeSprite = null;
                                    if (tileSprite != null) {
                                        tileSprite.release();
                                    }
                                    tileSprite = null;
                                    pipeGrid = null;
                                    pipeRotations = null;
                                    pipeFlow = null;
                                    pipeCursor = 0;
                                    pipeMoves = 0;
                                } else {
                                    minigameType = 0;
                                }
                            } else {
                                closePictureGame();
                            }
                            clockRunning = savedClockRunning;
                            paused = true;
                            clockRunning = savedClockRunning;
                            paused = true;
                            break;
                        }
                        if (phase == 5) {
                            showLabel(-1, 0);
                            minigameShown = true;
                            break;
                        }
                        if (phase == 4 && minigameShown) {
                            setWidgetProperty(1, 10, 6, -1);
                            showLabel(-1, 0);
                            if (minigameType == 2 || minigameType == 9 || minigameType == 7) {
                                setActive(cellHandles[21], false);
                                setActive(cellHandles[22], false);
                            }
                        }
                    }
                    return;
                }
            case 15:
                handleSplash(event);
                break;
            case 16:
                {
                    int phase = event;
                    if (event != 0) {
                        if (phase == 2) {
                            Sound.stopMusic();
                            musicTrack = 0;
                            break;
                        }
                        if (phase == 3) {
                            g2.setColor(0);
                            g2.setClip(0, 0, 176, 220);
                            g2.fillRect(0, 0, 176, 220);
                            drawText(getText(2310), 14, 97, 147, 20, 512, 0, false);
                            drawText(getText(2311), 14, 123, 147, 20, 512, 0, false);
                        }
                    }
                    return;
                }
            case 17:
                {
                    int phase = event;
                    if (event == 2) {
                        // menuColumn bit 2 marks the sound prompt as shown, and bits 0..1 hold the
                        // choice. Key 1028 moves from choice 0 to 1 and key 4352 from 1 to 0.
                        if (isKeyPressed(1028) && (menuColumn & 3) == 0) {
                            menuColumn = 5;
                            break;
                        }
                        if (isKeyPressed(4352) && (menuColumn & 3) == 1) {
                            menuColumn = 4;
                            break;
                        }
                        // Sound is enabled only when choice 1 is confirmed.
                        if (isKeyPressed(393248)) {
                            soundEnabled = Sound.enabled = (menuColumn & 3) == 1;
                            setActive(7, false);
                            break;
                        }
                    } else if (phase == 3) {
                        if (menuColumn >> 2 == 1) {
                            g2.setColor(getThemeColor(0));
                            g2.setClip(0, 0, 176, 220);
                            g2.fillRect(0, 0, 176, 220);
                            if ((menuColumn & 3) == 1) {
                                drawHighlight(0, 108, 176, 12, 1660, 1079, false, true);
                                showArrows(99, 109, 73, 109, 0);
                            } else {
                                drawHighlight(0, 122, 176, 12, 1660, 1079, false, true);
                                showArrows(99, 123, 73, 123, 0);
                            }
                            imageData[1].drawString(g2, getText(3588), 88, 91, 3);
                            imageData[1].drawString(g2, getText(2832), 88, 113, 3);
                            imageData[1].drawString(g2, getText(2827), 88, 127, 3);
                            break;
                        }
                    } else if (phase == 5) {
                        // Opens with the current sound setting as the choice.
                        menuColumn = (byte) ((Sound.enabled ? 1 : 0) | 4);
                    }
                    return;
                }
            default:
                break;
        }
    }
}
