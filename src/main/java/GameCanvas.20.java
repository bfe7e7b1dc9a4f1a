import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in static fields shared by every instance. It draws a rotating wheel of
 * segments and drives a five-choice text puzzle.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Image backBuffer;
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static int frameDelta = 0;
    static int currentIndex;
    private static int[] slotFlags;
    private static Sprite[] fonts = new Sprite[2];
    private static Random random = new Random();
    private static Graphics bufferGraphics;
    private static short[] shortData;
    private static short[] cellState;
    private static int animY;
    private static int animStep;
    private static int eventCount;
    private static int elapsed;
    public static int cursorSlot;
    private static int cursorX;
    private static int maxPos;
    private static int fillIndex;
    private static int filterMask;
    private static int lastX;
    private static int lastY;
    private static boolean running2 = true;
    private static byte[] buffer2 = new byte[250];
    private static int[][] blockTable;
    public static int[] keyStates = new int[3];
    private static int baseLevel;
    private static Sprite background;
    private static int menuStep;
    private static int bonusCount = 0;
    private static int elapsedMs;
    private static int menuDuration = 1250;
    private static byte gameState;
    private static boolean busy2;
    private static int flags;
    private static Sprite headCurve;
    private static Sprite barSprite;
    private static int segmentCount;
    private static int[][] segmentX;
    private static int[][] segmentHeight;
    private static int[][] segmentAngle;
    private static int[][] segmentFrame;
    private static int[][] offsetX3;
    private static int[][] offsetY3;
    private static int targetCenter;
    private static int targetHeight;
    private static int nextType;
    private static int cursorFrame;
    private static int barX;
    private static int[] positions;
    private static int activeRow;
    private static boolean selecting;
    private static boolean crashing;
    private static boolean finishing;
    private static int activeSide;
    private static int countdown2;
    private static int selectStart;
    private static int selectEnd;
    private static int crashTimer;
    private static Sprite menuSprite2;
    private static int choiceCount;
    private static boolean[] initialChoices;
    private static boolean[] chosen;
    private static int[] weights;
    private static int totalWeight;
    private static long seedTime;
    private static boolean visible = true;
    private static int cursor2;
    private static int lastChoice;
    private static int mistakes;
    private static boolean wrongChoice;
    private static byte[] answerText;
    private static byte[] displayText;
    private static byte[] maskChars;
    private static byte[] marks;
    private static byte[] decoys;
    private static byte[] digits;
    private static int revealCount;
    private static byte[] styleA;
    private static byte[] styleB;
    private static byte[] shakeOffsets;
    private static byte[] newMarks;
    private static byte[] oldMarks;
    private static int idleTimer;
    private static boolean blink;
    private static long holdTime;
    private static boolean flashing;
    private static byte[] patternSequence;
    private static int sequenceIndex;
    private static Sprite introSprite;
    private static Random sequenceRandom;
    private static int buttonCount = 0;
    private static Sprite headerSprite;

    private static void drawWheel(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        background.paint(graphics, 0, 88, 110, 0);

        waitFrames(20);
        drawSlots(graphics, 1, true);

        // Segments are clipped to the rows above 153 so they stay off the bar and labels below,
        // and the full clip is restored afterwards.
        graphics.setClip(0, 0, 176, 153);

        // Degrees per frame of the rotation strip. The frame count must be between 1 and 360 or
        // this and the later divisions fail. With 12 frames, stepDeg is 30 and an angle of 95
        // picks frame 3.
        int stepDeg = 360 / headCurve.frameCount(0);
        // draw the segments sector by sector so that nearer ones overlap the farther ones
        for (int sectorStart = -15; sectorStart < 195; sectorStart += 30) {
            for (int seg = 0; seg < segmentCount; seg++) {
                for (int side = 0; side < 2; side++) {
                    // Angles are fixed point with 8 fractional bits. An angle and its mirror 360 -
                    // a fall in the same 30-degree band, so each segment with an angle in 0..359
                    // is painted in exactly one pass. For example, 350 folds to 10 and is painted
                    // in the -15..15 pass, and 170 and 190 both land in the 165..195 pass.
                    if (((segmentAngle[side][seg] >> 8) % 360 >= sectorStart &&
                         (segmentAngle[side][seg] >> 8) % 360 < sectorStart + 30) ||
                        ((360 - (segmentAngle[side][seg] >> 8) % 360) >= sectorStart &&
                         (360 - (segmentAngle[side][seg] >> 8) % 360) < sectorStart + 30)) {

                        headCurve.setFrame(segmentFrame[side][seg]);
                        // The selected span selectStart..selectEnd is inclusive and uses frame
                        // countdown2 of strip 1.
                        if (selecting && activeSide == side && seg >= selectStart && seg <= selectEnd) {
                            // The x offset is added in fixed point before the shift. The y offset
                            // is shifted first and then added to the pixel height, and the result
                            // is moved down 47 pixels.
                            headCurve.paintFrame(1, countdown2, (segmentX[side][seg] + offsetX3[side][seg]) >> 8,
                                    (segmentHeight[side][seg] + (offsetY3[side][seg] >> 8)) + 47, 0);
                        } else if (finishing) {
                            int tick;
                            // tick grows to segmentCount as crashTimer reaches 2000; with 20
                            // segments and crashTimer 1000, tick is 10 and phase is 2. Side 0 is
                            // taken from the front (seg <= tick) and side 1 from the back (seg >=
                            // segmentCount - tick). Taken segments lose their offsets, and the
                            // leading edge plus every fourth one use the highlight frame.
                            int phase = (tick = ((segmentCount * crashTimer) << 1) / 4000) % 4;

                            if (side == 0) {
                                if (seg <= tick) {
                                    if ((seg == tick) || ((seg % 4) == phase)) {
                                        headCurve.paintFrame(1, 1, segmentX[side][seg] >> 8,
                                                             segmentHeight[side][seg] + 47, 0);
                                    } else {
                                        headCurve.paintFrame(0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                                segmentX[side][seg] >> 8, segmentHeight[side][seg] + 47, 0);
                                    }
                                } else {
                                    headCurve.paintFrame(0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                            (segmentX[side][seg] + offsetX3[side][seg]) >> 8,
                                            (segmentHeight[side][seg] + (offsetY3[side][seg] >> 8)) + 47, 0);
                                }
                            } else if (seg >= segmentCount - tick) {
                                if ((seg == (segmentCount - tick)) || (((segmentCount - seg) % 4) == phase)) {
                                    headCurve.paintFrame(1, 1, segmentX[side][seg] >> 8,
                                            segmentHeight[side][seg] + 47, 0);
                                } else {
                                    headCurve.paintFrame(0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                            segmentX[side][seg] >> 8, segmentHeight[side][seg] + 47, 0);

                                }
                            } else {
                                headCurve.paintFrame(0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                        (segmentX[side][seg] + offsetX3[side][seg]) >> 8,
                                        (segmentHeight[side][seg] + (offsetY3[side][seg] >> 8)) + 47, 0);
                            }
                        } else if (side == activeRow && (seg == positions[activeRow] || seg == positions[activeRow] + 1) && ((System.currentTimeMillis() % 500) < 250)) {
                            headCurve.paintFrame(1, 1, (segmentX[side][seg] + offsetX3[side][seg]) >> 8, (segmentHeight[side][seg] + (offsetY3[side][seg] >> 8)) + 47, 0);

                        } else {
                            headCurve.paintFrame(0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg), (segmentX[side][seg] + offsetX3[side][seg]) >> 8, (segmentHeight[side][seg] + (offsetY3[side][seg] >> 8)) + 47, 0);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // The upcoming piece is hidden during the crash and finish animations.
        if (!crashing && !finishing) {
            headCurve.setFrame(nextType);
            headCurve.drawAt(0, targetCenter, targetHeight, 0);
        }

        barSprite.paintFrame(0, tickCount % barSprite.frameCount(0), barX, 138, 0);
        setBank(0);

        drawIcon(graphics, 0, 170);
        drawTextId(6680, 2, 159, 80, 10, 2048, false);
        setBank(1);

        drawIcon(graphics, 0, 176);
        drawTextId(6681, 2, 184, 80, 10, 2048, false);

        // The label is right-aligned with a 1-pixel margin, and the icon is placed 11 pixels to
        // its left.
        int textWidth = fonts[0].measure(getBlock(6671), -1, -1, false, false);
        drawTextId(6671, 176 - textWidth - 1, 158, textWidth, 10, 2304, false);
        headCurve.setFrame(cursorFrame);
        headCurve.paintFrame(2, 0, 176 - (textWidth + 11), 163, 0);
    }

    private static int sumChosenWeights() {
        int total = 0;
        // Only the five effect rows count, and chosen[5] is ignored.
        for (int idx = 0; idx < 5; idx++) {
            if (chosen[idx]) {
               total += weights[idx];
            }

        }
        // The value passed to the progress bar is never negative.
        if (total < 0) {
            return 0;
        }
        return total;
    }

    private static void applyTextEffects() {
        for (int idx = 0; idx < newMarks.length; idx++) {
            newMarks[idx] = 0;
            styleA[idx] = 0;
            styleB[idx] = 0;
            // These are cleared before the effects are reapplied, and shakeOffsets start at -1.
            shakeOffsets[idx] = -1;
        }

        for (int effect = 0; effect < 5; effect++) {
            // An effect shows while its choice differs from the answer. chosen starts all false,
            // so setup shows the effects of the correct choices, and picking one of them removes
            // its effect.
            if (chosen[effect] != initialChoices[effect]) {
                if (gameState != 0 && cursor2 == effect) {
                    // This counts once per recompute while the cursor sits on an effect row that
                    // differs from the answer.
                    mistakes++;
                }

                // Effects run in index order and later ones overwrite earlier ones. Position 0
                // meets every stride and ends as a decoy when all four character effects apply.
                // Every loop stops before the last byte of answerText.
                switch (effect) {
                    case 0:  // mask characters
                        for (int pos = 0; pos < answerText.length - 1; pos++) {
                            if (pos % 4 == 0) {
                                displayText[pos] = maskChars[pos];
                                if (gameState == 0) {
                                    // Setup writes into oldMarks and later toggles write into
                                    // newMarks, and paintScreen flags positions where the two
                                    // differ. The bits are 1 mask, 2 swap, 4 blank, 16 decoy and
                                    // 32 style.
                                    oldMarks[pos] |= 1;
                                } else {
                                    newMarks[pos] |= 1;
                                }
                            }
                        }
                        break;

                    case 1:  // swap characters
                        for (int pos = 0; pos < answerText.length - 1; pos++) {
                            if (pos % 3 == 0) {
                                int mirrorPos = pos;
                                int otherPos = answerText.length - pos - 1;
                                byte tmp = displayText[mirrorPos];
                                displayText[mirrorPos] = displayText[otherPos];
                                displayText[otherPos] = tmp;

                                if (gameState == 0) {
                                    oldMarks[pos] |= 2;
                                } else {
                                    newMarks[pos] |= 2;
                                }
                            }
                        }
                        break;

                    case 2:  // blank out characters
                        for (int pos = 0; pos < answerText.length - 1; pos++) {
                            if (pos % 5 == 0) {
                                displayText[pos] = ' ';
                                if (gameState == 0) {
                                    oldMarks[pos] |= 4;
                                } else {
                                    newMarks[pos] |= 4;
                                }
                            }
                        }
                        break;

                    case 3:  // replace characters with decoys
                        for (int pos = 0; pos < answerText.length - 1; pos++) {
                            if (pos % 6 == 0) {
                                displayText[pos] = decoys[pos];
                                if (gameState == 0) {
                                    oldMarks[pos] |= 16;
                                } else {
                                    newMarks[pos] |= 16;
                                }
                            }
                        }
                        break;

                    case 4:  // apply marks as text style
                        for (int pos = 0; pos < answerText.length - 1; pos++) {
                            if (marks[pos] > 0) {
                                styleA[pos] = marks[pos];
                                if (gameState == 0) {
                                    oldMarks[pos] |= 32;
                                } else {
                                    newMarks[pos] |= 32;
                                }
                            } else {
                                styleA[pos] = 0;
                            }
                        }
                        break;
                }
            }
        }
    }

    private static void updateGame2(int step) {

        if (gameState == 99) {
            // loading, one step per call
            elapsedMs += step;
            switch (menuStep) {
                case 0:
                    running2 = false;
                    headerSprite = createSprite(157, 0, true, 0);
                    break;
                case 1:
                    String text;
                    answerText = (text = new String(getBlock(6701))).getBytes();
                    // The text buffers are fixed at 255 bytes, so answerText must not exceed 255
                    // bytes. Setting revealCount to the full length means nothing is masked until
                    // a choice resets it.
                    displayText = new byte[255];
                    maskChars = new byte[255];
                    marks = new byte[255];
                    decoys = new byte[255];
                    digits = new byte[64];
                    styleA = new byte[255];
                    styleB = new byte[255];
                    shakeOffsets = new byte[255];
                    newMarks = new byte[255];
                    oldMarks = new byte[255];
                    revealCount = displayText.length;
                    break;
                case 2:
                    menuSprite2 = createSprite(122, 0, true, 0);
                    break;
                case 3:
                    // Marks start at index 1..4 and are spaced 1 to 4 bytes apart. Each mark is 1,
                    // 2 or 3 with equal odds.
                    int pos = Math.abs(random.nextInt()) % 4 + 1;
                    for (int idx = 0; idx < answerText.length - 1; idx++) {
                        if (idx == pos && pos < answerText.length - 1) {
                            int class_;
                            if ((class_ = Math.abs(random.nextInt()) % 3) == 0) {
                                marks[idx] = 2;
                            } else if (class_ == 1) {
                                marks[idx] = 1;
                            } else {
                                marks[idx] = 3;
                            }
                            pos += Math.abs(random.nextInt()) % 4 + 1;
                        }
                    }
                    for (int idx = 0; idx < answerText.length; idx++) {
                        displayText[idx] = answerText[idx];
                    }
                    Random rng = new Random (System.currentTimeMillis());
                    for (int idx = 0; idx < maskChars.length; idx++) {
                        int class_;
                        // Codes span 65..131 before the byte cast, and '^' is replaced by '#'.
                        int code = (class_ = Math.abs(rng.nextInt())) % 67;
                        code += 65;
                        if (code == '/' || code == '^') {
                            code = '#';
                        }
                        maskChars[idx] = (byte)code;
                    }
                    for (int idx = 0; idx < maskChars.length; idx++) {
                        int class_;
                        // Decoys span '!' (33) to '/' (47), with '/' replaced by '#'.
                        int code =  (class_ = Math.abs(rng.nextInt())) % 15;
                        code += 33;
                        if (code == '/') {
                            code = '#';
                        }
                        decoys[idx] = (byte) code;
                    }
                    for (int idx = 0; idx < digits.length; idx++) {
                        int class_;
                        // These are the digits '0' to '9'.
                        int code = (class_ = Math.abs(rng.nextInt())) % 10;
                        code += 48;
                        digits[idx] = (byte) code;
                    }
            }

            // Steps 4 to 7 do no work. Loading ends only after at least eight calls, at least
            // menuDuration (1250 ms) of summed step time, and bonusCount above 8, whichever is
            // reached last.
            if (++menuStep > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                gameState = 0;
                return;
            }
        } else {
            // Sets blink once 50 ms of step time has built up; paintScreen uses it and then clears
            // it.
            if ((idleTimer += step) >= 50) {
                idleTimer = 0;
                blink = true;
            }

            // After exit gameState is -1, which matches none of the branches below.
            if (isPressed(16)) {
                refreshAll();
                if (busy2) {
                    switchState(8, true);
                } else {
                    popState();
                }
                gameState = -1;
            }

            runScripts(step);
            if (gameState == 0) {
                wrongChoice = false;
                cursor2 = 0;
                seedTime = System.currentTimeMillis();
                random.setSeed(seedTime);
                idleTimer = 0;
                blink = false;
                initialChoices = new boolean[5];
                // Index 5 is the confirm row. sumChosenWeights and the effects only read indices
                // 0..4.
                chosen = new boolean[6];
                weights = new int[5];
                totalWeight = 0;
                mistakes = 0;
                holdTime = 0L;
                flashing = false;
                choiceCount = 3;
                for (int idx = 0; idx < choiceCount; idx++) {

                    initialChoices[idx] = true;
                }
                // Each of the five slots is swapped with a random one, which keeps exactly three
                // of them true.
                for (int idx = 0; idx < 5; idx++) {
                    boolean saved = initialChoices[idx];
                    int swapWith = Math.abs(random.nextInt()) % 5;
                    initialChoices[idx] = initialChoices[swapWith];
                    initialChoices[swapWith] = saved;
                }
                int picked = 0;
                int weightSum = 0;

                // the weights of the correct choices add up to 100, the others are negative
                for (int idx = 0; idx < 5; idx++) {
                    if (!initialChoices[idx]) {
                        int jitter;
                        // jitter is -2..3, giving a weight of -13..-8.
                        weights[idx] = 0 - ((jitter = 3 - (Math.abs(random.nextInt()) % 6)) + 10);
                    } else {
                        picked++;
                        if (picked == choiceCount) {
                            // The last correct choice takes the remainder, so the correct weights
                            // always total exactly 100. The first two lie in 29..38, which leaves
                            // 24..42 here. Wrong weights are -13..-8, so the sum is 100 only when
                            // exactly the correct set is chosen.
                            weights[idx] = 100 - weightSum;
                            } else {
                                int jitter;
                                weights[idx] = (100 / choiceCount) + (jitter = 5 - (Math.abs(random.nextInt()) % 10));
                                weightSum += weights[idx];
                            }
                    }

                }
                displayText = new byte[255];
                for (int idx = 0; idx < answerText.length; idx++) {
                    displayText[idx] = answerText[idx];
                }
                for (int idx = 0; idx < 0xff; idx++) {
                    styleA[idx] = 0;
                    styleB[idx] = 0;
                    shakeOffsets[idx] = 0;
                    newMarks[idx] = 0;
                    oldMarks[idx] = 0;
                }
                applyTextEffects();
                gameState = 1;
                triggerByType(baseLevel);
                Sound.play(62, -1);
                running2 = true;
            } else if (gameState == 1) {
                if (isKeyDown(262176)) {
                    Sound.playEffect(72);
                    if (cursor2 != 5) {
                        // Toggling an effect row restarts the reveal from the first character and
                        // records which effect changed, for the highlight in paintScreen.
                        revealCount = 0;
                        lastChoice = cursor2;
                    }
                    chosen[cursor2] = !chosen[cursor2];
                    displayText = new byte[255];
                    for (int idx = 0; idx < answerText.length; idx++) {
                        displayText[idx] = answerText[idx];
                    }
                    applyTextEffects();
                    totalWeight = sumChosenWeights();
                    // Row 5 confirms the answer, and any effect row that differs from the answer
                    // fails the round.
                    if (cursor2 >= 5) {
                        for (int idx = 0; idx < 5; idx++) {
                            if (chosen[idx] != initialChoices[idx]) {
                                wrongChoice = true;
                            }
                        }
                        if (wrongChoice) {
                            gameState = 3;
                            queueEvent(6659, -1, 131, -1);
                        } else {
                            gameState = 2;
                        }
                    }
                }
                if (isKeyDown(1028)) {
                    Sound.playEffect(71);
                    // The cursor wraps across the six rows 0..5.
                    if (--cursor2 < 0) {
                        cursor2 = 5;
                    }
                }
                if (isKeyDown(4352)) {
                    Sound.playEffect(71);
                    if (++cursor2 > 5) {
                        cursor2 = 0;
                    }
                }
                if (totalWeight == 100) {
                    // While the sum is 100, flashing is on in the second half of each second. For
                    // example, holdTime 1600 gives 600, so it is on.
                    if ((holdTime += step) % 1000 > 500) {
                        flashing = true;
                    } else {
                        flashing = false;
                    }
                } else {
                    flashing = false;
                    holdTime = 0L;
                }
                setMenuItemValue(1, 10, 6, 3591);
                for (int idx = 0; idx < 5; idx++) {
                }
            } else if (gameState == 2) {
                Sound.playEffect(68);
                queueEvent(6662, -1, 131, -1);
                gameState = -1;
                notifyAndFlush(true, 520);
                if (!busy2) {
                    flags |= 0x100;
                    endGame(23);
                    return;
                }
            } else if (gameState == 3) {
                Sound.playEffect(88);
                copyRecord(2);
                pushState(11);
                gameState = -1;
            }
        }

    }

    private static void paintScreen(Graphics graphics) {


        // The top bit is masked off before comparing.
        if ((slotFlags[currentIndex] & 0x7fffffff) == 11) {
            blink = true;
        }
        if (visible) {
            graphics.setClip(0, 0, 176, 220);
            background.paint(graphics, 0, 88, 110, 0);
            drawSlots(graphics, 1, true);

            for (int row = 0; row < 6; row++) {
                // Rows are 22 pixels apart starting at y 24. The highlight frame follows the
                // cursor and also flashes on row 5.
                menuSprite2.drawAt(row == cursor2 ? 1 : 0, 102, 24 + row * 22, 0);
                if (row == 5 && flashing) {
                    menuSprite2.drawAt(1, 102, 24 + row * 22, 0);
                }
                drawTextId(row + 6682, 102, 24 + row * 22, 72, 14, (chosen[row]
                        ? 0 : 16) | 0x800 | 0x200, false);
            }
            activateItem(138, 8, 154, true, true, cellState[21], cellState[22]);
            headerSprite.drawAt(0, 0, 24, 0);
            String text = new  String(displayText);
            graphics.setColor(0);
            byte[] bytes = text.getBytes();
            // characters not yet revealed are shown masked
            if (revealCount < displayText.length) {
                for (int rev = revealCount; rev < displayText.length; rev++) {
                    if (bytes[rev] > 32) {   
                        bytes[rev] = maskChars[rev];
                    }
                }
                if (blink) {
                    revealCount += 3;
                }
            }
            if (totalWeight == 100) {
                for (int pos = 0; pos < revealCount; pos++) {
                    styleB[pos] = 16;
                }
            } else if (wrongChoice) {
                for (int pos = 0; pos < revealCount; pos++) {
                    styleB[pos] = 32;
                }
            }
            if (blink) {
                for (int pos = 0; pos < revealCount; pos++) {
                    if (shakeOffsets[pos] != 0) {
                        shakeOffsets[pos] -= 17;
                    }
                }
                for (int pos = 0; pos < revealCount; pos++) {
                    // This acts only while the reveal is in progress. A changed position gets
                    // style 0x20 if lastChoice's bit is now set and 16 if it was cleared. oldMarks
                    // is then synced, so each change is flagged once.
                    if (revealCount < displayText.length && oldMarks[pos] != newMarks[pos]) {
                        if (lastChoice == 0) {
                            if ((newMarks[pos] & 1) == 1) {
                                styleB[pos] |= 0x20;
                            } else {
                                styleB[pos] |= 16;
                            }
                        }
                        if (lastChoice == 1) {
                            if ((newMarks[pos] & 2) == 2) {
                                styleB[pos] |= 0x20;
                            } else {
                                styleB[pos] |= 16;
                            }
                        }
                        else if (lastChoice == 2) {
                            if ((newMarks[pos] & 4) == 4) {
                                styleB[pos] |= 0x20;
                            } else {
                                styleB[pos] |= 16;
                            }
                        } else if (lastChoice == 3) {
                            if ((newMarks[pos] & 0x10) == 16) {
                                styleB[pos] |= 0x20;
                            } else {
                                styleB[pos] |= 16;
                            }
                        } else if (lastChoice == 4) {
                            if ((newMarks[pos] & 0x20) == 32) {
                                styleB[pos] |= 0x20;
                            } else {
                                styleB[pos] |= 16;
                            }
                        }
                        oldMarks[pos] = newMarks[pos];
                    }
                }
            }
            drawTextFull(bytes, 5, 65, 84, 103, 64, 0, false, styleA, styleB, shakeOffsets, true);
        }
        // The progress bar is drawn even when the screen body is hidden.
        drawProgressBar(graphics, 0, 168, 176, 10, totalWeight, 100);

        if (blink) {
            blink = false;
        }
        waitFrames(20);
    }

    private static void releaseResources() {
        cellState[30] = release(cellState[30]);
        for (int idx = 0; idx < buttonCount; idx++) {
            cellState[idx + 33] = release(cellState[idx + 33]);
        }
        patternSequence = null;
        introSprite = null;
        gameState = -1;
    }

    private static void randomizeSequence() {
        byte prev = -1;
        // no value repeats its predecessor
        for (int idx = 0; idx < patternSequence.length; idx++) {
            do {
                // Values are 0..3, and the loop redraws until the value differs from the one
                // before it.
                patternSequence[idx] = (byte) ((sequenceRandom.nextInt() & 7) % 4);
            } while (patternSequence[idx] == prev);
            prev = patternSequence[idx];
        }
    }

    private static void buildMenuItems(int count) {
        // Items are 18 pixels apart and centred on y 88; three items sit at 70, 88 and 106.
        int top = 88 - (count - 1) * 9;
        // The earlier slots are released first because the new items reuse indices from 33 onward.
        for (int idx = 0; idx < buttonCount; idx++) {
            cellState[idx + 33] = release(cellState[idx + 33]);
        }
        for (int idx = 0; idx < count; idx++) {
            cellState[idx + 33] = allocSlot(introSprite, 0, top, 48, 7, 1, 2, false, false,
                    -1, -1, 0, 0, 2);
            Random rng;
            int raw;
            // The slots are advanced by 0 to 3 updates.
            int steps = (raw = Math.abs((rng = new Random()).nextInt())) % (5 - 1);

            for (int step = 0; step < steps; step++) {
                updateSlots(1, false, frameDelta);
            }
            top += 18;
        }
        // This is recorded so that releaseResources and the next call release exactly these slots.
        buttonCount = count;
    }

    private static void playChoiceFeedback(int choice) {
        // This only plays feedback and does not advance sequenceIndex. Each pattern value has its
        // own effect, and a mismatch plays 75.
        if (choice == patternSequence[sequenceIndex]) {
            switch (choice) {
                case 0:
                    Sound.playEffect(77);
                    break;
                case 1:
                    Sound.playEffect(79);
                    break;
                case 2:
                    Sound.playEffect(80);
                    break;
                case 3:
                    Sound.playEffect(78);
                    break;
            }
        } else {
            Sound.playEffect(75);
        }
    }

}
