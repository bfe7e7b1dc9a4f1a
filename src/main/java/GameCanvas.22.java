import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] intSlots = new int[10];
	private static byte[][][] tileData;
	private static byte[][][] frameTable;
	public static byte[] pageIndex;
	private static int[] resourceOffsets;
	private static int currentKeys;
	
	private static int prevLevel;

	// The bitmask of keys currently held down.
	private static int heldKeys;

	// The bitmask of keys pressed, accumulated until cleared.
	private static int lastPaintState;

	// The bitmask of keys released, accumulated until cleared.
	private static int combo;
	private static short[] offsetTable;
	private static short[] cellState;
	private static short[] tileIds;
	private static int bufferIndex;
	private static short[] labelsLeft;
	private static int lastKey;
	private static int slotCount;
	private static short[] boundsY = new short[250];
	private static short[] endEffect = new short[250];
	private static int animTick;
	private static int[][] blockTable;
	public static int[] keyStates = new int[3];
	public static int frameCounter;
	private static Sprite buttonSprite;
	private static Sprite headerSprite;
	private static boolean[] optionsPrevious;
	private static boolean[] optionsCurrent;
	private static int cursorIndex2;
	private static int mismatchCount;
	private static int scrollOffset2;
	private static int scrollOffsetBase;


	private static void paintWaveScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        drawSlots(g, 1, true);

        for (int i = 0; i < 6; i++) {
            buttonSprite.drawFrame(i == cursorIndex2 ? 1 : 0, 102, 24 + i * 22, 0);
            drawTextId(6742 + i, 102, 24 + i * 22, 72, 14, 0x200 | 0x800 | (optionsCurrent[i] ? 0 : 16), false);
        }

        activateItem(138, 8, 154, true, true, tileIds[21], tileIds[22]);

        headerSprite.drawFrame(0, 0, 24, 0);

        // A changed option 0 draws the line three times, 3 pixels apart.
        int layers = 1;
        if (optionsCurrent[0] != optionsPrevious[0]) {
            layers = 3;
        }

        // 65535 marks "no previous point", so the first segment is drawn zero-length.
        int prevY = 65535;
        int prevX = 65535;
        g.setClip(2, 48, 89, 86);
        for (int x = -36; x < 89; x++) {
            g.setColor(0x000000);
            int drawX = x + 2;
            // x % 36 is negative for negative x, e.g. -5 gives -50, which folds to 310. There are
            // 36 samples per period.
            int drawY = 91 + (29 * sineLookup((x % 36) * 360 / 36) >> 14);
            if (prevY == 65535) prevY = drawY;
            if (prevX == 65535) prevX = drawX;
            // scrollOffset2 carries 8 fractional bits.
            g.drawLine(prevX + (scrollOffset2 >> 8), prevY, drawX + (scrollOffset2 >> 8), drawY);
            prevY = drawY;
            prevX = drawX;
        }

        int lastX = 65535;
        int lastY = 65535;
        for (int x = -44; x < 97; x++) {
            g.setColor(0xFFFFFF);
            int drawX = x + 2;
            int amp = optionsCurrent[2] != optionsPrevious[2] ? 1 : 0;
            int drawY = 91 + ((29 + amp * 14) * sineLookup((x % 36) * 360 / 36) >> 14);

            if (optionsCurrent[4] != optionsPrevious[4]) {
                drawX += (5 * sineLookup(drawY * 360 / (29 + amp * 14))) >> 14;
            }

            if (optionsCurrent[3] != optionsPrevious[3]) {
                int range = (amp + 1) * 14;
                if (drawY > range + 91) drawY = range + 91;
                if (drawY < 91 - range) drawY = 91 - range;
            }

            if (lastY == 65535) lastY = drawY;
            if (lastX == 65535) lastX = drawX;

            for (int layer = 0; layer < layers; layer++) {
                g.drawLine(lastX + layer * 3 + (scrollOffset2 >> 8), lastY, drawX + layer * 3 + (scrollOffset2 >> 8), drawY);
                if (optionsCurrent[1] != optionsPrevious[1]) {
                    int wave = (x + 5 + 3 + 36 + ((scrollOffset2 - scrollOffsetBase) >> 8)) % 23;
                    if (wave < 5) {
                        // Wave phases 0..4 give 0,1,2,1,0 extra lines on each side.
                        int spread = 2 - Math.abs(2 - (wave % 23));
                        for (int k = 0; k < spread; k++) {
                            g.drawLine(lastX + layer * 3 + (scrollOffset2 >> 8) - k, lastY, drawX + layer * 3 + (scrollOffset2 >> 8) - k, drawY);
                            g.drawLine(lastX + layer * 3 + (scrollOffset2 >> 8) + k, lastY, drawX + layer * 3 + (scrollOffset2 >> 8) + k, drawY);
                        }
                    }
                }
            }
            lastY = drawY;
            lastX = drawX;
        }

        g.setClip(0, 0, 176, 220);
        // mismatchCount 0..5 maps to 100..0 percent, e.g. 2 gives 60.
        drawProgressBar(g, 0, 168, 176, 10, (5 - mismatchCount) * 100 / 5, 100);
        pauseFrames(20);
    }

	protected final void keyPressed(int keyCode) {
		// Convert the hardware key code to a bitmask and mark it as pressed.
		int keyMask = this.keyCodeToMask(keyCode);
		GameCanvas.lastPaintState |= keyMask;
		GameCanvas.heldKeys |= keyMask;
	}

	protected final void keyReleased(int keyCode) {
		// Convert the hardware key code to a bitmask and mark it as released.
		int keyMask = this.keyCodeToMask(keyCode);
		// The release bit accumulates while the held bit clears, so a press and release within one
		// tick are both seen.
		GameCanvas.combo |= keyMask;
		GameCanvas.heldKeys &= ~keyMask;
	}

	private static boolean isPrevKeyDown(int mask) {
		return (prevLevel & mask) != 0;
	}

	private static boolean anyKeyDown() {
		return currentKeys != 0;
	}

	private static boolean isKeyDown(int mask) {
		return (currentKeys & mask) != 0;
	}

	private static void clearKeyState() {
		currentKeys = 0;
		prevLevel = 0;
		heldKeys = 0;
		lastPaintState = 0;
		combo = 0;
	}

	// Maps a key code to the game's key bitmask.
	private int keyCodeToMask(int keyCode) {
	    // Number keys 0-9
	    if (keyCode >= 48 && keyCode <= 57) {
	        // Digits use bits 0..9, below every other mask used here.
	        return 1 << (keyCode - 48);
	    }
	    
	    // Common device-specific key codes
	    if (keyCode == -1) return 0x0400;
	    if (keyCode == -3) return 0x0800;
	    if (keyCode == -2) return 0x1000;
	    if (keyCode == -4) return 0x2000;
	    if (keyCode == -5) return 0x40000;
	    if (keyCode == 42) return 0x8000;  // '*'
	    if (keyCode == 35) return 0x4000;  // '#'
	    if (keyCode == -6) return 0x20000;
	    if (keyCode == -7) return 0x10000;
	    
	    // Special numeric fallbacks
	    if (keyCode == 6) return 0x20000;
	    if (keyCode == 7) return 0x10000;
	    
	    // Get generic game action
	    int gameAction = this.getGameAction(keyCode);
	    // Falls back to the raw code when there is no game action, so 35 and 42 still match below.
	    int b = (gameAction != 0) ? gameAction : keyCode;
	    
	    // Map generic game actions to bitmasks
	    if (b == 1) return 0x0400;  // UP
	    if (b == 2) return 0x0800;  // LEFT
	    if (b == 6) return 0x1000;  // DOWN
	    if (b == 5) return 0x2000;  // RIGHT
	    if (b == 8) return 0x40000; // FIRE
	    if (b == 35) return 0x4000;  // '#'
	    if (b == 42) return 0x8000;  // '*'
	    
	    // Unmapped keys give 0, so pressing or releasing them changes no state.
	    return 0;
	}


	/**
	 * Folds any angle into 0..90 by symmetry, so offsetTable needs 91 entries. Callers shift the
	 * product right by 14, treating values as fixed-point.
	 */
	private static int sineLookup(int angle) {
		if (angle >= 360)
			return sineLookup(angle - 360);
		if (angle < 0)
			return sineLookup(angle + 360);
		if (angle > 180)
			return -sineLookup(angle - 180);
		if (angle > 90)
			return sineLookup(180 - angle);
		return offsetTable[angle];
	}

	// Opens a resource stream from the classpath root.
	private static DataInputStream openResource(String filename) {
	    return new DataInputStream(
	        "".getClass().getResourceAsStream("/" + filename));
	}


	private static void loadResourceIndex() {
		try {
			DataInputStream ds = openResource("info.bar");
			// The first byte is the bar count, which sizes the cache. The int after it is the
			// number of resources.
			frameTable = new byte[ds.readUnsignedByte()][][];
			pageIndex = new byte[ds.readInt()];
			resourceOffsets = new int[pageIndex.length];
			for (int i = 0; i < pageIndex.length; i++) {
				// The top byte (low 7 bits) is the bar number and the low 24 bits are the entry
				// within that bar, e.g. 0x03000005 is bar 3, entry 5. Bit 31 is dropped.
				int packed = ds.readInt();
				pageIndex[i] = (byte) ((packed >> 24) & 0x7F);
				resourceOffsets[i] = packed & 0x00FFFFFF;
			}
			ds.close();
		} catch (Exception ex) {
		}
	}

	// Opens "data" + bar number zero-padded to three digits + ".bar".
	private static DataInputStream openDataFile(int bar) {
	    // Bar 7 gives "007" and "data007.bar". Only the last three digits are kept, so 1234 would
	    // give "234".
	    String sbarNo = "00" + bar;
	    sbarNo = sbarNo.substring(sbarNo.length() - 3, sbarNo.length());
	    return openResource("data" + sbarNo + ".bar");
	}


	/**
	 * Streams the entry straight from its file unless its bar is cached, and returns null if
	 * reading fails.
	 */
	public static final byte[] loadResource(int index) {
		byte barNo = pageIndex[index];
		int barIndex = resourceOffsets[index];
		byte[] rv = null;
		if (frameTable[barNo] == null) {
			DataInputStream ds = openDataFile(barNo);
			try {
				// Read and discard the bar header field.
				ds.readInt();
				// Fast-forward through preceding entries.
				for (int skip = barIndex - 1; skip >= 0; skip--) {
					int skipLen = ds.readInt();
					ds.skip(skipLen);
				}
				rv = new byte[ds.readInt()];
				ds.readFully(rv);
				ds.close();
			} catch (Exception ex) {
			}
		} else {
			rv = frameTable[barNo][barIndex];
		}
		return rv;

	}

	// Pre-loads an entire .bar block into frameTable.
	private static void preloadBlock(int barNo) {
		if (frameTable[barNo] == null) {
			DataInputStream ds = openDataFile(barNo);
			try {
				// The leading int is the entry count, the same field that loadResource skips.
				frameTable[barNo] = new byte[ds.readInt()][];
				for (int i = 0; i < frameTable[barNo].length; i++) {
					frameTable[barNo][i] = new byte[ds.readInt()];
					ds.readFully(frameTable[barNo][i]);
				}
				ds.close();
			} catch (Exception ex) {
			}
		}
	}



	private static byte[] getBlock(int index) {
		// The high bits select the page and the low 8 bits the entry, e.g. 0x0203 reads
		// tileData[2][3].
		return tileData[index >> 8][index & 0xFF];
	}


	// Clears every slot in the frameTable cache.
	private static void clearBlockCache() {
		for (int i = 0; i < frameTable.length; i++) {
			// After clearing, loadResource reads from the files again.
			frameTable[i] = null;
		}
	}

}
