import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Thread gameThread;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] pixelBuffer;
    private static int frameCounter2 = 0;
    public static long lastFrameTime = 0L;
    private static int[] intData;
    private static Sprite[] layers = new Sprite[2];
    private static Graphics screenGraphics;
    private static byte[] animData;
    private static short[] tileIds;
    private static short[] cellState;
    private static int animX;
    private static int animY;
    private static int delayFlag;
    private static int drawCounter;
    public static int[] bounds;
    private static Sprite[] fontSprites;
    private static Sprite[] enemyList2;
    private static short[] shortData;
    private static String textData;
    private static short[][] cellTable;
    private static short[] shortList;
    private static short[][] actionTable2;
    private static Sprite[] activeSlots = new Sprite[250];
    private static int[][] frameLengths;
    private static int[][] blockTable;
    private static byte[][] animSequences = new byte[15][];
    private static short barValue;
    private static short frameIndex;
    private static int selectedId;
    private static boolean hasOptions;
    private static Sprite spriteSheet;
    private static short imageHandle = -1;
    private static short[][] levelMap;
    private static int[][] itemStats;
    private static int clipOriginX;
    private static int clipOriginY;
    private static short[][] itemIds;
    private static int[] maxIndices;
    private static int[] currentIndices;
    private static int[] optionStart;
    private static int[] pathEnd;
    private static byte menuIndex;
    private static byte lastCursor;
    private static byte maxCursor;

    /**
     * Maps an object type to its sprite. Type 22 needs a row index into actionTable2. Any other
     * type, including 18, gives null, so nothing is drawn for it.
     */
    private static Sprite findSprite(final int type, final int index) {
        if (type == 15) {
            return GameCanvas.enemyList2[1];
        }
        if (type == 19) {
            return GameCanvas.fontSprites[3];
        }
        if (type == 20) {
            return GameCanvas.enemyList2[2];
        }
        if (type == 21) {
            return GameCanvas.fontSprites[5];
        }
        if (type == 25) {
            return GameCanvas.fontSprites[6];
        }
        if (type == 22 && index != -1) {
            return getAnimSequence(GameCanvas.actionTable2[index][2]);
        }
        if (type == 23) {
            return GameCanvas.fontSprites[2];
        }
        if (type == 17) {
            return GameCanvas.fontSprites[0];
        }
        if (type == 16) {
            return GameCanvas.fontSprites[1];
        }
        return null;
    }

    /**
     * Draws one object from levelMap and then updates its bit. x and y are offset by the clip
     * origin and the group origin, and the sums are truncated to short.
     */
    private static void drawObject(final int group, final int item, final boolean clampToClip) {
        // each object takes eight entries: type, value, flags, x, y, width, height, child
        final int offset = item << 3;
        final short type = GameCanvas.levelMap[group][offset];
        final short value = GameCanvas.levelMap[group][offset + 1];
        final short offsetX = GameCanvas.levelMap[group][offset + 3];
        final short offsetY = GameCanvas.levelMap[group][offset + 4];
        final short width = GameCanvas.levelMap[group][offset + 5];
        final short height = GameCanvas.levelMap[group][offset + 6];
        short flags = GameCanvas.levelMap[group][offset + 2];
        final short child = GameCanvas.levelMap[group][offset + 7];
        final short x = (short)(offsetX + (GameCanvas.clipOriginX + GameCanvas.itemStats[group][0]));
        final short y = (short)(offsetY + (GameCanvas.clipOriginY + GameCanvas.itemStats[group][1]));
        boolean hidden = false;
        // Objects that blink, are still revealing, or carry 0x2000 skip this block and get their
        // exact rectangle as the clip. Everything else draws inside its rectangle grown by 2
        // pixels and cut to the current clip. If nothing is left, the object, its child and the
        // bit updates are all skipped.
        if (clampToClip && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
            final int clipX = GameCanvas.screenGraphics.getClipX();
            final int clipY = GameCanvas.screenGraphics.getClipY();
            final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
            final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
            final int left = clamp(x - 2, clipX, clipX + clipWidth);
            final int top = clamp(y - 2, clipY, clipY + clipHeight);
            final int clippedWidth = clamp(x + width + 2, clipX, clipX + clipWidth) - left;
            final int clippedHeight = clamp(y + height + 2, clipY, clipY + clipHeight) - top;
            if (clippedWidth <= 0 || clippedHeight <= 0) {
                return;
            }
            GameCanvas.screenGraphics.setClip(left, top, clippedWidth, clippedHeight);
        }
        else {
            GameCanvas.screenGraphics.setClip((int)x, (int)y, (int)width, (int)height);
        }
        // The child is drawn before this object's content, so the child ends up underneath it. The
        // child is always clamped to the clip.
        if (child >= 0) {
            drawObject(group, child, true);
        }
        // A 0x1000 object only has its bit cleared. Because hidden is set, the bit updates at the
        // end are skipped.
        if ((flags & 0x1000) == 0x1000) {
            clearBit(group, item);
            hidden = true;
        }
        else if ((flags & 0x4000) == 0x4000) {
            // blinking objects stay hidden for half of every second
            if (group != 12 || !GameCanvas.hasOptions) {
                if (GameCanvas.lastFrameTime % 1000L > 500L) {
                    hidden = true;
                }
            }
        }
        if (!hidden) {
            switch (type) {
                case 0: {
                    drawTextId(value, (int)x, (int)y, (int)width, (int)height, (int)flags, false);
                    break;
                }
                case 1: {
                    if (value < 0) {
                        break;
                    }
                    final byte[] block = getBlock(value);
                    boolean delayed = false;
                    if (block != null) {
                        final int clipX = GameCanvas.screenGraphics.getClipX();
                        final int clipY = GameCanvas.screenGraphics.getClipY();
                        final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
                        final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
                        int textX = x;
                        int textY = y;
                        // The clip extends 3 pixels above and below the box, so glyphs that
                        // overhang the line height are not cut off.
                        GameCanvas.screenGraphics.setClip(textX, textY - 3, (int)width, height + 6);
                        // flags layout: bits 0-1 pick the font layer, bits 2-5 pick the frame, and
                        // bit 6 turns on wrapping. Only layers 0 and 1 exist, so a font value of 2
                        // or 3 would index past the array.
                        final int font = flags & 0x3;
                        int horizontal;
                        // Bits 8-9 select the horizontal anchor and bits 10-11 the vertical one.
                        // They combine into a Graphics anchor: 4 LEFT, 8 RIGHT, 1 HCENTER, then
                        // 0x10 TOP, 0x20 BOTTOM or 0x2 VCENTER.
                        if ((flags & 0x300) == 0x0) {
                            horizontal = 4;
                        }
                        else if ((flags & 0x300) == 0x100) {
                            horizontal = 8;
                            textX += width;
                        }
                        else {
                            horizontal = 1;
                            textX += width >> 1;
                        }
                        int anchor;
                        if ((flags & 0xC00) == 0x0) {
                            anchor = (horizontal | 0x10);
                        }
                        else if ((flags & 0xC00) == 0x400) {
                            anchor = (horizontal | 0x20);
                            textY += height;
                        }
                        else {
                            anchor = (horizontal | 0x2);
                            textY += height >> 1;
                        }
                        int lines = 1;
                        setFrame(GameCanvas.layers[font], flags & 0x3C);
                        final int delayedLength = clampDelay(block.length);
                        if (GameCanvas.delayFlag != -1) {
                            setTextRange(0, delayedLength);
                            delayed = true;
                        }
                        else {
                            setTextRange(0, block.length);
                        }
                        if ((flags & 0x40) == 0x40) {
                            lines = (byte)GameCanvas.layers[font].fitCount(block, (int)width);
                        }
                        // Lines are dropped until they fit the height. Each line takes the glyph
                        // height plus the gap, minus one trailing gap. For example, glyph height
                        // 10, gap 2 and height 30: 3 lines need 34, so 2 lines are drawn, taking
                        // 22.
                        while (lines * ((GameCanvas.layers[font].header[0] & 0xFF) + GameCanvas.layers[font].gap()) - GameCanvas.layers[font].gap() > height) {
                            --lines;
                        }
                        // drawCounter is saved and restored around the draw, so drawing a text box
                        // does not advance the shared counter.
                        final int savedCounter = GameCanvas.drawCounter;
                        drawTextRun(GameCanvas.layers[font], GameCanvas.screenGraphics, block, textX, textY, anchor, 0, lines, lines);
                        GameCanvas.drawCounter = savedCounter;
                        GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (delayed) {
                        // This sets 0x8000 only in the local copy of flags. It does not change the
                        // map, but it makes the setBit at the end mark the object again, so a text
                        // that is still being revealed is drawn on later frames.
                        flags |= 0x8000;
                        break;
                    }
                    flags &= ~0x8000;
                    break;
                }
                case 2: {
                    loadAnim(value, GameCanvas.animData, 2, '\0');
                    drawText(GameCanvas.animData, (int)x, (int)y, (int)width, (int)height, (int)flags, 0, false);
                    break;
                }
                case 3: {
                    loadAnim(value, GameCanvas.animData, 1, ',');
                    drawText(GameCanvas.animData, (int)x, (int)y, (int)width, (int)height, (int)flags, 0, false);
                    break;
                }
                case 4: {
                    drawItemList((int)x, (int)y, (int)width, (int)height, (int)flags);
                    break;
                }
                case 5: {
                    drawPanel((int)x, (int)y, (int)width, (int)height, 255, -1, 0, 0, -2236963, 1);
                    break;
                }
                case 6: {
                    // The list counts as scrollable unless it starts at 0 and its last shown entry
                    // is also the last entry. Up shows when the current index is above 0, and down
                    // shows when more entries follow.
                    final int scrollable = (GameCanvas.optionStart[GameCanvas.menuIndex] != 0 || GameCanvas.pathEnd[GameCanvas.menuIndex] + 1 != GameCanvas.maxIndices[GameCanvas.menuIndex]) ? 1 : 0;
                    activateItem((int)x, (int)y + 3, (int)height - 6 - 1, scrollable != 0 && GameCanvas.currentIndices[GameCanvas.menuIndex] > 0, scrollable != 0 && GameCanvas.pathEnd[GameCanvas.menuIndex] + 1 < GameCanvas.maxIndices[GameCanvas.menuIndex], GameCanvas.cellState[13], GameCanvas.cellState[14]);
                    break;
                }
                case 7: {
                    if (GameCanvas.hasOptions || isFadeRunning()) {
                        break;
                    }
                    activateItem((int)x, (int)y, (int)height, true, true, GameCanvas.cellState[21], GameCanvas.cellState[22]);
                    break;
                }
                case 8: {
                    if (value == -1) {
                        break;
                    }
                    final byte[] block2 = getBlock(value);
                    final byte totalLines = (byte)GameCanvas.layers[flags & 0x3].fitCount(block2, (int)width - 11);
                    final byte shownLines = (byte)drawText(block2, (int)x, (int)y + 4, (int)width - 11, (int)height, (int)flags, GameCanvas.lastCursor, false);
                    // maxCursor is how far the text can scroll. For example, 10 lines with 4 shown
                    // gives 6. The rightmost 11 pixels hold the scroll arrows.
                    GameCanvas.maxCursor = (byte)(totalLines - shownLines);
                    activateItem((int)x + (int)width - 11, (int)y, (int)height, GameCanvas.lastCursor > 0, GameCanvas.lastCursor + shownLines < totalLines, GameCanvas.cellState[15], GameCanvas.cellState[16]);
                    break;
                }
                case 9: {
                    if (value < 0) {
                        break;
                    }
                    Graphics target = GameCanvas.screenGraphics;
                    // The nibble in bits 4-7 is scaled by 15, so alpha runs from 0 to 225. For
                    // example, flags 0x80 gives 8 * 15 = 120. Bits 8-11 give the end alpha the
                    // same way.
                    final int alpha = ((flags & 0xF0) >> 4) * 15;
                    final int alphaEnd = ((flags & 0xF00) >> 8) * 15;
                    int drawX = (int)x;
                    int drawY = (int)y;
                    // Gradient mode 4 is drawn straight to the screen and receives both alpha
                    // values. Only modes 1 and 2 go through the back buffer when alpha > 0.
                    if (alpha > 0 && (flags & 0xF) != 0x4) {
                        // draw into the back buffer first, then blend it onto the screen
                        drawX = 0;
                        drawY = 0;
                        GameCanvas.backGraphics.setClip(0, 0, (int)width, (int)height);
                        GameCanvas.backGraphics.setColor(16711935);
                        GameCanvas.backGraphics.fillRect(0, 0, (int)width, (int)height);
                        target = GameCanvas.backGraphics;
                    }
                    final int color = expandColor(value);
                    target.setColor(color);
                    if ((flags & 0xF) == 0x1) {
                        target.fillRect(drawX, drawY, (int)width, (int)height);
                    }
                    else if ((flags & 0xF) == 0x2) {
                        // Graphics.drawRect covers width+1 by height+1 pixels, so 1 is taken off
                        // to keep the outline inside the box.
                        target.drawRect(drawX, drawY, (int)width - 1, (int)height - 1);
                    }
                    else if ((flags & 0xF) == 0x4) {
                        fillGradient(drawX, drawY, (int)width, (int)height, color, alpha, alphaEnd);
                    }
                    if (alpha > 0 && (flags & 0xF) != 0x4) {
                        GameCanvas.backBuffer.getRGB(GameCanvas.pixelBuffer, 0, (int)width, 0, 0, (int)width, (int)height);
                        // The loop starts at index width*height and runs down to 0. Pixels still
                        // holding the 16711935 fill were not painted, so they get alpha 0; every
                        // other pixel gets the alpha from flags bits 4-7.
                        for (int i = (int)width * (int)height; i >= 0; --i) {
                            final int rgb = GameCanvas.pixelBuffer[i] & 0xFFFFFF;
                            GameCanvas.pixelBuffer[i] = (((rgb != 16711935) ? (alpha << 24) : 0) | rgb);
                        }
                        GameCanvas.screenGraphics.drawRGB(GameCanvas.pixelBuffer, 0, (int)width, (int)x, (int)y, (int)width, (int)height, true);
                        break;
                    }
                    break;
                }
                case 10: {
                    fillBlendRect((int)x, (int)y, (int)width, (int)height, value, flags, false, false);
                    break;
                }
                case 11: {
                    fillBlendRect((int)x, (int)y, (int)width, (int)height, value, flags, true, false);
                    break;
                }
                case 12: {
                    fillBlendRect((int)x, (int)y, (int)width, (int)height, value, flags, false, true);
                    break;
                }
                case 13: {
                    fillBlendRect((int)x, (int)y, (int)width, (int)height, value, flags, true, true);
                    break;
                }
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25: {
                    final Sprite sprite;
                    if ((sprite = findSprite(type, -1)) == null) {
                        break;
                    }
                    drawSprite(sprite, value, (int)x, (int)y, (int)width, (int)height, (int)flags);
                    break;
                }
                case 21: {
                    final Sprite sprite2;
                    if ((sprite2 = findSprite(type, -1)) == null) {
                        break;
                    }
                    final int frameCount = sprite2.frameCount(value);
                    int frame;
                    // The frame is chosen in proportion to frameIndex out of barValue. For
                    // example, 8 frames, barValue 20 and frameIndex 9 give 10 * 8 / 20 = 4. The
                    // result is capped at the last frame. A barValue of 0 throws
                    // ArithmeticException.
                    if ((frame = (GameCanvas.frameIndex + 1) * frameCount / GameCanvas.barValue) >= frameCount) {
                        frame = frameCount - 1;
                    }
                    setSpriteFrame(sprite2, value, frame);
                    GameCanvas.screenGraphics.setClip((int)x, (int)y, (int)width, (int)height);
                    sprite2.paintFrame(GameCanvas.screenGraphics, value, frame, (int)x, (int)y, 0);
                    break;
                }
                case 22: {
                    // While cellState[3] holds a slot, each draw hands that slot to freeSlot and
                    // allocates nothing new.
                    if (GameCanvas.cellState[3] != -1) {
                        final short slot = GameCanvas.cellState[3];
                        freeSlot(GameCanvas.activeSlots[slot]);
                    }
                    final Sprite found;
                    if ((found = findSprite(type, value)) == null || GameCanvas.cellState[3] != -1) {
                        break;
                    }
                    final int selected = (GameCanvas.selectedId > -1) ? GameCanvas.selectedId : 0;
                    setSpriteFrame(found, selected, 0);
                    // The slot is placed so that its bottom-right corner sits at (x, y).
                    final int slotX = (int)x - GameCanvas.bounds[2];
                    final int slotY = (int)y - GameCanvas.bounds[3];
                    final int slotWidth = GameCanvas.bounds[2];
                    final int slotHeight = GameCanvas.bounds[3];
                    GameCanvas.screenGraphics.setClip(slotX, slotY, slotWidth, slotHeight);
                    GameCanvas.cellState[3] = release(GameCanvas.cellState[3]);
                    GameCanvas.cellState[3] = allocSlot(found, 0, slotX, slotY, selected, 5, 2, false, false, -1, -1, 0, 0, 2);
                    break;
                }
                case 23: {
                    final Sprite sprite3;
                    // Slot 6 is allocated on the first draw only. Afterwards it is switched on and
                    // off every half second of wall-clock time, not lastFrameTime.
                    if ((sprite3 = findSprite(type, flags)) != null && GameCanvas.cellState[6] == -1) {
                        final short slotX = x;
                        final short slotY = y;
                        GameCanvas.cellState[6] = release(GameCanvas.cellState[6]);
                        GameCanvas.cellState[6] = allocSlot(sprite3, 0, (int)slotX, (int)slotY, flags, 5, 2, false, false, -1, -1, 0, 0, 2);
                    }
                    if (System.currentTimeMillis() % 1000L < 500L) {
                        setSlotActive(GameCanvas.cellState[6], false);
                        break;
                    }
                    setSlotActive(GameCanvas.cellState[6], true);
                    break;
                }
                case 24: {
                    if (GameCanvas.maxIndices[GameCanvas.menuIndex] <= 0) {
                        break;
                    }
                    final int count = GameCanvas.maxIndices[GameCanvas.menuIndex];
                    // Each bar gets a third more than an even share of the width. For example,
                    // width 120 and 4 entries give cell 30 and barWidth 40. All bars are drawn
                    // first, then the current one is drawn on top.
                    final int cell = (int)width / count;
                    final int barWidth = cell + cell / 3;
                    drawBarItems((int)y, (int)height, (int)flags, (int)x + (int)width - barWidth, (int)y, barWidth, count, 0);
                    drawBarItems((int)y, (int)height, (int)flags, (int)x + (int)width - barWidth, (int)y, barWidth, count, GameCanvas.currentIndices[GameCanvas.menuIndex]);
                    break;
                }
            }
            clearBit(group, item);
            setSlotSpeedOrFlag(group, item, 8192);
            // Blinking (0x4000) and still-revealing (0x8000) objects have their bit set again
            // after drawing. Every other object is left cleared until something sets it.
            if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
                setBit(group, item);
            }
        }
    }
    
    /**
     * Negative ids draw nothing and return 0. measureOnly is not passed on.
     */
    private static int drawTextId(final int textId, final int x, final int y, final int width, final int height, final int flags, final boolean measureOnly) {
        if (textId < 0) {
            return 0;
        }
        return drawText(getBlock((short)textId), x, y, width, height, flags, 0, false);
    }
    
    private static int drawText(final byte[] text, final int x, final int y, final int width, final int height, final int flags, final int lineOffset, final boolean measureOnly) {
        return drawTextFull(text, x, y, width, height, flags, lineOffset, measureOnly, null, null, null, true);
    }
    
    /**
     * The caller's clip is saved on entry and restored on both return paths. The return value is
     * the number of lines.
     */
    private static int drawTextFull(final byte[] text, int x, int y, int width, final int height, final int flags, final int lineOffset, final boolean measureOnly, final byte[] extra1, final byte[] extra2, final byte[] extra3, final boolean clipToBox) {
        if (text == null) {
            return 0;
        }
        final int clipX = GameCanvas.screenGraphics.getClipX();
        final int clipY = GameCanvas.screenGraphics.getClipY();
        final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
        final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
        if (clipToBox) {
            GameCanvas.screenGraphics.setClip(x, y - 3, width, height + 6);
        }
        int scrollWidth = 0;
        final int font = flags & 0x3;
        int lines = 1;
        final int frame = flags & 0x3C;
        setFrame(GameCanvas.layers[font], frame);
        boolean repeat = false;
        int horizontal;
        if ((flags & 0x300) == 0x0) {
            horizontal = 4;
        }
        else if ((flags & 0x300) == 0x100) {
            horizontal = 8;
            x += width;
        }
        else if ((flags & 0x300) == 0x300) {
            // scrolling text: shift it by the running counter and draw a second copy behind it
            horizontal = 4;
            scrollWidth = GameCanvas.layers[font].measure(text, -1, -1, false, false) + 20;
            final int shift = GameCanvas.frameCounter2 % (scrollWidth + 20);
            x -= shift;
            repeat = width > scrollWidth - shift + 20;
            x += 20;
            if ((flags & 0x40) == 0x40) {
                width = scrollWidth;
            }
        }
        else {
            horizontal = 1;
            x += width >> 1;
        }
        int anchor;
        if ((flags & 0xC00) == 0x0) {
            anchor = (horizontal | 0x10);
        }
        else if ((flags & 0xC00) == 0x400) {
            anchor = (horizontal | 0x20);
            y += height;
        }
        else {
            anchor = (horizontal | 0x2);
            y += height >> 1;
        }
        setTextRange(0, text.length);
        if ((flags & 0x40) == 0x40) {
            lines = (byte)GameCanvas.layers[font].fitCount(text, width);
        }
        // In measure mode the clip is restored and the wrapped line count is returned, before any
        // trimming to the height.
        if (measureOnly) {
            GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return lines;
        }
        while (lines * ((GameCanvas.layers[font].header[0] & 0xFF) + GameCanvas.layers[font].gap()) - GameCanvas.layers[font].gap() > height) {
            --lines;
        }
        final int savedCounter = GameCanvas.drawCounter;
        drawTextLines(GameCanvas.layers[font], GameCanvas.screenGraphics, text, x, y, anchor, lineOffset, lines, lines, extra1, extra2, extra3);
        if (repeat) {
            setTextRange(0, text.length);
            setFrame(GameCanvas.layers[font], frame);
            drawTextLines(GameCanvas.layers[font], GameCanvas.screenGraphics, text, x + scrollWidth + 20, y, anchor, lineOffset, lines, lines, extra1, extra2, extra3);
        }
        GameCanvas.drawCounter = savedCounter;
        GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Draws the row background in the style given by type, then returns the text colour to use for
     * that row. The selected row uses its own colour.
     */
    private static int drawWidget(final int type, final int[] rect, int textColor, final int item) {
        final boolean selected = item == GameCanvas.currentIndices[GameCanvas.menuIndex];
        final int rectX = rect[0];
        final int rectY = rect[1];
        final int rectWidth = rect[2];
        final int rectHeight = rect[3];
        // An empty row returns 0 rather than the passed colour.
        if (rectHeight <= 0) {
            return 0;
        }
        switch (type) {
            case 0: {
                return textColor;
            }
            case 128:
            case 8: {
                if (selected) {
                    fillBlendRect(rectX + 2, rectY + (rectHeight >> 1) - 5 + 1, rectWidth - 4, 10, 1079, 1079, true, true);
                    final byte[] block = getBlock(GameCanvas.itemIds[GameCanvas.menuIndex][item]);
                    final int measure = GameCanvas.layers[1].measure(block, -1, -1, false, false);
                    drawFrameSlot((176 - measure >> 1) - 5, rectY + (rectHeight >> 1) - 5 + 1, (measure + 176 >> 1) - 5 + 7, rectY + (rectHeight >> 1) - 5 + 1, 1);
                    textColor = 2581;
                }
                break;
            }
            case 16: {
                final short textId = GameCanvas.itemIds[GameCanvas.menuIndex][item];
                final Sprite font = GameCanvas.layers[1];
                final int measure2 = font.measure(getBlock(textId), -1, -1, true, false);
                // Shift binds looser than minus, so this is (176 - measure) >> 1, centring the
                // text on the 176-pixel width. For example, measure 60 gives left 58 and right
                // 118.
                final int left = 176 - measure2 >> 1;
                int right = measure2 + 176 >> 1;
                final int lineY = rectY + (rectHeight >> 1) - 5;
                if (selected) {
                    fillBlendRect(2, lineY + 1, 172, 10, 1079, 1079, false, true);
                    textColor = 2581;
                }
                if (textId == 2308 || textId == 2307 || textId == 2309) {
                    int gap = selected ? 10 : 2;
                    int frame = 0;
                    if (textId == 2309) {
                        gap = 3;
                        frame = 1;
                    }
                    final boolean hasImageSupport = GameInit.hasImageSupport(GameCanvas.screenGraphics, Image.createImage(1, 1), 0, 0, 0);
                    if (hasImageSupport && GameCanvas.spriteSheet != null) {
                        // The image slot is allocated on the first pass and only positioned and
                        // drawn on later passes. Text 2309 uses frame 1 with a gap of 3.
                        if (GameCanvas.imageHandle == -1) {
                            GameCanvas.imageHandle = allocSlot(GameCanvas.spriteSheet, 0, right + gap, rectY + 1, frame, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                        else {
                            setPosition(GameCanvas.imageHandle, right + gap, rectY + 1);
                            drawSlot(GameCanvas.screenGraphics, GameCanvas.imageHandle, true);
                            if (frame == 1) {
                                // This pushes the right end of the selection frame 2000 pixels
                                // beyond the 176-pixel width.
                                right += 2000;
                            }
                        }
                    }
                    textColor = 2573;
                }
                if (selected) {
                    drawFrameSlot(left - 5, lineY + 1, right - 5 + 7, lineY + 1, 1);
                    break;
                }
                break;
            }
            case 32: {
                GameCanvas.layers[1].reset(0);
                final byte[] block2 = getBlock(GameCanvas.itemIds[GameCanvas.menuIndex][item]);
                GameCanvas.layers[1].load(block2, false);
                if (selected) {
                    GameCanvas.screenGraphics.setColor(expandColor(1691));
                    GameCanvas.screenGraphics.fillRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                }
                else {
                    GameCanvas.screenGraphics.setColor(expandColor(1111));
                    GameCanvas.screenGraphics.fillRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                }
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.drawRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                break;
            }
            case 64: {
                // The tab is 1.5 times the row height. An outlined triangle is drawn, then a fill
                // inset by 1 pixel horizontally and 2 pixels vertically, clipped to the rectHeight
                // rows ending at baseY. After that comes the bar.
                final int tabWidth = rectHeight + (rectHeight >> 1);
                final int barX = rectX + tabWidth;
                final int barWidth = rectWidth - tabWidth;
                final int tipX = rectX + tabWidth;
                textColor = 2568;
                int fillColor = expandColor(616);
                int lineColor = expandColor(0);
                if (selected) {
                    fillColor = expandColor(1691);
                    lineColor = expandColor(0);
                }
                final Graphics graphics = GameCanvas.screenGraphics;
                graphics.setClip(0, 0, 176, 220);
                final int baseY = rectY + rectHeight;
                int x1 = tipX;
                int y1 = baseY + rectHeight;
                int x2 = tipX - rectHeight;
                final int y2 = baseY;
                int x3 = tipX;
                int y3 = baseY - rectHeight;
                graphics.setClip(0, baseY - rectHeight + 1, 176, rectHeight);
                graphics.setColor(lineColor);
                fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                graphics.setColor(fillColor);
                fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
                graphics.setColor(lineColor);
                graphics.drawLine(x2, y2, x1, y2);
                GameCanvas.screenGraphics.setClip(barX, rectY, barWidth, rectHeight + 2);
                GameCanvas.screenGraphics.setColor(fillColor);
                GameCanvas.screenGraphics.fillRect(barX, rectY, barWidth, rectHeight);
                GameCanvas.screenGraphics.setColor(lineColor);
                GameCanvas.screenGraphics.drawRect(barX - 1, rectY, barWidth, rectHeight);
                GameCanvas.screenGraphics.drawRect(barX - 1, rectY + rectHeight, barWidth, 0);
                break;
            }
        }
        rect[0] = rectX;
        rect[2] = rectWidth;
        return textColor;
    }

    /**
     * bounds[2] and bounds[3] are used as the frame size after setSpriteFrame. 0x100 aligns right
     * and 0x200 centres horizontally; 0x400 aligns to the bottom and 0x800 centres vertically. A
     * null sprite or a negative frame draws nothing.
     */
    private static void drawSprite(final Sprite sprite, final int frame, int x, int y, final int width, final int height, final int flags) {
        if (sprite == null) {
            return;
        }
        if (frame < 0) {
            return;
        }
        setSpriteFrame(sprite, -1, frame);
        if ((flags & 0x100) == 0x100) {
            x += width - GameCanvas.bounds[2];
        }
        else if ((flags & 0x200) == 0x200) {
            // This is (width - bounds[2]) >> 1, because shift binds looser than minus.
            x += width - GameCanvas.bounds[2] >> 1;
        }
        if ((flags & 0x400) == 0x400) {
            y += height - GameCanvas.bounds[3];
        }
        else if ((flags & 0x800) == 0x800) {
            y += height - GameCanvas.bounds[3] >> 1;
        }
        sprite.paint(GameCanvas.screenGraphics, frame, x, y, 0);
    }
}
