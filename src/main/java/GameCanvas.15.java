import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  public static GameCanvas instance;
  public static Thread gameThread;
  private static Graphics backBuffer2;
  public static Image backBuffer;
  private static int tickCount = 0;
  private static boolean active = true;
  private static int[] rowSlots;
  private static int[] frameOffsets2;
  private static byte[] commandBuffer;
  private static int bufferIndex2;
  private static byte[][][] tileData;
  private static byte[][][] frameTable;
  public static byte[] pageIndex;
  private static Sprite[] fonts = new Sprite[2];
  private static short[] offsetTable;
  private static boolean paused = false;
  private static Random random = new Random();
  private static short[] tileIds;
  private static short[] tileFlags;
  private static short[] cellState;
  private static int scrollY;
  private static int clipW;
  private static int animX;
  private static int animY;
  private static int animZ;
  private static int cursor;
  private static int delayLimit;
  private static int eventCount;
  private static int drawCounter;
  private static int cameraOffset;
  public static int currentMode;
  public static int cursorSlot;
  private static int loadSlot;
  private static int menuIndex;
  private static short[] palette;
  private static int dialogState;
  private static Sprite[] fontSprites;
  private static Sprite[] enemyList2;
  private static short[] overlayTable;
  private static boolean redrawPending;
  private static short[] mapData;
  private static int cursorX;
  private static int bufferIndex;
  private static int filterMask;
  private static short[] attrTable;
  private static short[][] cellTable;
  private static short[] levelTable;
  private static short[][] animTable;
  private static short[][] actionTable2;
  private static short[][] animTable2;
  public static int[] hitCounts;
  public static int[] counterTable;
  public static short[][] itemTable;
  private static short displayFlags;
  private static short[] keyMap;
  public static byte[] dataBuffer;
  private static byte lastKey2 = -1;
  private static boolean running2 = true;
  private static short[] activeSlots2 = new short[250];
  private static Sprite[] activeSlots = new Sprite[250];
  private static int animTick;
  private static int[][] sectionTable;
  private static byte[] stringData;
  public static Actor[] actors;
  public static Actor player;
  private static int entityCount;
  private static short[] entityTable;
  private static Sprite[] aSlots;
  private static long[][] pendingEvents;
  private static int[] rowCounts;
  public static int[] gradientColors;
  public static int difficulty;
  public static int[] keyStates = new int[3];
  private static int[] anchorTableX;
  private static int[] anchorTableY;
  private static int[] laneU;
  private static int[] laneV;
  private static int[] laneW;
  private static int[] laneX;
  private static int[] laneY;
  private static int[] laneZ;
  private static short[][] laneTiles;
  private static int anchorIndex;
  private static short[][] frameIndexTable;
  private static short[][] patternParams;
  private static short[][] doorTable;
  private static int clockStart;
  private static byte gameState;
  private static Sprite currentDialog = null;
  private static short[] commandQueue;
  private static int[] commandArgs;
  private static short barValue;
  private static short frameIndex;
  private static int loadState;
  private static int selectedId;
  private static boolean suspended;
  private static int[] flagSlots = new int[11];
  private static int[] activeIndexes;
  private static int prevIndex;
  private static int nextIndex;
  private static int savedDir;
  private static int scrollOffset;
  private static int firstVisibleRow;
  private static int rowCount;
  private static int[] categoryFlags;
  private static int[] catIdsA;
  private static int[] catIdsB;
  private static int[] catIdsC;
  private static int currentItem;
  private static int touchX;
  private static int touchY;
  private static Sprite menuSprite;
  private static boolean allowMenu = true;
  private static short[] hintTable;
  private static short[][] gridCells;
  private static short[][] choiceTable;
  private static short[][] levelMap;
  private static int[] chainIds;
  private static short[] cursorTable;
  private static int colIndex;
  private static int[] statTotals = new int[5];
  private static long[] segmentTimers;

    /**
     * Kind 2 runs the step at frameIndex from commandQueue and commandArgs, then advances. Kind 0
     * rewinds to step 0, kind 1 sets running2, and kind 3 draws the loading screen. Kind 4 frees
     * the sprite held in cellState[3], and kind 5 clears suspended and active.
     */
    private static void processEvent(int slot, int kind)
    {
        if (kind == 2) {
            // While a message is pending, the step is neither run nor advanced.
            if (isMessageComing()) return;

            final short playerCommand = commandQueue[frameIndex];
            final int playerCommandArgs = commandArgs[frameIndex];

            switch (playerCommand) {
                case 1:
                    cellState[23]=releaseTable(3);
                    cellState[24]=releaseTable(1);
                    cellState[19]=releaseTable(10);
                    cellState[20]=releaseTable(11);
                    cellState[21]=releaseTable(12);
                    cellState[22]=releaseTable(13);
                    cellState[17]=releaseTable(2);
                    cellState[18]=releaseTable(0);
                    cellState[14]=releaseTable(7);
                    cellState[13]=releaseTable(6);
                    cellState[16]=releaseTable(15);
                    cellState[15]=releaseTable(14);
                    laneTiles=new short[5][6];
                    laneV=new int[5];
                    laneW=new int[5];
                    laneX=new int[5];
                    laneY=new int[5];
                    anchorTableX=new int[5];
                    anchorTableY=new int[5];
                    laneU=new int[5];
                    laneZ=new int[5];
                    for (int i=0;i<5;i++)
                    {
                        for (int j=0;j<6;j++) laneTiles[i][j]=-1;
                        laneZ[i]=0;
                    }
                    anchorIndex=-1;
                    break;
                case 2:
                    preloadBlock(playerCommandArgs);
                    break;
                case 3:
                    releaseBlocks();
                    break;
                case 4:
                    for(int i=0; i < frameTable.length; ++i) {
                        preloadBlock(i);
                    }
                    break;
                case 5:
                    initGlyphTables();
                    break;
                case 6:
                    filterMask=1;palette[0]=0;palette[1]=24;palette[2]=176;palette[3]=160;dialogState=(displayFlags & 8)==8?19:3;break;
                case 7:
                    // upper 16 bits: target slot, lower 16 bits: sprite id
                    fontSprites[playerCommandArgs>>16]=loadSprite(playerCommandArgs&0xFFFF,-1,true,0);
                    break;
                case 8:
                    Sound.stopAllExceptPolyphonic();

                    preloadBlock(8);
                    // This prepares sounds 59 through 96, 38 in all, after block 8 is loaded.
                    // Block 8's frame table is dropped once they are prepared.
                    for(int i = 59; i <= 96; ++i) {
                        Sound.prepare(i);
                    }

                    frameTable[8]=null;
                    break;
                case 9:
                    allocateChunks();
                    break;
                case 10: {
                    byte[] data=loadResource(41);
                    DataInputStream stream;
                    // All tables are read in sequence from one stream, so this order must match
                    // the layout of resource 41.
                    choiceTable=readShortTable(stream=new DataInputStream(new ByteArrayInputStream(data)),3);
                    levelMap=readShortTable(stream,8);
                    hintTable=readShortArray(stream,14);
                    gridCells=readShortTable(stream,4);
                    cursorTable=readShortArray(stream,3);
                    break;
                }
                case 11: {
                    // This uses the same packing as step 7. An occupied slot is kept, so repeating
                    // the step does not reload the sprite.
                    int enemySlot=playerCommandArgs>>16;int spriteId=playerCommandArgs&0xFFFF;
                    if(enemyList2[enemySlot]==null) enemyList2[enemySlot]=loadSprite(spriteId,0,true,0);
                    break;
                }
                case 12:
                    // This returns before frameIndex++, so this step stays current. While
                    // suspended it waits for isKeyDown(262176) before calling endScene. For chain
                    // 14 it swaps the menu items and suspends.
                    if(suspended) {if(isKeyDown(262176)) {endScene();} return;}
                    if(chainIds[slot]==14) {
                        setMenuItemHidden(14, 13, true);setMenuItemHidden(14, 12, true);
                        setMenuItemHidden(14, 14, false);suspended=true;active=true;return;
                    }
                    endScene();
                    return;
                case 14: {
                    byte[] data=loadResource(47);
                    DataInputStream stream;
                    keyMap=readShortArray(stream=new DataInputStream(new ByteArrayInputStream(data)), 1);
                    // rowCounts is built by step 23, which must run earlier or this throws.
                    // gradientColors gets one -1 entry per row across all levels, so rowCounts
                    // {3,5} gives 8 entries.
                    int n=0;for(int row=0;row< rowCounts.length;++row)n+= rowCounts[row];
                    gradientColors=new int[n];for(int row=0;row< n;++row)
                    {gradientColors[row]=-1;}buildOrderIndex();break;
                }
                case 15: {
                    dataBuffer=null;RecordStore r=null;
                    try {
                        String recordStoreName = "Spooks";
                        if ( lastKey2 > 0 ) {
                            // A lastKey2 of 2 opens "Spooks_02". Zero or below uses the plain
                            // name.
                            recordStoreName += "_0" + lastKey2;
                        }
                        r=RecordStore.openRecordStore(recordStoreName,true);
                        // A new store gets a freshly written buffer as record 1. An existing store
                        // is read back from record 1.
                        if (r.getNumRecords()==0) {
                            int size=getSaveSize(26);
                            dataBuffer=new byte[size];writeSaveData();r.addRecord(dataBuffer,0,size);
                        } else dataBuffer=r.getRecord(1);r.closeRecordStore();
                    } catch (Exception e) {
                    }

                    // Any RMS failure is swallowed above, and readSaveData still runs on whatever
                    // dataBuffer holds.
                    readSaveData();
                    break;
                }
                case 16:
                    writeSaveData();
                    break;
                case 18:
                    resetGame();difficulty=1;
                    // A loadSlot of 0 or above clears these save entries and sets the player's
                    // value 12 to -1, so step 19 then skips its sound.
                    if(loadSlot>-1){resetSaveEntry(2);dataBuffer[15]=(byte)0;dataBuffer[16]=(byte)0;dataBuffer[17]=(byte)0;dataBuffer[18]=(byte)0;dataBuffer[24]=(byte)0;
                        resetSaveEntry(12);player.setValue(12,-1);resetSaveEntry(24);}
                    // Every loadSlot except -2 restarts the stats and the clock. Slots -3 and -1
                    // also reset entry 1, and only -1 resets entries 5 and 23 and the progress.
                    if(loadSlot!=-2){statTotals[0]=0;clockStart=(int)System.currentTimeMillis();
                        statTotals[1]=60+Math.abs(random.nextInt())%60;statTotals[2]=60+Math.abs(random.nextInt())%60;
                        statTotals[3]=60+Math.abs(random.nextInt())%60;statTotals[4]=0;resetSaveEntry(22);}
                    if(loadSlot==-3||loadSlot==-1)resetSaveEntry(1);
                    if(loadSlot==-1){resetSaveEntry(5);resetSaveEntry(23);resetProgress();}
                    frameIndexTable =new short[10][];patternParams =new short[10][];doorTable =new short[10][];
                    // Items are initialised only for modes 0 to 8. Other modes keep the fresh
                    // empty per-level tables.
                    if (currentMode>=0&&currentMode<9)
                    {
                        initItem(2);initItem(3);initItem(4);initItem(5);initItem(14);initItem(15);initItem(16);initItem(17);
                        initItem(18);initItem(19);initItem(20);initItem(21);initItem(22);initItem(23);initItem(24);initItem(25);
                        initItem(8);initItem(9);initItem(10);initItem(11);initItem(12);initItem(6);initItem(7);
                    }
                    prepareLevel(-1);setScrolling(0);
                    break;
                case 19:
                    if(player.getValue(12)!=-1)
                    {Sound.prepare(player.getValue(12));paused=true;}
                    break;
                case 20: {
                    Actor actor=actors[playerCommandArgs];
                    // aSlots is sized from entityCount only on first use. entityCount and
                    // entityTable are cleared right after.
                    if(aSlots==null)aSlots=new Sprite[entityCount];
                    if (actor.needsSprite()) {aSlots[actor.spriteIndex]=actors[playerCommandArgs].createSprite( aSlots[actor.spriteIndex],actor.getSpriteData());}
                    entityCount=0;entityTable=null;
                    break;
                }
                case 22: {
                    byte[] data=loadResource(48);
                    DataInputStream u=new DataInputStream(new ByteArrayInputStream(data));
                    // A failed read is swallowed and leaves the earlier value of the field being
                    // assigned.
                    try {hitCounts=readIntArray(u, 1);counterTable=readIntArray(u, 1);
                        stringData=readByteArray(u, 1);}catch(Exception e){}

                    byte[] map3_id=loadResource(58);
                    DataInputStream map3=new DataInputStream(new ByteArrayInputStream(map3_id));

                    try {offsetTable=readShortArray(map3, 1);}catch(Exception e){}
                    break;
                }
                case 23: {
                    byte[] data=loadResource(42);
                    DataInputStream stream;
                    levelTable=readShortArray(stream=new DataInputStream(new ByteArrayInputStream(data)),12);
                    // The first table is read only to move the stream past it.
                    readShortTable(stream,1);animTable=readShortTable(stream,1);
                    int levels;
                    // levelTable holds 12 shorts per level. For example, 36 shorts give 3 levels,
                    // and rowCounts[1] is levelTable[22]. Field 2 of each level is read again by
                    // step 44.
                    rowCounts =new int[levels=levelTable.length/12];
                    for(int level=0;level< levels;level++)
                    { rowCounts[level]=levelTable[level*12 +10];}
                    break;
                }
                case 24:loadBackground(playerCommandArgs);break;
                case 25:runSceneEvent(playerCommandArgs,25);break;
                case 26:runSceneEvent(playerCommandArgs,26);break;
                case 27:runSceneEvent(playerCommandArgs,27);break;
                case 28:runSceneEvent(playerCommandArgs,28);break;
                case 29:runSceneEvent(playerCommandArgs,29);break;
                case 30:runSceneEvent(playerCommandArgs,30);break;
                case 31:runSceneEvent(playerCommandArgs,31);break;
                case 32:runSceneEvent(playerCommandArgs,32);break;
                case 33:runSceneEvent(playerCommandArgs,33);break;
                case 34:runSceneEvent(playerCommandArgs,34);break;
                case 35:runSceneEvent(playerCommandArgs,35);break;
                case 36:runSceneEvent(playerCommandArgs,36);break;
                case 37:leaveScene();break;
                case 40: {
                    byte[] data=loadResource(45);
                    DataInputStream stream;
                    animTable2=readShortTable(stream=new DataInputStream(new ByteArrayInputStream(data)),4);
                    break;
                }
                case 41:changeMode(playerCommandArgs);cursorSlot=currentMode;break;
                case 42: {
                    byte[] buf6 = loadResource(43);
                    DataInputStream stream=new DataInputStream(new ByteArrayInputStream(buf6));
                    cellTable=readShortTable(stream,3);
                    attrTable=readShortArray(stream,3);readShortTable(stream,1);break;
                }
                case 44:
                    if(loadState!=4) {
                        if(enemyList2[2]==null)enemyList2[2]=loadSprite(100,0,true,0);
                        assignSlot(14);
                        setMenuItemValue(1, 14, 8, actionTable2[0][0]);
                        setMenuItemValue(1, 14, 9, actionTable2[0][1]);
                        setMenuItemValue(1, 14, 4, 0);
                        // pick one of the (text, id) pairs that follow the first 21 entries
                        int pick=21+(tickCount%((actionTable2[0].length-21)/2)<<1);
                        setMenuItemValue(1, 14, 10, actionTable2[0][pick+1]);
                        selectedId=actionTable2[0][pick];
                        if (currentMode!=-1) {
                            // currentMode indexes levelTable in rows of 12. A mode of -1 passes -1
                            // instead.
                            setMenuItemValue(1, 14, 11, levelTable[currentMode*12 +2]);
                        } else {
                            setMenuItemValue(1, 14, 11, -1);
                        }
                    }
                    startFade(0,0,2000,true);
                    break;
                case 45:unloadPage(playerCommandArgs,-1);break;
                case 47:
                    if(playerCommandArgs!=-1) unloadPage(0,playerCommandArgs);
                    break;
                case 49:
                    // This also returns without advancing frameIndex.
                    switchState(17,false);
                    return;
                case 50:frameTable[playerCommandArgs]=null;break;
                case 51:unloadPage(6,-1);break;
                case 52: {
                    byte[] data=loadResource(46);
                    DataInputStream stream0=new DataInputStream(new ByteArrayInputStream(data));
                    try {actionTable2=readShortTable(stream0, 1);}catch(Exception e){}
                    break;
                }
                case 53:
                    Sound.stopAll();colIndex=0;
                    break;
                case 54:
                    checkConditions(pendingEvents,-1L,-1);
                    break;
                default:
                    break;
            }

            // This runs after every completed step and re-enables items 6 and 5 of menu 14, which
            // kind 0 may have hidden.
            if(chainIds[slot]!=-1&&chainIds[slot]==14)
            {
                enableMenuItem(chainIds[slot],6);enableMenuItem(chainIds[slot],5);
            }
            frameIndex++;
            return;
        }
        if(kind==3){
            if(!isMessageComing())
            {
                if(chainIds[slot]!=-1) {redrawClipped(chainIds[slot],0,0);return;}
                if(loadState==0)
                {
                    // The screen size is fixed at 176x220. If fonts[1] is not loaded yet, only the
                    // clear is drawn.
                    backBuffer2.setColor(0);backBuffer2.setClip(0,0,176,220);
                    backBuffer2.fillRect(0, 0, 176,220);
                    if(fonts[1]!=null) {
                        // The dialog is finished and disposed before the loading text replaces it.
                        if(currentDialog!=null) {finishSlot(findSlot(currentDialog,0));currentDialog.dispose();currentDialog=null;}
                        fonts[1].drawText(backBuffer2,getBlock(3590), 88, 110, 3);
                        // progress bar: filled part follows frameIndex, outline follows barValue
                        backBuffer2.setColor(-38400);backBuffer2.fillRect(88-frameIndex,191,frameIndex<<1,3);
                        backBuffer2.setColor(-2236963);backBuffer2.drawRect(88-barValue,191,barValue<<1,3);
                        return;
                    }
                }
                else if(loadState==2){drawTextId(3590,0,175,176,7,2304,false);return;}
            }
        }
        else if (kind==0) {
            Sound.stopAll();colIndex=0;
            running2 =false;
            frameIndex =0;
            resetTimer();
            // loadState 0 and 2 skip the menu switch. All other states show items 12 and 13 and
            // hide items 6, 5, 14 and 4 on menu 14.
            if(loadState!=0&&loadState!=2) {
                setMenuItemHidden(14, 12, false);
                setMenuItemHidden(14, 13, false);
                setMenuItemHidden(14, 6, true);setMenuItemHidden(14, 5, true);
                setMenuItemHidden(14, 14, true);setMenuItemHidden(14, 4, true);
                return;
            }
        }
        else {
            if (kind==1) {
                selectedId =-1;
                barValue =0;
                if(loadState==4) startFade(0,0,2000,false);
                if(allowMenu)
                releaseSlot(2);
                running2 =true;
                return;
            }
            if (kind == 5) {
                suspended=false;active=false;return;
            }
            if (kind == 4) {
                if(cellState[3]!=-1)
                {
                    // The sprite is released before cellState[3] is replaced by the result of
                    // release.
                    short d2 = cellState[3];releaseSprite(activeSlots[d2]);
                    cellState[3]=release(cellState[3]);
                }
                active=true;
            }
        }
    }

    private static void allocateChunks() {
        tileData =null;
        int max=0;
        try {
        for (int a=0;a<8;a++) {
            DataInputStream j = openResourceStream(a);
            max +=j.readInt();j.close();
        }} catch (Exception e){}
        // tileData must be sized here before loadChunk runs, because loadChunk indexes it
        // directly. Each of resources 0 to 7 starts with an int count: counts 10, 20 and 5 with
        // the rest 0 give 35 slots. A failing resource stops the sum early, and the table is sized
        // from what was read so far.
        tileData =new byte[max][][];
    }

    private static void unloadPage(int i,int blockId) {
        preloadBlock(i);int pagePos=0;
        // pagePos is the first position whose pageIndex entry equals i, or pageIndex.length if no
        // entry does.
        while (pagePos<pageIndex.length&&pageIndex[pagePos]!=i) {pagePos++;}
        // A blockId of 0 or more loads just that chunk. Otherwise this loads one chunk per frame
        // of page i, starting at pagePos. frameTable[i] is read after preloadBlock(i) and is
        // dropped only afterwards.
        if(blockId >=0) {loadChunk(blockId);} else {for (int j = 0; j < frameTable[i].length; j++) {
            loadChunk(pagePos + j);
        }}
        frameTable[i]=null;
    }
    private static byte[][] loadChunk(int i) {
        int operandId=i;
        // Chunks are cached in tileData. Any read failure is swallowed and leaves the slot null,
        // so null is returned and the next call reads the resource again.
        if(tileData[i]==null) {

            try {
                // Resource layout: an unsigned short entry count, then each entry as a length byte
                // followed by its bytes. Example: 02, then 03 a b c, then FF 01 2C followed by 300
                // bytes gives two entries of 3 and 300 bytes. The resource id is the chunk index
                // itself.
                DataInputStream stream;final byte[][] chunks=
                        new byte[(stream=
                                new DataInputStream(new ByteArrayInputStream(loadResource(operandId))))
                                .readUnsignedShort()][];
                int j=-1;while(++j<chunks.length) {
                    int operandLength;
                    // a length byte of 0xFF means the real length follows as an unsigned short
                    if((operandLength=stream.readUnsignedByte())==0xFF) operandLength=stream.readUnsignedShort();
                    stream.readFully((chunks[j]=new byte[operandLength]));
                }tileData[i]=chunks;stream.close();
            } catch (Exception e) {
            }
        }
        return tileData[i];
    }

    private static void collectActive()
    {
        int c=0;
        // This makes two passes, counting first and then filling. flagSlots {0,1,1,0,1} gives
        // activeIndexes {1,2,4}.
        for (int i=0;i<flagSlots.length;i++) {if(flagSlots[i]==1) c++;}
        activeIndexes=new int[c];int j=0;
        for (int i=0;i<flagSlots.length;i++) {if(flagSlots[i]==1) {
            activeIndexes[j]=i;j++;}}
    }

    /**
     * i is a position in activeIndexes, not a slot. Three or more entries wrap around, so length 3
     * with i 0 gives prev 2 and next 1. Two entries do not wrap and use -1 for the missing side.
     * One entry or none give -1 for both.
     */
    private static void setNeighbors(int i)
    {
        if(activeIndexes.length>2)
        {
            if(i!=0) {prevIndex=i-1;}
            else prevIndex = activeIndexes.length - 1;
            if(i!=activeIndexes.length-1) {nextIndex=i+1;}
            else  nextIndex=0;
        }
        else if(activeIndexes.length>1)
        {
            if(i==0) {prevIndex=-1;nextIndex=i+1;}
            else {prevIndex=0;nextIndex=-1;}
        }
        else {prevIndex=-1;nextIndex=-1;}
    }

    /**
     * This must lay rows out exactly as paintMenu does, so that a touch hits the row drawn there.
     * Rows are 13 px tall and start at y=49 minus the scroll, and categoryFlags ends at the first
     * 0. An extra row follows an item whose id/3 is 7, unless that item is last in its category.
     */
    private static void layoutItems()
    {
        scrollOffset=(firstVisibleRow*13);int y=49-scrollOffset;
        for (int i=0;i<categoryFlags.length&&categoryFlags[i]!=0;i++) {
            int flags=categoryFlags[i]&65535;int[] categories=null;int j;int _j;
            if(flags==1){categories=catIdsA;}else{if(flags==2){categories=catIdsB;}else{if(flags==4){categories=catIdsC;}}}
            if(categories!=null){for(j=0;j< categories.length;j++){
                // A touch on a shared row edge matches two rows, and the later row overwrites
                // currentItem.
                if(inRect(14,y,144,13))
                {Sound.playEffect(72);currentItem=categories[j];savedDir=gameState;gameState=7;}
                y+=13;_j=(j+1);if((categories[j])/3==7&&_j<categories.length) {y+=13;}
            }}
        }
    }
    /**
     * Edges are inclusive, so a width of 144 covers 145 pixel columns.
     */
    private static boolean inRect(int _x,int _y,int width,int height){
        return touchX>=_x&&touchX<=_x+width&&touchY>=_y&&touchY<=_y+height;
    }

    /**
     * The clip keeps rows inside the list area, from y 49 to 191.
     */
    private static void paintMenu(Graphics g) { g.setClip(14,49,144,143);
        scrollOffset=(firstVisibleRow*13);int y=49-scrollOffset;
        for (int i=0;i<categoryFlags.length&&categoryFlags[i]!=0;i++){int flags=categoryFlags[i]&65535;
            int[] categories=null;int j;int _j;if(flags==1){categories=catIdsA;}else{if(flags==2){categories=catIdsB;}else
            {if(flags==4){categories=catIdsC;}}}if(categories!=null){for(j=0;j< categories.length;j++){g.setColor(0xA9DAFB);
                // attrTable[item_id+1]>>8 selects the cellTable row. Column 32 of that row picks
                // the icon, and column 2 picks the name text.
                g.drawRect(14, y, 144, 13);int item_id=categories[j];int l=cellTable[attrTable[item_id+1]>>8][32];int icon=-1;
                switch(l) {case 21: icon=16;break;case 22: icon=22;break;
                    case 23: icon=36;break;case 24: icon=29;break;default: break;}
                if(icon!=-1){menuSprite.drawFrame(g,icon,22,y+5+3,0);
                }drawTextFull(getBlock(cellTable[attrTable[item_id+1]>>8][2]),33,y,144,13,2048,0,false,null,null,null,false);
                y+=13;_j=(j+1);if((categories[j])/3==7&&_j<categories.length) {
                    drawTextFull(getBlock(6769),
                            13, y - 1, 134, 13, 2561, 0, false, null, null, null, false);
                    y+=13;}
            }}
        }
        // The full-screen clip is restored before the frame and scrollbar are drawn.
        g.setClip(0,0,176,220);
        menuSprite.drawFrame(g,2,0,20,0);
        // scrollbar thumb position
        int q=rowCount>10?(108*firstVisibleRow)/(rowCount-10):0;

        // Ten rows fit on screen. rowCount 20 with firstVisibleRow 5 gives 108*5/10 = 54, so the
        // thumb sits at y 122. With ten rows or fewer it stays at 68.
        menuSprite.drawFrame(g,7,159,68+q,0);
    }
}
