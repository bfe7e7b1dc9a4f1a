import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static GameCanvas instance;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static int[] pixelBuffer;
  private static int tickCount = 0, recordOffsets[], bufferIndex2;
  private static byte[] commandBuffer;
  private static byte tileData[][][];
  public static byte pageIndex[];
  private static int resourceOffsets[], combo;
  private static Graphics screenGraphics;
  private static short tileIds[], tileFlags[], cellState[];
  private static int animY;
  private static boolean busy;
  public static int bounds[];
  private static short palette[],
    actorX[],
    actorY[],
    actorFrame[];
  private static byte anchorX2;
  private static short levelTable[],
    animTable[][];
  public static short itemTable[][];
  private static short endEffect[] = new short[250];
  private static byte animFrames[][][];
  private static short groupIds[],
    groupCounts[];
  private static int frameLengths[][],
    blockTable[][],
    frameOffsets[][],
    cursor3[];
  private static int anchorX[] = new int[5],
    anchorY[] = new int[5],
    posX[] = new int[5],
    posY[] = new int[5],
    stackX[] = new int[5],
    stackY[] = new int[5],
    stackW[] = new int[5],
    stackH[] = new int[5],
    activeActor = 0;
  public static Actor links[];
  private static Actor centerSprites[];
  private static long pendingEvents[][];
  private static int counts[],
    orderIndex[],
    boostTimer,
    boostLimit,
    moveStep = -1,
    moveTo,
    activeSprites[][] = new int[3][11],
    activeCount,
    selectedSlot2 = -1,
    spawnBounds[] = new int[4],
    tweenTarget[] = new int[4],
    tweenLength,
    activeTarget = -1,
    scrollPhase,
    pendingB;
  private static boolean replayOnEnd,
    bossActive,
    dragging,
    clockPaused;

  private static void loadFrames(int resourceId)
  {
    byte bytes[] = loadResource(resourceId);
    byte data[] = bytes;
    if ((bytes != null) && (data.length > 0))
    {
      int pos = 0;
      // All multi-byte fields in this resource are little-endian 16-bit values. For example, bytes
      // 0x34 0x12 read as 0x1234.
      short groupCount = (short)((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
      pos += 2;
      animFrames = new byte[groupCount][][];
      groupIds = new short[groupCount];
      frameLengths = new int[groupCount][];
      frameOffsets = new int[groupCount][];
      blockTable = new int[groupCount][];
      for (int g = 0; g < groupCount; g++)
      {
        groupIds[g] = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
        byte frameCount = data[(pos++)];
        // The two bytes after the frame count are skipped unread.
        pos += 2;
        animFrames[g] = new byte[frameCount][];
        frameLengths[g] = new int[frameCount];
        frameOffsets[g] = new int[frameCount];
        blockTable[g] = new int[frameCount];
        for (int fr = 0; fr < frameCount; fr++)
        {
          int frameStart = pos;
          int kind = data[(pos++)] & 0xFF;
          pos++;
          if (kind == 2)
          {
            int offset = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
            frameOffsets[g][fr] = offset;
            pos += 2;
          }
          short cmdCount = (short)((data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8));
          pos += 2;
          int cmdsStart = pos;
          for (int c = 0; c < cmdCount; c++)
          {
            pos += 2;
            byte argCount = data[(pos++)];
            for (int a = 0; a < argCount; a++)
            {
              int cmdId = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
              pos += 2;
              if (cmdId >= 100)
              {
                pos += skipExtended(cmdId);
              }
              else
              {
                // skip the argument bytes of the built-in commands
                switch (cmdId)
                {
                case 22:
                case 32:
                case 42:
                  pos++;
                  break;
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  pos += 4;
                  break;
                case 13:
                  pos += 5;
                  break;
                case 34:
                case 35:
                case 36:
                  pos += 2;
                  // falls through: these carry the same trailing words as 37-39
                case 37:
                case 38:
                case 39:
                  // `+` binds tighter than `<<`, so this adds ((cmdId - 34) % 3 + 1) * 2 bytes: 37
                  // skips 2, 38 skips 4 and 39 skips 6. With the 2 bytes above, 34 skips 4, 35
                  // skips 6 and 36 skips 8.
                  pos += (cmdId - 34) % 3 + 1 << 1;
                  break;
                case 23:
                case 24:
                case 43:
                case 44:
                  pos += 4;
                  break;
                }
              }
            }
          }
          int frameSize = pos - frameStart;
          // Each frame copy gets two extra bytes at its end. They hold the header length (the
          // bytes before the command list) as a little-endian 16-bit value.
          animFrames[g][fr] = new byte[frameSize + 2];
          // Header length is kind byte + pad byte + the optional 2-byte offset + the 2-byte
          // command count. That gives 4 bytes, or 6 when kind is 2.
          frameLengths[g][fr] = (cmdsStart - frameStart);
          System.arraycopy(data, frameStart, animFrames[g][fr], 0, frameSize);
          animFrames[g][fr][frameSize] = (byte)frameLengths[g][fr];
          animFrames[g][fr][(frameSize + 1)] = (byte)(frameLengths[g][fr] >> 8);
        }
      }
      groupCounts = new short[groupCount];
      if (cursor3 == null)
        cursor3 = new int[2];
      reloadAll();
    }
    if (centerSprites != null)
    {
      pendingEvents = new long[centerSprites.length][];
      for (int e = 0; e < centerSprites.length; e++)
      {
        Actor actor = centerSprites[e];
        int item = findItemRow(itemTable, actor.getProperty(1));
        short group = itemTable[itemTable[item][5]][0];
        short cnt = itemTable[itemTable[item][6]][0];
        long events[];
        int gi = indexOf(group);
        if (groupIds == null)
        {
          events = null;
        }
        else
        {
          long runEvents[] = null;
          byte frames[][] = animFrames[gi];
          for (int run = 0; run < frames.length; run++)
          {
            byte frame[] = frames[run];
            // True only when the frame has bytes past its header, that is, at least one command.
            if (frameLengths[gi][run] < frame.length - 2)
            {
              // Skips the 2 bytes that open the first command, so pos lands on that command's
              // argument count. Only that first command's arguments are turned into events.
              int pos = frameLengths[gi][run] + 2;
              byte tracks = frame[(pos++)];
              int cmdCount = 0;
              // two extra slots for the actor index and count
              runEvents = new long[tracks + 2];
              for (int i = 0; i < tracks; i++)
              {
                short cmdId = (short)((frame[pos] & 0xFF) + ((frame[(pos + 1)] & 0xFF) << 8));
                pos += 2;
                int clockHigh = 0;
                short clockMed = 0;
                int clockLow = 0;
                if ((cmdId == 142) || (cmdId == 143) || (cmdId == 144))
                {
                  clockHigh = 1;
                  clockLow = (short)readUShort(frame, pos);
                  pos += 2;
                  clockMed = (short)readUShort(frame, pos);
                  pos += 2;
                  if (cmdId == 143)
                  {
                    clockHigh = 2;
                    clockMed |= (short)readUShort(frame, pos);
                    pos += 2;
                    // For 143 only the low byte of the first word is kept, and the third word is
                    // OR-ed into the second.
                    clockLow &= 255;
                  }
                  else if (cmdId == 144)
                  {
                    clockHigh = 3;
                  }
                }
                else if (cmdId == 146)
                {
                  clockLow = (short)readUShort(frame, pos);
                  pos += 2;
                  clockHigh = 4;
                }
                else if (cmdId == 147)
                {
                  clockLow = 0;
                  clockMed = 0;
                  clockHigh = 5;
                }
                else if (cmdId == 209)
                {
                  clockHigh = 6;
                  clockLow = (short)readUShort(frame, pos);
                  pos += 2;
                }
                else if (cmdId == 218)
                {
                  clockLow = 0;
                  clockMed = 0;
                  clockHigh = 9;
                }
                else if (cmdId == 223)
                {
                  clockLow = (short)readUShort(frame, pos);
                  pos += 2;
                  clockMed = (short)readUShort(frame, pos);
                  pos += 2;
                  clockHigh = 10;
                }
                runEvents[(cmdCount++)] = packEvent(clockHigh, clockLow, clockMed);
              }
            }
          }
          events = runEvents;
        }
        pendingEvents[e] = events;
        // The last two slots hold the actor's index in centerSprites and the count read from
        // itemTable. The event kinds fill the slots before them.
        int last = pendingEvents[e].length - 2;
        pendingEvents[e][last] = e;
        pendingEvents[e][(last + 1)] = cnt;
      }
    }
  }

  private static void buildOrderIndex()
  {
    if (orderIndex != null)
    {
      return;
    }
    orderIndex = new int[levelTable.length / 12];
    // Column 3 of each 12-short row is rebased to its minimum. For example, values 5, 7, 6 become
    // 0, 2, 1. The index is built only once.
    int min = 99999;
    for (int i = 0; i < levelTable.length / 12; i++)
    {
      int row = i * 12;
      if (min > levelTable[row + 3])
      {
        min = levelTable[row + 3];
      }
    }
    for (int i = 0; i < levelTable.length / 12; i++)
    {
      orderIndex[i] = levelTable[i * 12 + 3] - min;
    }
  }

  private static int sumCountsUntil(int stop)
  {
    int sum = 0;
    int entry;
    // Sums counts for the rows before the first one whose order equals stop. Orders beyond counts
    // are ignored. For example, with orderIndex {2, 0, 1} and stop 1 the result is counts[2] +
    // counts[0].
    for (int i = 0; i < orderIndex.length && (entry = orderIndex[i]) != stop; i++)
    {
      if (entry < counts.length)
      {
        sum += counts[entry];
      }
    }
    return sum;
  }

  private static void renderView(Graphics graphics)
  {
    if (animY > 0)
    {
      posX[activeActor] = anchorX[activeActor];
      posY[activeActor] = anchorY[activeActor];
      drawBackground(screenGraphics, 1);
      drawScene(graphics, 0, true);
    }
  }

  private static void renderViewport(Graphics graphics, int originX, int originY, int clipX, int clipY, int clipW, int clipH, int shiftX, int shiftY)
  {
    clockPaused = true;
    // An origin of (-1, -1) draws at the current view level. Any other origin pushes a new level
    // that inherits the current bounds. Origins are shifted into 8-bit fixed point.
    if (originX != -1 || originY != -1)
    {
      // push the current view bounds onto the next stack level
      int left = stackX[activeActor];
      int top = stackY[activeActor];
      int right = stackW[activeActor];
      int bottom = stackH[activeActor];
      // The stack arrays hold 5 levels, so nested pushes must stay below that.
      activeActor++;
      setOrigin(originX << 8, originY << 8);
      setViewBounds(left, top, right, bottom);
    }
    setBounds(clipX, clipY, clipW, clipH);
    for (int i = 0; i < links.length; i++)
    {
      links[i].refreshClip();
    }
    Actor.translateAll(shiftX, shiftY);
    renderView(graphics);
    // Undoes the shift so later drawing sees the actors' own positions.
    Actor.translateAll(-shiftX, -shiftY);
    // The pop is clamped so that activeActor never goes below 0.
    if ((originX != -1 || originY != -1) && --activeActor < 0)
    {
      activeActor = 0;
    }
    // Restores the full play-area clip after drawing the panel's clip.
    setBounds(0, 24, 176, 160);
    for (int i = 0; i < links.length; i++)
    {
      links[i].refreshClip();
    }
    clockPaused = false;
  }

  private static int addPanel(int id, int x, int y, int viewX, int viewY, int worldX, int worldY, int width, int height)
  {
    if (activeCount == 11)
    {
      return -1;
    }
    for (int i = 0; i < activeCount; i++)
    {
      // Duplicate ids are refused with -1, and the existing panel is left unchanged.
      if (activeSprites[i][0] == id)
      {
        return -1;
      }
    }
    // Row layout: 0 id, 1/2 current x/y, 3/4 target x/y, 5/6 view x/y, 7/8 world x/y, 9/10
    // width/height. A new panel starts at rest, with current equal to target.
    activeSprites[activeCount][0] = id;
    activeSprites[activeCount][3] = x;
    activeSprites[activeCount][1] = x;
    activeSprites[activeCount][4] = y;
    activeSprites[activeCount][2] = y;
    activeSprites[activeCount][5] = viewX;
    activeSprites[activeCount][6] = viewY;
    activeSprites[activeCount][7] = worldX;
    activeSprites[activeCount][8] = worldY;
    activeSprites[activeCount][9] = width;
    activeSprites[activeCount][10] = height;
    return ++activeCount - 1;
  }

  private static void removePanel(int id)
  {
    int i = 0;
    while (i < activeCount)
    {
      if (activeSprites[i][0] != id)
      {
        i++;
        continue;
      }
      // The last row is copied into the freed slot, so panel order is not preserved. Only the
      // first match is removed, and an unknown id changes nothing.
      activeCount--;
      for (int k = 0; k < 11; k++)
      {
        activeSprites[i][k] = activeSprites[activeCount][k];
      }
      break;
    }
  }

  private static void updatePanels()
  {
    int state = 0;
    for (int i = 0; i < activeCount; i++)
    {
      if (moveTo != activeSprites[i][0])
      {
        if (activeSprites[i][1] != activeSprites[i][3])
        {
          int step;
          if (Math.abs(step = activeSprites[i][3] - activeSprites[i][1]) > 10)
          {
            step = (step >= 0 ? 1 : -1) * 10;
          }
          // Moves half the remaining distance, capped at 10 and rounded away from zero. A gap of 7
          // moves 4, a gap of 1 moves 1, a gap of 25 moves 5 and a gap of -7 moves -4. Every step
          // moves at least one pixel, so the panel always reaches its target.
          activeSprites[i][1] += (step + (step >= 0 ? 1 : -1)) >> 1;
          if (state != 3)
          {
            state = 1;
          }
        }
        if (activeSprites[i][2] != activeSprites[i][4])
        {
          int step;
          if (Math.abs(step = activeSprites[i][4] - activeSprites[i][2]) > 10)
          {
            step = (step >= 0 ? 1 : -1) * 10;
          }
          activeSprites[i][2] += (step + (step >= 0 ? 1 : -1)) >> 1;
          if (state != 3)
          {
            state = 1;
          }
        }
        // state becomes 2 when this panel has just arrived, and 3 while it is still in flight.
        // Once it is 3 it stays 3, so event 279 fires only if every panel that moved this frame
        // has arrived.
        if (state == 1)
        {
          if (activeSprites[i][1] == activeSprites[i][3] && activeSprites[i][2] == activeSprites[i][4])
          {
            state = 2;
          }
          else
          {
            state = 3;
          }
        }
      }
    }
    if (state == 2)
    {
      triggerEvent(279);
    }
    for (int i = 0; i < 4; i++)
    {
      bounds[i] = 0;
    }
    if (boostLimit != 0)
    {
      int fromIndex = -1;
      int toIndex = -1;
      for (int i = 0; i < activeCount; i++)
      {
        if (activeSprites[i][0] == boostTimer)
        {
          fromIndex = i;
        }
        if (activeSprites[i][0] == moveTo)
        {
          toIndex = i;
        }
      }
      if (moveStep < tweenLength)
      {
        // Divides the remaining difference by the steps left. For example, a gap of 100 over 20
        // steps moves 5 on the first step. On the last step the divisor is 1, so any rounding
        // remainder is absorbed and the panel ends exactly on the target.
        bounds[0] = (activeSprites[toIndex][7] - activeSprites[fromIndex][7]) / (tweenLength - moveStep);
        bounds[1] = (activeSprites[toIndex][8] - activeSprites[fromIndex][8]) / (tweenLength - moveStep);
        // bounds[2] and bounds[3] are the right and bottom edge deltas: the size change plus the x
        // or y shift.
        bounds[2] = (activeSprites[toIndex][9] - activeSprites[fromIndex][9]) / (tweenLength - moveStep) + bounds[0];
        bounds[3] = (activeSprites[toIndex][10] - activeSprites[fromIndex][10]) / (tweenLength - moveStep) + bounds[1];
        activeSprites[fromIndex][7] += bounds[0];
        activeSprites[fromIndex][1] += bounds[0];
        activeSprites[fromIndex][3] += bounds[0];
        activeSprites[fromIndex][5] += bounds[0];
        activeSprites[fromIndex][8] += bounds[1];
        activeSprites[fromIndex][2] += bounds[1];
        activeSprites[fromIndex][4] += bounds[1];
        activeSprites[fromIndex][6] += bounds[1];
        activeSprites[fromIndex][9] += bounds[2] - bounds[0];
        activeSprites[fromIndex][10] += bounds[3] - bounds[1];
        if ((dragging || bossActive) && moveStep == 0)
        {
          // capture the target panel into the pixel buffer on the first step
          for (int k = 0; k < activeCount; k++)
          {
            if (moveTo == activeSprites[k][0])
            {
              backGraphics.setClip(0, 0, 176, 220);
              int offsetY = 0;
              if (bossActive)
              {
                // Draws the panel so that its bottom edge lands on row 220, the last row of the
                // buffer.
                offsetY = 220 - activeSprites[k][2] - activeSprites[k][10];
              }
              drawPanel(backGraphics, k, offsetY);
              // pixelBuffer is a 176 x 220 copy of the back buffer, with a row stride of 176.
              backBuffer.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 220);
              if (bossActive)
              {
                // fade the left and right 70 pixels of each row
                for (int row = activeSprites[k][2] + offsetY; row < activeSprites[k][2] + offsetY + activeSprites[k][10]; row++)
                {
                  for (int col = activeSprites[k][1]; col < activeSprites[k][1] + activeSprites[k][9]; col++)
                  {
                    int edge;
                    if (col - activeSprites[k][1] <= 70)
                    {
                      edge = col - activeSprites[k][1];
                    }
                    else if (activeSprites[k][1] + activeSprites[k][9] - col <= 70)
                    {
                      edge = activeSprites[k][1] + activeSprites[k][9] - col;
                    }
                    else
                    {
                      edge = 70;
                    }
                    int alpha = edge * 255 / 70;
                    pixelBuffer[col + row * 176] = pixelBuffer[col + row * 176] & 0xFFFFFF | alpha << 24;
                  }
                }
              }
            }
          }
        }
        moveStep++;
        return;
      }
      if (boostLimit == 2)
      {
        if (moveTo == -1)
        {
          // Adding 88 and 24 + 80 turns the panel's world offset into the center of the 176 x 160
          // play area, which starts at row 24.
          int centerX = activeSprites[toIndex][7] - activeSprites[toIndex][5] + 88;
          int centerY = activeSprites[toIndex][8] - activeSprites[toIndex][6] + 24 + 80;
          setMode(2);
          moveCamera(centerX << 8, centerY << 8);
          setOrigin(centerX << 8, centerY << 8);
          // Takes the last panel each time; removePanel swaps the last row into the removed slot.
          while (activeCount > 0)
          {
            removePanel(activeSprites[activeCount - 1][0]);
          }
        }
        else
        {
          removePanel(moveTo);
        }
        if (dragging)
        {
          dragging = false;
        }
      }
      else if (boostLimit == 1 && !bossActive)
      {
        removePanel(boostTimer);
      }
      // Resets the transition and stops any running tween before event 281.
      moveStep = -1;
      boostTimer = 0;
      moveTo = 0;
      boostLimit = 0;
      selectedSlot2 = -1;
      triggerEvent(281);
    }
  }

  private static void updateTween()
  {
    if (selectedSlot2 >= 0)
    {
      if (selectedSlot2 < tweenLength)
      {
        for (int i = 0; i < 4; i++)
        {
          // While a panel transition is in progress, the rectangle follows the same per-step
          // deltas as the panel. Otherwise it interpolates toward tweenTarget with the same
          // remaining-steps division as the panels.
          if (moveStep >= 0 && moveStep < tweenLength)
          {
            spawnBounds[i] += bounds[i];
          }
          else
          {
            spawnBounds[i] += (tweenTarget[i] - spawnBounds[i]) / (tweenLength - selectedSlot2);
          }
        }
        selectedSlot2++;
        return;
      }
      if (selectedSlot2 == tweenLength)
      {
        triggerEvent(282);
        if (replayOnEnd)
        {
          // Pushing the counter past tweenLength keeps event 282 and the queued action from firing
          // again on later frames.
          selectedSlot2++;
          if (activeTarget != -1)
          {
            runAction(activeTarget);
            activeTarget = -1;
            return;
          }
        }
        else
        {
          selectedSlot2 = -1;
        }
      }
    }
  }

  private static void drawPanels(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 24, 176, 160);
    int targetIndex = -1;
    for (int i = 0; i < activeCount; i++)
    {
      if (moveTo == activeSprites[i][0])
      {
        targetIndex = i;
      }
    }
    for (int i = 0; i < activeCount; i++)
    {
      if (moveTo != activeSprites[i][0] || bossActive)
      {
        if (dragging && boostTimer == activeSprites[i][0])
        {
          // scale the captured target area into this panel
          int srcW = activeSprites[targetIndex][9];
          int srcH = activeSprites[targetIndex][10];
          int srcX = activeSprites[targetIndex][1];
          int srcY = activeSprites[targetIndex][2];
          int left = activeSprites[i][1];
          int width = activeSprites[i][9];
          int right = left + width;
          int top = activeSprites[i][2];
          int height = activeSprites[i][10];
          int bottom = top + height;
          int scaled[] = new int[width * height];
          for (int y = top; y < bottom; y++)
          {
            for (int x = left; x < right; x++)
            {
              // Nearest-neighbour scaling from the captured screen. For example, with srcW 176 and
              // width 88 every second source pixel is taken.
              int sx = srcX + (x - left) * srcW / width;
              int sy = srcY + (y - top) * srcH / height;
              int dx = x - left;
              int dy = y - top;
              // Pixels whose source or destination index falls outside the arrays are logged and
              // left as 0, which drawRGB draws as transparent.
              try
              {
                scaled[dx + dy * width] = pixelBuffer[sx + sy * 176];
              }
              catch (Exception ex)
              {
                if (dx + dy * width >= scaled.length)
                {
                  System.out.println(new StringBuffer().append("1### ").append(dx + dy * width)
                    .append(" ### ").append(scaled.length).toString());
                }
                if (sx + sy * 176 >= pixelBuffer.length)
                {
                  System.out.println(new StringBuffer().append("2### ").append(sx + sy * 176)
                    .append(" ### ").append(pixelBuffer.length).toString());
                }
              }
            }
          }
          graphics.setClip(0, 24, 176, 160);
          graphics.drawRGB(scaled, 0, width, left, top, width, height, true);
        }
        else if (bossActive)
        {
          scrollPhase++;
          graphics.setClip(0, 24, 176, 160);
          int offsetY = 220 - activeSprites[i][2] - activeSprites[i][10];
          for (int row = activeSprites[i][2]; row < activeSprites[i][2] + activeSprites[i][10]; row++)
          {
            // sideways sine wobble per row
            int wave = 10 * sinFixed((scrollPhase * 20 + row * 6) % 360) >> 14;
            graphics.drawRGB(pixelBuffer, (row + offsetY) * activeSprites[i][9], activeSprites[i][9], activeSprites[i][1] + wave, row, activeSprites[i][9],
              1, true);
          }
        }
        else
        {
          drawPanel(graphics, i, 0);
        }
      }
    }
  }

  private static void drawPanel(Graphics graphics, int index, int offsetY)
  {
    // Maps the panel so that its world point lies at the center of the play area, x 88 and y 24 +
    // 80.
    int originX = activeSprites[index][7] - activeSprites[index][5] + 88;
    int originY = activeSprites[index][8] - activeSprites[index][6] + 24 + 80;
    int shiftX = activeSprites[index][1] - activeSprites[index][5];
    int shiftY = activeSprites[index][2] + offsetY - activeSprites[index][6];
    renderViewport(graphics, originX, originY, activeSprites[index][1], activeSprites[index][2] + offsetY, activeSprites[index][9], activeSprites[index][10], shiftX, shiftY);
  }

  private static boolean hasPanels()
  {
    if (activeCount != 0)
    {
      return true;
    }
    return false;
  }

  private static void openActorPanel(int actorId, boolean zoomIn)
  {
    Actor actor = getActor(actorId);
    int screenX = toScreenX(actor.getX());
    int screenY = toScreenY(actor.getY());
    // Drops any full-screen panel (id -1) so that the one added below is not refused as a
    // duplicate.
    removePanel(-1);
    addPanel(actorId, screenX, screenY, screenX, screenY, actor.getProperty(2), actor.getProperty(3), actor.getDimension(0), actor.getDimension(1));
    int i = 0;
    // If the actor's panel is not in the list, no full-screen panel is added.
    while (i < activeCount)
    {
      if (activeSprites[i][0] != actorId)
      {
        i++;
        continue;
      }
      if (zoomIn)
      {
        addPanel(-1, 0, 24, 0, 24, anchorX[activeActor] - 88, anchorY[activeActor] - 80, 176, 160);
      }
      else
      {
        addPanel(-1, 0, 24, 0, 24, activeSprites[i][7] - activeSprites[i][1], activeSprites[i][8] - activeSprites[i][2] + 24, 176, 160);
      }
      break;
    }
    if (zoomIn)
    {
      startTransition(actorId, -1, 1);
      return;
    }
    startTransition(-1, actorId, 2);
  }

  private static void startTransition(int target, int source, int mode)
  {
    boostTimer = source;
    moveTo = target;
    boostLimit = mode;
    moveStep = 0;
    tweenLength = 20;
  }

  private static void startTween(int toX, int toY, int toW, int toH, int fromX, int fromY, int fromW, int fromH, boolean replay, int nextAction)
  {
    activeTarget = nextAction;
    tweenTarget[0] = toX;
    tweenTarget[1] = toY;
    tweenTarget[2] = toX + toW;
    tweenTarget[3] = toY + toH;
    spawnBounds[0] = fromX;
    spawnBounds[1] = fromY;
    spawnBounds[2] = fromX + fromW;
    spawnBounds[3] = fromY + fromH;
    selectedSlot2 = 0;
    replayOnEnd = replay;
    // The tween takes 10 steps only when no panel transition runs; otherwise it keeps the
    // transition's length so both finish together.
    if (moveStep == -1)
    {
      tweenLength = 10;
    }
    Effects.start(70);
  }

  private static void focusActor(int actorId)
  {
    pendingB = actorId;
    Actor actor = getActor(actorId);
    setViewBounds((int) actor.getProperty(2), actor.getProperty(2) + actor.getDimension(0), (int) actor.getProperty(3), actor.getProperty(3) + actor.getDimension(1));
    moveCamera(anchorX[activeActor] << 8, anchorY[activeActor] << 8);
  }

  private static void setWaveMode(int mode)
  {
    if (mode == 1)
    {
      bossActive = true;
      addPanel(-1, 0, 24, 0, 24, anchorX[activeActor] - 88, anchorY[activeActor] - 80, 176, 160);
      boostTimer = -1;
      moveTo = -1;
      boostLimit = 1;
      moveStep = 0;
      // A one-step transition between full-screen panels. The first updatePanels call captures the
      // screen, and because bossActive is set the panel is kept when the transition ends.
      tweenLength = 1;
      scrollPhase++;
      return;
    }
    // Mode values other than 0 and 1 do nothing.
    if (mode == 0)
    {
      scrollPhase = 0;
      bossActive = false;
      removePanel(-1);
    }
  }
}
