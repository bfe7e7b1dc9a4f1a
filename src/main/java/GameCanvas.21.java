import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, and the handlers below share gameState, menuStep, elapsedMs and the
 * tileIds slots 30 and 33 to 39, so two of them running over the same period would overwrite each
 * other's state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Image bgImage;
    public static Graphics backGraphics;
    public static int[] pixelBuffer;
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static int scale = 0;
    private static byte frameTimeIndex = 0;
    private static int writePos;
    private static Random random = new Random();
    private static Graphics screenGraphics;
    private static short[] cellState;
    private static short[] tileIds;
    private static int animY;
    private static int eventCount;
    private static int drawCounter;
    private static int elapsed;
    public static int cursorSlot;
    private static Sprite[] enemyList2;
    private static int fillIndex;
    private static int cursorX;
    private static int targetIndex;
    private static int lastX;
    private static int activeIndex;
    private static int chargeIndex;
    private static int savedFacing;
    private static boolean canScroll = true;
    private static long idleTicks = 0;
    public static int[] ammoSlots = new int[3];
    public static int[] keyStates = new int[3];
    public static int difficulty2;
    private static int baseLevel;
    private static int menuStep;
    private static int bonusCount = 0;
    private static int elapsedMs;
    private static int menuDuration = 1250;
    private static byte gameState;
    private static boolean busy2;
    private static int flags;
    private static int highlightMask;
    private static byte[] patternSequence;
    private static int sequenceLength;
    private static int sequenceIndex;
    private static long stateTimeRemaining;
    private static int stepDelay;
    private static int pointsPerRound;
    private static int roundNumber;
    private static int livesLeft;
    private static int score;
    private static int pendingState;
    private static Sprite introSprite;
    private static Random sequenceRandom;
    private static int buttonCount = 0;
    private static Sprite modeSprite;
    private static Sprite buttonSprite;
    private static Sprite headerSprite;
    private static Sprite toneSprite;
    private static boolean[] optionsPrevious;
    private static boolean[] optionsCurrent;
    private static boolean drawEnabled = true;
    private static int cursorIndex2;
    private static int mismatchCount;
    private static int[][] blockRects;
    private static int[] noiseSeeds;
    private static Sprite bonusSprite;
    private static int scrollOffset2;
    private static int scrollOffsetBase;
    
    /**
     * Pattern memory game, stepped once per tick with the elapsed milliseconds. It returns true
     * only when key 16 leaves the game, and that path skips the timer update.
     */
    private static boolean updateGameState(int delta) {
        if (wasKeyPressed(16)) {
            if (busy2)
                switchState(8, true);
            else
                popState();
            return true;
        }
        // Every timed state below counts this down and acts once it reaches zero or less.
        stateTimeRemaining -= delta;
        switch (gameState) {
            case 1:
                emitEvent(6712, 6713, 131, -1, false);
                gameState = 2;
                break;
            case 2:
                int index = 0;
                highlightMask = 0;
                sequenceLength = 3;
                // Starts at -1 so that the first pass through state 4 increments it to 0 before
                // state 3 reads patternSequence with it.
                sequenceIndex = -1;
                score = 0;
                livesLeft = 3;
                roundNumber = 2;
                pointsPerRound = 25;
                stepDelay = 300;
                if (roundNumber == 3)
                    stepDelay = 200;
                stateTimeRemaining = stepDelay;
                // Six entries cap the sequence; sequenceLength starts at 3 and grows by one after
                // each fully correct entry.
                patternSequence = new byte[6];
                sequenceRandom = new Random();
                randomizeSequence();
                buildMenuItems(patternSequence.length);
                gameState = 11;
                elapsedMs = 0;
                break;
            // Shows one step lit. State 3 is only entered from state 4 after sequenceIndex was
            // incremented, so the index is in range here.
            case 3:
                if (stateTimeRemaining <= 0L) {
                    stateTimeRemaining = stepDelay;
                    gameState = 4;
                }
                highlightMask = 1 << patternSequence[sequenceIndex];
                break;
            case 4:
                if (stateTimeRemaining <= 0L) {
                    // Steps alternate lit for 2 * stepDelay and dark for stepDelay; with stepDelay
                    // 300 that is 600 ms on and 300 ms off.
                    stateTimeRemaining = 2 * stepDelay;
                    if (++sequenceIndex >= sequenceLength) {
                        Sound.playEffect(84);
                        // After the last shown step, input starts in state 5 at step 0, following
                        // a 2 * stepDelay pause.
                        sequenceIndex = 0;
                        gameState = 5;
                    } else {
                        gameState = 3;
                        playChoiceFeedback(patternSequence[sequenceIndex]);
                    }
                } 
                highlightMask = 0;
                break;
            case 5:
                // Input is read only once the timer has run out and no deferred state is waiting.
                if (stateTimeRemaining <= 0L && pendingState == -1) {
                    highlightMask = 0;
                    highlightMask |= isKeyDown(2064) ? 1 : 0;
                    highlightMask |= isKeyDown(1028) ? 2 : 0;
                    highlightMask |= isKeyDown(4352) ? 4 : 0;
                    highlightMask |= isKeyDown(8256) ? 8 : 0;
                    if (highlightMask != 0) {
                        // A press keeps its button lit and blocks further reads until the timer
                        // expires again.
                        stateTimeRemaining = 500L;
                    }
                    // If several keys are down, the first match in this order wins; expected below
                    // uses the same order, so choice and expected agree.
                    int choice;
                    if (isKeyDown(2064)) {
                        choice = 0;
                    } else if (isKeyDown(1028)) {
                        choice = 1;
                    } else if (isKeyDown(4352)) {
                        choice = 2;
                    } else if (isKeyDown(8256)) {
                        choice = 3;
                    } else {
                        choice = -1;
                    }
                    if (choice != -1)
                        playChoiceFeedback(choice);
                    int expected;
                    int slot;
                    if (isKeyDown(2064)) {
                        expected = 0;
                        slot = 9;
                    } else if (isKeyDown(1028)) {
                        expected = 1;
                        slot = 8;
                    } else if (isKeyDown(4352)) {
                        expected = 2;
                        slot = 11;
                    } else if (isKeyDown(8256)) {
                        expected = 3;
                        slot = 10;
                    } else {
                        slot = -1;
                        expected = -1;
                    }
                    if (expected != -1) {
                        if (expected == patternSequence[sequenceIndex]) {
                            setSpriteFrame(tileIds[33 + sequenceIndex], slot, 2, 2);
                            if (++sequenceIndex >= sequenceLength) {
                                score += pointsPerRound;
                                sequenceIndex = -1;
                                if (++sequenceLength > patternSequence.length) {
                                    roundNumber++;
                                    Sound.playEffect(84);
                                    if (roundNumber == 2)
                                        stepDelay = (stepDelay << 1) / 3;
                                    if (roundNumber <= 2) {
                                        sequenceLength = 3;
                                        stateTimeRemaining = 3000L;
                                        randomizeSequence();
                                        // Stays in state 5 with pendingState set; the branch below
                                        // switches to state 8 once the 3000 ms pause ends, and
                                        // input is ignored until then.
                                        pendingState = 8;
                                        break;
                                    } 
                                    stateTimeRemaining = 3000L;
                                    // State 10 takes effect on the next tick, because states 9 and
                                    // 10 do not check the timer.
                                    gameState = 10;
                                    emitEvent(6714, 6715, 131, -1, false);
                                    break;
                                } 
                                stateTimeRemaining = 1500L;
                                gameState = 6;
                            } 
                        } else {
                            // A wrong press costs a life, and the whole sequence is shown again
                            // from the start.
                            livesLeft--;
                            sequenceIndex = -1;
                            stateTimeRemaining = 500L;
                            gameState = 7;
                        } 
                    }
                    break;
                } 
                // Applies the state deferred above once its pause has run out.
                if (stateTimeRemaining <= 0L && pendingState != -1) {
                    gameState = (byte)pendingState;
                    pendingState = -1;
                    highlightMask = 0;
                    break;
                } 
                // Together with the decrement at the top, the timer drops by 2 * delta per tick
                // while waiting here.
                stateTimeRemaining -= delta;
                break;
            case 6:
                if (stateTimeRemaining <= 0L) {
                    buildMenuItems(sequenceLength);
                    gameState = 4;
                    break;
                } 
                // Keeps the last correct press lit for the first 500 ms of the 1500 ms pause.
                if (stateTimeRemaining <= 1000L)
                    highlightMask = 0;
                break;
            case 7:
                if (stateTimeRemaining <= 0L)
                    if (livesLeft == 0) {
                        stateTimeRemaining = 3000L;
                        gameState = 9;
                        emitEvent(6716, 6717, 131, -1, false);
                    } else {
                        stateTimeRemaining = 500L;
                        buildMenuItems(sequenceLength);
                        gameState = 4;
                    }  
                break;
            case 8:
                // Waits for this key mask before showing the next round.
                if (isKeyDown(393248)) {
                    stateTimeRemaining = stepDelay;
                    gameState = 4;
                } 
                break;
            case 9:
            case 10:
                // State 9 is the lost path, state 10 the won path.
                if (gameState == 9) {
                    Sound.playEffect(88);
                    copyRecord(2);
                    pushState(11);
                    break;
                } 
                Sound.playEffect(68);
                if (!busy2) {
                    notifyAndFlush(true, 520);
                    if (!busy2) {
                        flags |= 2;
                        setAnimState(23);
                    } 
                } else {
                    popState();
                } 
                break;
            case 11:
                elapsedMs += delta;
                // blink the buttons before the first round starts
                for (int i = 0; i < buttonCount; i++) {
                    // Negative entries mark slots that hold nothing and are skipped.
                    if (tileIds[i + 33] >= 0)
                        if (System.currentTimeMillis() % 400L < 200L) {
                            switchState(tileIds[i + 33], true);
                        } else {
                            switchState(tileIds[i + 33], false);
                        }   
                } 
                if (elapsedMs >= 1500) {
                    for (int i = 0; i < buttonCount; i++) {
                        if (tileIds[i + 33] >= 0)
                            switchState(tileIds[i + 33], true);
                    } 
                    buildMenuItems(sequenceLength);
                    gameState = 4;
                } 
                break;
            // Loading is spread over ticks, one step per tick; the state is left only after more
            // than 7 steps, menuDuration ms and bonusCount above 8.
            case 99:
                elapsedMs += delta;
                switch (menuStep) {
                    case 0:
                        canScroll = false;
                        break;
                    case 1:
                        introSprite = createSprite(158, 0, true, 0);
                        break;
                    case 2:
                        pendingState = -1;
                        tileIds[30] = allocSlot(introSprite, 0, 0, 0, 0, 1, 2, false, false, -1, -1, 0, 0, 2);
                        break;
                    case 4:
                        setFrameTime(16);
                        break;
                } 
                menuStep++;
                if (menuStep > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                    gameState = 1;
                    Sound.playSound(62, -1);
                    canScroll = true;
                } 
                break;
        } 
        return false;
    }
    
    /**
     * Repaints the 72x73 picture, then applies one distortion for every option whose current value
     * differs from its target, so matching all five options shows the picture undistorted. Each
     * call starts from a fresh paint, so effects never pile up between calls.
     */
    private static void applyImageEffects() {
        backGraphics.setClip(0, 110, 72, 73);
        modeSprite.paint(backGraphics, 0, 36, 110, 0);
        // Offset 19360 is 110 * 176, so pixel (x, y) of the region lands at index x + 176 * y, the
        // layout the loops below use. The buffer must hold at least 19360 + 72 * 176 + 72 = 32104
        // ints.
        bgImage.getRGB(pixelBuffer, 19360, 176, 0, 110, 72, 73);
        for (int slot = 0; slot < 5; slot++) {
            idleTicks = System.currentTimeMillis();
            if (optionsCurrent[slot] != optionsPrevious[slot])
                switch (slot) {
                    case 0:
                        // shift every other row left by 8 pixels
                        for (int row = 0; row < 73; row += 2) {
                            for (int col = 0; col < 72; col++) {
                                int idx = col + 0 + 176 * (row + 110);
                                if (col + 8 < 72) {
                                    pixelBuffer[idx] = pixelBuffer[idx + 8];
                                    continue;
                                } 
                                // The last 8 columns of a shifted row become white; alpha is zero,
                                // but the drawRGB in paintBoard ignores alpha.
                                pixelBuffer[idx] = 16777215;
                            } 
                        } 
                        break;
                    case 1:
                        // horizontal box blur over a 12 pixel window
                        for (int row = 0; row < 73; row++) {
                            int[] sums = new int[3];
                            int run = 0;
                            // Sliding window: sums holds the channel totals of pixels x to x + run
                            // - 1. The window shrinks near the right edge, so at x = 70 only 2
                            // pixels are averaged.
                            for (int x = 0; x < 72; x++) {
                                while (run < 12 && x + run < 72) {
                                    run++;
                                    int src = x + 0 + run - 1 + 176 * (row + 110);
                                    for (int channel = 0; channel < 3; channel++)
                                        sums[channel] += (pixelBuffer[src] & 255 << (channel << 3)) >> (channel << 3);
                                } 
                                int dst = x + 0 + 176 * (row + 110);
                                // The original pixel must be read before it is overwritten,
                                // because its channels leave the window next.
                                int old = pixelBuffer[dst];
                                pixelBuffer[dst] = 0;
                                for (int shift = 0; shift < 3; shift++) {
                                    // Output alpha is zero.
                                    pixelBuffer[dst] |= sums[shift] / run << (shift << 3);
                                    sums[shift] -= (old & 255 << (shift << 3)) >> (shift << 3);
                                } 
                                run--;
                            } 
                        } 
                        break;
                    case 2:
                        // pixelate into 2x2 blocks
                        for (int row = 0; row < 73; row += 2) {
                            for (int col = 0; col < 72; col += 2) {
                                int idx = col + 0 + 176 * (row + 110);
                                int dy = 0;
                                while (dy < 2) {
                                    for (int dx = 0; dx < 2; dx++)
                                        pixelBuffer[col + 0 + dx + 176 * (row + dy + 110)] = pixelBuffer[idx];
                                    dy++;
                                } 
                            } 
                        } 
                        break;
                    case 3:
                        // scatter dark 2x2 noise dots
                        int n = 0;
                        int row = 0;
                        int x = 0;
                        int next;
                        do {
                            int idx = x + 0 + 176 * (row + 110);
                            int seed = noiseSeeds[n++ % noiseSeeds.length];
                            // The mask clears the top bit of each colour channel, so no channel of
                            // a dot exceeds 127.
                            pixelBuffer[idx] = seed & -8421505;
                            pixelBuffer[idx + 1] = seed & -8421505;
                            pixelBuffer[idx + 176] = seed & -8421505;
                            pixelBuffer[idx + 176 + 1] = seed & -8421505;
                            // With a non-negative seed the step is 2 to 6 pixels; each wrap past
                            // column 72 moves down two rows, matching the dot height.
                            next = x + ((seed >> n % 32) % 5 + 2);
                            row += next / 72 << 1;
                        } while ((x = next % 72) + row * 72 < 5184);
                        break;
                    case 4:
                        // black out the random bars
                        n = 0;
                        for (int b = 0; b < 15; ) {
                            for (x = blockRects[b][0]; x < blockRects[b][0] + blockRects[b][2]; x++) {
                                for (int y = blockRects[b][1]; y < blockRects[b][1] + blockRects[b][3]; y++)
                                    pixelBuffer[x + 0 + 176 * (y + 110)] = 0;
                            }
                            b++;
                        } 
                        break;
                } 
        } 
    }
    
    /**
     * Options puzzle: the player flips five options until they equal a random target, while the
     * picture shows one distortion per mismatch.
     */
    private static void updateMenuAndSetup() {
        if (wasKeyPressed(16)) {
            refreshAll();
            if (busy2)
                switchState(8, true);
            else
                popState();
            gameState = -1;
        } 
        runScripts(scale);
        if (gameState == 99) {
            elapsedMs += scale;
            switch (menuStep) {
                case 0:
                    canScroll = false;
                    break;
                case 1:
                    toneSprite = createSprite(159, 0, true, 0);
                    break;
                case 2:
                    enemyList2[3] = createSprite(156, 0, true, 0);
                    bonusSprite = enemyList2[3];
                    tileIds[30] = release(tileIds[30]);
                    tileIds[30] = allocSlot(bonusSprite, 0, 0, 0, 4, 1, 3, false, false, -1, -1, 2, 0, 2);
                    break;
                case 3:
                    buttonSprite = createSprite(122, 0, true, 0);
                    break;
                case 4:
                    if (difficulty2 == 0) {
                        modeSprite = createSprite(160, 0, true, 0);
                    } else {
                        modeSprite = createSprite(161, 0, true, 0);
                    } 
                    break;
                case 5:
                    headerSprite = createSprite(157, 0, true, 0);
                    break;
                case 6:
                    random.setSeed(System.currentTimeMillis());
                    optionsPrevious = new boolean[5];
                    // One entry more than the targets; index 5 is the confirm entry and is never
                    // compared.
                    optionsCurrent = new boolean[6];
                    // Exactly three of the five targets start true and are then shuffled by
                    // swapping each with a random position.
                    for (int n = 0; n < 3; ) {
                        optionsPrevious[n] = true;
                        n++;
                    } 
                    for (int n = 0; n < 5; n++) {
                        boolean swap = optionsPrevious[n];
                        int other = Math.abs(random.nextInt()) % 5;
                        optionsPrevious[n] = optionsPrevious[other];
                        optionsPrevious[other] = swap;
                    } 
                    blockRects = new int[15][4];
                    for (int n = 0; n < blockRects.length; n++) {
                        // Bars are 10 to 59 wide and 2 to 11 high; x stays below 72 - width, so
                        // each bar fits horizontally.
                        blockRects[n][2] = 10 + Math.abs(random.nextInt()) % 50;
                        blockRects[n][3] = 2 + Math.abs(random.nextInt()) % 10;
                        blockRects[n][0] = Math.abs(random.nextInt()) % (72 - blockRects[n][2]);
                        // A bar starting within 14 pixels of the previous one is mirrored across
                        // the picture; 72 - w - x stays in the same range.
                        if (n > 0 && Math.abs(blockRects[n][0] - blockRects[n - 1][0]) < 14)
                            blockRects[n][0] = 72 - blockRects[n][2] - blockRects[n][0];
                        // Each bar starts inside its own band of the 73 rows; 73 / 15 is 4, so bar
                        // 2 starts at row 146 / 15 = 9 plus 0 to 3.
                        blockRects[n][1] = n * 73 / blockRects.length + Math.abs(random.nextInt()) % (73 / blockRects.length);
                    } 
                    noiseSeeds = new int[30];
                    for (int n = 0; n < noiseSeeds.length; ) {
                        noiseSeeds[n] = Math.abs(random.nextInt());
                        n++;
                    } 
                    applyImageEffects();
                    triggerByType(baseLevel);
                    break;
            } 
            menuStep++;
            if (menuStep > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                gameState = 1;
                emitEvent(6706, 6707, 131, -1, false);
                Sound.playSound(62, -1);
                canScroll = true;
            } 
        } else if (gameState == 1) {
            // Computed before this tick's toggle. The confirm entry at index 5 is not compared, so
            // toggling it leaves the result valid.
            int allMatch = 1;
            int changed = 0;
            mismatchCount = 0;
            for (int n = 0; n < 5; n++) {
                if (optionsCurrent[n] != optionsPrevious[n])
                    allMatch = 0;
                // Equivalent to !=, counting 0 to 5 differing options for the progress bar.
                if (optionsCurrent[n] && !optionsPrevious[n] || !optionsCurrent[n] && optionsPrevious[n])
                    mismatchCount++;
            } 
            if (isKeyDown(262176)) {
                Sound.playEffect(72);
                optionsCurrent[cursorIndex2] = !optionsCurrent[cursorIndex2];
                applyImageEffects();
                // A press on the confirm entry either rejects with event 6659 or marks the puzzle
                // solved.
                if (cursorIndex2 >= 5)
                    if (allMatch == 0) {
                        queueEvent(6659, -1, 131, -1);
                    } else {
                        changed = 1;
                    }  
            } 
            if (isKeyDown(1028)) {
                Sound.playEffect(71);
                // The cursor wraps over the six entries 0 to 5.
                if (--cursorIndex2 < 0)
                    cursorIndex2 = 5;
            } 
            if (isKeyDown(4352)) {
                Sound.playEffect(71);
                if (++cursorIndex2 > 5)
                    cursorIndex2 = 0;
            } 
            setMenuItemValue(1, 10, 6, 3591);
            if (allMatch == 0) {
                setSelectedSlot(-1, 0);
            } else {
                setSelectedSlot(6662, 0);
                if (changed != 0) {
                    Sound.playEffect(84);
                    gameState = 4;
                    setFrameTime(2);
                    // Fills tone slots 33 to 38 and slot 39 with the mode sprite; paintBoard and
                    // releaseLevelResources walk all seven.
                    for (int n = 0; n < 6; n++) {
                        tileIds[n + 33] = release(tileIds[n + 33]);
                        // Frame offset 4 applies only when difficulty2 is not 0, and only to
                        // entries 2 and up.
                        tileIds[n + 33] = allocSlot(toneSprite, 0, 0, 0, n + 0 + ((difficulty2 == 0 || n <= 1) ? 0 : 4), 1, (n <= 1) ? 2 : 3, false, false, -1, -1, 2, 0, 2);
                        switchState(tileIds[n + 33], true);
                    } 
                    tileIds[39] = release(tileIds[39]);
                    tileIds[39] = allocSlot(modeSprite, 0, 46, 51, 0, 1, 3, false, false, -1, -1, 2, 0, 2);
                    switchState(tileIds[39], true);
                } 
            } 
        } else if (gameState == 4) {
            if (wasKeyPressed(2)) {
                gameState = 2;
                return;
            } 
        } else if (gameState == 2) {
            queueEvent(6662, -1, 131, -1);
            gameState = -1;
            Sound.playEffect(68);
            notifyAndFlush(true, 520);
            if (!busy2) {
                flags |= 0x20;
                setAnimState(23);
                return;
            } 
        } else if (gameState == 3) {
            Sound.playEffect(88);
            copyRecord(2);
            pushState(11);
            gameState = -1;
        } 
    }
    
    private static void paintBoard(Graphics graphics) {
        if (drawEnabled) {
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawSprite(graphics, tileIds[30], true);
            for (int n = 0; n < 6; n++) {
                // Rows are 22 pixels apart starting at y 24; the cursor row gets frame 1.
                buttonSprite.setFrame((n == cursorIndex2) ? 1 : 0, 102, 24 + n * 22, 0);
                drawTextId(n + 6674, 102, 24 + n * 22, 72, 14, (optionsCurrent[n] ? 0 : 16) | 0x800 | 0x200, false);
            } 
            drawCaption(138, 8, 154, true, true, tileIds[21], tileIds[22]);
            headerSprite.setFrame(0, 0, 24, 0);
            screenGraphics.setClip(10, 51, 72, 72);
            // Uses the same offset 19360 as the getRGB in applyImageEffects, so the distorted
            // region is drawn at 10, 51; the 72 pixel clip hides its 73rd row.
            screenGraphics.drawRGB(pixelBuffer, 19360, 176, 10, 51, 72, 73, false);
            if (gameState == 4 || gameState == 2 || gameState == -1) {
                for (int n = 0; n < 7; ) {
                    drawSprite(graphics, tileIds[n + 33], true);
                    n++;
                } 
            } 
            graphics.setClip(0, 0, 176, 220);
            // For example, 2 differing options give (5 - 2) * 100 / 5 = 60.
            int progress = (5 - mismatchCount) * 100 / 5;
            int color = graphics.getColor();
            drawProgressBar(graphics, 0, 168, 176, 10, progress, 100);
            graphics.setColor(color);
        } 
        // Runs even when drawing is disabled, so the loop is paced either way.
        sleepFor(20);
    }
    
    /**
     * Frees what the setup steps allocated; each release result is stored back into tileIds.
     */
    private static void releaseLevelResources() {
        drawCaption(138, 8, 146, false, false, tileIds[21], tileIds[22]);
        tileIds[30] = release(tileIds[30]);
        for (int n = 0; n < 7; ) {
            tileIds[n + 33] = release(tileIds[n + 33]);
            n++;
        } 
        bonusSprite = null;
        releaseSlot(3);
        if (modeSprite != null)
            modeSprite.dispose();
        modeSprite = null;
        if (buttonSprite != null)
            buttonSprite.dispose();
        buttonSprite = null;
        headerSprite = null;
        optionsPrevious = null;
        optionsCurrent = null;
        blockRects = null;
        noiseSeeds = null;
        cursorIndex2 = 0;
    }
    
    /**
     * Same flow as updateMenuAndSetup, but with scrolling offsets in place of the image
     * distortion.
     */
    private static void updateWithDelta(int delta) {
        if (wasKeyPressed(16)) {
            refreshAll();
            if (busy2)
                switchState(8, true);
            else
                popState();
            gameState = -1;
        } 
        runScripts(scale);
        if (gameState == 99) {
            elapsedMs += scale;
            switch (menuStep) {
                case 0:
                    canScroll = false;
                    break;
                case 2:
                    enemyList2[3] = createSprite(156, 0, true, 0);
                    bonusSprite = enemyList2[3];
                    break;
                case 3:
                    tileIds[30] = release(tileIds[30]);
                    tileIds[30] = allocSlot(bonusSprite, 0, 0, 0, 4, 1, 3, false, false, -1, -1, 2, 0, 2);
                    break;
                case 4:
                    headerSprite = createSprite(157, 0, true, 0);
                    break;
                case 5:
                    buttonSprite = createSprite(122, 0, true, 0);
                    break;
                case 6:
                    random.setSeed(System.currentTimeMillis());
                    optionsPrevious = new boolean[5];
                    optionsCurrent = new boolean[6];
                    for (int n = 0; n < 3; ) {
                        optionsPrevious[n] = true;
                        n++;
                    } 
                    for (int n = 0; n < 5; n++) {
                        boolean swap = optionsPrevious[n];
                        int other = Math.abs(random.nextInt()) % 5;
                        optionsPrevious[n] = optionsPrevious[other];
                        optionsPrevious[other] = swap;
                    } 
                    scrollOffset2 = 0;
                    scrollOffsetBase = 0;
                    triggerByType(baseLevel);
                    break;
            } 
            menuStep++;
            if (menuStep > 7 && elapsedMs >= menuDuration && bonusCount > 8) {
                gameState = 1;
                emitEvent(6706, 6707, 131, -1, false);
                Sound.playSound(62, -1);
                canScroll = true;
            } 
        } else if (gameState == 1) {
            // The offsets advance by 3 per millisecond and wrap at 9216 and 5888.
            scrollOffset2 = (scrollOffset2 + delta * 3) % 9216;
            scrollOffsetBase = (scrollOffsetBase + delta * 3) % 5888;
            if (isKeyDown(262176)) {
                Sound.playEffect(72);
                optionsCurrent[cursorIndex2] = !optionsCurrent[cursorIndex2];
                // Here the comparison runs after the toggle; index 5 is still excluded.
                if (cursorIndex2 >= 5) {
                    int differs = 0;
                    for (int n = 0; n < 5; n++) {
                        if (optionsCurrent[n] != optionsPrevious[n])
                            differs = 1;
                    } 
                    if (differs != 0) {
                        queueEvent(6659, -1, 131, -1);
                    } else {
                        gameState = 2;
                    } 
                } 
            } 
            if (isKeyDown(1028)) {
                Sound.playEffect(71);
                if (--cursorIndex2 < 0)
                    cursorIndex2 = 5;
            } 
            if (isKeyDown(4352)) {
                Sound.playEffect(71);
                if (++cursorIndex2 > 5)
                    cursorIndex2 = 0;
            } 
            setMenuItemValue(1, 10, 6, 3591);
            int differs = 0;
            mismatchCount = 0;
            for (int n = 0; n < 5; n++) {
                if (optionsCurrent[n] != optionsPrevious[n])
                    differs = 1;
                if (optionsCurrent[n] && !optionsPrevious[n] || !optionsCurrent[n] && optionsPrevious[n])
                    mismatchCount++;
            } 
            if (differs == 0) {
                setSelectedSlot(6662, 0);
            } else {
                setSelectedSlot(-1, 0);
            } 
        } else if (gameState == 2) {
            queueEvent(6662, -1, 131, -1);
            gameState = -1;
            Sound.playEffect(68);
            notifyAndFlush(true, 520);
            if (!busy2) {
                flags |= 0x40;
                setAnimState(23);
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
