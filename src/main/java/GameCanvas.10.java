import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable{

	private static int frameCounter = 0;
	private static int tickCounter = 0;
	private static int stepCounter = 0;
	private static boolean running = true;
	private static int[] frameTimes = new int[10];
	static int currentScreen;
	private static byte[] resourceData;
	private static int loadStage;
	public static byte[] saveData;
	private static int[] palette;
	private static Sprite[] fonts = new Sprite[2];
	private static int viewX;
	private static int viewY;
	private static int viewMode;
	private static boolean loaded = false;
	private static Graphics graphics;
	private static short[] tileMap;
	private static short[] tileFlags;
	private static short[] markerIds;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapLayer;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTarget;
	public static int levelIndex;
	public static int currentRoom;
	private static boolean paused;
	public static int[] clipRect;
	private static Sprite[] sprites;
	private static boolean barTransitionPending;
	private static boolean inputLocked;
	private static byte gameState;
	private static String statusText;
	private static byte[] charIndexMap;
	private static byte[] specialCharMap;
	private static short[] flagTable;
	private static short[][] levelRecords;
	private static short[] levelTable;
	private static short[][] levelGroups;
	public static short[][] animations;
	private static short animationCount;
	public static short[] instanceData = new short[250];
	private static short[] instanceFlags = new short[250];
	public static short[] instanceOwners = new short[250];
	private static int[][] slotTable;
	private static int pendingSave = 0;
	public static Actor[] actors;
	public static Actor[] triggers;
	private static Actor[] hiddenActors;
	public static Actor player;
	private static long[][] eventQueue;
	public static int[] actorStates;
	private static boolean inCutscene;
	private static int statusIcon = -1;
	private static boolean canSkip;
	private static int stateFlags;
	private static int stateTimer;
	private static int softKeyStyle = 0;
	private static int leftKeyId = -1;
	private static int rightKeyId = -1;
	private static byte[] rightKeyText;
	private static byte[] leftKeyText;
	private static int dialogType;
	private static Sprite cursorSprite;
	private static byte dialogResult;
	private static boolean altMode = false;
	private static boolean confirmed;
	private static boolean hideRightKey;
	private static short[][] softKeyPairs;
	private static short[][] panelItems;
	private static int[][] panelOffsets;
	private static int[] softKeySets;
	private static int drawOffsetX;
	private static int drawOffsetY;
	private static int[] panelDirty;
	private static int[] redrawRequests;
	private static short[] textRemap;

	// Builds the character lookup tables and sets up both fonts with their glyph widths.
	private static void initFonts(){
		if(charIndexMap == null){
			charIndexMap = new byte[256];
			// Control characters 0..31 all map to glyph 0, which has width 0 in both fonts. Others
			// shift down by 32, so 'A' (65) becomes 33.
			for(int c = 0; c < 32; c++){
				charIndexMap[c] = 0;
			}
			for(int c = 32; c < 256; c++){
				charIndexMap[c] = (byte)(c - 32);
			}
		}
		if(specialCharMap == null){
			specialCharMap = new byte[256];
			for(int c = 0; c < 256; c++){
				specialCharMap[c] = 0;
			}
			specialCharMap[0] = -107;
			specialCharMap[8] = -109;
			specialCharMap[9] = -111;
			specialCharMap[25] = -112;
			specialCharMap[30] = -108;
			specialCharMap[31] = -64;
			specialCharMap[32] = -63;
			specialCharMap[33] = -62;
			specialCharMap[34] = -61;
			specialCharMap[35] = -60;
			specialCharMap[38] = -57;
			specialCharMap[39] = -56;
			specialCharMap[40] = -55;
			specialCharMap[41] = -54;
			specialCharMap[42] = -53;
			specialCharMap[43] = -52;
			specialCharMap[44] = -51;
			specialCharMap[45] = -50;
			specialCharMap[46] = -49;
			specialCharMap[48] = -47;
			specialCharMap[49] = -46;
			specialCharMap[50] = -45;
			specialCharMap[51] = -44;
			specialCharMap[52] = -43;
			specialCharMap[53] = -42;
			specialCharMap[56] = -39;
			specialCharMap[57] = -38;
			specialCharMap[58] = -37;
			specialCharMap[59] = -36;
			specialCharMap[60] = 124;
			specialCharMap[62] = 125;
			specialCharMap[80] = 126;
			specialCharMap[86] = -123;
			specialCharMap[104] = -120;
			specialCharMap[105] = 127;
			specialCharMap[107] = -128;
			specialCharMap[130] = -126;
			specialCharMap[161] = -125;
			specialCharMap[163] = -124;
			specialCharMap[134] = -121;
			specialCharMap[169] = 91;
			// Fills entries 184..215 with 92..123.
			for(int c = 144; c <= 175; c++){
				specialCharMap[c + 40] = (byte)(c - 52);
			}
		}
		if(fonts[0] == null){
			fonts[0] = loadSprite(39, -1, false, 0);
			// These maps are static on Sprite and shared by both fonts.
			Sprite.charMap = charIndexMap;
			Sprite.specialCharMap = specialCharMap;
			fonts[0].widths[0] = 0;
			fonts[0].widths[1] = 6;
			fonts[0].widths[2] = 7;
			fonts[0].widths[3] = 7;
			fonts[0].widths[4] = 7;
			fonts[0].widths[5] = 7;
			fonts[0].widths[6] = 7;
			fonts[0].widths[7] = 7;
			fonts[0].widths[8] = 7;
			fonts[0].widths[9] = 7;
			fonts[0].widths[10] = 4;
			fonts[0].widths[11] = 4;
			fonts[0].widths[12] = 4;
			fonts[0].widths[13] = 7;
			fonts[0].widths[14] = 7;
			fonts[0].widths[15] = 7;
			fonts[0].widths[16] = 7;
			fonts[0].widths[17] = 7;
			fonts[0].widths[18] = 7;
			fonts[0].widths[19] = 4;
			fonts[0].widths[20] = 7;
			fonts[0].widths[21] = 7;
			fonts[0].widths[22] = 7;
			fonts[0].widths[23] = 7;
			fonts[0].widths[24] = 7;
		}
		// Colour, selection and spacing are reapplied on every call, even when the fonts are
		// already loaded.
		applyFontColor(fonts[0], 0);
		selectFont(fonts[0], 0);
		if(fonts[1] == null){
			fonts[1] = loadSprite(40, -1, false, 0);
			Sprite.charMap = charIndexMap;
			Sprite.specialCharMap = specialCharMap;
			fonts[1].widths[0] = 0;
			fonts[1].widths[1] = 9;
			fonts[1].widths[2] = 9;
			fonts[1].widths[3] = 8;
			fonts[1].widths[4] = 9;
			fonts[1].widths[5] = 9;
			fonts[1].widths[6] = 9;
			fonts[1].widths[7] = 8;
			fonts[1].widths[8] = 8;
			fonts[1].widths[9] = 8;
			fonts[1].widths[10] = 4;
			fonts[1].widths[11] = 4;
			fonts[1].widths[12] = 4;
			fonts[1].widths[13] = 9;
			fonts[1].widths[14] = 9;
			fonts[1].widths[15] = 9;
			fonts[1].widths[16] = 9;
			fonts[1].widths[17] = 9;
			fonts[1].widths[18] = 9;
			fonts[1].widths[19] = 4;
			fonts[1].widths[20] = 9;
			fonts[1].widths[21] = 9;
			fonts[1].widths[22] = 9;
			fonts[1].widths[23] = 9;
			fonts[1].widths[24] = 9;
		}
		fonts[1].setSpacing(5);
		applyFontColor(fonts[1], 4);
		selectFont(fonts[1], 4);
		fonts[0].setSpacing(5);
	}

	// Returns the highest active group (1..7), or 0 when none is set.
	private static int activeGroupIndex(){
		for(int slot = 18; slot > 11; slot--){
			if(isFlagSet(0, slot, 1)){
				slot -= 10;
				return slot - 1;
			}
		}
		return 0;
	}

	// Fills panel 12 with the record counts of the active group.
	private static void updateResultPanel(){
		int slot = 18;
		int group;
		while(true){
			if(slot <= 11){
				group = -1;
				break;
			}
			if(isFlagSet(0, slot, 1)){
				// This gives slot - 12 (0..6), one less than activeGroupIndex returns for the same
				// flag. It indexes levelGroups directly.
				slot -= 12;
				group = slot;
				break;
			}
			slot--;
		}
		int perfect = 0;
		int completed = 0;
		if(group != -1){
			// Each group entry packs the page in the high byte and the level in the low byte. Each
			// record takes 3 shorts, and the low byte of the first is the result: 1 completed, 2
			// perfect.
			for(int n = levelGroups[group].length - 1; n >= 0; n--){
				int page = levelGroups[group][n] >> 8;
				int level = levelGroups[group][n] & 0xff;
				int offset = level * 3;
				if((levelRecords[page][offset] & 0xff) == 1){
					// The scan runs backwards, so only the last completed entry of the group sets
					// item 5. Level 8 always uses its own fixed values below.
					if(levelIndex != 8 && completed == 0){
						setItemValue(1, 12, 5, levelRecords[page][level * 3 + 2]);
						setItemValue(0, 12, 5, 0);
						setItemValue(2, 12, 5, 852);
						setItemVisible(12, 5, true);
					}
					completed++;
				} else if((levelRecords[page][offset] & 0xff) == 2){
					perfect++;
				}
			}
		}
		if(levelIndex == 8){
			setItemValue(1, 12, 5, 9775);
			setItemValue(0, 12, 5, 0);
			setItemValue(2, 12, 5, 512);
			setItemVisible(12, 5, true);
		} else if(completed == 0){
			// levelTable holds 12 shorts per level.
			int offset = levelIndex * 12;
			setItemValue(1, 12, 5, levelTable[offset + 2]);
			setItemValue(0, 12, 5, 0);
			setItemValue(2, 12, 5, 512);
			setItemVisible(12, 5, true);
		}
		setItemValue(1, 12, 2, perfect);
		setItemValue(1, 12, 4, completed + perfect);
		// This can only hold when completed is 0 and at least one record is perfect.
		if(perfect >= completed + perfect && completed + perfect != 0){
			setItemValue(1, 12, 1, 2);
		} else {
			setItemValue(1, 12, 1, 1);
		}
		setItemVisible(12, 1, true);
		for(int item = 2; item <= 4; item++){
			setItemVisible(12, item, true);
		}
	}

	private static void hideSoftKeyItems(){
		setItemVisible(10, 5, false);
		setItemVisible(10, 6, false);
	}

	private static void setStateFlags(boolean set, boolean alternate){
		if(set){
			// Clears the 0x20 timer bit before adding bit 2. The unset path below only arms the
			// timer and leaves bits 2, 4 and 0x10 as they are.
			stateFlags = (stateFlags &= ~0x20) | 2;
			if(alternate){
				stateFlags |= 4;
				return;
			}
			stateFlags |= 0x10;
			return;
		}
		stateTimer = 400;
		stateFlags |= 0x20;
	}

	private static short spawnMarker(int frame){
		short id;
		// The marker is created hidden; placeMarkers positions and shows it.
		setInstanceVisible(id = createInstance(sprites[3], 0, 0, 0, frame, 2, 2, false, false, -1, -1, 0, 0, 2), false);
		return id;
	}

	private static void placeMarkers(int x1, int y1, int x2, int y2, int style){
		// Styles 0..3 pick marker pairs 23/24, 17/18 (x swapped for style 1), 17/18, and 19/20 (x
		// + 3). Any other style shows nothing.
		if(style == 0){
			setInstancePosition(markerIds[23], x1 + 2, y1);
			setInstancePosition(markerIds[24], x2 + 2, y2);
			setInstanceVisible(markerIds[23], true);
			setInstanceVisible(markerIds[24], true);
			return;
		}
		if(style == 1){
			setInstancePosition(markerIds[17], x2 + 2, y1);
			setInstancePosition(markerIds[18], x1 + 2, y2);
			setInstanceVisible(markerIds[17], true);
			setInstanceVisible(markerIds[18], true);
			return;
		}
		if(style == 2){
			setInstancePosition(markerIds[17], x1 + 2, y1);
			setInstancePosition(markerIds[18], x2 + 2, y2);
			setInstanceVisible(markerIds[17], true);
			setInstanceVisible(markerIds[18], true);
			return;
		}
		if(style == 3){
			setInstancePosition(markerIds[19], x1 + 3, y1);
			setInstancePosition(markerIds[20], x2 + 3, y2);
			setInstanceVisible(markerIds[19], true);
			setInstanceVisible(markerIds[20], true);
		}
	}

	private static void placeMarkerPair(int x1, int y1, int x2, int y2, int style){
		placeMarkers(x1, y1, x2, y2, style);
	}

	private static void clearStatusItem(int index){
		setItemValue(1, 10, 5, -1);
		setItemFlags(10, 6, 0, 60);
	}

	private static void setStatusIcon(int icon, int index){
		setItemValue(1, 10, 7, icon);
		setItemValue(0, 10, 7, 0);
		setItemValue(2, 10, 7, 2624);
		if(statusIcon != icon){
			statusIcon = icon;
		}
	}

	// Picks the soft key labels for the given screen and reloads their texts when they change.
	private static void updateSoftKeys(int screen, int slot){
		boolean hasSet = softKeySets[slot] != -1;
		int left = -1;
		int right = -1;
		if(hasSet){
			left = softKeyPairs[softKeySets[slot]][0];
			right = softKeyPairs[softKeySets[slot]][1];
		}
		switch(screen){
			case 0:
			case 13:
				left = 8;
				right = -1;
				break;
			case 1:
				left = player.getParam(10);
				// The right key comes from param 11. When that is 0 and skipping is allowed
				// outside level 7 and cutscenes, it becomes 14.
				if((right = player.getParam(11)) == 0 && (canSkip || isSkipAllowed()) && levelIndex != 7 && !inCutscene){
					right = 14;
				}
				break;
			case 2:
				left = -1;
				right = -1;
				break;
			case 3:
				if(hideRightKey){
					right = -1;
				}
				break;
			case 6:
				if(paused){
					left = -1;
					right = 15;
				}
				break;
			case 11:
				left = configValue(12);
				if(altMode && confirmed && left == 8){
					left = 9;
				}
				right = configValue(13);
				break;
			case 14:
				left = confirmed ? 9 : 10;
				if(dialogType == 8 && dialogResult != 99){
					if(dialogResult == 8){
						right = 27;
						break;
					}
					right = confirmed ? -1 : 26;
					break;
				}
				right = -1;
				break;
			case 16:
				left = 28;
				right = -1;
				break;
			case 17:
				left = -1;
				right = 5;
				break;
			default:
				break;
		}
		// The ids are compared before remapping, so texts are reloaded only when the pre-remap ids
		// change.
		if(left == leftKeyId && right == rightKeyId){
			return;
		}
		leftKeyId = left;
		rightKeyId = right;
		if(textRemap != null){
			if(left != -1){
				// textRemap holds 3 shorts per id, and the first replaces the id.
				left = textRemap[left * 3];
			}
			if(right != -1){
				right = textRemap[right * 3];
			}
		}
		rightKeyText = right == -1 ? null : getText(right);
		leftKeyText = left == -1 ? null : getText(left);
	}

	// Draws a soft key label; some labels are shown as an icon item of panel 10 instead of text.
	private static void drawSoftKeyLabel(byte[] text, boolean left){
		if(text == null){
			return;
		}
		int icon = -1;
		int baseY = 220;
		selectFont(fonts[0], 0);
		Sprite font;
		int width = (font = fonts[0]).stringWidth(text, 0, text.length - 1);
		int x = left ? 5 : 171;
		int y = 217;
		int anchor = left ? 4 : 8;
		if((softKeyStyle & 8) != 0){
			// This compares by identity, so an icon is chosen only when the label is the very
			// array getText returned for that id.
			if(text != getText(2833) && text != getText(2823)){
				if(text == getText(2829) || text == getText(2051)){
					icon = 14;
				}
			} else {
				icon = 12;
			}
			if(icon != -1){
				int item = left ? 4 : 3;
				int previous = getItemValue(1, 10, item);
				setItemValue(1, 10, item, icon);
				redrawItem(10, item);
				// Puts the item's own value back after the one-off icon draw. Both writes go
				// through setItemValue and mark the item dirty.
				setItemValue(1, 10, item, previous);
			} else {
				baseY -= 13;
				// Centres the label in a 34-pixel slot, mirrored for the right key. For example,
				// width 20 gives x = 7 on the left and 169 on the right.
				x = 17 - (width >> 1);
				if(!left){
					x = 176 - x;
				}
				y -= 13;
			}
		}
		if(icon == -1){
			applyFontColor(fonts[0], 0);
			font.setPalette((byte)fonts[0].getPalette());
			graphics.setClip(0, baseY - 15, 176, 15);
			if((softKeyStyle & 4) != 0){
				int boxWidth = 30;
				// The box is at least 30 wide, plus 10 pixels of padding.
				if(width > 30){
					boxWidth = width;
				}
				graphics.setColor(0);
				int boxX = left ? 0 : 176 - boxWidth - 10;
				graphics.fillRect(boxX, baseY - 15, boxWidth + 10, 15);
			}
			font.drawString(graphics, text, x, y, anchor | 0x20);
		}
	}

	private static void startBarTransition(int speed){
		if(!barTransitionPending){
			return;
		}
		// The flag is cleared first, so each arming runs the transition once.
		barTransitionPending = false;
		setSlideMode(1, 1, 0);
		// Two slides run: one from the top edge and one from y 221 at the bottom.
		startSlide(1, speed, speed, 0, 0, 176, 0, 0);
		setSlideMode(0, 0, 0);
		startSlide(0, speed, speed, 0, 221, 176, 0, 0);
	}

	// Stores a better result for a level (high byte: page, low byte: level) and announces it.
	private static void setLevelRecord(int level, int result){
		int page = level >> 8;
		int index;
		int offset = (index = level & 0xff) * 3;
		// A record only ever rises. Only the low byte is replaced, so result must fit in 8 bits or
		// it spills into the upper byte.
		if((levelRecords[page][offset] & 0xff) < result){
			levelRecords[page][offset] &= ~0xff;
			levelRecords[page][offset] |= result;
			long event = encodeEvent(2, result, level);
			pushEvent(eventQueue, event, -1);
			int pageBits = page << 8;
			// Sound, notice and autosave apply only to levels above 11 on a page other than 0.
			// Page 1 gets its own notice texts.
			if(index > 11 && pageBits != 0){
				if(result == 1){
					Sound.play(66);
					if(autoSaveEnabled()){
						pendingSave = 1;
					}
					if(pageBits == 256){
						showNotice(7428, levelRecords[page][index * 3 + 2], 131, 16);
					} else {
						showNotice(7426, levelRecords[page][index * 3 + 2], 131, -1);
					}
					updateResultPanel();
					return;
				}
				if(result == 2 && pageBits == 256){
					Sound.play(67);
					updateResultPanel();
					if(autoSaveEnabled()){
						pendingSave = 1;
					}
					showNotice(7432, levelRecords[page][index * 3 + 2], 131, 16);
				}
			}
		}
	}

	private static void setActorState(int room, int actor, int state, int event){
		Actor target;
		// Room -1 is ignored. A kind 7 actor whose state-6 bit 4 is set refuses state 4.
		if(room != -1 && ((target = actors[actor]).kind != 7 || (target.getState(6) & 4) == 0 || state != 4)){
			// actorStates is flat, indexed by room base plus actor. The live actor is updated and
			// the event queued only for the current room.
			int slot = actorSlotBase(room) + actor;
			actorStates[slot] = state;
			if(currentRoom == room){
				target.setState(6, actorStates[slot]);
				long code = encodeEvent(3, state, event);
				pushEvent(eventQueue, code, -1);
			}
		}
	}

	// Sets a flag and returns its previous value.
	private static int setFlag(int flag, int value){
		// flagTable holds 3 shorts per flag, and the value is truncated to a short. The event is
		// queued even when the value is unchanged.
		int offset = flag * 3;
		short previous = flagTable[offset];
		flagTable[offset] = (short)value;
		long code = encodeEvent(1, value, flag);
		pushEvent(eventQueue, code, -1);
		return previous;
	}

	private static void openEntry(int id){
		if(id != -1){
			loadEntry(lookupEntry(id));
			refreshScreen();
		}
	}

	// Sets the clip rectangle to the trigger's screen area, at least 10x10 pixels.
	private static void clipToTrigger(int index){
		clipRect[0] = toScreenX(triggers[index].getX());
		clipRect[1] = toScreenY(triggers[index].getY());
		clipRect[2] = triggers[index].getParam(2);
		if(clipRect[2] < 10){
			// Parses as (10 - width) >> 1, which keeps the widened area centred. For example,
			// width 4 moves x left by 3 and becomes 10.
			clipRect[0] -= 10 - clipRect[2] >> 1;
			clipRect[2] = 10;
		}
		clipRect[3] = triggers[index].getParam(3);
		if(clipRect[3] < 10){
			clipRect[1] -= 10 - clipRect[3] >> 1;
			clipRect[3] = 10;
		}
	}

	private static void toggleSwitches(int index){
		short id = triggers[index].getState(1);
		int match = -1;
		int target = -1;
		for(int n = 0; n < actors.length; n++){
			if(id == actors[n].getState(1)){
				match = n;
				break;
			}
		}
		// Only matches 10..15 name a target. Otherwise target stays -1 and the loop below only
		// steps odd states back.
		switch(match){
			case 10:
				target = 6;
				break;
			case 11:
				target = 3;
				break;
			case 12:
				target = 4;
				break;
			case 13:
				target = 5;
				break;
			case 14:
				target = 8;
				break;
			case 15:
				target = 7;
				break;
			default:
				break;
		}
		for(int n = 0; n < actors.length; n++){
			if(actors[n].getType() == 133){
				short state = actors[n].getState(5);
				if(n == target){
					actors[n].setState(5, state + 1);
					actors[n].refresh();
				} else if(state == 1 || state == 3 || state == 5){
					actors[n].setState(5, state - 1);
					actors[n].refresh();
				}
			}
		}
	}

	private static void setSoftKeySet(int set){
		// A set of -1 leaves the current soft keys unchanged.
		if(softKeyPairs != null && set != -1){
			softKeySets[currentScreen] = set;
			applySoftKeySet(currentScreen);
		}
	}

	private static void applySoftKeySet(int screen){
		if(softKeySets[screen] != -1){
			activateSoftKeys(softKeySets[screen], 1);
		}
	}

	private static void invalidateItemById(int panel, int id){
		int length = panelItems[panel].length;
		int item = 0;
		for(int pos = 0; pos < length; pos += 8){
			if(panelItems[panel][pos] == id){
				markItemDirty(panel, item);
				return;
			}
			item++;
		}
	}

	// Each panel item takes 8 shorts; field selects one of them.
	private static void setItemValue(int field, int panel, int item, int value){
		// Each item uses 8 shorts. For example, item 5, field 1 is position 41.
		int pos = (item << 3) + field;
		if(panelItems[panel][pos] != value){
			panelItems[panel][pos] = (short)value;
			// Field 2 is the flag word used by setItemFlags and setItemVisible. Writing it through
			// here replaces every flag, including the hidden bit 0x1000, before 8192 is added, so
			// callers set visibility afterwards.
			setItemFlags(panel, item, 8192, 0);
		}
	}

	private static int getItemValue(int field, int panel, int item){
		return panelItems[panel][(item << 3) + field];
	}

	private static void setItemFlags(int panel, int item, int set, int clear){
		int pos = (item << 3) + 2;
		markItemDirty(panel, item);
		// Clear runs before set, so a bit named in both ends up set.
		panelItems[panel][pos] &= ~(short)clear;
		panelItems[panel][pos] |= (short)set;
	}

	private static void setItemBounds(int panel, int item, int x, int y, int width, int height){
		setItemValue(3, panel, item, x);
		setItemValue(4, panel, item, y);
		setItemValue(5, panel, item, width);
		setItemValue(6, panel, item, height);
	}

	private static void loadItemBounds(int panel, int item){
		clipRect[0] = getItemValue(3, panel, item);
		clipRect[1] = getItemValue(4, panel, item);
		clipRect[2] = getItemValue(5, panel, item);
		clipRect[3] = getItemValue(6, panel, item);
	}

	private static int panelHeight(int panel){
		// The start values lie outside the short range, so the first item always replaces them. A
		// panel with no items returns -131072.
		int top = 65536;
		int bottom = -65536;
		for(int item = 0; item < panelItems[panel].length / 8; item++){
			int y;
			int end = (y = getItemValue(4, panel, item)) + getItemValue(6, panel, item);
			if(top > y){
				top = y;
			}
			if(bottom < end){
				bottom = end;
			}
		}
		return bottom - top;
	}

	private static void setPanelOffset(int panel, int x, int y){
		panelOffsets[panel][0] = x;
		panelOffsets[panel][1] = y;
	}

	private static void clearItemFlags(int panel, int item, int flags){
		panelItems[panel][(item << 3) + 2] &= ~(short)flags;
	}

	// Flag 0x1000 marks a hidden item.
	private static void setItemVisible(int panel, int item, boolean visible){
		int pos = (item << 3) + 2;
		// Acts only when the hidden state actually changes, so unchanged items are not marked
		// dirty.
		if((panelItems[panel][pos] & 0x1000) == 4096 && visible || (panelItems[panel][pos] & 0x1000) != 4096 && !visible){
			markItemDirty(panel, item);
			if((panelItems[panel][pos] & 0x1000) == 4096 && visible){
				panelItems[panel][pos] &= ~0x1000;
				return;
			}
			panelItems[panel][pos] |= 0x1000;
		}
	}

	// Redraws the dirty items of a panel, or those whose parent item is dirty.
	private static void drawPanel(int panel, int offsetX, int offsetY){
		boolean clipped = false;
		drawOffsetX = offsetX;
		drawOffsetY = offsetY;
		// Requests 1 and 2 clip to the full 176x220 screen. Request 4 uses clipRect as set
		// earlier, for example by clipToTrigger or loadItemBounds.
		if(hasRedrawRequest(panel, 1)){
			graphics.setClip(0, 0, 176, 220);
			redrawRequests[panel] = -1;
		} else if(hasRedrawRequest(panel, 2)){
			graphics.setClip(0, 0, 176, 220);
			redrawRequests[panel] = -1;
		} else if(hasRedrawRequest(panel, 4)){
			graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			clipped = true;
			redrawRequests[panel] = -1;
		}
		if(panelItems != null){
			int length = panelItems[panel].length;
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			// The clip is captured once and restored before every item, so one drawItem cannot
			// narrow the clip for the next.
			if(clipped){
				clipX = graphics.getClipX();
				clipY = graphics.getClipY();
				clipWidth = graphics.getClipWidth();
				clipHeight = graphics.getClipHeight();
			}
			int item = 0;
			for(int pos = 0; pos < length; pos += 8){
				// Field 7 holds a parent item index, or -1 for none. A dirty parent forces its
				// children to redraw.
				if(isItemDirty(panel, item) || panelItems[panel][pos + 7] != -1 && isItemDirty(panel, panelItems[panel][pos + 7])){
					if(clipped){
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					drawItem(panel, item, clipped);
				}
				item++;
			}
		}
		// Dirty state is cleared only after every item has been considered.
		panelDirty[panel] = 0;
	}
}
