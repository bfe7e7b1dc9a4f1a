import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every method here reads and writes shared state rather
 * than per-instance data.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public static Thread gameThread;
   public static Image backBuffer;
   public static Graphics backGraphics;
   private static int tickCount = 0;
   private static int frameDelta = 0;
   private static boolean active = true;
   private static int[] frameTimes = new int[10];
   private static byte frameTimeIndex = 0;
   static int currentIndex;
   private static int[] slotFlags;
   private static int[] frameOffsets2;
   private static byte[] commandBuffer;
   private static int bufferIndex2;
   private static byte[][][] tileData;
   private static int[] resourceOffsets;
   private static int currentKeys;
   private static int combo;
   private static boolean paused = false;
   private static Random random = new Random();
   private static Graphics screenGraphics;
   private static short[] cellTypes;
   private static short[] cellValues;
   private static short[] cellState;
   private static int scrollX;
   private static int scrollY;
   private static int scrollX2;
   private static int elapsed;
   private static int scrollY2;
   private static int viewLeft;
   private static int viewTop;
   public static int currentMode;
   public static int cursorSlot;
   private static boolean busy;
   public static int[] bounds;
   private static SpriteSheet[] fontSprites;
   private static short[] actorX;
   private static short[] actorY;
   private static short[] actorFrame;
   private static boolean dirtyFlag;
   private static int cursorX;
   private static int targetIndex;
   private static int waitTimer;
   private static byte[] flagBytes;
   public static int[] counterTable;
   private static short displayFlags;
   public static byte[] entityType = new byte[250];
   private static byte[][][] animFrames;
   private static short[] groupIds;
   private static short[] groupCounts;
   private static int[][] frameLengths;
   private static int[][] blockTable;
   private static int[][] frameOffsets;
   private static int needsRedraw = 0;
   private static int[] cursor3;
   private static int nextState;
   private static int[] anchorX = new int[5];
   private static int[] anchorY = new int[5];
   private static int[] posX = new int[5];
   private static int[] posY = new int[5];
   private static int activeActor = 0;
   public static Actor[] actors;
   public static Actor[] enemyList;
   public static Actor player;
   private static int[] rowCounts;
   private static int[] orderIndex;
   private static int[][] activeSprites = new int[3][11];
   private static int activeCount;
   private static int ammoCount = -1;
   private static int comboFlag = 0;
   private static int cooldown = -1;
   public static int difficulty;
   public static int[][][] actionTable = new int[3][30][5];
   public static int[] ammoSlots = new int[3];
   public static int[] pieceCounts = new int[3];
   private static int[] recordFlags = new int[3];
   public static int[] keyStates = new int[3];
   public static int[] recordTargetA = new int[3];
   public static int[] recordTargetB = new int[3];
   public static int[] recordTimers = new int[3];
   public static int difficulty2;
   public static int pageIndex = -1;
   private static int maxLevel = -1;
   private static boolean dragging;
   private static int[] anchorTableX;
   private static int[] anchorTableY;
   private static int anchorIndex;
   private static boolean fillVisible;
   private static int[][] slotGrid = new int[7][4];
   private static int cursorPos = -1;
   private static int displayedPercent;
   private static int choiceIndex;
   private static int choiceTimeout;
   private static short[][] rowValues;
   private static short[][] rowExtras;
   private static short[][] rowBits;
   private static boolean sceneLocked;
   private static int[] flagSlots = new int[11];
   private static int colIndex;
   private static int[] slotOffsets = new int[5];
   private static boolean endingStarted;

   // Runs the scripted sequences; elapsed time is consumed in fixed steps of 83.
   private static void runScripts(int frames) {
      // Without script groups nothing runs, and the frames passed in are not banked either.
      if (groupIds == null) {
         return;
      }
      // Time is banked in nextState and consumed in whole steps of 83, with the remainder carried
      // to the next call. For example, 50 banked plus 100 new gives 150, which runs one step and
      // keeps 67. Steps skipped by an early return below are not put back into nextState.
      int steps = (nextState += frames) / 83;
      nextState -= steps * 83;
      for (int step = 0; step < steps; step++) {
         // cursor3 holds the current state command and its limit; a -1 in slot 0 means there is no
         // command.
         if (cursor3[0] != -1) {
            int cmd = cursor3[0];
            int limit = cursor3[1];
            int key = cmd;
            int target = -1;
            // Most commands only map to a target state, which is handled after the switch.
            // Commands 0 and 2 instead wait on a condition.
            switch (key) {
               case 0:
                  // This waits until the active actor's position equals its anchor on both axes.
                  if ((posX[activeActor] == anchorX[activeActor] && posY[activeActor] == anchorY[activeActor] ? 1 : 0) != 0) {
                     resetTargets();
                  }
                  break;
               case 1:
                  target = 7;
                  break;
               case 2:
                  // The first step of a wait arms the timer at 0, and later steps add frameDelta
                  // until limit is reached. While looping, the wait ends at once. The timer goes
                  // back to -1 so the next wait starts fresh.
                  if (waitTimer == -1 && !isLooping()) {
                     waitTimer = 0;
                     break;
                  }
                  if ((waitTimer += frameDelta) < limit && !isLooping()) {
                     break;
                  }
                  waitTimer = -1;
                  resetTargets();
                  break;
               case 3:
                  target = 6;
                  break;
               case 4:
                  target = 3;
                  break;
               case 5:
                  target = 8;
                  break;
               case 6:
                  target = 13;
                  break;
               case 7:
                  target = 4;
                  break;
               case 8:
                  target = 18;
                  break;
               case 9:
                  target = 10;
                  break;
               case 10:
                  target = 12;
                  break;
               case 11:
                  // configureTarget runs before target 22 is checked below.
                  configureTarget(1, 10, 6, 3591);
                  target = 22;
                  break;
               case 12:
                  target = 23;
                  break;
               case 13:
                  target = 24;
                  break;
               case 14:
                  target = 25;
                  break;
               case 15:
                  target = 26;
                  break;
               case 16:
                  target = 27;
                  break;
               case 17:
                  target = 2;
                  break;
            }
            if (target != -1) {
               // While looping, the state is entered directly, except 22, 24, 25 and 26, which go
               // only through checkTrigger.
               if (isLooping() && target != 24 && target != 25 && target != 26 && target != 22) {
                  goToState(target);
               }
               // The command is cleared only once checkTrigger accepts the target; otherwise it is
               // tried again on the next step.
               if (checkTrigger(target)) {
                  resetTargets();
               }
            } else if (isLooping()) {
               resetTargets();
            }
         }
         // A pending redraw ends this call before any animation runs. The steps still due in this
         // call are lost, since nextState was already reduced.
         if (isRedrawPending()) {
            return;
         }
         // A negative groupCounts entry marks an idle slot. tick is the count before the
         // increment, so a slot started at 0 sees tick 0 first.
         for (int slot = 0; slot < groupIds.length; slot++) {
            if (groupCounts[slot] >= 0) {
               int done = 1;
               byte[][] frameSet = animFrames[slot];
               short tick = groupCounts[slot]++;
               for (int frame = 0; frame < frameSet.length; frame++) {
                  Actor actor = null;
                  int kind = 0;
                  byte[] frameData = frameSet[frame];
                  // frameLengths holds each frame's read offset. A frame stays live while more
                  // than two bytes remain past that offset.
                  if (frameLengths[slot][frame] < frameData.length - 2) {
                     byte mode = frameData[0];
                     byte flag = frameData[1];
                     // Only mode 2 binds an actor, looked up by the id in frameOffsets. In every
                     // other mode actor stays null.
                     if (mode == 2) {
                        actor = findActorById(frameOffsets[slot][frame]);
                     }
                     int pos = frameLengths[slot][frame];
                     int px = 0;
                     int py = 0;
                     short lastTick = -1;
                     // Each block starts with a little-endian 16-bit tick; the bytes 0x10, 0x01
                     // give tick 272.
                     short tickAt = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                     pos += 2;
                     // The command count is a signed byte, so a count above 127 reads as negative
                     // and no commands of the block run.
                     byte count = frameData[pos++];
                     int startIndex = 0;
                     // A stored resume point overrides the fresh start. Reading continues at the
                     // saved command index and byte offset, and the record is cleared so it is
                     // used only once. count and tickAt come from the block header read just
                     // above, so they still describe the interrupted block.
                     if ((blockTable[slot][frame] & 65535) != 0) {
                        startIndex = blockTable[slot][frame] & 65535;
                        pos = blockTable[slot][frame] >> 16;
                        blockTable[slot][frame] = 0;
                     }
                     for (int k = startIndex; k < count; k++) {
                        short cmdCode = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                        pos += 2;
                        // Codes of 100 and up are one-shot actions whose argument size comes from
                        // argLength. Lower codes are motion and frame keys, parsed inline in the
                        // else branch.
                        if (cmdCode >= 100) {
                           int afterCmd = pos;
                           short tickAtCopy = tickAt;
                           short tickCopy = tick;
                           int argPos = pos;
                           byte[] data = frameData;
                           short code = cmdCode;
                           int len = argLength(cmdCode);
                           // Commands of 100 and up fire only on the exact tick of their block. At
                           // any other tick their arguments are just skipped.
                           if (tickCopy == tickAtCopy) {
                              switch (code) {
                                 case 101: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    if (isLooping()) {
                                       needsRedraw = 1;
                                    }
                                    setPhase(13);
                                    setTarget(6, 0);
                                    setBlend(a0, a1, a2, a3);
                                    break;
                                 }
                                 case 102: {
                                    resetFlag(false);
                                    break;
                                 }
                                 case 103: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    // a1 is an index across all groups. The counts of earlier
                                    // groups are subtracted to get an index within group a0. For
                                    // example, with rowCounts {3, 4}, orderIndex {0, 1}, a0 1 and
                                    // a1 5, only j = 0 passes and 5 - 3 = 2.
                                    int rem = a1;
                                    short sid = a0;
                                    for (int j = 0; j < rowCounts.length; ++j) {
                                       if (j < sid && orderIndex[j] <= sid) {
                                          rem -= rowCounts[orderIndex[j]];
                                       }
                                    }
                                    short idx = (short) rem;
                                    // For the cursor's own group, the actor's attribute 1 is
                                    // passed; for any other group, -1 is passed.
                                    if (a0 == cursorSlot) {
                                       setStatValue(a0, idx, a2, actors[idx].getAttr(1));
                                       break;
                                    }
                                    setStatValue(a0, idx, a2, -1);
                                    break;
                                 }
                                 case 104: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (a0 == 17) {
                                       setPhase(2);
                                    }
                                    setTarget(a0, a1);
                                    break;
                                 }
                                 case 107: {
                                    // The first argument is skipped; only the second is read.
                                    argPos += 2;
                                    short a0;
                                    setAnimX(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 108: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    // This writes the record for the state pushed below, at the
                                    // start of the next entry in frameOffsets2: three big-endian
                                    // ints and then a byte 1, 13 bytes in all. Codes 199, 204 to
                                    // 207, 211 and 226 write the same kind of record, led by the
                                    // type 3, 4, 5 or 6.
                                    bufferIndex2 = frameOffsets2[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a0);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a1);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a2);
                                    bufferIndex2 += 4;
                                    commandBuffer[bufferIndex2++] = 1;
                                    // Type 3 pushes state 3; any other type pushes state 2.
                                    if (a0 == 3) {
                                       pushState(3);
                                       break;
                                    }
                                    pushState(2);
                                    break;
                                 }
                                 case 109: {
                                    short a0;
                                    short a1 = (short) findEnemyIndex(a0 = (short) readUShort(data, argPos));
                                    short a2 = a1;
                                    short a3 = a1;
                                    targetIndex = a1;
                                    int idx;
                                    // The cursor snaps and the tween starts only in mode 8 with a
                                    // found enemy; the view is centred in every case.
                                    if ((currentMode == 8 && (idx = targetIndex) != -1)) {
                                       snapCursorTo(idx);
                                       loadUnitStats(idx);
                                       int bx = bounds[2];
                                       int by = bounds[3];
                                       startTween(bounds[0], bounds[1], bx, by, 0, 0, 240, 320, true, -1);
                                       updateMonsterTier(idx);
                                    }
                                    // This centres the view on the enemy, shifted left 8 to the
                                    // scale setCurrentPosition takes here. The + binds before <<,
                                    // so x 40 with extent 16 gives (40 + 8) << 8 = 12288.
                                    setCurrentPosition(enemyList[a3].getScreenX() + (enemyList[a3].getExtent(2) >> 1) << 8, enemyList[a3].getScreenY() + (enemyList[a3].getExtent(3) >> 1) << 8);
                                    break;
                                 }
                                 case 110: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    Actor other;
                                    int otherId = (other = findActorById(a0)).index;
                                    short a2 = a1;
                                    int idx = otherId;
                                    actors[idx].setParam(4, a2);
                                    actors[idx].refresh();
                                    break;
                                 }
                                 case 117:
                                    switchState(8, true);
                                    break;
                                 case 119: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1;
                                    Actor other = findActorById(a1 = (short) readUShort(data, argPos));
                                    short w = other.getAttr(2);
                                    short h = other.getAttr(3);
                                    int x0 = other.getExtent(0);
                                    int y0 = other.getExtent(1);
                                    int idx = x0;
                                    short hCopy = h;
                                    short wCopy = w;
                                    short gridIdx = a0;
                                    // slotGrid has 7 rows, so a0 must be 0 to 6. The columns hold
                                    // attributes 2 and 3, then extents 0 and 1, of the actor.
                                    slotGrid[gridIdx][0] = wCopy;
                                    slotGrid[gridIdx][1] = hCopy;
                                    slotGrid[gridIdx][2] = idx;
                                    slotGrid[gridIdx][3] = y0;
                                    break;
                                 }
                                 case 122: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2;
                                    // a0 and a1 are OR-ed into one cell key, and only the low 8
                                    // bits of a2 are kept.
                                    setCellFlag(a0 | a1, (short)((a2 = (short) readUShort(data, argPos)) & 255));
                                    break;
                                 }
                                 case 124: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    swapCellData(a0, (short) readUShort(data, argPos));
                                    int idx = 0;
                                    break;
                                 }
                                 case 129: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int flagsValue = readIntLittleEndian(data, argPos);
                                    setCurrentFlagBit(a0 == 0);
                                    // The current mode is OR-ed in, so its bits stay set alongside
                                    // the new flags.
                                    setCurrentFlags(flagsValue | getCurrentMode());
                                    break;
                                 }
                                 case 130: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    // The pair -1, -1 selects the stored anchor at anchorIndex;
                                    // explicit coordinates are shifted left 8 instead.
                                    if (a0 == -1 && a1 == -1) {
                                       setCurrentPosition(anchorTableX[anchorIndex] - 4352, anchorTableY[anchorIndex] - 4864);
                                       break;
                                    }
                                    setCurrentPosition(a0 << 8, a1 << 8);
                                    break;
                                 }
                                 case 132: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    // Sound changes are skipped while looping. An a1 of 0 plays a0
                                    // as an effect. Any other a1 restarts a0 as music with -1
                                    // passed as the count, resets colIndex and stores a0 in player
                                    // parameter 12.
                                    if (!isLooping()) {
                                       if (a1 == 0) {
                                          Sound.playEffect(a0);
                                          break;
                                       }
                                       Sound.stopMusic();
                                       colIndex = 0;
                                       if (player != null) {
                                          player.setParam(12, a0);
                                       }
                                       Sound.playMusic(a0, -1);
                                    }
                                    break;
                                 }
                                 case 150: {
                                    int p0 = argPos;
                                    // The layout is two single bytes, a little-endian 4-byte int,
                                    // then a 16-bit value.
                                    byte firstByte = (byte) data[p0];
                                    argPos++;
                                    int p1 = argPos;
                                    byte secondByte = (byte) data[p1];
                                    argPos++;
                                    int flagsValue = readIntLittleEndian(data, argPos);
                                    argPos += 4;
                                    startFade(firstByte, flagsValue, (short) readUShort(data, argPos), secondByte == 0);
                                    break;
                                 }
                                 case 152: {
                                    int p0 = argPos;
                                    byte subCmd = (byte) data[p0];
                                    argPos++;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    if (subCmd == 1) {
                                       short bottomHeight = a3;
                                       short topHeight = a2;
                                       short source = a1;
                                       // dirtyFlag makes this split setup run only once; later
                                       // 152/1 commands do nothing. The lower slot ends at row
                                       // 220, so a height of 40 starts at 220 - 40 + 1 = 181.
                                       if (!dirtyFlag) {
                                          fillVisible = true;
                                          dirtyFlag = true;
                                          endingStarted = true;
                                          resetSlot(1, 0, 0, 0, 176, 0, 0);
                                          setSourceSlot(1, source, source, 0, 0, 176, topHeight, 0);
                                          resetSlot(0, 0, 0, 220, 176, 0, 0);
                                          setSourceSlot(0, source, source, 0, 220 - bottomHeight + 1, 176, bottomHeight, 0);
                                       }
                                       break;
                                    }
                                    if (subCmd == 0) {
                                       redrawBackground(a1);
                                    }
                                    break;
                                 }
                                 case 156: {
                                    short a0;
                                    if ((a0 = (short) readUShort(data, argPos)) == 0) {
                                       setMenuState(false, true);
                                       break;
                                    }
                                    if (a0 == 2) {
                                       // The old slot is released before a new one is allocated
                                       // into the same cell.
                                       cellState[27] = release(cellState[27]);
                                       cellState[27] = allocSlot(fontSprites[1], 0, 0, 0, 0, 7, 1, false, false, -1, -1, 0, 0, 2);
                                    }
                                    break;
                                 }
                                 case 171: {
                                    short a0 = (short) readUShort(data, argPos);
                                    short a1 = a0;
                                    short a2 = a0;
                                    Actor other;
                                    int ox = (other = findActorById(a0)).getAttr(2) + (other.getExtent(0) >> 1);
                                    int oy = other.getAttr(3) + (other.getExtent(1) >> 1);
                                    int dx = anchorX[activeActor] - ox;
                                    int dy = anchorY[activeActor] - oy;
                                    int ax = 0;
                                    int ay = 0;
                                    // The view shifts only as far as needed to bring the actor's
                                    // far edge within 88 horizontally and 80 vertically of the
                                    // anchor. For example, dx 120 and width 32 give ex = 120 - 88
                                    // + 16 = 48, so the view moves 48 toward the actor.
                                    int ex = Math.abs(dx) - 88 + (other.getExtent(0) >> 1);
                                    int ey = Math.abs(dy) - 80 + (other.getExtent(1) >> 1);
                                    if (ex > 0) {
                                       ax = ((dx >= 0) ? 1 : -1) * ex;
                                    }
                                    if (ey > 0) {
                                       ay = ((dy >= 0) ? 1 : -1) * ey;
                                    }
                                    setScrollMode(2);
                                    setCurrentPosition(anchorX[activeActor] - ax << 8, anchorY[activeActor] - ay << 8);
                                    moveToPos(anchorX[activeActor] - ax << 8, anchorY[activeActor] - ay << 8);
                                    break;
                                 }
                                 case 172: {
                                    short a0;
                                    enterScene(a0 = (short) readUShort(data, argPos), true);
                                    break;
                                 }
                                 case 173: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a4 = (short) readUShort(data, argPos);
                                    Actor other = findActorById(a0);
                                    // The same 24 is added to these coordinates in 173, 175 and
                                    // 180 before they are used.
                                    addPath(a0, a1, a2 + 24, a3, a4 + 24, other.getAttr(2), other.getAttr(3), other.getExtent(0), other.getExtent(1));
                                    break;
                                 }
                                 case 174: {
                                    short a0;
                                    removeSprite(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 175: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int v0 = (short) readUShort(data, argPos) + 24;
                                    int v1 = 1;
                                    int v2 = v0;
                                    short a2 = a1;
                                    short a3 = a0;
                                    int j = 0;
                                    while (true){
                                       if (j >= activeCount) {
                                          break;
                                       }
                                       // Only the first sprite with id a3 is updated; if none
                                       // matches, nothing changes.
                                       if (activeSprites[j][0] == a3) {
                                          activeSprites[j][3] = a2;
                                          activeSprites[j][4] = v2;
                                          break;
                                       }
                                       j++;
                                    }
                                    break;
                                 }
                                 case 177: {
                                    short a0;
                                    enterScene(a0 = (short) readUShort(data, argPos), false);
                                    break;
                                 }
                                 case 178: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    setTargetMode(a0, (short) readUShort(data, argPos), 2);
                                    break;
                                 }
                                 case 179: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    setTargetMode(a0, (short) readUShort(data, argPos), 1);
                                    break;
                                 }
                                 case 180: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a4 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int v0 = (short) readUShort(data, argPos) + 24;
                                    short secondTarget = a4;
                                    short secondId = a3;
                                    int v1 = a2 + 24;
                                    short firstTarget = a1;
                                    short firstId = a0;
                                    Actor first = findActorById(a0);
                                    Actor second = findActorById(secondId);
                                    startTween(firstTarget, v1, first.getExtent(0), first.getExtent(1), secondTarget, v0, second.getExtent(0), second.getExtent(1), false, -1);
                                    break;
                                 }
                                 case 181: {
                                    short a0;
                                    hideSprite(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 187: {
                                    short a0;
                                    // The value is stored in units of 25, so an a0 of 4 gives 100.
                                    ammoCount = (a0 = (short) readUShort(data, argPos)) * 25;
                                    break;
                                 }
                                 case 188: {
                                    short a0 = (short) readUShort(data, argPos);
                                    comboFlag += a0;
                                    break;
                                 }
                                 case 189:
                                    comboFlag = 0;
                                    ammoCount = -1;
                                    break;
                                 case 190:
                                    cooldown = 1;
                                    Sound.playEffect(83);
                                    break;
                                 case 191:
                                    cooldown = -1;
                                    break;
                                 case 192: {
                                    short a0;
                                    difficulty = a0 = (short) readUShort(data, argPos);
                                    break;
                                 }
                                 case 193: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    Actor other;
                                    (other = findActorById(a0)).variables[a1] = a2;
                                    break;
                                 }
                                 case 194: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    Actor.setSharedValue(a0, (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 196: {
                                    short a0 = (short) readUShort(data, argPos);
                                    flagSlots[a0] = 1;
                                    break;
                                 }
                                 case 197: {
                                    short a0;
                                    if ((a0 = (short) readUShort(data, argPos)) == 11) {
                                       // An a0 of 11 clears slots 1 to 10 and keeps slot 0; any
                                       // other value clears just that one slot.
                                       for (int j = 0; j < 11; ++j) {
                                          if (j != 0) {
                                             flagSlots[j] = 0;
                                          }
                                       }
                                       break;
                                    }
                                    flagSlots[a0] = 0;
                                    break;
                                 }
                                 case 198: {
                                    short a0;
                                    setAnimCode(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 199: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (isLooping()) {
                                       needsRedraw = 1;
                                    }
                                    short a2 = a1;
                                    short a3 = a0;
                                    bufferIndex2 = frameOffsets2[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, bufferIndex2, 3);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a2);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a3);
                                    bufferIndex2 += 4;
                                    pushState(0);
                                    setPhase(13);
                                    setTarget(6, 0);
                                    break;
                                 }
                                 case 200: {
                                    short[] ss = new short[6];
                                    short[] ss1 = new short[6];
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    // Six pairs are always read, whatever a1 is, and only the
                                    // first a1 are used, so a1 must not exceed 6. Rows are
                                    // rewritten only when the length or some pair differs, so
                                    // repeating a command does not call markCell again.
                                    for (int j = 0; j < 6; ++j) {
                                       ss[j] = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       ss1[j] = (short) readUShort(data, argPos);
                                       argPos += 2;
                                    }
                                    int same = 0;
                                    if (rowValues[a0] != null && rowValues[a0].length == a1) {
                                       same = 1;
                                       for (int j = 0; j < a1; ++j) {
                                          if (rowValues[a0][j] != ss[j] || rowExtras[a0][j] != ss1[j]) {
                                             same = 0;
                                             break;
                                          }
                                       }
                                    }
                                    if (same == 0) {
                                       setRowCount(a0, a1);
                                       for (int j = 0; j < a1; ++j) {
                                          short v1 = ss[j];
                                          short v2 = ss1[j];
                                          short v3 = v1;
                                          int idx = j;
                                          short row = a0;
                                          rowValues[row][idx] = v3;
                                          rowExtras[row][idx] = v2;
                                          markCell(row, idx);
                                       }
                                    }
                                    break;
                                 }
                                 case 201: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short a2 = a0;
                                    int rowIdx;
                                    if ((rowIdx = findCounterIndex(a0, a1)) != -1) {
                                       markCell(a2, rowIdx);
                                    }
                                    break;
                                 }
                                 case 203: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short a2 = a0;
                                    int rowIdx;
                                    if ((rowIdx = findCounterIndex(a0, a1)) != -1) {
                                       int bit = rowIdx;
                                       short row = a2;
                                       // If the bit was the selected index in column 0,
                                       // setEntityType(row, 1) runs. The count in column 2 drops
                                       // only if the bit was set, so a repeated clear never
                                       // decrements it twice.
                                       if (rowBits[row][0] == bit) {
                                          setEntityType(row, 1);
                                       }
                                       if ((rowBits[row][1] & 1 << bit) != 0) {
                                          rowBits[row][1] &= ~(1 << bit);
                                          rowBits[row][2]--;
                                       }
                                    }
                                    break;
                                 }
                                 case 204:
                                 case 205:
                                 case 206:
                                 case 207: {
                                    short a0 = -1;
                                    short a1 = -1;
                                    short a2 = -1;
                                    short a3 = -1;
                                    short a4 = -1;
                                    // Each variant reads a different set of arguments, and unread
                                    // ones stay -1 in the record. 204 reads only the row, 205 adds
                                    // one argument before it, 206 adds three after it, and 207
                                    // adds both.
                                    if (code == 204) {
                                       a1 = (short) readUShort(data, argPos);
                                    } else if (code == 205) {
                                       a0 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a1 = (short) readUShort(data, argPos);
                                    } else if (code == 206) {
                                       a1 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a2 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a3 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a4 = (short) readUShort(data, argPos);
                                    } else if (code == 207) {
                                       a0 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a1 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a2 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a3 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a4 = (short) readUShort(data, argPos);
                                    }
                                    if (isLooping()) {
                                       needsRedraw = 1;
                                    }
                                    short row = a1;
                                    // The selection resets to index 0; if bit 0 is clear,
                                    // setEntityType(row, 1) runs.
                                    rowBits[row][0] = 0;
                                    if ((rowBits[row][1] & 1 << rowBits[row][0]) == 0) {
                                       setEntityType(row, 1);
                                    }
                                    short v5 = a4;
                                    short v4 = a3;
                                    short v3 = a2;
                                    short v2 = a1;
                                    short v1 = a0;
                                    bufferIndex2 = frameOffsets2[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, bufferIndex2, 4);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, v1);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, v2);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, v3);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, v4);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, v5);
                                    bufferIndex2 += 4;
                                    pushState(0);
                                    setPhase(13);
                                    setTarget(6, 0);
                                    break;
                                 }
                                 case 208: {
                                    short a0;
                                    // An a0 of -1 also resets displayedPercent to 0.
                                    if ((a0 = (short) readUShort(data, argPos)) == -1) {
                                       displayedPercent = 0;
                                    }
                                    cursorPos = a0;
                                    break;
                                 }
                                 case 210: {
                                    short a0;
                                    useItem(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 211: {
                                    if (isLooping()) {
                                       needsRedraw = 1;
                                    }
                                    short a0 = (short) readUShort(data, argPos);
                                    short a1 = a0;
                                    choiceIndex = a0;
                                    // Choices of 2 and up get a timeout of 500; lower choices get
                                    // none.
                                    if (a0 >= 2) {
                                       choiceTimeout = 500;
                                    } else {
                                       choiceTimeout = 0;
                                    }
                                    setPhase(27);
                                    setTarget(16, 0);
                                    bufferIndex2 = frameOffsets2[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, bufferIndex2, 5);
                                    bufferIndex2 += 4;
                                    pushState(0);
                                    break;
                                 }
                                 case 212: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    // Entries are appended at pieceCounts[a0]. actionTable holds 3
                                    // lists of 30, so a0 is 0 to 2, with at most 30 appends
                                    // between resets by 213.
                                    actionTable[a0][pieceCounts[a0]][0] = a1;
                                    actionTable[a0][pieceCounts[a0]][1] = a2;
                                    actionTable[a0][pieceCounts[a0]][2] = a3;
                                    ++pieceCounts[a0];
                                    break;
                                 }
                                 case 213: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // All of record a0 is reset, and the two targets go to -1.
                                    recordFlags[a0] = 0;
                                    keyStates[a0] = 0;
                                    ammoSlots[a0] = 0;
                                    pieceCounts[a0] = 0;
                                    recordTargetA[a0] = -1;
                                    recordTargetB[a0] = -1;
                                    recordTimers[a0] = 0;
                                    break;
                                 }
                                 case 214: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    recordFlags[a0] = a1;
                                    keyStates[a0] = a2;
                                    break;
                                 }
                                 case 215: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short a2;
                                    short a3 = a2 = (short) findEnemyIndex(a0);
                                    enemyList[a3].behavior = a1;
                                    break;
                                 }
                                 case 216: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short a2;
                                    short a3 = a2 = (short) findEnemyIndex(a0);
                                    enemyList[a3].setParam(8, a1);
                                    break;
                                 }
                                 case 217:
                                    sceneLocked = true;
                                    break;
                                 case 219: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    int a3;
                                    // The high byte of a0 is passed as the first coordinate, and
                                    // a1 is offset by 12.
                                    setTileAt(a3 = a0 >> 8, a1 + 12, a2);
                                    break;
                                 }
                                 case 221: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // Cells 12 to 18 are one-hot: all are cleared, then a0 + 12 is
                                    // set. An a0 of 0 to 6 lands in the cleared range.
                                    for (int j = 0; j < 7; ++j) {
                                       setCellFlag(0 | j + 12, 0);
                                    }
                                    setCellFlag(0 | a0 + 12, 1);
                                    break;
                                 }
                                 case 222: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1;
                                    // 256 is OR-ed into the key, and only the low 8 bits of a1 are
                                    // kept.
                                    setCellFlag(256 | a0, (short)((a1 = (short) readUShort(data, argPos)) & 255));
                                    break;
                                 }
                                 case 224: {
                                    short a0 = (short) readUShort(data, argPos);
                                    slotOffsets[4] = a0;
                                    setPhase(13);
                                    setTarget(6, 0);
                                    pushState(15);
                                    break;
                                 }
                                 case 225: {
                                    Sound.playEffect(69);
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    copyRecord(0);
                                    setRecordField(0, a0);
                                    setRecordField(1, a1);
                                    setRecordField(2, a2);
                                    setRecordField(3, a3);
                                    // Field 8 gets scrollY + 26.
                                    setRecordField(8, scrollY + 26);
                                    pushState(11);
                                    setPhase(13);
                                    break;
                                 }
                                 case 226: {
                                    short a0;
                                    short a1 = a0 = (short) readUShort(data, argPos);
                                    bufferIndex2 = frameOffsets2[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, bufferIndex2, 6);
                                    bufferIndex2 += 4;
                                    writeIntBigEndian(commandBuffer, bufferIndex2, a1);
                                    bufferIndex2 += 4;
                                    pushState(0);
                                    setPhase(13);
                                    setTarget(6, 0);
                                    break;
                                 }
                                 case 227: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // The value is clamped to 0 to 100, so 95 plus 10 gives 100.
                                    if ((cursorPos += a0) < 0) {
                                       cursorPos = 0;
                                    }
                                    if (cursorPos > 100) {
                                       cursorPos = 100;
                                    }
                                    break;
                                 }
                                 case 228: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (a0 != -1) {
                                       // Values above 8 set maxLevel directly, and may lower it.
                                       // Values 0 to 8 set pageIndex and raise maxLevel when
                                       // needed. A value of -1 leaves both unchanged.
                                       if (a0 > 8) {
                                          maxLevel = a0;
                                       } else {
                                          pageIndex = a0;
                                          if (a0 > maxLevel) {
                                             maxLevel = pageIndex;
                                          }
                                       }
                                       refreshFlag(4);
                                       refreshFlag(5);
                                    }
                                    if (a1 != -1) {
                                       difficulty2 = a1;
                                       refreshFlag(3);
                                    }
                                    refreshLayout();
                                    break;
                                 }
                                 case 229: {
                                    short a0;
                                    setScrolling(a0 = (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 230:
                                    // The full refresh runs only in modes 0 to 8. Bit 0 of
                                    // displayFlags and flag 1 are set in every mode.
                                    if (currentMode >= 0 && currentMode < 9) {
                                       refreshFlag(2);
                                       refreshFlag(3);
                                       refreshFlag(4);
                                       refreshFlag(5);
                                       refreshFlag(14);
                                       refreshFlag(15);
                                       refreshFlag(16);
                                       refreshFlag(17);
                                       refreshFlag(18);
                                       refreshFlag(19);
                                       refreshFlag(20);
                                       refreshFlag(21);
                                       refreshFlag(22);
                                       refreshFlag(23);
                                       refreshFlag(24);
                                       refreshFlag(25);
                                       refreshFlag(8);
                                       refreshFlag(9);
                                       refreshFlag(10);
                                       refreshFlag(11);
                                       refreshFlag(12);
                                       refreshFlag(6);
                                       refreshFlag(7);
                                    }
                                    displayFlags |= 1;
                                    refreshFlag(1);
                                    refreshLayout();
                                    break;
                                 case 231: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    setTargetMode(a0, (short) readUShort(data, argPos), 2);
                                    dragging = true;
                                    break;
                                 }
                                 case 232:
                                    resetTimer();
                                    busy = true;
                                    pushState(6);
                                    break;
                                 case 233: {
                                    resetTimer();
                                    // maxLevel is set to 11 before the state switches to 16 when
                                    // the feature is enabled, or to 8 otherwise.
                                    maxLevel = 11;
                                    refreshLayout();
                                    int mode2;
                                    switchState(mode2 = GameInit.isFeatureEnabled() ? 16 : 8, true);
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                              }
                              // The read position always advances by argLength(cmdCode) from the
                              // start of the arguments. This holds no matter how many bytes the
                              // case read, or whether it ran at all, so argLength must match the
                              // data layout of every code.
                              pos = afterCmd + len;
                              // A command that asked for a redraw ends the whole call here, but
                              // only if commands remain in this block. After the last command
                              // there is nothing to resume, so the loop simply goes on.
                              if (isRedrawPending() && k + 1 != count) {
                                 // resume point: next command index in the low 16 bits, byte offset above
                                 blockTable[slot][frame] = (k + 1 & '\uffff') | (short) pos << 16;
                                 // This undoes the post-increment at 209. The same tick is
                                 // replayed on the next call, so the remaining commands of this
                                 // block still match tickAt exactly.
                                 groupCounts[slot]--;
                                 return;
                              }
                           } else {
                              // A continue here goes straight to the next command, skipping the
                              // offset update and interpolation after the switch. Only codes that
                              // leave the switch with break, and codes of 100 and up, reach that
                              // part.
                              switch (cmdCode) {
                                 case 11:
                                 case 12:
                                 case 21:
                                 case 31:
                                 case 41: {
                                    int ax = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    int ay = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    if (ax == -1) {
                                       // A value of -1 keeps the current spot: the actor's
                                       // attribute 2 or 3, or, with no actor, the anchor less 88
                                       // or 80. For code 11 the 88 and 80 are added back below, so
                                       // anchor 200 yields px 200.
                                       ax = (actor != null) ? (int) actor.getAttr(2) : anchorX[activeActor] - 88;
                                    }
                                    if (ay == -1) {
                                       ay = (actor != null) ? (int) actor.getAttr(3) : anchorY[activeActor] - 80;
                                    }
                                    // Coordinates are taken only while the keyframe is still ahead
                                    // or current. A lastTick of 0 or more marks that a target was
                                    // set.
                                    if (tick <= tickAt) {
                                       px = ax;
                                       py = ay;
                                       if (cmdCode == 11) {
                                          px += 88;
                                          py += 80;
                                       }
                                       lastTick = tickAt;
                                    }
                                    // Any flag other than 1 jumps at once: mode 1 moves the view,
                                    // and any other mode moves the bound actor by the full
                                    // difference. Flag 1 leaves the move to the interpolation
                                    // after the block.
                                    if (flag != 1) {
                                       if (mode == 1) {
                                          moveToPos(px << 8, py << 8);
                                          continue;
                                       }
                                       Actor.moveBy(actor, px - actor.getAttr(2), py - actor.getAttr(3));
                                       continue;
                                    }
                                    continue;
                                 }
                                 case 13: {
                                    short refIndex = (short) (frameData[pos++] & 255);
                                    short offX = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short offY = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    Actor ref;
                                    // This places the view relative to a referenced actor: its
                                    // attributes 2 and 3, plus the offsets, plus half its size.
                                    // refIndex indexes this slot's actor id table, not the actor
                                    // list directly.
                                    if (tick <= tickAt && (ref = findActorById(frameOffsets[slot][refIndex])) != null) {
                                       short a1 = ref.getAttr(2);
                                       short a2 = ref.getAttr(3);
                                       px = a1 + offX;
                                       py = a2 + offY;
                                       if (ref.hasAnimation()) {
                                          // bounds is read right after drawSprite, so the call
                                          // must stay before the two lines that use it.
                                          drawSprite(ref.animationId, ref.getAttr(5), 0);
                                          px += bounds[2] >> 1;
                                          py += bounds[3] >> 1;
                                       } else if (ref.hasBounds()) {
                                          px += ref.getExtent(2) >> 1;
                                          py += ref.getExtent(3) >> 1;
                                       }
                                       setCurrentPosition(px << 8, py << 8);
                                       lastTick = tickAt;
                                    }
                                    continue;
                                 }
                                 case 22:
                                 case 32:
                                 case 42:
                                    // Unlike the position codes, the frame value applies once the
                                    // keyframe tick is reached or passed, and it is applied again
                                    // on later ticks. It always consumes one byte, whether or not
                                    // an actor is bound.
                                    if (tickAt <= tick) {
                                       byte frameValue = frameData[pos];
                                       if (actor != null) {
                                          actor.setAttr(5, frameValue);
                                          actor.refresh();
                                       }
                                    }
                                    pos++;
                                    continue;
                                 // These codes take 4 bytes of arguments, which are skipped
                                 // without effect.
                                 case 23:
                                 case 43:
                                    pos += 4;
                                    continue;
                                 case 24:
                                 case 44:
                                    pos += 4;
                                    continue;
                                 case 34:
                                 case 35:
                                 case 36:
                                    pos += 2;
                                    break;
                                    case 37:
                                    case 38:
                                    case 39:
                                       break;
                                    default:
                                    continue;
                              }
                              int argCount;
                              // Codes 34 to 39 carry one to three 2-byte arguments, counted by
                              // (code - 34) % 3 + 1. So 34 and 37 take one, 35 and 38 take two,
                              // and 36 and 39 take three. Codes 34 to 36 also skip two extra bytes
                              // first, so 36 uses 8 bytes in all. argCount is always at least 1,
                              // so the first skip always runs.
                              if ((argCount = (cmdCode - 34) % 3 + 1) >= 1) {
                                 pos += 2;
                              }
                              if (argCount >= 2) {
                                 pos += 2;
                              }
                              if (argCount >= 3) {
                                 pos += 2;
                              }
                           }
                        // The read offset moves past a block only once its tick is reached or
                        // passed. Before that it stays at the block start, so the same block is
                        // parsed again on the next tick. Both branches store the same value.
                        if (tickAt == tick) {
                           frameLengths[slot][frame] = pos;
                        } else if (tickAt < tick) {
                           frameLengths[slot][frame] = pos;
                        }
                        // done stays 1 only when every frame of the slot is used up and no redraw
                        // is pending.
                        if (frameLengths[slot][frame] < frameData.length - 2 || isRedrawPending()) {
                           done = 0;
                        }
                        // With flag 1, the move is spread over the remaining ticks: each tick
                        // covers the distance left divided by the ticks left, counting this one.
                        // For example, target 160, anchor 100, lastTick 5 and tick 2 give 60 / 4 =
                        // 15 this tick. The divisor is at least 1, because lastTick is set only
                        // when tick <= tickAt. On the last tick the divisor is 1, so the full
                        // remaining distance is covered.
                        if (lastTick >= 0 && flag == 1) {
                           if (mode == 1) {
                              int dx = (px - anchorX[activeActor]) / (lastTick - tick + 1);
                              int dy = (py - anchorY[activeActor]) / (lastTick - tick + 1);
                              int nx = anchorX[activeActor] + dx;
                              int ny = anchorY[activeActor] + dy;
                              moveToPos(nx << 8, ny << 8);
                              setCurrentPosition(nx << 8, ny << 8);
                           } else if (actor != null) {
                              Actor.moveBy(actor, (px - actor.getAttr(2)) / (lastTick - tick + 1), (py - actor.getAttr(3)) / (lastTick - tick + 1));
                           }
                        }
                     }
                  }
                  // A finished slot is finalized on every step that reaches it. groupCounts keeps
                  // counting, so this repeats on later steps while the slot stays non-negative.
                  if (done != 0) {
                     markActorsDirty(slot);
                     updateSprites(slot);
                     clearCurrentSprites();
                  }
               }
            }
         }
      }
   }
}
