import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Image bgImage;
    public static Graphics backGraphics;
    public static int[] pixelBuffer;
    private static int frameCounter2 = 0;
    static int currentIndex;
    private static int[] slotFlags;
    private static int bufferIndex2;
    private static Sprite[] fonts = new Sprite[2];
    private static Graphics screenGraphics;
    private static short[] tileIds;
    private static short[] cellState;
    private static int clipH;
    private static int scrollX2;
    private static int clipY;
    private static int countdown;
    public static int[] bounds;
    private static int dirtyFlags;
    private static Sprite[] fontSprites;

    private static short[] actorX;
    private static byte anchorX2;
    private static short[][] cellTable;
    private static short[] levelTable;
    private static short[] keyMap;
    public static byte[] dataBuffer;
    private static Sprite[] activeSlots = new Sprite[250];
    private static int[][] blockTable;

    public static Actor[] actors;
    private static boolean inMenu;
    private static int actionFlags;
    private static int rowHeight;
    private static short[][] gridCells;
    private static int[] chainIds;
    private static short chainDepth;
    private static short[][] itemIds;
    private static short[][] pathParams;
    private static short[][] flagTable;
    private static int[] maxIndices;
    private static int[] currentIndices;
    private static int[] optionStart;
    private static int[] pathEnd;
    private static byte menuIndex;
    /**
     * Only values of i5 below 255 take the blended path: the panel is drawn off-screen, keyed and
     * copied with alpha i5. Otherwise it is drawn straight to the screen with no translucency.
     */
    private static void drawPanel(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10) {
        if (i5 < 255) {
            int i11 = 0;
            int i12 = i - i10;
            int i13 = i2 - i10;
            int i14 = i3 + (i10 << 1);
            int i15 = i4 + (i10 << 1);
            int i16 = 0;
            // A tab (i6 != -1) adds 6 pixels of height. Tabs 0 and 1 sit on top, so the box is
            // pushed down 5 pixels (i16).
            if (i6 != -1) {
                i15 += 6;
                if (i6 / 2 == 0) {
                    i16 = 5;
                }
            }
            // Height is made even so it splits into two equal halves for the stretched copy below.
            if (i15 % 2 == 1) {
                i15++;
            }
            int i17 = i15;
            // The off-screen copy is at most 40 rows. i17 keeps the full height, and the missing
            // middle is filled in later by repeating one row.
            if (i15 > 40) {
                i4 -= i15 - 40;
                i15 = 40;
            }
            backGraphics.setClip(0, 0, i14, i15);
            // 0xFF00FF fills the area outside the shape and becomes fully transparent when alpha
            // is applied below.
            backGraphics.setColor(16711935);
            backGraphics.fillRect(0, 0, i14, i15);
            int i19;
            if (i7 == 0) {
                backGraphics.setColor(0);
                backGraphics.fillRoundRect(i10, i10 + i16, i3, i4, 10, 10);
                backGraphics.setColor(i9);
                for (i19 = 0; i19 < i10; i19++) {
                    backGraphics.drawRoundRect(i10 - i19, (i10 + i16) - i19, i3 + (i19 * 2), i4 + (i19 * 2), 10 + (i19 * 2), 10 + (i19 * 2));
                }
            } else {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, i16, i14, i15);
                backGraphics.setColor(i9);
                if (i7 == 1) {
                    for (i19 = 0; i19 < i10; i19++) {
                        backGraphics.drawLine(i19, i16 + i19, i14 - (i19 * 2), i16 + i19);
                    }
                } else {
                    for (i19 = 0; i19 < i10; i19++) {
                        backGraphics.drawRect(i19, i16 + i19, (i14 - (i19 * 2)) - 1, (i15 - (i19 * 2)) - 1);
                    }
                }
            }
            if (i6 != -1) {
                // Even tab numbers sit 80 pixels from the left edge and odd ones 80 pixels from
                // the right.
                fontSprites[3].draw(backGraphics, i6 + 5, i + (i6 % 2 == 0 ? 80 : i3 - 80), i10 + (i6 / 2 == 0 ? i16 + 1 : rowHeight), 0);
            }
            if (i14 > 176) {
                i14 = 176;
            }
            bgImage.getRGB(pixelBuffer, 0, i14, 0, 0, i14, i15);
            i19 = i14 * i15;
            // Each pixel gets alpha i5 unless it is the key colour, which gets alpha 0.
            while (i19 >= 0) {
                int i20 = pixelBuffer[i19] & 16777215;
                pixelBuffer[i19] = (i20 == 16711935 ? 0 : i5 << 24) | i20;
                i19--;
            }
            screenGraphics.setClip(i12 - 1, (i13 - i16) - 1, i14 + 2, i17 + 2);
            // The top half and bottom half are copied to their final places. The loop below
            // repeats the middle row i17 - i15 times. For example, i17 = 60 with i15 = 40 repeats
            // row 20 twenty times.
            screenGraphics.drawRGB(pixelBuffer, 0, i14, i12, i13 - i16, i14, i15 / 2, true);
            screenGraphics.drawRGB(pixelBuffer, (i15 / 2) * i14, i14, i12, (i13 - i16) + (i17 - (i15 / 2)), i14, i15 / 2, true);
            for (i19 = 0; i19 < i17 - i15; i19++) {
                screenGraphics.drawRGB(pixelBuffer, (i15 / 2) * i14, i14, i12, ((i13 - i16) + (i15 / 2)) + i19, i14, 1, true);
            }
        } else {
            screenGraphics.setClip(i - i10, i2 - i10, i3 + (i10 << 1), i4 + (i10 << 1));
            screenGraphics.setColor(i9);
            screenGraphics.fillRoundRect(i - i10, i2 - i10, i3 + (i10 << 1), i4 + (i10 << 1), 10, 10);
            screenGraphics.setClip(i, i2, i3, i4);
            screenGraphics.setColor(0);
            screenGraphics.fillRoundRect(i, i2, i3, i4, 10, 10);
            if (i6 != -1) {
                fontSprites[3].draw(screenGraphics, i6 + 5, i + (i6 % 2 == 0 ? 80 : i3 - 80), i2 + (i6 / 2 == 0 ? 0 : rowHeight), 0);
            }
        }
    }

    private static void drawItemList(int i, int i2, int i3, int i4, int i5) {
        int i7 = maxIndices[menuIndex];
        int i8 = optionStart[menuIndex];
        Sprite sprite = fonts[pathParams[menuIndex][0] & 3];
        int i12 = i2;
        int i6 = 0;
        if (i7 <= 0) {
            return;
        }
        int i9;
        // For modes 16 and 128, the list is centred vertically when the area is taller than (n+1)
        // glyph heights plus 5-pixel gaps.
        if ((i5 == 16 || i5 == 128) && i4 > (sprite.widths[0] & 0xff) * (i7 + 1) + (i7 * 5)) {
            i12 = i2 + (i4 - (sprite.widths[0] & 0xff) * (i7 + 1) - i7 * 5) / 2;
        }
        for (i9 = i8; i9 < i7; i9++) {
            int i10 = i;
            int i11 = i3;
            int i13 = i4 - (i12 - i2);
            int i14 = pathParams[menuIndex][i9];
            // Items flagged 2048 are limited to 9 pixels of height. The check is repeated after
            // drawWidget because that call may return new flags.
            if ((i14 & 2048) == 2048 && 9 < i13) {
                i13 = 9;
            }
            bounds[0] = i10;
            bounds[1] = i12;
            bounds[2] = i11;
            bounds[3] = i13;
            if (chainDepth == 0) {
                i14 = drawWidget(i5, bounds, i14, i9);
            }
            i10 = bounds[0];
            i11 = bounds[2];
            if ((i14 & 2048) == 2048 && 9 < i13) {
                i13 = 9;
            }
            if (itemIds[menuIndex][i9] == -1) {
                return;
            }
            byte[] block = getBlock(itemIds[menuIndex][i9]);
            // The first call only measures and the second draws. If nothing fits, or fewer rows
            // draw than were measured, pathEnd steps back so it names the last item that was fully
            // shown.
            int rows = drawText(block, i10, i12, i11, i13, i14, 0, false);
            pathEnd[menuIndex] = i9;
            i6 = drawText(block, i10, i12, i11, i13, i14, 0, true);
            if (rows == 0 || i6 != rows) {
                pathEnd[menuIndex] = pathEnd[menuIndex] - 1;
                return;
            }
            // The next row starts after rows × glyph height plus 5 pixels between rows, then an
            // 11-pixel gap in mode 32 or 5 pixels otherwise.
            i12 = ((i12 + ((fonts[pathParams[menuIndex][0] & 3].widths[0] & 0xff) * rows)) + (5 * (rows - 1))) + (i5 == 32 ? 11 : 5);
        }
    }

    private static void drawBarItems(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Items are laid out from last to first, moving left by 2 × (i6/3) each time.
        for (int i12 = i7 - 1; i12 >= i8; i12--) {
            int i13 = i4;
            int i11 = i6;
            int i14 = i2 - (i5 - i);
            int i15 = pathParams[menuIndex][i12];
            bounds[0] = i13;
            bounds[1] = i5;
            bounds[2] = i11;
            bounds[3] = i14;
            if (chainDepth == 0) {
                i15 = drawWidget(i3, bounds, i15, i12);
            }
            // Text starts past a square 1.5 × the bar height wide. For example, height 10 gives an
            // offset of 15.
            i13 = bounds[0] + (bounds[3] + (bounds[3] >> 1));
            i11 = bounds[2] - (bounds[3] + (bounds[3] >> 1));
            byte[] block = getBlock(itemIds[menuIndex][i12]);
            int i10 = drawText(block, i13, i5 + 1, i11, i14, i15, 0, false);
            pathEnd[menuIndex] = i12;
            byte rows = (byte) fonts[i15 & 3].measureRow(block, i11);
            if (i10 == 0 || rows != i10) {
                pathEnd[menuIndex] = pathEnd[menuIndex] - 1;
                return;
            }
            i4 -= i6 / 3 << 1;
        }
    }

    private static void fillGradient(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        int i8;
        int i9 = i5 & 16777215;
        int i10 = i3 * i4;
        for (i8 = i4 - 1; i8 >= 0; i8--) {
            // Alpha for row y runs linearly from i6 to i7: i6 + (i7 - i6)(y + 1)/i4. The colour
            // stays the same.
            int i11 = (((((i7 - i6) * (i8 + 1)) / i4) + i6) << 24) | i9;
            for (int i12 = i3 - 1; i12 >= 0; i12--) {
                int[] iArr = pixelBuffer;
                i5 = i10 - 1;
                iArr[i10] = i11;
                i10 = i5;
            }
        }
        screenGraphics.drawRGB(pixelBuffer, 0, i3, i, i2, i3, i4, true);
    }

    // Draws a colour gradient between two 12-bit colours; when mirrored, the colour runs back after the midpoint.
    private static void fillBlendRect(int i, int i2, int i3, int i4, int i5, int i6, boolean z, boolean z2) {
        int i7;
        int i8;
        int i9;
        int i10;
        int i11;
        if (z2) {
            i7 = i;
            i8 = i + i3;
            i9 = z ? i7 + (i3 >> 1) : i8;
            i10 = i3;
        } else {
            i7 = i2;
            i8 = i2 + i4;
            i9 = z ? i7 + (i4 >> 1) : i8;
            i10 = i4;
        }
        int expandColor = expandColor(i5);
        int expandColor2 = expandColor(i6);
        // Equal colours get a single fill. This also skips the per-step division below.
        if (expandColor == expandColor2) {
            screenGraphics.setClip(i, i2, i3, i4);
            screenGraphics.setColor(expandColor);
            screenGraphics.fillRect(i, i2, i3, i4);
            return;
        }
        int i12 = (expandColor >> 16) & 255;
        int i13 = (expandColor >> 8) & 255;
        int i14 = expandColor & 255;
        // Each channel steps in fixed point with 7 fraction bits. For example, 0 to 255 over 255
        // pixels gives 128 per pixel, which is +1 each step.
        int i15 = ((((expandColor2 >> 16) & 255) - i12) << 7) / i10;
        int i16 = ((((expandColor2 >> 8) & 255) - i13) << 7) / i10;
        int i17 = (((expandColor2 & 255) - i14) << 7) / i10;
        int i18 = i12 << 7;
        int i19 = i13 << 7;
        for (i11 = i14 << 7; i7 < i8; i7++) {
            // In mirrored mode the steps reverse once past the midpoint, so the colour comes back
            // toward the start colour.
            if (i7 > i9) {
                i9 = i8;
                i15 = -i15;
                i16 = -i16;
                i17 = -i17;
            }
            screenGraphics.setColor((-16777216) | ((i18 >> 7) << 16) | ((i19 >> 7) << 8) | (i11 >> 7));
            if (z2) {
                screenGraphics.fillRect(i7, i2, 1, i4);
            } else {
                screenGraphics.fillRect(i, i7, i3, 1);
            }
            i18 += i15;
            i19 += i16;
            i11 = i11 + i17;
        }
    }

    // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
    private static int expandColor(int i) {
        // For example, 0xABC becomes 0xAABBCC. Bits above the low 12 would spill into the result.
        int i2 = ((i & ~0xf) << 8) | i;
        return ((i2 & ~0xff00) << 4) | (i2 & ~0xff0);
    }

    private static void initState(int i) {
        refreshSlot(i);
        if (inMenu) {
            setFlag(12, 1);
        }
        if ((actionFlags & 1) != 0) {
            setFlag(10, 1);
        }
        dirtyFlags |= 1;
    }

    private static void resetPaths(int i) {
        // Each list holds 64 entries. Item -1 marks an empty entry and 4 is the default flag.
        for (int i2 = 0; i2 < 64; i2++) {
            itemIds[i][i2] = -1;
            pathParams[i][i2] = 0;
            flagTable[i][i2] = 4;
        }
        maxIndices[i] = 0;
        // The chain rows are re-selected in the order 4, 24, 6.
        if (chainIds[currentIndex] != -1) {
            selectMenuRow(chainIds[currentIndex], 4);
            selectMenuRow(chainIds[currentIndex], 24);
            selectMenuRow(chainIds[currentIndex], 6);
        }
    }

    private static boolean moveCursor(int i, boolean z) {
        if (maxIndices[menuIndex] == 0) {
            return false;
        }
        int i2;
        // The top bit of slotFlags is ignored. Mode 2 pages by item and bounds the move
        // differently depending on whether more items follow pathEnd.
        if ((slotFlags[currentIndex] & Integer.MAX_VALUE) == 2) {
            i2 = nextOpen(i, 0, pathEnd[menuIndex] + 1 < maxIndices[menuIndex] ? maxIndices[menuIndex] - 1 : currentIndices[menuIndex]);
        } else {
            i2 = nextOpen(i, 0, maxIndices[menuIndex] - 1);
        }
        if (z) {
            i2 = prevOpen(i, 0, maxIndices[menuIndex] - 1);
        }
        int i3 = currentIndices[menuIndex];
        // Entries flagged 2 are skipped by repeating the same step (i - i3) until an entry without
        // flag 2 is reached.
        if (flagTable[menuIndex][i2] == 2) {
            if (z) {
                currentIndices[menuIndex] = prevOpen(i + (i - i3), 0, maxIndices[menuIndex] - 1);
            } else {
                currentIndices[menuIndex] = nextOpen(i + (i - i3), 0, maxIndices[menuIndex] - 1);
            }
            while (flagTable[menuIndex][currentIndices[menuIndex]] == 2) {
                if (z) {
                    currentIndices[menuIndex] = prevOpen(currentIndices[menuIndex] + (i - i3), 0, maxIndices[menuIndex] - 1);
                } else {
                    currentIndices[menuIndex] = nextOpen(currentIndices[menuIndex] + (i - i3), 0, maxIndices[menuIndex] - 1);
                }
            }
        } else {
            currentIndices[menuIndex] = i2;
        }
        boolean z2 = false;
        if (i3 != currentIndices[menuIndex]) {
            if (menuIndex == 1) {
                dirtyFlags |= 1;
            } else if (chainIds[currentIndex] != -1) {
                selectMenuRow(chainIds[currentIndex], 4);
                selectMenuRow(chainIds[currentIndex], 24);
                selectMenuRow(chainIds[currentIndex], 6);
            }
            z2 = true;
        }
        if ((slotFlags[currentIndex] & Integer.MAX_VALUE) == 2) {
            optionStart[menuIndex] = currentIndices[menuIndex];
        } else if (currentIndices[menuIndex] < optionStart[menuIndex]) {
            optionStart[menuIndex] = currentIndices[menuIndex];
        } else if (currentIndices[menuIndex] > pathEnd[menuIndex]) {
            optionStart[menuIndex] = currentIndices[menuIndex] - (pathEnd[menuIndex] - optionStart[menuIndex]);
        }
        // Returns true only when the cursor actually moved.
        return z2;
    }

    private static void addPath(int i, int i2, int i3, int i4) {
        itemIds[i4][maxIndices[i4]] = (short) i;
        pathParams[i4][maxIndices[i4]] = (short) i2;
        flagTable[i4][maxIndices[i4]] = (short) i3;
        // Appends to list i4. The list length is kept in maxIndices.
        maxIndices[i4] = maxIndices[i4] + 1;
    }

    private static void activateItem(int i, int i2, int i3, boolean z, boolean z2, short s, short s2) {
        // Does nothing while a chain is in progress.
        if (chainDepth > 0) {
            return;
        }
        if (z) {
            setPosition(s, i, i2);
            setSlotActive(s, z);
        } else {
            setSlotActive(s, false);
        }
        if (z2) {
            loadSpriteState(activeSlots[s2], getSpriteFlags(s2), 0);
            // The second slot is placed at the bottom of the area, one bar height up from i2 + i3.
            setPosition(s2, i, (i2 + i3) - bounds[3]);
            setSlotActive(s2, z2);
            return;
        }
        setSlotActive(s2, false);
    }

    private static void buildPath(int i, int i2, int i3) {
        resetPaths(i3);
        resetSlot(i3);
        if (i == 4) {
            currentIndices[i3] = chainDepth == 0 ? anchorX2 : actorX[25];
        }
        for (int i9 = 0; i9 < gridCells[i].length / 4; i9++) {
            // The row number goes in the high 16 bits and the record offset in the low 16. Each
            // record is 4 shorts: flags, item id, and two more.
            int i7 = i << 16 | i9 << 2 & 0xffff;
            short s = gridCells[i7 >> 16][i7 & 0xffff];
            // Records with flag bit 1 are left out of the list.
            if ((s & 1) != 1) {
                if ((s & 2) != 2) {
                    addPath(gridCells[i7 >> 16][(i7 & 0xffff) + 1], i2, s, i3);
                } else {
                    // Records with flag bit 2 have bits 2–5 of the params cleared (0xffc3) and bit
                    // 4 (0x10) set.
                    addPath(gridCells[i7 >> 16][(i7 & 0xffff) + 1], i2 & 0xffc3 | 0x10, s, i3);
                }
            }
        }
    }

    private static int findMatchIndex(int i) {
        int i2 = 0;
        while (i2 < gridCells[i].length / 4) {
            int i3 = i << 16;
            int i4 = 65535 & (i2 << 2);
            // Only the first record whose id equals the selected item counts. Flags 4 or 8 return
            // its index, while 16, 2 or no match return -1.
            if (gridCells[i3 >> 16][i4 + 1] == itemIds[menuIndex][currentIndices[menuIndex]]) {
                if ((gridCells[i3 >> 16][i4] & 4) == 4) {
                    return i2;
                }
                if ((gridCells[i3 >> 16][i4] & 8) == 8) {
                    return i2;
                }
                if ((gridCells[i3 >> 16][i4] & 16) == 16) {
                    return -1;
                }
                if ((gridCells[i3 >> 16][i4] & 2) == 2) {
                    return -1;
                }
                break;
            }
            i2++;
        }
        return -1;
    }
}
