import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An image bank read from one resource, also used as the bitmap font. Modules are plain
 * rectangles of one colour; frames place modules at offsets; animations list frames with a
 * duration and flags; point lists hold x, y pairs that the mini-games read. Text is byte[]: a byte
 * maps to a glyph, which is the module of that index, through charMap (specialCharMap for codes
 * from 128 on). Byte 13 and '\n' start a new line.
 *
 * Resource layout (big-endian):
 * u8 H, H header bytes ([0] glyph height, [1] width of a space);
 * u16 modules, each u8 w, u8 h, s32 ARGB (alpha 0 draws nothing);
 * u16 frames, each u8 n, then n x (u16 module, s16 dx, s16 dy);
 * u16 animations, each u8 n, then n x (u16 frame, u8 duration, u8 flags);
 * u8 point lists, each u8 n, then n x (s16 x, s16 y);
 * u8 palettes, each s32 RGB that replaces the module colours while it is selected.
 */
public class Sprite {
	public static byte[] charMap;
	public static byte[] specialCharMap;
	// Scratch pixels for drawRGB.
	public static int[] pixelBuffer = new int[176];

	public byte[] header;
	// Advance width of each glyph; starts at the module widths.
	public byte[] widths;
	public int frameCount;

	private int[] moduleW;
	private int[] moduleH;
	private int[] moduleColor;
	private short[][] frames;
	private short[][] anims;
	private short[][] points;
	private int[] palettes;
	private int palette;
	private int spacing;
	private int boundActor;

