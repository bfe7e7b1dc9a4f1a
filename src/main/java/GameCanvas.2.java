import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
 // Application and game loop
    public static GloftSPKS midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics backBuffer2;   // Graphics handed to paint().
    public static boolean running = true;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] pixelBuffer; // One int per pixel of the 176 x 220 screen.
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static int frameDelta = 0;    // Stores the time delta in milliseconds between frames.
    public static long lastFrameTime = 0L; // Stores the timestamp of the last rendered frame.
    private static boolean active = true;    // Throttles the loop to about 50 ms per frame.
    private static int[] frameTimes = new int[10]; // Buffer for frame time averaging
    private static byte frameTimeIndex = 0;    // Index for frame time buffer

 // State stack
    static int currentIndex;       // Index of active state in rowSlots.
    private static int[] rowSlots;       // Stack of state IDs.
    private static int[] recordOffsets; // Buffer offset saved at each state push
    private static byte[] commandBuffer;
    private static int bufferIndex2;

 // Input Handling
    private static int currentKeys;
    private static int heldKeys;
    private static int keyState;
    private static int pendingKeys;
    private static int combo;

    private static Graphics screenGraphics;
    private static byte[] animData;
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] cellState;
    private static int fillIndex;
    private static int cursorY;
    private static int cursor;
    private static int lastMenuItem;
    private static int delayLimit;
    private static int lastKey;
    private static boolean confirmed2;
    public static int currentMode;
    private static int hintCount;
    private static boolean busy;
    public static int[] bounds;
    private static short[] palette;
    private static Sprite[] fontSprites;
    private static Sprite[] enemyList2;
    private static short[] actorX;
    private static short[] actorY;
    private static short[] actorFrame;
    private static short[][] itemTable2;
    private static short[] mapData;
    private static boolean crashed;
    private static int stepCount;
    private static int targetIndex;
    private static int bufferIndex;
    private static int lastX;
    private static String statusText;
    private static int activeIndex;
    private static int chargeIndex;
    private static short[] labelsLeft;
    private static short[] labelsRight;
    private static short[] pageCells;
    private static short[][] cellTable;
    private static short displayFlags;
    private static short cursorState;
    private static int loadStep;
    private static boolean canScroll = true;
    private static long idleTicks = 0L;
    private static int loadTotal;
    private static int[][] frameTable;
    private static short entryCount;
    public static Actor player;
    private static long[][] pendingEvents;
    public static int[] totals = new int[3];
    private static byte[] animIndex = new byte[15]; // Progress through each key sequence
    private static byte[][] animSequences = new byte[15][]; // Key sequences, as key bit numbers
    private static boolean[] animTriggers = new boolean[15]; // Toggled when a key sequence is completed
    private static boolean recording = false;
    private static boolean mode = false;
    private static boolean inMenu;
    private static byte[] saveBuffer;
    private static boolean inMenu2 = false;
    private static int modeValue;
    private static short[] commandQueue;
    private static int[] commandArgs;
    private static boolean hasSave;
    private static boolean hasOptions;
    private static short[] cellCodes;
    private static short[] cellFlags;
    private static int recordIndex;
    private static short[][] levelMap;
    private static int[][] itemStats;
    private static int[] chainIds;
    private static short chainDepth;
    private static int[] dirtyCounts;
    private static int[] bitsA;
    private static int targetId;
    private static short[][] itemIds;
    private static short[][] pathParams;
    private static short[][] flagTable;
    private static int[] maxIndices;
    private static int[] currentIndices;
    private static int[] queueC;
    private static int[] optionStart;
    private static int[] pathEnd;
    private static byte menuIndex;
    private static int hintTimer;
    private static int colIndex;
    private static int lastTarget;
    private static int fadeDuration;
    private static boolean confirmed;

    public GameCanvas() {
        super();
        setFullScreenMode(true);
        instance = this;

        rowSlots = new int[16];
        recordOffsets = new int[16];
        commandBuffer = new byte[64];
        currentIndex = -1;
        bufferIndex2 = 0;

        currentMode = -1;
        hintCount = -1;
        busy = false;
        screenGraphics = backBuffer2;

        backBuffer = Image.createImage(176, 220);
        pixelBuffer = new int[38720];
        backGraphics = backBuffer.getGraphics();
        GameInit.init(midlet, this, 176, 220);

        animData = new byte[8];
        cellState = new short[58];
        for (int i = 0; i < 58; i++) {
            cellState[i] = -1;
        }

        inMenu = true;
        saveBuffer = new byte[12];
        initMenus();

        lastTarget = -1;
        fadeDuration = -1;
        confirmed = false;
        cursorY = -1;
        cursor = -1;
        confirmed2 = false;

        initAnimSlots();
        bounds = new int[4];

        entryCount = 0;
        player = new Actor();
        player.setLimit(16);
        palette = new short[4];
        fontSprites = new Sprite[8];
        enemyList2 = new Sprite[4];

        mapData = new short[3];
        crashed = false;
        initHud();
        statusText = null;

        actorX = new short[26];
        cursorState = 0;

        actorY = new short[3];
        for (int i = 0; i < actorY.length; i++) {
            actorY[i] = 0;
        }

        actorFrame = new short[4];
        for (int i = 0; i < 4; i++) {
            actorFrame[i] = 0;
        }

        itemTable2 = new short[3][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                itemTable2[i][j] = 0;
            }
        }

        hintTimer = -1;
        colIndex = 0;
        chargeIndex = -1;
        hasSave = false;
        hasOptions = false;
        chainIds = new int[16];
        for (int i = 0; i < chainIds.length; i++) {
            chainIds[i] = -1;
        }

        chainDepth = 0;
        dirtyCounts = new int[23];
        bitsA = new int[23];
        itemStats = new int[23][2];
        for (int i = 0; i < 23; i++) {
            itemStats[i][0] = 0;
            itemStats[i][1] = 0;
        }

        targetId = -1;
        itemIds = new short[5][64];
        pathParams = new short[5][64];
        flagTable = new short[5][64];
        maxIndices = new int[5];
        currentIndices = new int[5];
        queueC = new int[5];
        optionStart = new int[5];
        pathEnd = new int[5];

        menuIndex = 0;
        targetIndex = -1;
        bufferIndex = -1;
        lastX = -1;
        modeValue = -1;
        activeIndex = -1;

        commandQueue = new short[200];
        commandArgs = new int[200];
        // All 16 bits are set, then bits 0 and 4 are cleared, giving 0xFFEE. Trigger 4 can set bit
        // 4 (0x10) again.
        displayFlags = (short) ((displayFlags = (short) ((displayFlags |= 0xFFFF) & 0xFFFFFFFE)) & 0xFFFFFFEF);
        cellCodes = new short[224];
        cellFlags = new short[16];
        recordIndex = 0;
        labelsLeft = new short[29];
        labelsLeft[0] = 0;
        labelsLeft[1] = 0;
        labelsLeft[2] = 0;
        labelsLeft[3] = 0;
        labelsLeft[4] = 0;
        labelsLeft[5] = 0;
        labelsLeft[6] = 0;
        labelsLeft[7] = 0;

        labelsRight = new short[33];
        labelsRight[0] = 0;
        labelsRight[1] = -1;
        labelsRight[2] = -1;
        labelsRight[3] = -1;
        labelsRight[4] = 0;
        labelsRight[5] = -1;
        labelsRight[6] = -1;
        labelsRight[7] = -1;
        labelsRight[8] = -1;
        tileIds = new short[25];
        tileFlags = new short[25];
        for (int i = 0; i < 25; i++) {
            tileIds[i] = -1;
            tileFlags[i] = -1;
        }

        inMenu2 = false;
        loadResourceIndex();
        // This must come last, because pushing the first state fires onEvent(0) on the fields set
        // up above.
        pushState(4);

        // Key bit numbers for sequence 14.
        byte[] pattern = new byte[] {1, 3, 9, 7, 1, 3};
        animSequences[14] = pattern;
    }

    public final synchronized void showNotify() {
        // Dropping key state on show and hide keeps keys held across a pause from carrying over.
        clearKeyState();
        midlet.startApp();
    }

    public final void hideNotify() {
        clearKeyState();
        midlet.pauseApp();
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        // The loop runs until gameThread is set to null. It sleeps and paints only while running
        // is false.
        while (gameThread != null) {
            if (running) {

            } else {
                if (active) {
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    // The sleep fills the rest of a 50 ms frame but is never shorter than 1 ms.
                    // Elapsed 30 gives 20, and elapsed 70 gives 1.
                    long frameTime = Math.max(1L, 50L - elapsed);
                    try {
                        Thread.sleep(frameTime);
                    } catch (Exception ex) {
                    }
                }
                // Render the frame.
                this.repaint(); 
                this.serviceRepaints(); 

                // Pause when nothing was painted for 3 seconds.
                if (canScroll) {
                    long idleTime = System.currentTimeMillis() - idleTicks;
                    if (idleTime > 3000L && !running) {
                        this.hideNotify();
                    }
                }
            }
        }

        midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        // When no paint has happened for more than 3 s, the app is resumed the next time paint
        // runs.
        if (canScroll && System.currentTimeMillis() - idleTicks > 3000L && running) {
            showNotify();
        }

        idleTicks = System.currentTimeMillis();

        if (running) {
        } else {

            long currentTimeMillis = System.currentTimeMillis();
            frameDelta = (int) (currentTimeMillis - lastFrameTime);
            // The deltas go into a ring of 10. Slots not yet filled count as 0, so the first frame
            // with a 50 ms delta averages to 5.
            frameTimes[frameTimeIndex++] = frameDelta;

            int averageFrameTime = 0;
            for (int i = 0; i < frameTimes.length; i++) {
                averageFrameTime += frameTimes[i];
            }
            averageFrameTime /= frameTimes.length;

            if (frameTimeIndex >= frameTimes.length) {
                frameTimeIndex = 0; // Reset index
            }

            frameDelta = averageFrameTime;
            int maxDelta = 200;
            if (frameDelta < maxDelta) { // Use the averaged frameDelta and new maxDelta
                lastFrameTime = currentTimeMillis;
            } else {
                // If the frame delta is too large, cap it and adjust lastFrameTime
                // to prevent a huge jump in game logic on the next frame.
                frameDelta = maxDelta;
                // Advancing by only 200 ms keeps later deltas large, so the logic catches up 200
                // ms at a time instead of in one jump.
                lastFrameTime += maxDelta; 
            }
            // Keys pressed since the last frame are latched once per frame, so input read during
            // this frame stays stable.
            currentKeys = pendingKeys;
            heldKeys = keyState;
            pendingKeys = 0;
            combo = 0;

            // Advance each key sequence; any other key starts it over.
            for (int i = 0; i < 15; i++) {
                if (animSequences[i] != null) {
                    // Each sequence entry is a key bit number, so an entry of 3 tests key mask 1
                    // << 3 = 8.
                    if (isKeyDown(1 << animSequences[i][animIndex[i]])) {
                        animIndex[i]++;
                        if (animIndex[i] >= animSequences[i].length) {
                            // Finishing a sequence flips its trigger and restarts it. Most
                            // handlers below clear their trigger again, but trigger 1 stays set.
                            animTriggers[i] = !animTriggers[i];
                            animIndex[i] = 0;
                        }
                    } else if (anyKeyDown()) {
                        animIndex[i] = 0;
                    }
                }
            }

            if (animTriggers[1]) {
                resetDelay();
                resetCursor();
                // Clearing gameThread ends the loop in run(), which then calls destroyApp(true).
                gameThread = null;
            }

            if (animTriggers[2]) {
                // The top bit of a state slot is a flag, so it is masked off before comparing the
                // state ID with 14.
                if ((rowSlots[currentIndex] & 0x7FFFFFFF) == 14) {
                    notifyAndFlush(true, 520);
                }
                animTriggers[2] = false;
            }

            if (animTriggers[4]) {
                if (hasSave) {
                    displayFlags |= 0x10;
                }
                animTriggers[4] = false;
            }

            if (animTriggers[6]) {
                for (int i = 2; i < pageCells.length / 3; i++) {
                    int justIndex;
                    short pc = pageCells[justIndex = i * 3];
                    // Only cells 4 to 68 change, and only when their low-byte bits 4 and 2 are
                    // both clear. 516 is 0x200 | 4.
                    if (i > 3 && i < 69 && (0xFF & pc & 4) != 4 && (0xFF & pc & 2) != 2) {
                        if ((0xF00 & pc) != 1024) {
                            pageCells[justIndex] = 516;
                        } else {
                            pageCells[justIndex] = (short) (4 | 0xF00 & pc);
                        }
                    }
                }
                animTriggers[6] = false;
                refreshRow(11);
                refreshRow(12);
            }

            if (animTriggers[7]) {
                for (int i = 2; i < pageCells.length / 3; i++) {
                    int x0 = 0;
                    int justIndex = i * 3;
                    // Only cell 70 (array index 210) satisfies this range.
                    if (i > 69 && i < 71) {
                        pageCells[justIndex] = 4;
                    }
                }
                animTriggers[7] = false;
                refreshRow(11);
                refreshRow(12);
            }

            if (animTriggers[8]) {
                for (int i = 0; i < pageCells.length / 3; i++) {
                    int cellScreen;
                    // The screen index is the high byte of the second short. An arithmetic shift
                    // makes any value from -256 to -1 give -1, which means no screen.
                    if ((cellScreen = pageCells[i * 3 + 1] >> 8) == -1) {
                    } else {
                        for (short g = 12; g < cellTable[cellScreen].length / 3; g = (short) (g + 1)) {
                            int justIndex = g * 3;
                            // The low byte of each entry from group 12 on is replaced with 1, and
                            // the high byte is kept.
                            cellTable[cellScreen][justIndex] &= ~0xFF;
                            cellTable[cellScreen][justIndex] |= 1;
                        }
                    }
                }
                animTriggers[8] = false;
                refreshRow(11);
                refreshRow(12);
            }

            if (animTriggers[9]) {
                checkConditions(pendingEvents, -1L, -1);
                animTriggers[9] = false;
            }
            if (animTriggers[13]) {
                recording = true;
                animTriggers[13] = false;
            }
            if (animTriggers[14]) {
                if (hasSave) {
                    mode = true;
                    setGridCell(0, 4, 4);
                    setGridCell(0, 3, 4);
                    buildPath(0, 2560, 0);
                }
                animTriggers[14] = false;
            }


            backBuffer2 = graphics;

            // Every frame the active state receives event 2 and then event 3.
            onEvent(currentIndex, 2);
            onEvent(currentIndex, 3);

            // Blinking recording indicator.
            if (recording) {
                long ts = lastFrameTime;
                // The indicator is on for the second half of every 2000 ms period, for example at
                // ts % 2000 = 1500.
                boolean blinkOn = ts % 2000L > 1000L;
                if (blinkOn) {
                    backBuffer2.setClip(0, 0, 176, 220);
                    backBuffer2.setColor(16711680);
                    backBuffer2.fillArc(86, 2, 3, 3, 0, 360);
                    // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE.
                    backBuffer2.drawString("Rec", 88, 8, 65);
                }
            }

            tickCount++;
            if (!hasSave && !hasOptions) {
                frameCounter2++;
            }
            return;
        }
    }

    private static void drawSprite(int id, int markerFrame) {
        // Each marker frame is a record of 8 shorts in levelMap[10], so frame 3 starts at 24.
        int dataOffset = markerFrame << 3;

        short level      = levelMap[10][dataOffset + 1];
        short spriteId   = levelMap[10][dataOffset + 3];
        short startFrame = levelMap[10][dataOffset + 4];
        short endFrame   = levelMap[10][dataOffset + 5];
        short loopFlag   = levelMap[10][dataOffset + 6];
        short spriteFlag = levelMap[10][dataOffset + 2];
        Sprite playerSprite        = findSprite(17, -1);

        drawActorSprite(playerSprite, level, spriteId, startFrame, endFrame, loopFlag, spriteFlag);
    }

 /*
  * Reads 2 bytes from buffer at offset as an unsigned 16-bit value.
  * Little Endian
  */
    private static int readUShort(byte[] buffer, int offset) {
        // The result is 0 to 65535. Bytes 0x02 0x01 give 258.
        return (((buffer[offset] & 0xFF) << 0)) |
               (((buffer[offset + 1] & 0xFF) << 8));
    }

 /*
  * Reads 4 bytes from buffer at offset, to make a signed int, 
  * and returns it as a Java signed int. 
  * Big Endian
  */
    private static int readIntBigEndian(byte[] buffer, int offset) {
        // Bytes 0x00 0x00 0x01 0x02 give 258. A first byte of 0x80 or above gives a negative int.
        return ((buffer[offset] & 0xFF) << 24) |
            ((buffer[offset + 1] & 0xFF) << 16) |
            ((buffer[offset + 2] & 0xFF) << 8) |
            (buffer[offset + 3] & 0xFF);
    }

 /*
  * Little Endian
  */
    private static int readIntLittleEndian(byte[] buffer, int offset) {
        return ((buffer[offset + 3] & 0xFF) << 24) |
            ((buffer[offset + 2] & 0xFF) << 16) |
            ((buffer[offset + 1] & 0xFF) << 8) |
            (buffer[offset] & 0xFF);
    }

 /*
  * Big Endian
  */
    private static int writeIntBigEndian(byte[] buffer, int offset, int value) {
        // The byte cast keeps only the low 8 bits, so >>> and >> write the same bytes here.
        buffer[offset]     = (byte)(value >>>      24);
        buffer[offset + 1] = (byte)(value >> 16);
        buffer[offset + 2] = (byte)(value >> 8);
        buffer[offset + 3] = (byte) value;

        return offset + 4;
    }

 /*
  * Returns the `offset` incremented by 4 (the size of the int), 
  * so the next write goes after it. Little Endian
  */
    private static int writeIntLittleEndian(byte[] buffer, int offset, int value) {
        // Writes the low byte first and returns offset + 4.
        buffer[offset]     = (byte) value;
        buffer[offset + 1] = (byte)(value >> 8);
        buffer[offset + 2] = (byte)(value >> 16);
        buffer[offset + 3] = (byte)(value >>> 24);

        return offset + 4;
    }

    /**
     * Only the low 16 bits of value are stored. Returns offset + 2.
     */
    private static int writeUShortLittleEndian(byte[] buffer, int offset, int value) {
        buffer[offset]     = (byte) value;
        buffer[offset + 1] = (byte)(value >> 8);

        return offset + 2;
    }

    private static short[] readShortArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            // The stream gives a record count, and the array holds count * length shorts. If the
            // stream ends early, the rest stay 0.
            short[] data = new short[size * length];
            for (int i = 0; i < data.length; i++) {
                try {
                    data[i] = stream.readShort();
                } catch (Exception e) {
                    break;
                }
            }

            return data;
        } catch (Exception e) {
            // Returns null when the count cannot be read or is negative.
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            // The element count comes from the stream alone. A truncated stream leaves the
            // remaining ints as 0.
            int[] data = new int[size];
            for (int i = 0; i < data.length; i++) {
                try {
                    data[i] = stream.readInt();
                } catch (Exception e) {
                    break;
                }
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readByteArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                data[i] = stream.readByte();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void pushState(int state) {
        int cur = currentIndex;
        // The top bit (0x80000000) of a slot marks a state that still owes event 4. It is cleared
        // and event 4 fires before the new state is pushed over it.
        if (cur >= 0 && (rowSlots[cur] & 0x80000000) != 0) {
            rowSlots[currentIndex] &= 0x7FFFFFFF;
            onEvent(currentIndex, 4);
        }
        // At most 15 states can be pushed, because recordOffsets[currentIndex + 1] has to stay
        // below its length of 16.
        rowSlots[++currentIndex] = state;
        recordOffsets[currentIndex + 1] = bufferIndex2;

        cur = currentIndex;
        onEvent(cur, 0);
    }

    private static void popState() {
        // The top-bit flag is settled the same way as in pushState before the state gets event 1
        // and is removed. Call this only while currentIndex >= 0.
        if ((rowSlots[currentIndex] & 0x80000000) != 0) {
            rowSlots[currentIndex] &= 0x7FFFFFFF;
            onEvent(currentIndex, 4);
        }

        onEvent(currentIndex, 1);

        // An emptied slot holds -1, and currentIndex drops back to -1 once the stack is empty.
        rowSlots[currentIndex--] = -1;
        bufferIndex2 = recordOffsets[currentIndex + 1];
    }

    private static void switchState(int state, boolean resetStack) {
        if (currentIndex >= 0) {
            popState();
        }
        // With resetStack, every state under the old top also gets its exit events before the new
        // state becomes the only entry.
        if (resetStack) {
            while (currentIndex >= 0) {
                popState();
            }
        }

        pushState(state);
    }

}
