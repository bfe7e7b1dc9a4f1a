import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Image offscreen;
    private static int tickCount = 0;
    private static int lastTickMs = 0;
    private static byte animFrame = 0;
    private static Sprite[] fonts = new Sprite[2];
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] cellState;
    private static int animY;
    private static int animX2;
    public static int screenW;
    public static int[] bounds;
    private static int cameraY;
    private static int bonusPoints;
    private static int comboCount;
    private static int bufferIndex;
    private static int elapsedTime;
    private static boolean running2 = true;
    public static int[] extraData;
    public static int[] slotValues = new int[3];
    public static int[] slotLimits = new int[3];
    private static int baseLevel;
    private static int loadStep;
    private static int resourcesLoaded = 0;
    private static int loadElapsed;
    private static int minLoadTime = 1250;
    private static byte gameState;
    private static boolean busy2;
    private static Random rng;
    private static int flags;
    /**
     * The nine region bits in reading order, the same values regionFlag returns.
     */
    private static int[] powerValues = new int[]
            {0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200};
    private static int hitCount;
    private static int missCount;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int targetLifetime;
    private static int spawnRate;
    private static int slotsFree;
    /**
     * Three lanes: [0] region bit (0 = free), [1] colour, [2] ms left.
     */
    private static int[][] lanes;
    private static int pathCount;
    private static int[] pathNodes;
    private static int sinkCount;
    private static int sinksLeft;
    /**
     * Per sink: [0] x << 16 | y, [1] its region bit, [2] 1 once picked in the current round.
     */
    private static int[][] sinkLinks;
    private static int activeCount2;
    private static int[][] targets;
    /**
     * Filled by setLayout: x, y, width, height, then region index 1..9.
     */
    private static int[] layoutRect;
    private static int phaseTimer;
    private static Sprite hudSprites;
    private static int introStep;
    private static int targetScore;
    private static Sprite spriteSheet2;

    private static void animate(int dt) {
        // Caps a frame at 100 ms so a stall cannot push every timer and target forward in one
        // jump.
        if (dt > 100) {
            dt = 100;
        }
        if (isActionHeld(16)) {
            if (busy2) {
                switchState(8, true);
            } else {
                popState();
            }
            return;
        }
        if (gameState == 99) {
            loadElapsed += dt;
            // One load step per frame; steps 4 to 7 do nothing and only wait out the step count.
            switch (loadStep) {
                case 0:
                    running2 = false;
                    break;
                case 1:
                    introStep = 0;
                    phaseTimer = 0;
                    hitCount = 0;
                    missCount = 0;
                    spawnInterval = 2000;
                    targetLifetime = 5500;
                    spawnRate = 160;
                    spawnTimer = spawnInterval / 2;
                    // The seed comes from the clock, so runs differ.
                    rng = new Random(System.currentTimeMillis());
                    slotsFree = 3;
                    lanes = new int[3][];
                    layoutRect = new int[5];
                    if (baseLevel == 5) {
                        targetScore = 9;
                    } else {
                        targetScore = 40;
                    }
                    for (int i = 0; i < 3; i++) {
                        lanes[i] = new int[3];
                    }
                    if (baseLevel == 5) {
                        for (int i = 0; i < 9; i++) {
                            cellState[i + 33] = release(cellState[i + 33]);
                        }
                        spriteSheet2 = loadSprite(153, 0, true, 0);
                        break;
                    }
                    spriteSheet2 = loadSprite(147, 0, true, 0);
                    break;
                case 2:
                    hudSprites = loadSprite(154, 0, true, 0);
                    break;
                case 3:
                    activeCount2 = 0;
                    targets = new int[9][];
                    // Packing keeps x and y apart only while both lie in 0..65535; readers unpack
                    // with >> 16 & 0xFFFF.
                    pathNodes = new int[pathCount = spriteSheet2.getPointCount(2)];
                    // Positions are packed as x << 16 | y.
                    for (int i = 0; i < pathCount; i++) {
                        int x = spriteSheet2.getPointX(2, i);
                        int y = spriteSheet2.getPointY(2, i);
                        pathNodes[i] = x << 16 | y;
                    }
                    sinksLeft = sinkCount = spriteSheet2.getPointCount(3);
                    sinkLinks = new int[sinkCount][];
                    for (int i = 0; i < sinkCount; i++) {
                        sinkLinks[i] = new int[3];
                        int x = spriteSheet2.getPointX(3, i);
                        int y = spriteSheet2.getPointY(3, i);
                        sinkLinks[i][0] = x << 16 | y;
                        sinkLinks[i][1] = regionFlag(x, y);
                        sinkLinks[i][2] = 0;
                    }
                    // Clears action 16 so a key still held from before cannot quit right after
                    // loading.
                    clearAction(16);
                    break;
                default:
                    break;
            }
            // Loading leaves only when all three hold: more than seven steps run, at least
            // minLoadTime (1250 ms) spent, and more than eight resources loaded.
            if (++loadStep > 7 && loadElapsed >= minLoadTime && resourcesLoaded > 8) {
                if (baseLevel == 5) {
                    showMessage(6688, 6689, 131, -1);
                } else {
                    showMessage(6695, 6696, 131, -1);
                }
                gameState = 2;
                Sound.playLoop(62, -1);
                running2 = true;
            }
        } else if (gameState == 2) {
            // On level 5 the extra message shows once; the 3650 ms intro count starts the frame
            // after.
            if (baseLevel == 5 && introStep == 0) {
                showMessage(6688, 6690, 131, -1);
                introStep = 1;
            } else {
                if ((phaseTimer += dt) > 3650) {
                    phaseTimer = 0;
                    gameState = 3;
                }
            }
        } else if (gameState == 3) {
            if (hitCount < targetScore && missCount < 1) {
                updateTargets(dt);
                if ((spawnTimer -= dt) < 0) {
                    Sound.play(81);
                    // The interval never drops below 1500 ms.
                    spawnTimer = spawnInterval = spawnInterval > 1500 ? spawnInterval : 1500;
                    // Wave size is spawnRate / 100: 160 gives 1, and adding 18 per wave reaches
                    // the 400 cap, 4 per wave, after 14 waves.
                    int n = spawnRate / 100;
                    // Never spawns past the goal; with targetScore 9, hitCount 7 and one live
                    // target, at most 1 more appears.
                    if (n >= targetScore - hitCount - activeCount2) {
                        n = targetScore - hitCount - activeCount2;
                    }
                    for (; n > 0; n--) {
                        spawnTarget();
                    }
                    spawnRate += 18;
                    spawnRate = spawnRate < 400 ? spawnRate : 400;
                    // Lifetime drops 80 ms per wave from 5500 and holds at 3000 after 32 waves.
                    targetLifetime -= 80;
                    targetLifetime = targetLifetime > 3000 ? targetLifetime : 3000;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (lanes[i][0] != 0) {
                    lanes[i][2] -= dt;
                    if (lanes[i][2] < 0) {
                        lanes[i][0] = 0;
                        slotsFree++;
                    }
                }
            }
            // Winning also waits for all three lanes to expire, so the last flashes finish first.
            if (hitCount == targetScore && slotsFree == 3) {
                gameState = 5;
                if (baseLevel == 5) {
                    showMessage(6691, 6692, 131, -1);
                } else {
                    showMessageBox(6697, 6698, 131, -1, false);
                }
            }
            if (missCount >= 1) {
                // After a miss, the loss screen comes after 3500 ms, or sooner if cellState[30]
                // reports locked.
                if ((phaseTimer += dt) >= 3500 || isCellLocked(cellState[30])) {
                    cellState[30] = release(cellState[30]);
                    gameState = 7;
                    if (baseLevel == 5) {
                        showMessage(6693, 6694, 131, -1);
                    } else {
                        showMessageBox(6699, 6700, 131, -1, false);
                    }
                }
            }
        } else if (gameState == 5 || gameState == 7) {
            // States 5 and 7 last one frame: the result is applied and the state is left at once.
            if (gameState == 5) {
                Sound.play(68);
                if (!busy2) {
                    notifyAndFlush(true, 520);
                    if (!busy2) {
                        if (baseLevel == 5) {
                            flags |= 4;
                        } else {
                            flags |= 8;
                        }
                        logEvent(23);
                    }
                }
                popState();
            } else if (gameState == 7) {
                Sound.play(88);
                copyRecord(2);
                pushState(11);
            }
        }
        tickTimers(20);
    }

    private static void unloadMiniGame() {
        Sound.stop(63);
        // Level 5 cells 33..41 belong to the target slots and are released with the mini-game.
        if (baseLevel == 5) {
            for (int i = 0; i < 9; i++) {
                cellState[i + 33] = release(cellState[i + 33]);
            }
        }
        spriteSheet2 = null;
        hudSprites = null;
        pathNodes = null;
        sinkLinks = null;
        targets = null;
        rng = null;
        lanes = null;
        layoutRect = null;
    }

    private static void drawHud(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            int rowBase;
            if ((rowBase = lanes[i][0]) != 0) {
                setLayout(rowBase);
                int colBase = layoutRect[4];
                int x = layoutRect[0];
                int y = layoutRect[1];
                int w = layoutRect[2];
                int h = layoutRect[3];
                // 300 ms left gives 255, 150 ms gives 127.
                int alpha = lanes[i][2] * 255 / 300;
                drawColorBand(alpha, lanes[i][1], x, y, w, h, graphics, true);
                graphics.setClip(0, 0, 176, 220);
                if (lanes[i][2] > 50) {
                    // colBase 1..9 selects frames 6..14; the frame is hidden for the last 50 ms of
                    // a lane.
                    spriteSheet2.drawFrame(graphics, colBase + 6 - 1, x + (w >> 1), y + (h >> 1), 0);
                }
            }
        }
        graphics.setColor(0x0000FF);
        for (int i = 0; i < pathCount; i++) {
            int x = pathNodes[i] >> 16 & 0xFFFF;
            int y = pathNodes[i] & 0xFFFF;
            // Path nodes are only drawn on level 4; elsewhere this loop draws nothing.
            if (baseLevel == 4) {
                spriteSheet2.drawFrame(graphics, 5, x, y, 0);
            }
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 20);
        int color;
        // Needs targetScore of at least 2, or these divide by zero; red to yellow up to half the
        // goal, yellow to green after.
        if (hitCount < targetScore >> 1) {
            color = blendColor(0xFF0000, 0xFFFF00, hitCount * 255 / (targetScore >> 1));
        } else {
            color = blendColor(0xFFFF00, 0x00FF00, (hitCount - (targetScore >> 1)) * 255 / (targetScore >> 1));
        }
        // With 20 of 40 hits, w is 86 and the blue remainder fills the other 86 pixels.
        int w = 172 * hitCount / targetScore;
        graphics.setColor(0x0000AA);
        graphics.fillRect(w + 2, 2, 172 - w, 16);
        graphics.setColor(color);
        graphics.fillRect(2, 2, w, 16);
        fonts[1].setPalette(0);
        fonts[1].drawString(hitCount + "/" + targetScore, 88, 5, 17);
    }

    private static void drawFlashes(Graphics graphics) {
        // Regions light one by one: one at 250 ms and another every 300 ms, so all nine by 2650
        // ms.
        if (phaseTimer >= 250) {
            int alpha;
            if ((alpha = (phaseTimer - 250) / 300) < 0) alpha = 0;
            if (alpha > 8) alpha = 8;
            int cnt = alpha + 1;
            for (int i = 0; i < cnt; i++) {
                setLayout(powerValues[i]);
                int colBase = layoutRect[4];
                int x = layoutRect[0];
                int y = layoutRect[1];
                int w = layoutRect[2];
                int h = layoutRect[3];
                int alpha2 = 128;
                // Over the last 300 ms before 3650 the overlay fades from 128 to 0; the sprite
                // shows only at full strength.
                if (phaseTimer > 3350) {
                    alpha2 = (3650 - phaseTimer) * 128 / 300;
                }
                drawColorBand(alpha2, 255, x, y, w, h, graphics, true);
                graphics.setClip(0, 0, 176, 220);
                if (alpha2 == 128) {
                    spriteSheet2.drawFrame(graphics, colBase + 6 - 1, x + (w >> 1), y + (h >> 1), 0);
                }
            }
        }
    }

    private static void spawnTarget() {
        // Takes the first empty slot of nine; with all nine full nothing spawns and activeCount2
        // is unchanged.
        for (int i = 0; i < 9; i++) {
            if (targets[i] == null) {
                targets[i] = new int[5];
                int sourceIdx = rng.nextInt();
                if (sourceIdx < 0) {
                    sourceIdx = -sourceIdx;
                }
                sourceIdx %= pathCount;
                int sinkIdx = 0;
                // Up to six tries to pick an unused sink whose region no live target occupies.
                for (int attempts = 0; attempts < 6; attempts++) {
                    sinkIdx = rng.nextInt();
                    if (sinkIdx < 0) {
                        sinkIdx = -sinkIdx;
                    }
                    // Picks the k-th sink not yet used in this round, so every sink is chosen once
                    // before any repeats.
                    sinkIdx %= sinksLeft;
                    for (int j = 0; j < sinkCount; j++) {
                        if (sinkLinks[j][2] == 0) {
                            if (sinkIdx == 0) {
                                sinkLinks[j][2] = 1;
                                sinkIdx = j;
                                break;
                            }
                            sinkIdx--;
                        }
                    }
                    int sinkQuad = sinkLinks[sinkIdx][1];
                    boolean conflict = false;
                    for (int j = 0; j < 9; j++) {
                        if (targets[j] != null) {
                            int targetSinkIdx = targets[j][0] & 0xFFFF;
                            if (sinkQuad == sinkLinks[targetSinkIdx][1]) {
                                conflict = true;
                                break;
                            }
                        }
                    }
                    if (!conflict) {
                        attempts = 6;
                    }
                }
                sinksLeft--;
                // When the round is used up, every sink becomes available again.
                if (sinksLeft == 0) {
                    sinksLeft = sinkCount;
                    for (int j = 0; j < sinkCount; j++) {
                        sinkLinks[j][2] = 0;
                    }
                }
                // Target layout: [0] source << 16 | sink, [1] elapsed ms, [2] lifetime, [3] 0
                // while live or ms since claimed, [4] presses left (1 on level 4, 3 otherwise).
                targets[i][0] = sourceIdx << 16 | sinkIdx;
                targets[i][1] = 0;
                targets[i][2] = targetLifetime;
                targets[i][3] = 0;
                if (baseLevel == 4) {
                    targets[i][4] = 1;
                } else {
                    targets[i][4] = 3;
                }
                activeCount2++;
                break;
            }
        }
    }

    private static void updateTargets(int dt) {
        // Region bits of targets completed during this pass; it also keeps the second loop from
        // lighting a red lane for those regions.
        int claimedMask = 0;
        for (int i = 0; i < 9; i++) {
            if (targets[i] != null) {
                if (targets[i][3] != 0) {
                    targets[i][3] += dt;
                    // A claimed target stays 500 ms for its fade, then counts as a hit.
                    if (targets[i][3] >= 500) {
                        targets[i] = null;
                        hitCount++;
                        activeCount2--;
                    }
                } else {
                    targets[i][1] += dt;
                    int sinkIdx = targets[i][0] & 0xFFFF;
                    // A region claimed earlier in this same frame counts down every other live
                    // target on it without a new press and even with no lane free.
                    if ((sinkLinks[sinkIdx][1] & claimedMask) != 0 || (slotsFree > 0 && isKeyDown(sinkLinks[sinkIdx][1]))) {
                        // Counts down on every frame the condition holds, not once per press.
                        targets[i][4]--;
                        if (targets[i][4] == 0) {
                            Sound.play(82);
                            targets[i][3] = 1;
                            claimedMask |= sinkLinks[sinkIdx][1];
                            // Claiming takes the first free lane and flashes it blue for 300 ms.
                            for (int j = 0; j < 3; j++) {
                                if (lanes[j][0] == 0) {
                                    slotsFree--;
                                    lanes[j][0] = sinkLinks[sinkIdx][1];
                                    lanes[j][2] = 300;
                                    lanes[j][1] = (int) 0xFF;
                                    Sound.play(85);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Expiry is a miss: the target is dropped, a marker is placed at its sink,
                        // and phaseTimer restarts for the loss delay.
                        if (targets[i][1] > targets[i][2]) {
                            targets[i] = null;
                            missCount++;
                            int xi = sinkLinks[sinkIdx][0] >> 16 & 0xFFFF;
                            int yi = sinkLinks[sinkIdx][0] & 0xFFFF;
                            cellState[30] = release(cellState[30]);
                            cellState[30] = allocSlot(hudSprites, 0, xi, yi, 0, 1, 3, false, false, -1, -1, 2, 0, 2);
                            phaseTimer = 0;
                        }
                    }
                }
            }
        }
        // Pressing a region not completed this frame takes a free lane and flashes it red; the
        // scan stops once no lane is free.
        for (int i = 0; i < powerValues.length; i++) {
            if (slotsFree > 0) {
                if ((powerValues[i] & claimedMask) == 0 && isKeyDown(powerValues[i])) {
                    for (int j = 0; j < 3; j++) {
                        if (lanes[j][0] == 0) {
                            slotsFree--;
                            lanes[j][0] = powerValues[i];
                            lanes[j][2] = 300;
                            lanes[j][1] = (int) 0xFF0000;
                            Sound.play(75);
                            break;
                        }
                    }
                }
            } else {
                break;
            }
        }
    }

    private static void drawTargets(Graphics graphics) {
        for (int i = 0; i < 9; i++) {
            if (targets[i] != null) {
                int sourceIdx = targets[i][0] >> 16 & 0xFFFF;
                int sinkIdx = targets[i][0] & 0xFFFF;
                int sx = pathNodes[sourceIdx] >> 16 & 0xFFFF;
                int sy = pathNodes[sourceIdx] & 0xFFFF;
                int ex = sinkLinks[sinkIdx][0] >> 16 & 0xFFFF;
                int ey = sinkLinks[sinkIdx][0] & 0xFFFF;
                int deltaX = ex - sx;
                int deltaY = ey - sy;
                // The head moves linearly with elapsed time: halfway through the lifetime it sits
                // halfway from source to sink.
                int offsetX = deltaX * targets[i][1] / targets[i][2];
                int offsetY = deltaY * targets[i][1] / targets[i][2];
                int color;
                if (targets[i][3] == 0) {
                    // Gold to orange over the first half of the lifetime, orange to red over the
                    // second.
                    if (targets[i][1] < targets[i][2] >> 1) {
                        color = blendColor(0xFFD700, 0xFF7300, targets[i][1] * 255 / (targets[i][2] >> 1));
                    } else {
                        color = blendColor(0xFF7300, 0xFF0000, (targets[i][1] - (targets[i][2] >> 1)) * 255 / (targets[i][2] >> 1));
                    }
                    if (baseLevel == 4) {
                        int timeLeft = targets[i][2] - targets[i][1];
                        if (timeLeft < 1500) {
                            int jitter = 3 - timeLeft * 3 / 1500;
                            int randomJitter = rng.nextInt();
                            if (randomJitter < 0) randomJitter = -randomJitter;
                            // Remainder of 2j + 1 is 0..2j, so the end point shifts by -j..+j; j
                            // climbs from 1 at 1499 ms left to 3 at 0 ms.
                            ex += jitter - randomJitter % ((jitter << 1) + 1);
                            randomJitter = rng.nextInt();
                            if (randomJitter < 0) randomJitter = -randomJitter;
                            ey += jitter - randomJitter % ((jitter << 1) + 1);
                        }
                        graphics.setColor(color);
                        graphics.drawLine(sx, sy, sx + offsetX, sy + offsetY);
                        graphics.drawLine(sx - 1, sy, sx + offsetX - 1, sy + offsetY);
                        graphics.drawLine(sx, sy - 1, sx + offsetX, sy + offsetY - 1);
                    }
                } else {
                    color = 0x00FF00;
                    if (baseLevel == 4) {
                        // Claimed lines fade from 255 to 0 over the 500 ms before the target is
                        // removed.
                        int alpha = 255 - targets[i][3] * 255 / 500;
                        int lineWidth = 2;
                        int endX = sx + offsetX;
                        int endY = sy + offsetY;
                        int absDx = endX - sx < 0 ? -(endX - sx) : endX - sx;
                        int absDy = endY - sy < 0 ? -(endY - sy) : endY - sy;
                        // Two parallel strokes, offset across the line's main direction.
                        for (int k = -1; k < 1; k++) {
                            if (absDx > absDy) {
                                drawShadedLine(graphics, sx, sy + k, endX, endY + k, color, alpha, alpha);
                            } else {
                                drawShadedLine(graphics, sx + k, sy, endX + k, endY, color, alpha, alpha);
                            }
                        }
                    }
                }
                if (baseLevel == 4) {
                    graphics.setColor(0x0000FF);
                    // A 20-pixel blue ring and a 16-pixel fill, both centred on the sink.
                    graphics.fillArc(ex - 8 - 2, ey - 8 - 2, 20, 20, 0, 360);
                    graphics.setColor(color);
                    graphics.fillArc(ex - 8, ey - 8, 16, 16, 0, 360);
                } else {
                    int quad = regionFlag(ex, ey);
                    setLayout(quad);
                    drawColorBand(128, color, layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3], graphics, true);
                }
                if (targets[i][3] == 0) {
                    if (baseLevel == 4) {
                        spriteSheet2.drawFrame(graphics, 4, ex, ey, 0);
                    } else {
                        if (cellState[i + 33] == -1) {
                            cellState[i + 33] = allocSlot(spriteSheet2, 0, ex, ey, 1, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                        // Each level 5 target keeps its own cell at cellState[33 + i]; -1 means
                        // none, and the cell is reset whenever its kind stops matching the presses
                        // left (3 to kind 1, 2 to 2, 1 to 3).
                        if (targets[i][4] == 3) {
                            if (cellKind(cellState[i + 33]) != 1) {
                                initSlot(cellState[i + 33], spriteSheet2, 0, ex, ey, 1, 1, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        } else if (targets[i][4] == 2) {
                            if (cellKind(cellState[i + 33]) != 2) {
                                initSlot(cellState[i + 33], spriteSheet2, 0, ex, ey, 2, 1, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        } else if (cellKind(cellState[i + 33]) != 3) {
                            initSlot(cellState[i + 33], spriteSheet2, 0, ex, ey, 3, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                    }
                } else {
                    // Once claimed, the level 5 cell is released here rather than when the target
                    // is removed.
                    if (baseLevel == 5) {
                        if (cellState[i + 33] != -1) {
                            cellState[i + 33] = release(cellState[i + 33]);
                        }
                    }
                }
            }
        }
    }

    // Maps a point to the bit of the 3x3 screen region it lies in.
    private static int regionFlag(int x, int y) {
        if (y < 82) {
            if (x < 72) {
                return 2;
            }
            if (x < 123) {
                return 4;
            }
            return 8;
        }
        if (y < 142) {
            if (x < 72) {
                return 16;
            }
            if (x < 123) {
                return 32;
            }
            return 64;
        }
        if (x < 72) {
            return 128;
        }
        if (x < 123) {
            return 256;
        }
        return 512;
    }

    /**
     * Blends c0 toward c1 by alpha/256, with alpha clamped to 0..255; the result always carries
     * 0xFF in the top byte.
     */
    private static int blendColor(int c0, int c1, int alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        // Arithmetic shift floors negative steps, so at alpha 255 a falling channel lands exactly
        // on c1 (0xFF to 0x00 gives 255 + (-65025 >> 8) = 0) while a rising one stops one short
        // (0x00 to 0xFF gives 254).
        int r = (c0 >> 16 & 0xFF) + (((c1 >> 16 & 0xFF) - (c0 >> 16 & 0xFF)) * alpha >> 8);
        int g = (c0 >> 8 & 0xFF) + (((c1 >> 8 & 0xFF) - (c0 >> 8 & 0xFF)) * alpha >> 8);
        int b = (c0 & 0xFF) + (((c1 & 0xFF) - (c0 & 0xFF)) * alpha >> 8);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Any value that is not one of the nine region bits leaves layoutRect unchanged.
     */
    private static void setLayout(int quad) {
        if (quad == 2) {
            layoutRect[4] = 1;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (quad == 4) {
            layoutRect[4] = 2;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (quad == 8) {
            layoutRect[4] = 3;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (quad == 16) {
            layoutRect[4] = 4;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (quad == 32) {
            layoutRect[4] = 5;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (quad == 64) {
            layoutRect[4] = 6;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (quad == 128) {
            layoutRect[4] = 7;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        } else if (quad == 256) {
            layoutRect[4] = 8;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        } else if (quad == 512) {
            layoutRect[4] = 9;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        }
    }

}