	public Sprite(byte[] data, int palette, boolean build, int mode) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The first byte is the header length. header[0] is the glyph height and header[1] the
			// space width.
			header = new byte[in.readUnsignedByte()];
			in.readFully(header);
			int count = in.readUnsignedShort();
			moduleW = new int[count];
			moduleH = new int[count];
			moduleColor = new int[count];
			widths = new byte[count];
			for (int i = 0; i < count; i++) {
				moduleW[i] = in.readUnsignedByte();
				moduleH[i] = in.readUnsignedByte();
				moduleColor[i] = in.readInt();
				widths[i] = (byte) moduleW[i];
			}
			frames = readList(in, in.readUnsignedShort(), "USS");
			frameCount = frames.length;
			anims = readList(in, in.readUnsignedShort(), "UBB");
			points = readList(in, in.readUnsignedByte(), "SS");
			palettes = new int[in.readUnsignedByte()];
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = in.readInt();
			}
		} catch (Exception e) {
		}
		// A negative palette selects 0, the module colours.
		setPalette(palette < 0 ? 0 : palette);
	}

	// Reads count lists, each a u8 length and that many records; kinds gives each value of a
	// record: U for u16, S for s16, B for u8.
	private static short[][] readList(DataInputStream in, int count, String kinds) throws java.io.IOException {
		short[][] list = new short[count][];
		for (int i = 0; i < count; i++) {
			// Record count times values per record. For "USS" with n = 2 that is 6 shorts.
			list[i] = new short[in.readUnsignedByte() * kinds.length()];
			for (int j = 0; j < list[i].length; j++) {
				char kind = kinds.charAt(j % kinds.length());
				// u16 values above 32767 land negative in the short. Callers that want unsigned
				// values mask them, as getFrameDuration does with 0xFF.
				list[i][j] = (short) (kind == 'U' ? in.readUnsignedShort() : kind == 'B' ? in.readUnsignedByte() : in.readShort());
			}
		}
		return list;
	}

	public void drawModule(Graphics g, int module, int x, int y, int flags) {
		if (module < 0 || module >= moduleColor.length) {
			return;
		}
		// Palette 0 keeps each module's colour. A palette in range paints every module in its one
		// colour, and one out of range falls back to the module colours.
		int color = palette > 0 && palette < palettes.length ? palettes[palette] : moduleColor[module];
		// The module is skipped only when neither colour has alpha. Palette entries are RGB, so
		// under a palette the module's own alpha decides.
		if ((color & 0xFF000000) == 0 && (moduleColor[module] & 0xFF000000) == 0) {
			return;
		}
		// Alpha is dropped, so any module that is drawn is drawn opaque.
		g.setColor(color & 0xFFFFFF);
		g.fillRect(x, y, moduleW[module], moduleH[module]);
	}

	// Flag 1 mirrors the frame across x, flag 2 across y.
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		short[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 3) {
			int m = parts[i];
			// Mirrored, the module ends where it began unmirrored. For offset 3, width 5 and x 100
			// it starts at 92 instead of 103, covering 92..97.
			int px = (flags & 1) != 0 ? x - parts[i + 1] - moduleW[m] : x + parts[i + 1];
			int py = (flags & 2) != 0 ? y - parts[i + 2] - moduleH[m] : y + parts[i + 2];
			drawModule(g, m, px, py, flags);
		}
	}

	public void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
		drawFrame(g, animFrameAt(anim, animFrame), x, y, flags);
	}

	private int animFrameAt(int anim, int animFrame) {
		// An index out of range gives frame -1, which drawFrame skips.
		if (anim < 0 || anim >= anims.length || animFrame < 0 || animFrame * 3 >= anims[anim].length) {
			return -1;
		}
		return anims[anim][animFrame * 3];
	}

	// Fills out with left, top, right and bottom of the frame drawn at x, y.
	public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
		int left = 0, top = 0, right = 0, bottom = 0;
		if (frame >= 0 && frame < frames.length) {
			short[] parts = frames[frame];
			for (int i = 0; i < parts.length; i += 3) {
				int l = parts[i + 1], t = parts[i + 2];
				int r = l + moduleW[parts[i]], b = t + moduleH[parts[i]];
				// The first module sets all four edges. A frame with no modules gives a box of
				// size 0 at x, y.
				if (i == 0 || l < left) left = l;
				if (i == 0 || t < top) top = t;
				if (i == 0 || r > right) right = r;
				if (i == 0 || b > bottom) bottom = b;
			}
		}
		if ((flags & 1) != 0) {
			int l = left;
			// Mirroring negates and swaps the edges: left -2 and right 6 become -6 and 2.
			left = -right;
			right = -l;
		}
		if ((flags & 2) != 0) {
			int t = top;
			top = -bottom;
			bottom = -t;
		}
		out[0] = x + left;
		out[1] = y + top;
		out[2] = x + right;
		out[3] = y + bottom;
	}

	public void getAnimFrameBounds(int[] out, int anim, int animFrame, int x, int y, int flags) {
		getFrameBounds(out, animFrameAt(anim, animFrame), x, y, flags);
	}

	public int getFrameCount(int anim) {
		return anim >= 0 && anim < anims.length ? anims[anim].length / 3 : 0;
	}

	public int getFrameDuration(int anim, int animFrame) {
		return animFrame * 3 < anims[anim].length ? anims[anim][animFrame * 3 + 1] & 0xFF : 0;
	}

	public int getFrameFlags(int anim, int animFrame) {
		return animFrame * 3 < anims[anim].length ? anims[anim][animFrame * 3 + 2] & 0xFF : 0;
	}

	public int getPointCount(int list) {
		return list < points.length ? points[list].length / 2 : 0;
	}

	public int getPointX(int list, int i) {
		return points[list][i * 2];
	}

	public int getPointY(int list, int i) {
		return points[list][i * 2 + 1];
	}

	public void setPalette(int palette) {
		this.palette = palette;
	}

	public int getPalette() {
		return palette;
	}

	public void bindActor(int link, int actor) {
		boundActor = actor;
	}

	public void release() {
		// After release, draw calls find no modules or frames and draw nothing.
		moduleColor = new int[0];
		frames = new short[0][];
		anims = new short[0][];
		frameCount = 0;
	}

	// Glyphs are drawn straight from their modules, so there are no glyph images to drop or build:
	// reset selects the palette and load keeps nothing.
	public void reset(int palette) {
		setPalette(palette);
	}

	public void load(byte[] text, boolean all) {
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public int getLineSpacing() {
		return spacing;
	}

	private int glyph(int c) {
		c &= 0xFF;
		// Codes from 128 on go through specialCharMap. An entry of 0 there falls back to charMap.
		if (c >= 128 && specialCharMap != null && specialCharMap[c] != 0) {
			return specialCharMap[c] & 0xFF;
		}
		// Without charMap, glyph index is the code minus 32.
		return charMap != null ? charMap[c] & 0xFF : c - 32;
	}

	public int getCharWidth(int c) {
		if (c == ' ') {
			return header.length > 1 ? header[1] : 0;
		}
		int g = glyph(c);
		// A glyph with no module has width 0.
		return g >= 0 && g < widths.length ? widths[g] : 0;
	}

	public int getCharHeight(int c) {
		return header[0] & 0xFF;
	}

	// Width of text[from..to], both included.
	public int stringWidth(byte[] text, int from, int to) {
		int w = 0;
		for (int i = from; i <= to && i < text.length; i++) {
			w += getCharWidth(text[i]);
		}
		return w;
	}

	// Width of the widest line of text[from..to]; -1 for from or to means the whole text.
	public int measure(byte[] text, int from, int to, boolean unused1, boolean unused2) {
		if (from < 0) from = 0;
		if (to < 0) to = text.length - 1;
		int widest = 0, start = from;
		// The loop runs to to + 1, so the last line is measured even without a closing break.
		for (int i = from; i <= to + 1; i++) {
			if (i > to || text[i] == 13 || text[i] == '\n') {
				widest = Math.max(widest, stringWidth(text, start, i - 1));
				start = i + 1;
			}
		}
		return widest;
	}

	// The number of lines text takes when wrapped at width, breaking at spaces and line breaks.
	public int countLines(byte[] text, int width) {
		// Empty text still takes one line.
		int lines = 1, x = 0, i = 0;
		while (i < text.length) {
			if (text[i] == 13 || text[i] == '\n') {
				lines++;
				x = 0;
				i++;
				continue;
			}
			int end = i;
			while (end < text.length && text[end] != ' ' && text[end] != 13 && text[end] != '\n') {
				end++;
			}
			int word = stringWidth(text, i, end - 1);
			// Wraps only after something is on the line. A word wider than width stays whole on
			// its own line.
			if (x > 0 && x + word > width) {
				lines++;
				x = 0;
			}
			x += word;
			if (end < text.length && text[end] == ' ') {
				// The space after a word counts, even when the next word wraps.
				x += getCharWidth(' ');
				end++;
			}
			i = end;
		}
		return lines;
	}

	public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
		int height = header[0] & 0xFF;
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 13 || text[i] == '\n') lines++;
		}
		// For 3 lines of height 10 and spacing 2, the total is 30 + 4 = 34.
		int total = lines * height + (lines - 1) * spacing;
		if ((anchor & Graphics.BOTTOM) != 0) y -= total;
		else if ((anchor & Graphics.VCENTER) != 0) y -= total >> 1;
		int start = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == 13 || text[i] == '\n') {
				int w = stringWidth(text, start, i - 1);
				int cx = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : x;
				for (int j = start; j < i; j++) {
					// A space advances the pen but draws no module.
					if (text[j] != ' ') {
						drawModule(g, glyph(text[j]), cx, y, 0);
					}
					cx += getCharWidth(text[j]);
				}
				y += height + spacing;
				start = i + 1;
			}
		}
	}
}
