import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose game state is held entirely in static fields, so all instances share one board;
 * per-row arrays are indexed [row][segment] with row 0 and 1.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static Random random = new Random();
    private static short[] tileIds;

    private static int animY;
    private static int animStep;
    private static int cursorY;
    private static int eventCount;
    private static int cameraOffset;
    private static int elapsed;
    public static int cursorSlot;
    private static short[] itemCounts;

    private static boolean crashed;
    private static int stepCounter;
    private static boolean autoRecruit;
    public static byte[] dataBuffer;

    private static boolean running2 = true;
    private static short[] endEffect = new short[250];

    public static int[] keyStates = new int[3];
    public static int frameCounter;

    private static int[] speedBaseline = new int[2];
    private static int[] speedCurrent = new int[2];
    private static int baseLevel;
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
    /**
     * Segment x positions in pixels shifted left 8 bits; one segment is segmentWidth pixels wide.
     */
    private static int[][] segmentX;
    private static int[][] segmentHeight;
    /**
     * Segment phase in degrees shifted left 8 bits; neighbours differ by 7680 (30 degrees), so one
     * segmentWidth of x equals 30 degrees.
     */
    private static int[][] segmentAngle;
    private static int[][] segmentFrame;
    private static int[][] offsetX3;
    private static int[][] offsetY3;
    private static int[][] velocityX;
    private static int[][] velocityY;
    private static int accel;
    private static int speedNow;

    private static int[] tempX;
    private static int[] tempY;
    private static int targetCenter;

    private static int targetHeight;
    private static int nextType;
    private static int cursorFrame;

    private static int barX;
    private static int[] positions;
    private static int activeRow;
    private static int segmentWidth;
    private static boolean turning;
    private static boolean pursuing;
    private static boolean selecting;
    private static boolean recovering;
    private static boolean crashing;
    private static boolean finishing;
    /**
     * Per-row animation clock for shiftSegments; 0 means idle, any other value means a shift is
     * running.
     */
    private static long[] segmentTimers;
    private static int activeSide;
    private static int countdown2;
    private static int selectStart;
    private static int selectEnd;
    private static boolean wrapLeft;

    private static int skidLength;
    private static int typeCount;
    private static boolean exiting;
    private static int crashTimer;

    // Draws an anti-aliased line whose alpha fades from alphaStart to alphaEnd.
    private static void drawShadedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        // Fixed-point (16.16) line in which each step writes a two-pixel pair whose alpha is split
        // by the fractional position, fading linearly from alphaStart to alphaEnd. Alphas are
        // 0..255. color must carry no alpha bits, because it is ORed over the computed alpha byte.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps along the longer axis so every step advances one whole pixel and the other axis
        // moves by at most one.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Draws left to right; the alphas swap with the endpoints so the fade still runs the
            // same way along the line.
            if (x2 < x1) {
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapC = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swapC;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepY = 0;
            if (spanX != 0) {
                // Slope in 16.16; a zero span leaves it 0 to avoid a division by zero.
                stepY = (spanY << 16) / spanX;
            }
            int startX = x1;
            int startPos = (y1 << 16) + stepY * (startX - x1);
            int curX = startX;
            // Starts one step in, and the loop stops before x2, so neither endpoint pixel is
            // drawn.
            int pos = startPos + stepY;
            int endX = x2;
            int endXLimit = x2;
            int shadeStep = 0;
            if (spanX != 0) {
                shadeStep = (alphaEnd - alphaStart << 16) / spanX;
            }
            // Sprite.pixelBuffer must hold at least two ints.
            int[] pixels = Sprite.pixelBuffer;
            int shade = alphaStart << 16;
            for (int x = curX; x < endXLimit; x++) {

                int rowY = pos >> 16;
                int frac = pos & 0xffff;
                int inv;
                // Coverage (0..256) times alpha lands in the top byte. With alpha 255 and frac 0
                // the top pixel gets 256*255<<16 = 0xff000000. With frac 0x8000 each pixel gets
                // about 127.
                pixels[0] = ((inv = 65536 - frac) >> 8) * shade & 0xff000000 | color;
                pixels[1] = (frac >> 8) * shade & 0xff000000 | color;
                // One column, two rows tall: the upper pixel takes the inverse fraction and the
                // lower one takes the fraction.
                graphics.drawRGB(pixels, 0, 1, x, rowY, 1, 2, true);
                pos += stepY;
                shade += shadeStep;
            }
        } else {
            if (y2 < y1) {
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapC = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swapC;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepX = 0;
            if (spanY != 0) {
                stepX = (spanX << 16) / spanY;
            }
            int startY = y1;
            int startPos = (x1 << 16) + stepX * (startY - y1);
            int curY = startY;
            int pos = startPos + stepX;
            int endY = y2;
            int endYLimit = y2;
            int shadeStep = 0;
            if (spanY != 0) {
                shadeStep = (alphaEnd - alphaStart << 16) / spanY;

            }
            int shade = alphaStart << 16;
            int[] pixels = Sprite.pixelBuffer;
            for (int y = curY; y < endYLimit; y++) {
                int colX = pos >> 16;
                int frac = pos & 0xffff;
                int inv;
                pixels[0] = ((inv = 65536 - frac) >> 8) * shade & 0xff000000 | color;
                pixels[1] = (frac >> 8) * shade & 0xff000000 | color;

                // One row, two pixels wide, with the left/right split mirroring the x-major case.
                graphics.drawRGB(pixels, 0, 2, colX, y, 2, 1, true);
                pos += stepX;
                shade += shadeStep;
            }
        }

    }

    // Moves the segments on both sides of index apart over 500 ms; returns false once finished.
    private static boolean shiftSegments(int index, int leftOffset, int rightOffset, int duration, int elapsed) {
        // The first call snapshots the segments so the final frame can snap to snapshot plus full
        // offset, discarding rounding from the per-frame steps.
        if (segmentTimers[activeSide] == 0L) {
            segmentTimers[activeSide] = 1L;
            for (int k = index + 1; k < segmentCount; k++) {

                tempX[k] = segmentX[activeSide][k];
                tempY[k] = segmentAngle[activeSide][k];
            }
            for (int k = index; k >= 0; k--) {
                tempX[k] = segmentX[activeSide][k];
                tempY[k] = segmentAngle[activeSide][k];

            }
        } else
            segmentTimers[activeSide] += (long) elapsed;
        if (segmentTimers[activeSide] > 500) {
            segmentTimers[activeSide] = 0L;
            // Converts the pixel offset to a phase shift at 30 degrees per segmentWidth, keeping
            // the wave continuous across the shifted segments.
            int leftAngle = ((leftOffset << 8) * 180) / (6 * segmentWidth) + 6400;
            int rightAngle = ((rightOffset << 8) * 180) / (6 * segmentWidth) + 6400;
            for (int k = index + 1; k < segmentCount; k++) {
                // Segments after index take rightOffset; index and those before it take
                // leftOffset.
                segmentX[activeSide][k] = tempX[k] + (rightOffset << 8);
                segmentAngle[activeSide][k] = tempY[k] + rightAngle;

            }
            for (int k = index; k >= 0; k--) {
                segmentX[activeSide][k] = tempX[k] + (leftOffset << 8);
                segmentAngle[activeSide][k] = tempY[k] + leftAngle;

            }
            return false;
        } else {
            // Per-frame share of the offset at offset*elapsed/500, in the same <<8 units as
            // segmentX.
            int stepLeftX = (leftOffset * elapsed << 8) / 500;
            int stepLeftAngle = ((leftOffset * elapsed << 8) / 500 * 180) / (6 * segmentWidth);
            int stepRightX = (rightOffset * elapsed << 8) / 500;
            int stepRightAngle = ((rightOffset * elapsed << 8) / 500 * 180) / (6 * segmentWidth);

            for (int k = index + 1; k < segmentCount; k++) {
                segmentX[activeSide][k] += stepRightX;
                segmentAngle[activeSide][k] += stepRightAngle;

            }
            for (int k = index; k >= 0; k--) {
                segmentX[activeSide][k] += stepLeftX;
                segmentAngle[activeSide][k] += stepLeftAngle;
            }

        }
        return true;

    }

    private static void markSkidRegion(int from, int to, int type, boolean wrap) {
        // Without wrap the segment just inserted between to and from counts as one. With wrap both
        // ends are existing segments, so the count starts at zero.
        skidLength = wrap ? 0 : 1;

        // Counts matching segments forward from from and backward from to; selectStart..selectEnd
        // ends up spanning the whole run.
        for (int k = from; k < segmentCount; k++) {
            if (segmentFrame[activeSide][k] != type) {

                selectEnd = k - 1;
                break;
            }
            skidLength++;
            if (k == segmentCount - 1)
                selectEnd = k;
        }
        for (int k = to; k >= 0; k--) {
            if (segmentFrame[activeSide][k] != type) {
                selectStart = k + 1;
                break;
            }
            skidLength++;
            if (k == 0)
                selectStart = 0;
        }

        // A run of at least three equal segments is removed.
        if ((skidLength >= 3 && !wrap) || (wrap && skidLength >= 3 && selectStart <= to && selectEnd >= from)) {
            selecting = true;
            selectLayer(0);
            advanceClock(skidLength);
            if (wrap) {
                selectLayer(1);
                advanceClock(-2000);
            }
        }

    }

    private static void updateGame(int delta) {
        if (gameState == 99) {
            elapsedMs += delta;
            // Loading steps run one per frame; sprites are created on steps 2 and 3.
            switch (menuStep) {
                case 0:
                    running2 = false;
                    break;
                case 2:
                    barSprite = createSprite(163, 0, true, 0);
                    break;
                case 3:
                    headCurve = createSprite(162, 0, true, 0);
                    break;

            }
            // Play starts only after more than 7 steps, at least menuDuration ms and bonusCount
            // above 8.
            if (++menuStep > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                gameState = 0;
                Sound.playMusic(62, -1);
                running2 = true;
            }
            return;
        }
        if (wasKeyPressed(16)) {
            refreshAll();
            if (busy2)
                switchState(8, true);
            else
                popState();
            // -1 matches no branch below, so the board stops updating after this frame.
            gameState = -1;
        }
        runScripts(delta);
        if (gameState == 0) {
            selectLayer(0);
            setLayerParams(25, 2, 1, 1);
            selectLayer(1);

            // Time limit shrinks with itemCounts[25]: 60 s, 50 s or 40 s.
            int timeLimit = 60000;
            if (itemCounts[25] == 1)
                timeLimit = 50000;
            else if (itemCounts[25] == 2)
                timeLimit = 40000;

            typeCount = 3;
            setLayerParams(timeLimit, 2, 0, 0);
            segmentWidth = ((sineLookup(60) << 3) >> 14);

            random.setSeed(System.currentTimeMillis());
            // Enough segments to cover 176 pixels with two to spare, so scrolling never shows an
            // empty end.
            segmentCount = 176 / segmentWidth + 2;
            segmentX = new int[2][segmentCount];
            segmentHeight = new int[2][segmentCount];
            segmentAngle = new int[2][segmentCount];
            segmentFrame = new int[2][segmentCount];
            offsetX3 = new int[2][segmentCount];
            offsetY3 = new int[2][segmentCount];
            velocityX = new int[2][segmentCount];
            velocityY = new int[2][segmentCount];
            accel = 0;
            speedNow = 0;
            segmentTimers = new long[2];
            positions = new int[2];
            tempX = new int[segmentCount];
            tempY = new int[segmentCount];
            countdown2 = -1;

            // Chance in percent that a segment repeats the previous type, lowered per streak step.
            int probA = 75 - findFreeSlot() * 5;
            int stepA = 10;
            if (itemCounts[25] == 1) {
                probA = 65 - findFreeSlot() * 7;
                stepA = 15;
            } else if (itemCounts[25] == 2) {
                probA = 60 - findFreeSlot() * 10;
                stepA = 17;
            }
            int streakA = 2;
            int streakB = 2;
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentAngle[0][seg] = ((seg * 180) << 8) / 6;
                segmentX[0][seg] = (seg * segmentWidth) << 8;

                segmentHeight[0][seg] = ((sineLookup((segmentAngle[0][seg]) >> 8) << 2) << 3) >> 14;
                if (seg == 0) {
                    segmentFrame[0][seg] = Math.abs(random.nextInt()) % typeCount;
                } else if (Math.abs(random.nextInt()) % 100 <= probA - (streakA - 2) * stepA) {
                    segmentFrame[0][seg] = segmentFrame[0][seg - 1];
                    streakA++;
                } else {
                    // A non-repeat adds 1..typeCount-1 to the previous type before clamping into
                    // 0..typeCount-1.
                    segmentFrame[0][seg] = clampIndex(segmentFrame[0][seg - 1] + Math.abs(random.nextInt()) % (typeCount - 1) + 1, 0, typeCount - 1);
                    streakA = 2;
                }
                // 46080 is 180 degrees in <<8 units, so row 1 runs half a period out of phase and
                // its height is row 0's negated.
                segmentAngle[1][seg] = segmentAngle[0][seg] + 46080;
                segmentX[1][seg] = segmentX[0][seg];
                segmentHeight[1][seg] = -segmentHeight[0][seg];

                if (seg == 0) {
                    segmentFrame[1][seg] = Math.abs(random.nextInt()) % typeCount;
                } else if (Math.abs(random.nextInt()) % 100 <= probA - (streakB - 2) * stepA) {
                    segmentFrame[1][seg] = segmentFrame[1][seg - 1];
                    streakB++;
                } else {
                    segmentFrame[1][seg] = clampIndex(segmentFrame[1][seg - 1] + Math.abs(random.nextInt()) % (typeCount - 1) + 1, 0, typeCount - 1);
                    streakB = 2;
                }
                velocityX[0][seg] = (random.nextInt()) % 256;
                velocityY[0][seg] = (random.nextInt()) % 256;
                velocityX[1][seg] = (random.nextInt()) % 256;
                velocityY[1][seg] = (random.nextInt()) % 256;
                // Moves each velocity away from zero, giving a magnitude of 256..511, so no offset
                // ever stands still; 0 becomes +256.
                if (velocityX[0][seg] >= 0)
                    velocityX[0][seg] += 256;
                else
                    velocityX[0][seg] -= 256;
                if (velocityY[0][seg] >= 0)
                    velocityY[0][seg] += 256;
                else
                    velocityY[0][seg] -= 256;
                if (velocityX[1][seg] >= 0)
                    velocityX[1][seg] += 256;
                else
                    velocityX[1][seg] -= 256;
                if (velocityY[1][seg] >= 0)
                    velocityY[1][seg] += 256;
                else
                    velocityY[1][seg] -= 256;

            }
            // cursorFrame and nextType form a two-deep queue of upcoming types.
            cursorFrame = Math.abs(random.nextInt()) % typeCount;
            // 88 is the middle of the 176-pixel span.
            barX = 88;
            targetCenter = 88;
            targetHeight = 138;
            nextType = Math.abs(random.nextInt()) % typeCount;
            selectLayer(0);
            initLayer();
            selectLayer(1);
            initLayer();
            turning = false;
            pursuing = false;
            selecting = false;
            recovering = false;
            exiting = false;
            crashing = false;
            finishing = false;
            setLevel(baseLevel);
            gameState = 1;
            queueEvent(6767, 6768, 131, -1);
        } else if (gameState == 1) {
            selectLayer(1);
            if (!finishing)
                advanceClock(delta);

            if (crashing)
                accel = 1 + 3 * (3000 - crashTimer) * (3000 - crashTimer) / 3000 / 3000;
            else
                accel = 0 + 3 * speedCurrent[1] / speedBaseline[1];
            speedNow = 5 * speedCurrent[1] / speedBaseline[1];

            int limit = speedNow << 8;
            for (int seg = 0; seg < segmentCount; seg++) {
                offsetX3[0][seg] += velocityX[0][seg] * accel;
                offsetY3[0][seg] += velocityY[0][seg] * accel;
                offsetX3[1][seg] += velocityX[1][seg] * accel;
                offsetY3[1][seg] += velocityY[1][seg] * accel;
                // Offsets bounce inside plus or minus speedNow pixels, except during a crash, when
                // they drift unbounded.
                if (!crashing) {
                    if (offsetX3[0][seg] > limit) {
                        offsetX3[0][seg] = limit;

                        velocityX[0][seg] = -velocityX[0][seg];
                    } else if (offsetX3[0][seg] < -limit) {
                        offsetX3[0][seg] = -limit;
                        velocityX[0][seg] = -velocityX[0][seg];
                    }
                    if (offsetY3[0][seg] > limit) {
                        offsetY3[0][seg] = limit;
                        velocityY[0][seg] = -velocityY[0][seg];
                    } else if (offsetY3[0][seg] < -limit) {
                        offsetY3[0][seg] = -limit;
                        velocityY[0][seg] = -velocityY[0][seg];
                    }
                    if (offsetX3[1][seg] > limit) {
                        offsetX3[1][seg] = limit;
                        velocityX[1][seg] = -velocityX[1][seg];
                    } else if (offsetX3[1][seg] < -limit) {
                        offsetX3[1][seg] = -limit;
                        velocityX[1][seg] = -velocityX[1][seg];
                    }
                    if (offsetY3[1][seg] > limit) {
                        offsetY3[1][seg] = limit;
                        velocityY[1][seg] = -velocityY[1][seg];
                    } else if (offsetY3[1][seg] < -limit) {
                        offsetY3[1][seg] = -limit;
                        velocityY[1][seg] = -velocityY[1][seg];
                    }
                }
            }
            if (!crashing && !finishing)
                if (wasKeyRepeated(2064)) {
                    Sound.playEffect(71);
                    if ((barX -= 5) < 8)
                        barX = 8;
                } else if (wasKeyRepeated(8256)) {
                    Sound.playEffect(71);
                    if ((barX += 5) > 168)
                        barX = 168;
                }
            if (!finishing) {
                if (!crashing) {
                    if (!recovering) {
                        if (!selecting) {
                            if (!turning) {
                                if (!pursuing) {
                                    // Chooses which row sits under the cursor from the phase of
                                    // the segment right of row 0's position.
                                    if ((((segmentAngle[0][positions[0] + 1] + 76) >> 8) % 360) < 180)
                                        activeRow = 0;
                                    else
                                        activeRow = 1;

                                    selectLayer(0);
                                    if (!checkAutoRecruit()) {
                                        for (int seg = 0; seg < segmentCount; seg++) {
                                            // positions[row] becomes the last segment at or left
                                            // of targetCenter, or -1 if even segment 0 is right of
                                            // it. If none is right of it, the old value stays.
                                            if ((segmentX[0][seg] >> 8) > targetCenter) {
                                                positions[0] = seg - 1;
                                                break;
                                            }
                                        }
                                        for (int seg = 0; seg < segmentCount; seg++) {
                                            if ((segmentX[1][seg] >> 8) > targetCenter) {
                                                positions[1] = seg - 1;
                                                break;
                                            }
                                        }
                                        if (isKeyDown(262176)) {
                                            Sound.playEffect(72);
                                            pursuing = true;
                                        }
                                    } else {
                                        finishing = true;
                                        crashTimer = 0;
                                    }
                                } else if (((targetHeight -= 15) - 8 <= segmentHeight[activeRow][positions[activeRow]] + 8 + 47)
                                        || ((targetHeight - 8 <= segmentHeight[activeRow][positions[activeRow] + 1] + 8 + 47))) {
                                    pursuing = false;
                                    turning = true;
                                    activeSide = activeRow;

                                }
                            } else {
                                // Opens a one-segment gap at the landing point by moving the left
                                // side half a width left and the right side half a width right.
                                if (!shiftSegments(positions[activeSide], -segmentWidth / 2, segmentWidth / 2, 500, delta))
                                    turning = false;
                                else {
                                    int centerX;
                                    if ((centerX = (segmentX[activeSide][positions[activeSide]] + segmentX[activeSide][positions[activeSide] + 1]) / 2 >> 8) > targetCenter) {
                                        // Eases the piece toward the gap at 5 pixels per frame
                                        // horizontally and 15 vertically, without overshooting.
                                        targetCenter += 5;
                                        if (centerX < targetCenter)
                                            targetCenter = centerX;
                                    } else {
                                        targetCenter -= 5;
                                        if (centerX > targetCenter)
                                            targetCenter = centerX;
                                    }
                                    int heightY;
                                    if ((heightY = (segmentHeight[activeSide][positions[activeSide]] + segmentHeight[activeSide][positions[activeSide] + 1]) / 2 + 47) > targetHeight) {
                                        targetHeight += 15;
                                        if (heightY < targetHeight)
                                            targetHeight = heightY;
                                    } else {
                                        targetHeight -= 15;
                                        if (heightY > targetHeight)
                                            targetHeight = heightY;
                                    }

                                }
                                if (!turning) {
                                    // If the front segment has scrolled over half a width off the
                                    // left, the left part shifts down one index, dropping segment
                                    // 0, and the new piece lands at positions. Otherwise the right
                                    // part shifts up, dropping the last segment, and the piece
                                    // lands at positions+1.
                                    if ((segmentX[activeSide][0] >> 8) < -segmentWidth / 2) {
                                        wrapLeft = true;
                                        for (int k = 0; k <= positions[activeSide]; k++) {
                                            segmentAngle[activeSide][k] = segmentAngle[activeSide][k + 1];
                                            segmentX[activeSide][k] = segmentX[activeSide][k + 1];
                                            segmentFrame[activeSide][k] = segmentFrame[activeSide][k + 1];
                                        }
                                        segmentAngle[activeSide][positions[activeSide]] = segmentAngle[activeSide][positions[activeSide] - 1] + 7680;
                                        segmentX[activeSide][positions[activeSide]] = segmentX[activeSide][positions[activeSide] - 1] + (segmentWidth << 8);
                                        segmentFrame[activeSide][positions[activeSide]] = nextType;
                                    } else {
                                        wrapLeft = false;
                                        for (int k = segmentCount - 1; k >= positions[activeSide] + 1; k--) {
                                            segmentAngle[activeSide][k] = segmentAngle[activeSide][k - 1];
                                            segmentX[activeSide][k] = segmentX[activeSide][k - 1];
                                            segmentFrame[activeSide][k] = segmentFrame[activeSide][k - 1];
                                        }
                                        segmentAngle[activeSide][positions[activeSide] + 1] = segmentAngle[activeSide][positions[activeSide] + 2] - 7680;
                                        segmentX[activeSide][positions[activeSide] + 1] = segmentX[activeSide][positions[activeSide] + 2] - (segmentWidth << 8);
                                        segmentFrame[activeSide][positions[activeSide] + 1] = nextType;
                                    }
                                    // from and to skip the inserted index, which markSkidRegion
                                    // already counts as one.
                                    markSkidRegion(positions[activeSide] + 1 + (wrapLeft ? 0 : 1), positions[activeSide] - (wrapLeft ? 1 : 0), nextType, false);
                                    targetCenter = barX;
                                    targetHeight = 138;
                                    nextType = cursorFrame;
                                    cursorFrame = Math.abs(random.nextInt()) % typeCount;

                                }
                            }
                        } else if (++countdown2 >= headCurve.getFrameCount(1)) {
                            Sound.playEffect(84);
                            selecting = false;
                            recovering = true;
                            countdown2 = -1;
                            // Removes the run by moving later segments down skidLength places.
                            // Their x values still point past the gap until the recovery shift
                            // closes it.
                            for (int k = selectStart; k < segmentCount - skidLength; k++) {
                                segmentAngle[activeSide][k] = segmentAngle[activeSide][k + skidLength];
                                segmentX[activeSide][k] = segmentX[activeSide][k + skidLength];
                                segmentFrame[activeSide][k] = segmentFrame[activeSide][k + skidLength];
                            }

                            int probB = 75 - findFreeSlot() * 5;
                            int stepB = 10;
                            if (itemCounts[25] == 1) {
                                probB = 65 - findFreeSlot() * 7;
                                stepB = 15;
                            } else if (itemCounts[25] == 2) {
                                probB = 60 - findFreeSlot() * 10;
                                stepB = 17;
                            }
                            int streakC = 2;
                            // Index segmentCount-1 still holds the old last segment, which now
                            // also sits at segmentCount-skidLength-1, so the refill continues one
                            // step after it.
                            segmentAngle[activeSide][segmentCount - skidLength] = segmentAngle[activeSide][segmentCount - 1] + 7680;
                            segmentX[activeSide][segmentCount - skidLength] = segmentX[activeSide][segmentCount - 1] + (segmentWidth << 8);

                            segmentFrame[activeSide][segmentCount - skidLength] = Math.abs(random.nextInt()) % typeCount;
                            for (int k = segmentCount - skidLength + 1; k < segmentCount; k++) {
                                segmentAngle[activeSide][k] = segmentAngle[activeSide][k - 1] + 7680;
                                segmentX[activeSide][k] = segmentX[activeSide][k - 1] + (segmentWidth << 8);
                                if (Math.abs(random.nextInt()) % 100 <= probB - (streakC - 2) * stepB) {
                                    segmentFrame[activeSide][k] = segmentFrame[activeSide][k - 1];
                                    streakC++;
                                } else {
                                    segmentFrame[activeSide][k] = clampIndex(segmentFrame[activeSide][k - 1] + Math.abs(random.nextInt()) % (typeCount - 1) + 1, 0, typeCount - 1);
                                    streakC = 2;
                                }

                            }
                        }
                    } else if (!shiftSegments(selectStart - 1, 0, -segmentWidth * skidLength, 500, delta)) {
                        recovering = false;
                        markSkidRegion(selectStart, selectStart - 1, segmentFrame[activeSide][selectStart], true);
                    }
                    if (!pursuing && !turning)
                        targetCenter = barX;
                    for (int seg = 0; seg < segmentCount; seg++) {
                        // Phase advances 1 degree per 20 ms (50 degrees per second) on both rows.
                        segmentAngle[0][seg] += (delta << 8) / 20;
                        segmentAngle[1][seg] += (delta << 8) / 20;
                        segmentHeight[0][seg] = ((sineLookup((segmentAngle[0][seg]) >> 8) << 2) << 3) >> 14;
                        segmentHeight[1][seg] = ((sineLookup((segmentAngle[1][seg]) >> 8) << 2) << 3) >> 14;

                    }
                    selectLayer(1);
                    if (checkAutoRecruit()) {
                        crashing = true;
                        crashTimer = 0;
                    }
                } else if ((crashTimer += delta) >= 3000) {
                    gameState = 3;

                    queueEvent(6659, -1, 131, -1);
                }
            } else if ((crashTimer += delta) >= 4000)
                gameState = 2;
        } else if (gameState == 2) {
            Sound.playEffect(68);
            queueEvent(6660, -1, 131, -1);
            // One-shot: the state leaves 2 right after queuing its effects.
            gameState = -1;
            exiting = true;
            notifyAndFlush(true, 520);
            if (!busy2) {
                flags |= 0x80;
                finishLevel(23);
            }
        } else if (gameState == 3) {
            Sound.playEffect(88);
            copyRecord(2);
            pushState(11);
            gameState = -1;
        }
    }
}
