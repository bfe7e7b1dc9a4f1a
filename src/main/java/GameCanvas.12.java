import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static Graphics backGraphics;
  public static Thread gameThread;
  private static Graphics screenGraphics;
  public static int currentMode;
  private static byte menuState;
  public static Actor player;
  private static int[] statTotals = new int[5];
  public static byte[] dataBuffer;
  private static int savedDir;
  private static int menuStep;
  private static int tickCount = 0;
  private static boolean paused = false;
  private static boolean hasOptions;
  private static int maxLevel = -1;
  private static int baseLevel;
  private static int colIndex;
  private static short[] actorX;
  private static byte lastKey2 = -1;
  private static short displayFlags;
  public static int soundId = -1;
  private static byte gameState;
  private static int[] slotFlags;
  private static int frameCounter2 = 0;
  private static int bufferIndex2;
  private static byte[] commandBuffer;
  static int currentIndex;
  private static int[] frameOffsets2;
  private static int combo;
  private static int[] anchorX = new int[5];
  private static int[] anchorY = new int[5];
  private static int activeActor = 0;
  private static boolean muted = false;
  private static int pendingB;
  private static int flags;
  private static int cursorX;
  private static int clockStart;
  private static boolean soundOn;
  private static byte[] entityDir = new byte[250];
  private static int hintCount;
  private static int[] counts;
  private static short[] actorY;
  private static short[] actorFrame;
  private static short[][] itemTable2;
  public static int[] gradientColors;
  private static int elapsedMs;
  private static int delayLimit;
  private static int cursor;
  private static int dialogColor;
  public static int difficulty;
  public static int difficulty2;
  private static int[] flagSlots = new int[11];
  private static short[] levelTable;
  private static short[][] cellTable;
  private static short[][] frameIndexTable;
  private static short[][] patternParams;
  private static short[][] doorTable;
  private static int forcedSlot = -1;
  private static int scrollX;
  private static int glow;
  private static int[][] slotGrid = new int[7][4];
  private static long idleTicks = 0L;
  private static int dialogType;
  private static int clipY;
  private static int recordIndex;
  private static int animX;
  private static int animY;
  private static int animZ;
  private static byte selectOffset;
  private static short cursorState;
  private static int bonusCount = 0;
  private static byte[] animData;
  private static short[] attrTable;
  private static short[] keyMap;
  private static short[][] levelMap;
  private static short[][] gridCells;
  private static short[] activeSlots2 = new short[250];
  private static short[] entityWidth = new short[250];
  private static short[] tileIds;
  private static short[] cellState;
  private static short[][] animTable2;

  // Runs one command. Bit 0x1000 of paramInt2 hands the command to useItem;
  // bit 0x2000 pops the current state once the command is done.
  private static boolean applyCommand(int paramInt1, int paramInt2)
  {
    int i = 0;
    if ((paramInt2 & 0x1000) == 4096) {
        useItem(paramInt1);
    } else {
      switch (paramInt1)
      {
        case 46:
          saveRecord();
          queueEvent(5123, -1, 131, -1);
          break;
        case 47:
          if (hasActive()) {
              runLoop();
          }
          resetTimer();
          break;
        case 10:
          initGroup(2);
          setMenuItemHidden(12, 3, true);
          setMenuItemHidden(12, 4, true);
          hintCount = -2;
          addEntry(44, -1);
          addEntry(53, -1);
          setSceneState(currentMode);
          paused = true;
          break;
        case 30:
          actorX[25] = cursorState;
          resetLevel();
          hintCount = -3;
          // Bits 8 to 11 give difficulty2 and the low byte gives the scene. For example, 0x0203
          // gives difficulty2 2 and scene 3.
          difficulty2 = (paramInt2 & 0xFFF) >> 8;
          soundId = -1;
          setMenuItemHidden(12, 3, true);
          setMenuItemHidden(12, 4, true);
          addEntry(44, -1);
          addEntry(16, -1);
          addDefaultEntries();
          setSceneState(paramInt2 & 0xFFF & 0xFF);
          break;
        case 45:
          bufferIndex2 = frameOffsets2[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, bufferIndex2, 0);

          bufferIndex2 += 4;
          switchState(8, true);
          break;
        case 58:
          notifyAndFlush(true, 520);
          popState();
          gameState = -1;
          break;
        case 43:
          switch (baseLevel)
          {
            case 4:
            case 5:
              notifyAndFlush(true, 528);
              break;
            default:
              notifyAndFlush(true, 528);
          }
          break;
        case 41:
          switch (baseLevel)
          {
            case 1:
              gameState = 0;
              break;
            case 6:
              gameState = 1;
              break;
            case 2:
              gameState = 0;
              break;
            case 3:
              gameState = 0;
              break;
            case 4:
            case 5:
              menuStep = 0;
              elapsedMs = 0;
              bonusCount = 0;
              // Other baseLevel values leave gameState unchanged.
              gameState = 99;
              break;
           }
          break;
        case 2:
          for (i = 0; i < 2; i++) 
          {
            // Entry i gets 8 when actorY[i] is 1, otherwise 4.
            setGridCell(4, i + 0, (short)(actorY[i] == 1 ? 8 : 4));
          }
          buildPath(4, 2560, 0);
          writeHeader(22, 0, false);
          break;
        case 24:

          for (i = 0; i < 11; i++)
            setGridCell(2, i + 0, maxLevel < i && !muted ? 1 : 4);
          buildPath(2, 2565, 0);
          writeHeader(4, 0, false);
          break;
        case 3:
          if ((i = findMatchIndex(4)) != -1) 
          {
            // Packs row 4 (262144 is 4 << 16) in the high half and column i*4 in the low half. For
            // example, i = 2 gives 0x40008, which reads the command from gridCells[4][10] and its
            // argument from gridCells[4][11].
            int j = (i << 2 & 0xFFFF) + 262144;
            // Recursive call, so the entry's own 0x1000 and 0x2000 bits apply to it.
            applyCommand(gridCells[(j >> 16)][((j & 0xFFFF) + 2)], gridCells[(j >> 16)][((j & 0xFFFF) + 3)]);
          }
          break;
        case 14:
          popState();
          popState();
          popState();
          // falls through: rebuilds the map menu like command 13
        case 13:
          System.out.println(new StringBuffer().append("-----m_MaxMapLevel============").append(maxLevel).toString());
          if (maxLevel < 0) {
            setGridCell(1, 0, !muted && (flags & 1) == 0 ? 1 : 4);
            setGridCell(1, 2, !muted && (flags & 4) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 0, !muted && (flags & 1) == 0 ? 1 : 4);
            setGridCell(1, 2, !muted && (flags & 4) == 0 ? 1 : 4);
          }
          if (maxLevel < 1) {
            setGridCell(1, 5, !muted && (flags & 0x20) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 5, 4);
          }
          if (maxLevel < 2) {
            setGridCell(1, 1, !muted && (flags & 2) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 1, 4);
          }
          if (maxLevel < 3) {
            setGridCell(1, 6, !muted && (flags & 0x40) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 6, 4);
          }
          if (maxLevel < 6) {
            setGridCell(1, 7, !muted && (flags & 0x80) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 7, 4);
          }
          if (maxLevel < 8) {
            setGridCell(1, 3, !muted && (flags & 8) == 0 ? 1 : 4);
            setGridCell(1, 8, !muted && (flags & 0x100) == 0 ? 1 : 4);
          } else {
            setGridCell(1, 3, !muted && (flags & 8) == 0 ? 1 : 4);
            setGridCell(1, 8, !muted && (flags & 0x100) == 0 ? 1 : 4);
          }
          setGridCell(1, 4, 1);
          buildPath(1, 2565, 0);
          writeHeader(3, 0, false);
          break;
        case 4:
          copyRecord(6);
          pushState(11);
          break;
        case 5:
          copyRecord(7);
          pushState(11);
          break;
        case 6:
          copyRecord(4);
          pushState(11);
          break;
        case 1:
          pushState(6);
          break;
        case 53:
          setMenuItemHidden(6, 0, false);
          switchState(cellState[21], false);
          switchState(cellState[22], false);
          break;
        case 7:
          if (currentMode == 1) {
              setSelectedSlot(-1, 0);
          }
          copyRecord(3);
          pushState(11);
          break;
        case 8:
          cursorState = (short)(paramInt2 & 0xFFF);
          if (isHalted())
          {
            copyRecord(9);
            pushState(11);
          }
          else
          {
            // Not halted, so the level starts through command 48, which reads the cursorState just
            // stored.
            applyCommand(48, paramInt2);
          }
          break;
        case 9:
          copyRecord(5);
          pushState(11);
          break;
        case 25:
          copyRecord(10);
          pushState(11);
          break;
        case 54:
        case 55:
        case 56:
          i = 0;
          if (paramInt1 == 55) {
              i = 1;
          } else if (paramInt1 == 56) {
              i = 2;
          }
          forcedSlot = i;
          // Arguments for the state about to be pushed go into the frame one above the current
          // index. The layout is int slot, int 0, int -1, then one zero byte, 13 bytes in all.
          bufferIndex2 = frameOffsets2[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, bufferIndex2, i);

          bufferIndex2 += 4;
          writeIntBigEndian(commandBuffer, bufferIndex2, 0);

          bufferIndex2 += 4;
          writeIntBigEndian(commandBuffer, bufferIndex2, -1);

          bufferIndex2 += 4;
          commandBuffer[(bufferIndex2++)] = 0;
          pushState(2);
          break;
        case 26:
          popState();
          setupItem(2314, 0);
          break;
        case 27:
          popState();
          setupItem(2831, 1);
          break;
        case 28:
          popState();
          setupItem(2315, 2);
          break;
        case 29:
          popState();
          copyRecord(10);
          pushState(11);
          break;
        case 33:
          Sound.stop();
          colIndex = 0;
          if (currentMode == 1) {
              setSelectedSlot(-1, 0);
          }
          copyRecord(8);
          requestRedraw();
          hasOptions = true;
          pushState(11);
          paused = true;
          break;
        case 35:
          setMenuItemValue(1, 20, 7, Sound.enabled ? 2832 : 2827);
          setMenuItemValue(1, 20, 8, (displayFlags & 0x8) == 8 ? 2832 : 2827);
          prepareMenu(20, 0, 0);
          writeHeader(20, 0, false);
          break;
        case 37:
          // Each menu item in levelMap[20] uses 8 shorts with its value at offset 1. 2832 means on
          // for item 7 (sound) and item 8 (display bit 8).
          soundOn = Sound.enabled = levelMap[20][(7 << 3) + 1] == 2832;
          if (levelMap[20][(8 << 3) + 1] == 2832) {
              displayFlags |= 8;
          } else {
              displayFlags &= -9;
          }
          saveSection(1);
          saveRecord();
          popState();
          // Returns here, having popped already, so the trailing 0x2000 check is skipped.
          return true;
        case 38:
          // Cancelling restores the sound setting saved at the last confirm; the 0x2000 bit then
          // pops the menu.
          if (soundOn != Sound.enabled) {
              Sound.enabled = !Sound.enabled;
          }
          paramInt2 |= 8192;
          break;
        case 39:
          i = 7 + selectOffset;
          // k is 1 when the item is currently off, meaning it is being switched on.
          int k = levelMap[20][(i << 3 | 0x1)] != 2832 ? 1 : 0;
          setFlag(20, 1);
          setMenuItemValue(1, 20, i, k != 0 ? 2832 : 2827);
          // Only item 7 takes effect at once. Turning sound off also stops playback and resets
          // colIndex.
          if (i == 7) {
            if (k != 0) {
                Sound.enabled = true;
            } else {
              Sound.stop();
              colIndex = 0;
              Sound.enabled = false;
            }
          }
          if (Sound.enabled) {
              // Plays feedback only when sound ends up enabled.
              Sound.play(72);
          }
          break;

        case 40:
          setSceneState(7);
          break;
        case 31:
          switchState(9, true);
          break;
        case 32:
          // Same 13-byte frame layout as commands 54 to 56, with slot value 3.
          bufferIndex2 = frameOffsets2[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, bufferIndex2, 3);

          bufferIndex2 += 4;
          writeIntBigEndian(commandBuffer, bufferIndex2, 0);

          bufferIndex2 += 4;
          writeIntBigEndian(commandBuffer, bufferIndex2, -1);

          bufferIndex2 += 4;
          commandBuffer[(bufferIndex2++)] = 0;
          pushState(3);
          break;
        case 49:
          if ((recordIndex > 0) && (getRecordField(11) == 6) && (isRedrawPending())) {
              setMode(13);
          }
          paramInt2 |= 8192;
          break;
        case 48:
          actorX[25] = cursorState;
          resetLevel();
          // Clears bit 0, the bit isHalted tests, so later command 8 calls start directly.
          displayFlags &= -2;
          hintCount = -1;
          difficulty2 = 0;
          soundId = -1;
          setMenuItemHidden(12, 3, true);
          setMenuItemHidden(12, 4, true);
          addEntry(44, -1);
          addEntry(16, -1);
          addDefaultEntries();
          setSceneState(2);
          break;
        case 11:
          gameThread = null;
          break;
        case 57:
          // savedDir 2, 4 and 6 map to states 1, 3 and 5; anything else maps to 1.
          if (savedDir == 2) 
          {
            gameState = 1; break;
          }
          if (savedDir == 4) 
          {
            gameState = 3; break;
          }
          if (savedDir == 6) 
          {
            gameState = 5; break;
          }
          gameState = 1;

          break;
        case 50:
          i = GameInit.isReady() ? 9 : 8;
          switchState(i, true);
          break;
        default:
          break;
      }
    }
    // Returns true only when a state was popped here or by command 37.
    if ((paramInt2 & 0x2000) == 8192) {
      popState();
      return true;
    }
    return false;
  }

  private static void saveRecord()
  {
    Object localObject = null;
    try {
      // lastKey2 of 0 or less uses the plain store name. Otherwise "_0" and the number are
      // appended, so 3 gives "Spooks_03".
      String str = lastKey2 <= 0 ? "Spooks" : new StringBuffer().append("Spooks").append(new StringBuffer().append("_0").append(lastKey2).toString()).toString();
      localObject = RecordStore.openRecordStore(str, true);
      ((RecordStore)localObject).setRecord(1, dataBuffer, 0, sumSectionSizes(26));
      ((RecordStore)localObject).closeRecordStore();
    } catch (Exception localException) {
    }
  }

  // Unwinds the state stack down to the scene state and stores the new scene id.
  private static void setSceneState(int paramInt)
  {
    int j = 1;
    // Pops until the entry whose flag, ignoring the top bit, is 1, or until index 0. The scene id
    // is then written as the first int of the frame above it.
    while ((currentIndex > 0) && ((slotFlags[currentIndex] & 0x7FFFFFFF) != j)) {
      popState();
    }
    bufferIndex2 = frameOffsets2[(currentIndex + j)];
    writeIntBigEndian(commandBuffer, bufferIndex2, paramInt);
    bufferIndex2 += 4;
    switchState(1, false);
 
  }
  
  private static void copyShortsToBytes(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // paramInt4 is the byte count and paramInt2 the stride in the source array. Each short is cut
    // to its low byte.
    for (paramInt4 += paramInt3; paramInt3 < paramInt4; )
    {
      dataBuffer[paramInt3] = (byte)paramArrayOfShort[paramInt1];
      paramInt3++;
      
      paramInt1 += paramInt2;
    }
  }
  
  private static int writeShortsAsWords(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // paramInt4 counts bytes, so it covers paramInt4 / 2 shorts. Returns the offset just past the
    // last word written.
    for (paramInt4 += paramInt3; paramInt3 < paramInt4; )
    {
      writeUShortLittleEndian(dataBuffer, paramInt3, paramArrayOfShort[paramInt1]);
      
      paramInt3 += 2;
      paramInt1 += paramInt2;
    }
    return paramInt3;
  }
  
  private static int readWordsToShorts(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    for (paramInt4 += paramInt3; paramInt3 < paramInt4; )
    {
      // Values above 32767 come back as negative shorts with the same bit pattern.
      paramArrayOfShort[paramInt1] = ((short)(short)(readUShort(dataBuffer, paramInt3) & 0xFFFF));
      
      paramInt3 += 2;
      paramInt1 += paramInt2;
    }
    return paramInt3;
  }
  
  // Replaces the low byte of each visited short with the next buffer byte.
  private static void orBytesIntoShorts(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    for (paramInt4 += paramInt3; paramInt3 < paramInt4; )
    {
      int i = dataBuffer[paramInt3] & 0xFF;
      
      paramArrayOfShort[paramInt1] = ((short)(short)(paramArrayOfShort[paramInt1] & 0xFF00 | i));
      
      paramInt3++;
      paramInt1 += paramInt2;
    }
  }
  
  private static boolean isHalted()
  {
    if ((displayFlags & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  private static void clearDataBuffer()
  {
    // Only the header section (keyMap[0] bytes) is zeroed, which clears the section-present marks
    // and leaves the section data in place.
    int i = keyMap[0];
    for (int j = 0; j < i; j++) {
      dataBuffer[j] = 0;
    }
    if (gradientColors != null) {
      for (int j = 0; j < gradientColors.length; j++) {
        gradientColors[j] = -1;
      }
    }
  }
  
  private static void refreshAllGroups()
  {
    // Groups 1 to 12.
    for (int i = 1; i < 0xD; i++) {
      initGroup(i);
    }
  }

  // Byte offset of a save section: the sizes of all sections before it.
  private static int sumSectionSizes(int paramInt)
  {
    // For example, keyMap values 30, 2, 2 put section 2 at byte 32. sumSectionSizes(26) is the
    // total size of sections 0 to 25.
    int i = 0;
    for (int j = 0; j < paramInt; j++) {
      i += keyMap[j];
    }
    return i;
  }
  
  // Writes one save section into dataBuffer and marks it as present in the header bytes.
  private static void saveSection(int paramInt)
  {
    int i = sumSectionSizes(paramInt);
    int j = keyMap[paramInt];
    if (paramInt == 1) {
      writeUShortLittleEndian(dataBuffer, i, displayFlags);
    } else if (paramInt == 2) {
      writeUShortLittleEndian(dataBuffer, i, currentMode);
    } else if (paramInt == 3) {
      writeUShortLittleEndian(dataBuffer, i, difficulty2);
    } else if (paramInt == 4) {
      writeUShortLittleEndian(dataBuffer, i, soundId);
    } else if (paramInt == 5) {
      writeUShortLittleEndian(dataBuffer, i, maxLevel);
    } else if (paramInt == 16) {
      writeUShortLittleEndian(dataBuffer, i, difficulty);
    } else if (paramInt == 17) {
      writeUShortLittleEndian(dataBuffer, i, pendingB);
    } else if (paramInt == 18)
    {
      int k = getCurrentFlags();
      // When bits 4 to 23 of the flags are all clear, a fixed default value is stored instead.
      if ((k & 0xFFFFF0) == 0) {
        k = 285212720;
      }
      writeIntLittleEndian(dataBuffer, i, k);
    }
    else if (paramInt == 19) {
      // anchorX fills the low 16 bits and anchorY the high 16. For example, 100 and 50 give
      // 0x00320064. A negative anchorX would set the high bits too.
      writeIntLittleEndian(dataBuffer, i, anchorX[activeActor] | anchorY[activeActor] << 16);
    } else if (paramInt == 20) {
      int k = 0;
      // Bit m is set for each flag slot equal to 1, using bits 0 to 10.
      for (int m = 0; m < flagSlots.length; m++) {
        if (flagSlots[m] == 1) {
          k |= 1 << m;
        }
      }
      writeIntLittleEndian(dataBuffer, i, k);
    } else if (paramInt == 21) 
    {
      // Only the first 4 of the 7 rows of slotGrid are saved, as 32 bytes.
      for (int k = 0; k < 4; k++) {
        for (int m = 0; m < 4; m++) {
          writeUShortLittleEndian(dataBuffer, i, slotGrid[k][m]);
          i += 2;
        }
      }
    } else if (paramInt == 22)
    {
      // The int cast of the long difference recovers elapsed milliseconds even though clockStart
      // holds only the low 32 bits of the clock. This holds for gaps under about 24 days, and the
      // cast happens before the division by 1000.
      statTotals[0] += (int)(System.currentTimeMillis() - clockStart) / 1000;
      // Restarting the clock here means saving this section twice in a row adds the elapsed time
      // only once.
      clockStart = (int)System.currentTimeMillis();
      
      for (int k = 0; k < 5; k++) {
        writeUShortLittleEndian(dataBuffer, i, statTotals[k]);
        i += 2;
      }
    } else if (paramInt == 23) {
      writeUShortLittleEndian(dataBuffer, i, flags);
    }
    else if (paramInt == 24)
    {
      writeUShortLittleEndian(dataBuffer, i, player.getAttribute(12));
    }
    else
    {
      int k;
      if (paramInt == 6)
      {
        for (int m = 0; m < actorX.length; m++) {
          writeUShortLittleEndian(dataBuffer, i, actorX[m]);
          i += 2;
        }
        for (int m = 0; m < 4; m++) {
          writeUShortLittleEndian(dataBuffer, i, actorFrame[m]);
          i += 2;
        }
        for (int m = 0; m < 2; m++) {
          for (int n = 0; n < 4; n++) {
            writeUShortLittleEndian(dataBuffer, i, itemTable2[m][n]);
            i += 2;
          }
        }
      } else if (paramInt == 7) {
        copyShortsToBytes(actorY, 0, 1, i, j);
      } else if (paramInt == 8) {
        copyShortsToBytes(levelTable, 0, 12, i, j);
      } else if (paramInt == 9) {
        copyShortsToBytes(levelTable, 1, 12, i, j);
      } else if (paramInt == 11) {
        // Section 11 layout: 70 bytes of low bytes from attrTable[2], [5], [8] and so on, then 70
        // words from attrTable[0], [3] and so on, then 3 words from attrTable[210..212]. That is
        // 216 bytes in all.
        copyShortsToBytes(attrTable, 2, 3, i, 70);
        
        i += 70;
        k = writeShortsAsWords(attrTable, 0, 3, i, 140);
        
        writeShortsAsWords(attrTable, 210, 1, k, 6);
      } else if (paramInt == 12) {
        for (int m = 0; m < cellTable.length; m++) {
          // Null rows are skipped, so where later rows land depends on which rows exist.
          if (cellTable[m] != null) {
            for (k = 0; k < cellTable[m].length; k++) {
              writeUShortLittleEndian(dataBuffer, i, cellTable[m][k]);
              i += 2;
            }
          }
        }
      } else if (paramInt == 14)
      {
        for (int m = 0; m < 10; m++) {
          // Each of the 10 rows gets a fixed block of 13 words (26 bytes). Word 0 is the entry
          // count, and entry n is the pair at words 2n+1 and 2n+2, so a block holds at most 6
          // pairs. For example, row 2 starts at byte i+52.
          k = i + m * 2 * 0xd;
          if (frameIndexTable[m] == null) {
            writeUShortLittleEndian(dataBuffer, k, 0);
          } else {
            writeUShortLittleEndian(dataBuffer, k, frameIndexTable[m].length);
            
            for (int n = 0; n < frameIndexTable[m].length; n++) {
              writeUShortLittleEndian(dataBuffer, k + 2 * ((n << 1) + 1), frameIndexTable[m][n]);
              
              writeUShortLittleEndian(dataBuffer, k + 2 * ((n << 1) + 1 + 1), patternParams[m][n]);
            }
          }
        }
      }
      else if (paramInt == 15)
      {
        for (int m = 0; m < 10; m++) {
          if (frameIndexTable[m] != null) {
            for (k = 0; k < 3; k++) {
              // Three words per row at i + 6m + 2k. A row is written only when frameIndexTable[m]
              // is non-null, and the bytes of other rows are left as they were.
              writeUShortLittleEndian(dataBuffer, i + (m * 3 << 1) + (k << 1), doorTable[m][k]);
            }
          }
        }
      } else if (paramInt == 25) {
        k = sumSectionSizes(25);
        int m = sumCounts(currentMode);
        for (int n = 0; n < counts[currentMode]; n++) {
          // saveEntry returns the next write offset, chaining the current mode's entries one after
          // another.
          k = Actor.saveEntry(k, currentMode, n, m);
        }
      }
    }
    // Section n marks itself present at header byte n-1, so section 0 (keyMap[0] bytes, cleared by
    // clearDataBuffer) must be long enough to cover every section index saved.
    dataBuffer[(paramInt - 1)] = 1;
  }
}
