import javax.microedition.midlet.MIDlet;

/**
 * The main game canvas: rendering, menus, text screens and most of the game logic.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

    // The MIDlet instance, used for application property queries.
    public static GloftSPKS midlet;

    private static int frameCounter2 = 0;
    private static int frameDelta = 0;  // milliseconds since last frame
    static int scriptIndex;
    private static int[] scriptOffsets;
    private static byte[] commandBuffer;
    private static int commandPos;
    private static byte[][][] spriteData;
    private static Sprite[] fonts = new Sprite[2];
    private static javax.microedition.lcdui.Graphics g;
    private static byte[] nameBuffer;
    private static short[] pendingIds;
    private static short[] pendingArgs;
    private static short[] lookupTable;
    private static int eventBase;
    private static int sceneState;
    private static int sceneTimer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLayer;
    private static int cursorX;
    private static int cursorY;
    public static int gameMode;
    private static int savedSelection;
    private static boolean exitRequested;
    public static int[] frameRect;
    private static Sprite[] uiSprites;
    private static short[] progressFlags;
    private static short[][] scriptTables;
    private static byte selectedTable;
    private static byte cursorIndex;
    private static byte pageIndex;
    private static int scrollSpeed;
    private static int scrollPos;
    private static int scrollPosFixed;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollTime;
    private static int scrollApplied;
    private static String statusText;
    private static short[] attrTable;
    private static short[][] cellTable;
    private static short[][] pageTables;
    public static byte[] settings;
    private static long lastTickTime = 0L;
    private static byte[] itemStates = new byte[250];
    private static short[] itemValues = new short[250];
    public static short[] itemCounts = new short[250];
    private static int[][] rewardTable;
    public static Actor[] actors;
    private static Actor[] enemies;
    private static Actor[] projectiles;
    private static Actor[] effects;
    private static Sprite[] iconSprites;
    public static int[] keyStates = new int[3];
    public static int keyCode;
    private static boolean canSkip;
    private static int textCountA = 0;
    private static int textCountB = 0;
    private static int textCountC = 0;
    private static String[][] stringTable;
    private static int fontIndex;
    private static int originX;
    private static int originY;
    private static int canScrollH;
    private static int firstVisibleRow;
    private static int rowCount;
    private static int pendingSelection;
    private static int[] categoryFlags;
    private static int[] catIdsA;
    private static int[] catIdsB;
    private static int[] catIdsC;
    private static int activeAttrIndex;
    private static int[] categorySlots;
    private static int hitFlag;
    private static Sprite selectTag;
    private static boolean scrollUpPressed;
    private static boolean scrollDownPressed;
    private static boolean raisedMenu;
    private static short[] eventTemplates;
    private static short[] eventBuffer;
    private static int eventCount;
    private static short[][] cellData;
    private static int cellLimit;
    /**
     * Up to 16 postponed events, each holding id, arg, type and extra.
     */
    private static int[][] queuedEvents = new int[16][4];
    private static int queuedEventCount = 0;
    private static int cellAnchor;
    private static int cellCursor;
    private static short[][] menuLayouts;
    private static int[] backgroundIds;
    private static int[] menuStateFlags;
    private static int[] menuBits;
    private static short[][] menuItemTexts;
    private static int[] itemEnd;
    private static int[] selectedItem;
    private static int[] itemStart;
    private static int[] itemOffset;
    private static byte currentMenu;
    private static byte menuCursor;
    private static byte maxCursor;

    /**
     * Sorts attrTable triples 4 through 68 (offsets 12..204) into three lists. Each triple is
     * tested on its kind, which is column 32 of the cell row named by the high byte of its second
     * short, and on attrTable[i]. The lists are kind 21 with 4 or 8, kinds 22-24 with 4 or 8, and
     * kinds 22-24 with 32. They hold attrTable offsets, not triple numbers.
     */
    private static void classifyItems() {
        final int start = 4 * 3;
        final int end = (4 + 64) * 3;
        categorySlots = new int[14];
        textCountA = 0;
        textCountB = 0;
        textCountC = 0;
        for (int i = start; i <= end; i += 3) {
            int j = cellTable[attrTable[i + 1] >> 8][32];
            int k = attrTable[i];
            if ((j == 21) && ((k == 4) || (k == 8))) {
                textCountA++;
            } else if (((j == 22) || (j == 23) || (j == 24)) && ((k == 4) || (k == 8))) {
                textCountB++;
            } else if (((j == 22) || (j == 23) || (j == 24)) && (k == 32)) {
                textCountC++;
            }
        }
        // The first pass only counts, so each array is sized exactly. The second pass must test
        // the same conditions in the same order or it writes past the end.
        catIdsA = new int[textCountA];
        catIdsB = new int[textCountB];
        catIdsC = new int[textCountC];
        // The counters are reused as fill positions. After the second pass they again equal the
        // list lengths, which setCategoryState reads.
        textCountA = 0;
        textCountB = 0;
        textCountC = 0;
        for (int i = start; i <= end; i += 3) {
            int j = cellTable[attrTable[i + 1] >> 8][32];
            int k = attrTable[i];
            if ((j == 21) && ((k == 4) || (k == 8))) {
                catIdsA[(textCountA++)] = i;
            } else if (((j == 22) || (j == 23) || (j == 24)) && ((k == 4) || (k == 8))) {
                catIdsB[(textCountB++)] = i;
            } else if (((j == 22) || (j == 23) || (j == 24)) && (k == 32)) {
                catIdsC[(textCountC++)] = i;
            }
        }
    }

    /**
     * Breaks text block textKey into rows of words no wider than 146 px for drawTextList and the
     * hit tests, and resets scrolling to the top. The scratch arrays hold at most 60 rows and 60
     * words per row.
     */
    private static void layoutText(int textKey, int alignment, int y,
                                   int w, int visibleRows, int h) {
        String str = new String(getBlock(textKey));

        originX = 10;
        originY = y;
        canScrollH = 146;
        firstVisibleRow = 0;
        rowCount = visibleRows;
        fontIndex = 0;

        int row = 0;
        int col = 0;
        int index = 0;
        int rowWidth = 0;
        int lastIndex = 0;

        String[][] words = new String[60][];
        String[] rows = new String[60];


        // Each token ends at the nearer of the next space or newline. lastIndex -1 means the token
        // runs to the end of the text.
        do {
            int i = str.indexOf(' ', index);
            int j = str.indexOf('\n', index);
            if ((i == -1) && (j == -1)) {
                lastIndex = -1;
            } else if ((i < j) || (j == -1)) {
                lastIndex = i;
            } else if ((j < i) || (i == -1)) {
                lastIndex = j;
            }

            String token;
            if (lastIndex == -1) {
                token = str.substring(index, str.length());
            } else {
                token = str.substring(index, lastIndex);
            }
            byte[] data = token.getBytes();
            // A token's width includes one trailing space, matching the gap drawTextList leaves
            // between words.
            int w2 = fonts[0].getStringWidth(data, 0, data.length - 1) + fonts[0].getCharWidth(32);
            rowWidth += w2;
            // If the token does not fit, index stays put, so the same token starts the next row.
            if (rowWidth <= canScrollH) {
                if (!token.equals("")) {
                    rows[(col++)] = token;
                }
                if (lastIndex != -1) {
                    index = lastIndex + 1;
                } else {
                    index = str.length();
                }
            }
            // A row closes when it is full, when the token ended at a newline that comes before
            // the next space, or at the end of the text.
            if ((rowWidth > canScrollH) || (((j < i) && (j != -1)) || (lastIndex == -1))) {
                words[row] = new String[col];
                for (int k = 0; k < words[row].length; k++) {
                    words[row][k] = rows[k];
                }
                row++;
                col = 0;
                rowWidth = 0;
            }
        } while (index < str.length() - 1);

        stringTable = new String[row][];
        for (int k = 0; k < row; k++) {
            stringTable[k] = words[k];
        }
    }

    /**
     * Sets hitFlag to 1 if the touch point is over a word that one of the four ranges of the
     * active cell row marks. It walks the words with the same spacing as drawTextList, so hit
     * boxes match what is drawn.
     */
    private static void checkIfItemHit() {
        final int startX = originX;
        final int startY = originY;
        int tX = 0, tY = 0;
        int yOffset = fonts[fontIndex].getCharHeight(65) + 2;
        int space = fonts[fontIndex].getCharWidth(32);
        // 1-based word number counted over all rows, including rows scrolled out of view, so range
        // numbers do not depend on scrolling.
        int extraSymbols = 1;
        hitFlag = 0;
        for (int row = 0; row < stringTable.length; row++) {
            if ((row >= firstVisibleRow) && (row < firstVisibleRow + rowCount)) {
                for (int col = 0; col < stringTable[row].length; col++) {
                    byte[] data = stringTable[row][col].getBytes();
                    int itemWidth = fonts[fontIndex].getStringWidth(data, 0, data.length - 1);


                    if (inRect(startX + tX, startY + tY, itemWidth + 2, yOffset)) {
                        for (int j = 0; j < 4; j++) {
                            // Range j uses column (5+j)*3 as its start and (5+j)*3+1 as its end.
                            // An end of 0 makes it match the start number alone.
                            if ((extraSymbols == cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3])
                                    || ((cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3 + 1] != 0)
                                    && (extraSymbols >= cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3])
                                    && (extraSymbols <= cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3 + 1]))) {
                                hitFlag = 1;
                                break;
                            }
                        }
                        if (hitFlag == 1) {
                            break;
                        }
                    }
                    tX += itemWidth + space;
                    extraSymbols++;
                }
                if (hitFlag == 1) {
                    break;
                }
                tX = 0;
                tY += yOffset;
            } else {
                extraSymbols += stringTable[row].length;
            }
        }
    }

    /**
     * Same word walk as checkIfItemHit. The first matching word plays the click sound and returns,
     * so the scroll arrows are checked only when no word was touched.
     */
    private static void handleButtonTouch() {
        final int startX = originX;
        final int startY = originY;
        int tX = 0, tY = 0;
        int yOffset = fonts[fontIndex].getCharHeight(65) + 2;
        int space = fonts[fontIndex].getCharWidth(32);
        int extraSymbols = 1;
        for (int row = 0; row < stringTable.length; row++) {
            if ((row >= firstVisibleRow) && (row < firstVisibleRow + rowCount)) {
                for (int col = 0; col < stringTable[row].length; col++) {
                    byte[] byteText = stringTable[row][col].getBytes();
                    int wText = fonts[fontIndex].getStringWidth(byteText, 0, byteText.length - 1);


                    if (inRect(startX + tX, startY + tY, wText + 2, yOffset)) {
                        for (int j = 0; j < 4; j++) {
                            if ((extraSymbols == cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3])
                                    || ((cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3 + 1] != 0)
                                    && (extraSymbols >= cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3])
                                    && (extraSymbols <= cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3 + 1]))) {
                                Sound.playSound(72);
                                // Column (5+j)*3+2 holds the command, and columns (1+j)*3 to
                                // (1+j)*3+2 hold the button animation id, frame and part. A frame
                                // or part of -1 means no animation.
                                short command = cellTable[attrTable[activeAttrIndex + 1] >> 8][(5 + j) * 3 + 2];

                                short btnAnimId = cellTable[attrTable[activeAttrIndex + 1] >> 8][(1 + j) * 3];
                                short btnAnimFrame = cellTable[attrTable[activeAttrIndex + 1] >> 8][(1 + j) * 3 + 1];
                                short btnAnimPart = cellTable[attrTable[activeAttrIndex + 1] >> 8][(1 + j) * 3 + 2];

                                // The command goes to pendingSelection, and column j+1 of the cell
                                // row is set to 2, only when skipping is off, the animation id is
                                // 1 and a command exists. Otherwise only the animation runs.
                                if ((canSkip) || (btnAnimId != 1) || (command == -1)) {

                                    if ((btnAnimFrame != -1) && (btnAnimPart != -1)) {
                                        emitEvent(btnAnimFrame, btnAnimPart, 131, -1, false);
                                    }

                                } else {

                                    if ((btnAnimFrame != -1) && (btnAnimPart != -1)) {
                                        emitEvent(btnAnimFrame, btnAnimPart, 131, -1, false);
                                    }

                                    pendingSelection = command;

                                    setCellValue(attrTable[activeAttrIndex + 1] >> 8, j + 1, 2);
                                }
                                return;
                            }
                        }
                    }
                    tX += wText + space;
                    extraSymbols++;
                }

                tX = 0;
                tY += yOffset;
            } else {
                extraSymbols += stringTable[row].length;
            }
        }

        // Arrows exist only when there are more rows than fit. The bottom arrow is tested at
        // originY + tY, the height of the visible rows, which is where drawTextList draws frame
        // 12. firstVisibleRow stays within 0..rows-rowCount.
        if (stringTable.length > rowCount) {
            if (inRect(originX + canScrollH, originY, 11, 8)) {
                scrollUpPressed = true;
                if (firstVisibleRow > 0) {
                    firstVisibleRow--;
                }
            } else if (inRect(originX + canScrollH, originY + tY, 11, 8)) {
                scrollDownPressed = true;
                if ((stringTable.length > rowCount) && (firstVisibleRow < stringTable.length - rowCount)) {
                    firstVisibleRow++;
                }
            }
        }
    }

    private static void drawTextList(javax.microedition.lcdui.Graphics g) {
        int x2, y2;
        {
            g.setClip(0, 0, 176, 220);
            x2 = originX;
            y2 = originY;
        }
        int x = 0, y = 0;
        int space = fonts[fontIndex].getCharWidth(32);
        int h = 2 + fonts[fontIndex].getCharHeight(65);

        // Spacing must match the hit tests: words are one space width apart and lines are font
        // height plus 2 apart.
        for (int row = firstVisibleRow; row < firstVisibleRow + rowCount && row < stringTable.length; row++) {
            for (int col = 0; col < stringTable[row].length; col++) {
                fonts[fontIndex].setPalette(0);
                byte[] data = stringTable[row][col].getBytes();
                fonts[fontIndex].drawString(g, data, x2 + x, y2 + y, 20);
                x += fonts[fontIndex].getStringWidth(data, 0, data.length - 1) + space;
            }
            x = 0;
            y += h;
        }
        if (stringTable.length > rowCount) {
            {
                selectTag.paintFrame(g, 10, originX + canScrollH, originY, 0);
                selectTag.paintFrame(g, 12, originX + canScrollH, originY + y, 0);
            }
        }
    }

    /**
     * Shows list 0, 1 or 2 built by classifyItems: categoryFlags[0] gets bit 1, 2 or 4, and
     * rowCount gets that list's length. Any other category leaves every flag and rowCount at 0.
     */
    private static void setCategoryState(int category) {
        firstVisibleRow = 0;

        rowCount = 0;
        categoryFlags = new int[4];
        for (int i = 0; i < categoryFlags.length; i++) {
            categoryFlags[i] = 0;
        }
        if (category == 0) {
            categoryFlags[0] = 1;
            rowCount += textCountA;
        } else if (category == 1) {
            categoryFlags[0] = 2;
            rowCount += textCountB;
        } else if (category == 2) {
            categoryFlags[0] = 4;
            rowCount += textCountC;
        }
    }

    private static void creditsScreen(int background, int action) {
        // Action 0 sets up, 1 tears down, 2 updates once per frame and 3 draws.
        if (action == 2) {
            if (exitRequested) {
                processExitRequest();
            }
            if (!isKeyPressed(65536) && !consumeKey(5)) {
                if (isKeyHeld(1028)) {
                    // Held keys change the speed by 3328 per second (13 px/s per second) within
                    // ±8448 (33 px/s). Example: a 50 ms frame changes it by 166.
                    scrollSpeed = clamp(scrollSpeed - (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    scrollSpeed = clamp(scrollSpeed + (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (scrollSpeed < 5120) {
                    scrollSpeed = clamp(scrollSpeed + (int) (3840L * frameDelta / 1000L), -8448, 5120);
                } else if (scrollSpeed > 5120) {
                    scrollSpeed = clamp(scrollSpeed - (int) (3840L * frameDelta / 1000L), 5120, 8448);
                }
            } else if (!exitRequested) {
                triggerEvent(45, 1);
            }
            // fixed-point factor (0..256) growing with the elapsed scroll time
            int factor = (int) (((long) (scrollTime << 8) << 16) / 256000L >> 8);
            if (factor > 256) {
                factor = 256;
            }
            // scrollSpeed is in 1/256 pixels per second, and factor is how much of the current
            // one-second window has passed. scrollApplied holds what this window has already
            // moved, so only the difference is added. Example: speed 5120 (20 px/s) at 500 ms
            // gives factor 128 and a total of 2560, i.e. 10 px so far.
            scrollPosFixed += (int) ((long) scrollSpeed * factor >> 8) - scrollApplied;
            scrollApplied = (int) ((long) scrollSpeed * factor >> 8);
            // Past 1000 ms the window restarts from zero. scrollApplied must reset with
            // scrollTime, or the next frame would subtract a stale total.
            if (scrollTime << 8 > 256000) {
                scrollTime = 0;
                scrollApplied = 0;
            }
            // wrap around when the text scrolls past either end
            if ((scrollPos = scrollPosFixed >> 8) < scrollMin) {
                scrollPosFixed = (scrollPos = scrollMax) << 8;
            } else if (scrollPos > scrollMax) {
                scrollPosFixed = (scrollPos = scrollMin) << 8;
            }
            updateScene(background);
            scrollTime += frameDelta;
            return;
        }
        if (action == 3) {
            byte[] text = getBlock(9472);
            int lineHeight = 7 + fonts[0].getLineSpacing();
            // While scrollPos is negative, the text has not reached the top and starts lower in
            // the 160 px window. After that, only the remainder within one line offsets it, and
            // firstLine skips whole lines.
            int startY = scrollPos < 0 ? -scrollPos + 24 : 24 - scrollPos % lineHeight;
            int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
            // One extra line is drawn so a line partly visible at the bottom still shows. Example:
            // line height 9 gives 18 lines.
            int lineCount = 160 / lineHeight + 1;
            g.setColor(0);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawBackgroundImage(backgroundIds[background], 0, 0);
            // Text is clipped to the band from y 24 to 184. The 20 px fades at each edge are drawn
            // over it.
            g.setClip(0, 24, 176, 160);
            setTextRange(0, text.length);
            drawTextBlock(fonts[0], g, text, 88, startY, 17, firstLine, lineCount, lineCount);
            drawFade(0, 24, 176, 20, 0, 255, 0);
            drawFade(0, 164, 176, 20, 0, 0, 255);
            return;
        }
        if (action == 0) {
            prepareScene(9);
            playTrack(5, -1);
            byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getBlock(9472);
            // put the application version in place of the first "X." in the text
            int pos = 0;
            while (pos < text.length) {
                // 88 and 46 are ASCII 'X' and '.'. The version bytes overwrite from there, and a
                // carriage return (13) right after them ends that line.
                if (text[pos] != 88 || text[pos + 1] != 46) {
                    pos++;
                    continue;
                }
                text[pos + version.length] = 13;
                for (int i = 0; i < version.length; i++) {
                    text[pos++] = version[i];
                }
                break;
            }
            int lineHeight = 7 + fonts[0].getLineSpacing();
            int lines = 0;
            for (int i = 0; i < text.length; i++) {
                byte b = text[i];
                // Both LF and CR count as line breaks.
                if (b == 10 || b == 13) {
                    lines++;
                }
            }
            // Starting one window height (160) below makes the text rise in from the bottom.
            // scrollMax lies one line past the last, so all the text leaves before wrapping to
            // scrollMin.
            scrollPos = -160;
            scrollPosFixed = -160 << 8;
            scrollSpeed = 5120;
            scrollMin = -160;
            scrollMax = (lines + 1) * lineHeight;
            scrollTime = 0;
            // Drops a pending press of key 5, which the update step would otherwise take as the
            // exit request on its first frame.
            consumeKey(5);
            return;
        }
        if (action == 1) {
            spriteData[37] = null;
            exitRequested = false;
        }
    }

    private static void copyEventTemplate(int template) {
        // Each event takes 14 shorts. This fills slot eventCount from template number template.
        System.arraycopy(eventTemplates, template * 14, eventBuffer, eventCount * 14, 14);
    }

    private static void setEventField(int field, int value) {
        // -1 keeps the template's value.
        if (value != -1) {
            eventBuffer[eventCount * 14 + field] = (short) value;
        }
    }

    private static int getLastEventField(int field) {
        // Needs eventCount > 0. Reads the slot just before eventCount.
        return eventBuffer[(eventCount - 1) * 14 + field];
    }

    private static boolean hasPendingCells() {
        if (cellCursor < cellLimit) {
            return true;
        }
        return false;
    }

    private static void resetCellCursor() {
        cellCursor = -1;
        cellAnchor = -1;
    }

    private static void queueEvent(int id, int arg, int type, int extra) {
        emitEvent(id, arg, 131, extra, true);
    }

    private static void emitEvent(int id, int arg, int type, int extra, boolean queue) {
        // While busy, calls with queue set are stored in queuedEvents instead of building an
        // event. Calls without it always build one.
        if (isBusy() && queue) {
            queuedEvents[queuedEventCount][0] = id;
            queuedEvents[queuedEventCount][1] = arg;
            queuedEvents[queuedEventCount][2] = type;
            queuedEvents[queuedEventCount++][3] = extra;
            return;
        }
        copyEventTemplate(0);
        setEventField(0, id);
        setEventField(1, arg);
        setEventField(2, type);
        setEventField(3, extra);
        setEventField(8, eventBase + 26);
        changeState(11);
    }

    /**
     * Returns the height in px of a dialog of the given width. Text width loses 1 px on each side,
     * and with an icon also the icon width plus 2. Height is the taller of the icon and title plus
     * body, then listed menu items, then 12 px.
     */
    private static int measureDialogHeight(int width, int titleText, int bodyText, int spriteIndex, int frame, int listFlag) {
        int iconHeight = 0;
        int titleHeight = 0;
        int bodyHeight = 0;
        int textWidth = width - 1 - 1;
        if (frame >= 0) {
            measureFrame(uiSprites[spriteIndex & 0x7f], frame, 0);
            textWidth -= frameRect[2] + 2;
            measureFrame(uiSprites[3], 16, 0);
            measureFrame(uiSprites[spriteIndex & 0x7f], frame, 0);
            iconHeight = frameRect[3];
        }
        if (titleText >= 0) {
            applyFontPalette(fonts[0], 20);
            int lines = fonts[0].countLines(getBlock((short) titleText), textWidth);
            // Lines of text plus 4 px padding plus spacing between lines. Example: 3 lines, 10 px
            // chars, 2 px spacing gives 30 + 4 + 4 = 38.
            titleHeight = ((lines * fonts[0].charSizes[0] & 0xff) + 4)
                    + (lines - 1) * fonts[0].getLineSpacing();
        }
        if (bodyText >= 0) {
            applyFontPalette(fonts[0], 0);
            int lines = fonts[0].countLines(getBlock((short) bodyText), textWidth);
            bodyHeight = ((lines * fonts[0].charSizes[0] & 0xff) + 4)
                    + (lines - 1) * fonts[0].getLineSpacing();
        }
        int height;
        if (iconHeight > titleHeight + bodyHeight) {
            height = iconHeight;
        } else {
            height = titleHeight + bodyHeight;
        }
        // Items are added only while the total stays within field 10 of the last event, and the
        // first one that does not fit ends the loop. Items are 5 px apart, with no gap after the
        // last.
        if (listFlag > -1) {
            height += 8;
            int font = getLastEventField(6) & 3;
            for (int i = itemStart[currentMenu]; i < itemEnd[currentMenu]; i++) {
                int lines = fonts[font].countLines(getBlock(menuItemTexts[currentMenu][i]), width);
                int itemHeight = (lines * fonts[font].charSizes[0] & 0xff)
                        + (lines - 1) * fonts[font].getLineSpacing();
                if (i < itemEnd[currentMenu] - 1) {
                    itemHeight += 5;
                }
                if (height + itemHeight > getLastEventField(10)) {
                    break;
                }
                height += itemHeight;
            }
        }
        height += 12;
        // Negative totals become 0.
        return clamp(height, 0, height);
    }

    private static boolean hasMenuFlags(int menu, int flags) {
        // True only when every bit of flags is set, so flags 0 always gives true.
        if ((menuStateFlags[menu] & flags) == flags) {
            return true;
        }
        return false;
    }

    private static boolean hasMenuBit(int menu, int bit) {
        if ((menuBits[menu] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }

    private static void setMenuFlags(int menu, int flags) {
        menuStateFlags[menu] |= flags;
    }

    private static void setMenuBit(int menu, int bit) {
        menuBits[menu] |= 1 << bit;
    }

    private static void clearMenuBit(int menu, int bit) {
        menuBits[menu] &= ~(1 << bit);
    }

    private static void flushPending() {
        // 25 slots. A slot is pending only when both id and arg differ from -1, and it is cleared
        // once applied.
        for (int i = 0; i < 25; i++) {
            if (pendingIds[i] != -1 && pendingArgs[i] != -1) {
                applyPending(pendingIds[i], pendingArgs[i], 16384);
                pendingIds[i] = -1;
                pendingArgs[i] = -1;
            }
        }
    }

    private static boolean selectPrevItem(int menu) {
        return selectItem(selectedItem[currentMenu] - 1, true);
    }

    private static boolean selectNextItem(int menu) {
        return selectItem(selectedItem[currentMenu] + 1, true);
    }

    private static void resetMenuSelection(int menu) {
        selectedItem[menu] = 0;
        itemStart[menu] = 0;
        itemOffset[menu] = 0;
    }

    private static void setCellData(int row, int col, int value) {
        // Row goes in the high 16 bits and col*4 in the low 16, so the element is
        // cellData[row][col*4]. Example: row 2, col 3 writes cellData[2][12]. Row must stay below
        // 32768 and col*4 below 65536.
        cellData[(row << 16 | col << 2 & 0xffff) >> 16][(row << 16 | col << 2 & 0xffff) & 0xffff] = (short) value;
    }

    private static int getCellData(int row, int col) {
        return cellData[(16 << 16 | col << 2 & 0xffff) >> 16][(16 << 16 | col << 2 & 0xffff) & 0xffff];
    }

    private static void openPageMenu(int title, int table) {
        setMenuValue(1, 21, 3, title);
        selectedTable = (byte) table;
        menuCursor = 0;
        initMenu(21, 0, 0);
        startScript(21, 0, false);
    }

    private static void startScript(int id, int arg, boolean flag) {
        cursorIndex = 0;
        pageIndex = 0;
        if (id == 22) {
            // Menu 22 preselects entry 1 or 2 depending on whether progressFlags[1] is zero.
            cursorIndex = (byte) (progressFlags[1] == 0 ? 1 : 2);
        }
        // Writes id and 0 as two 4-byte ints at the start of the next script slot, then switches
        // to state 10.
        commandPos = scriptOffsets[scriptIndex + 1];
        putInt(commandBuffer, commandPos, id);
        commandPos += 4;
        putInt(commandBuffer, commandPos, 0);
        commandPos += 4;
        changeState(10);
    }

    private static boolean initMenu(int menu, int page, int value) {
        switch (menu) {
            case 3:
                if (page == 0) {
                    selectItem(value, true);
                    cursorIndex = (byte) selectedItem[currentMenu];
                    setMenuFlags(3, 1);
                }
                break;
            case 4:
                if (page == 0) {
                    selectItem(value, true);
                    cursorIndex = (byte) selectedItem[currentMenu];
                    setMenuFlags(4, 1);
                }
                break;
            case 20:
                {
                    if (page != 0) {
                        triggerEvent(39, 0);
                    } else {
                        cursorIndex = (byte) boundIndex(boundIndex(value, 0, 1), 0, 1);
                    }
                    if (raisedMenu) {
                        setMenuState(20, 1, 1, -1);
                    } else {
                        setMenuState(20, 1, 129, -1);
                    }
                    // Two entries 23 px apart, the first at y 142. The raised variant uses state 1
                    // instead of 129 and moves the cursor range 42 px up.
                    int y = 144 + cursorIndex * 23 - 2;
                    setMenuRect(20, 4, 2, y, 172, 10);
                    for (int i = 0; i < 2; i++) {
                        // Each entry uses blocks of 8 shorts in the layout. Example: entry 0 uses
                        // indexes 58 and 42, entry 1 uses 66 and 50.
                        int selectedSlot = ((i + 7) << 3) + 2;
                        int normalSlot = ((i + 5) << 3) + 2;
                        if (cursorIndex == i) {
                            menuLayouts[20][selectedSlot] = 533;
                        } else {
                            menuLayouts[20][selectedSlot] = 512;
                            menuLayouts[20][normalSlot] = 517;
                        }
                    }
                    if (raisedMenu) {
                        setCursorRange(63, y + 1 - 42, 110, y + 1 - 42, 1);
                    } else {
                        setCursorRange(63, y + 1, 110, y + 1, 1);
                    }
                    setMenuFlags(20, 1);
                    break;
                }
            case 21:
                // Each page is 4 shorts in pageTables[selectedTable], and shorts 2 and 3 become
                // menu values 5 and 6. That setup happens only when value is 0.
                pageIndex = (byte) boundIndex(page, 0, pageTables[selectedTable].length / 4 - 1);
                menuCursor = cursorIndex = (byte) clamp(value, 0, maxCursor);
                if (value == 0) {
                    if (raisedMenu) {
                        setMenuState(21, 1, 1, -1);
                    } else {
                        setMenuState(21, 1, 129, -1);
                    }
                    int offset = pageIndex << 2;
                    setMenuValue(1, 21, 5, pageTables[selectedTable][offset + 2]);
                    setMenuValue(1, 21, 6, pageTables[selectedTable][offset + 3]);
                    setCursorRange(5, 111, 166, 111, 2);
                    setMenuFlags(21, 1);
                    break;
                }
                setMenuFlags(21, 1);
                break;
            case 22:
                if (page == 0) {
                    selectItem(value, true);
                    cursorIndex = (byte) selectedItem[currentMenu];
                    // Value 7 follows the cursor as 4620 plus the selected index.
                    setMenuValue(1, 22, 7, 4620 + cursorIndex);
                    setMenuFlags(22, 1);
                }
                break;
            default:
                break;
        }
        // Always returns false.
        return false;
    }
}
