import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

public class SpriteTest {
	// Keeps each fillRect as {x, y, w, h}.
	private static class Recorder extends Graphics {
		final List<int[]> rects = new ArrayList<int[]>();

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int w, int h) {
			rects.add(new int[] {x, y, w, h});
		}
	}

	// Glyph height 5, space width 2; module 0 is empty, module 1 is a 3 x 2 block and module 2 a
	// 4 x 5 glyph; frame 0 puts module 1 at -1, -2.
	private static Sprite sprite() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.write(new byte[] {5, 2});
		out.writeShort(3);
		out.write(new byte[] {0, 0});
		out.writeInt(0);
		out.write(new byte[] {3, 2});
		out.writeInt(0xFFFF0000);
		out.write(new byte[] {4, 5});
		out.writeInt(0xFFFFFFFF);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(1);
		out.writeShort(-1);
		out.writeShort(-2);
		out.writeShort(0);
		out.writeByte(0);
		out.writeByte(0);
		return new Sprite(bytes.toByteArray(), 0, true, 0);
	}

	private static TreeSet<Integer> rows(Recorder g) {
		TreeSet<Integer> rows = new TreeSet<Integer>();
		for (int[] r : g.rects) {
			rows.add(r[1]);
		}
		return rows;
	}

	@After
	public void clearCharMap() {
		// charMap is static, so it is cleared after each test to keep one test's map out of the
		// others.
		Sprite.charMap = null;
	}

	@Test
	public void drawsItsFrameAtTheAnchorPlusTheModuleOffset() throws IOException {
		Recorder g = new Recorder();
		sprite().drawFrame(g, 0, 10, 20, 0);
		// The last argument 1 draws the frame mirrored.
		sprite().drawFrame(g, 0, 10, 20, 1);
		assertEquals(2, g.rects.size());
		// The anchor 10, 20 plus the module offset -1, -2 gives 9, 18.
		assertEquals("[9, 18, 3, 2]", Arrays.toString(g.rects.get(0)));
		// Mirrored across x: the module ends 1 pixel right of the anchor.
		assertEquals("[8, 18, 3, 2]", Arrays.toString(g.rects.get(1)));
	}

	@Test
	public void textWrapsIntoTheLinesThatTheCountGives() throws IOException {
		Sprite.charMap = new byte[256];
		for (char c = 'A'; c <= 'F'; c++) {
			// Maps A to F onto module 2, the 4-pixel-wide glyph.
			Sprite.charMap[c] = 2;
		}
		Sprite font = sprite();
		byte[] text = "AB CD EF".getBytes();
		// "AB CD" is 4 + 4 + 2 + 4 + 4 = 18 pixels wide, so EF goes to a second line.
		assertEquals(2, font.countLines(text, 18));
		// The whole string is 28 pixels wide, so a line exactly as wide as the limit still fits.
		assertEquals(1, font.countLines(text, 28));

		// Drawn with the break where the count puts it, bottom-centred at 50, 40.
		byte[] broken = "AB CD\nEF".getBytes();
		Recorder g = new Recorder();
		font.drawString(g, broken, 50, 40, Graphics.BOTTOM | Graphics.HCENTER);
		assertEquals(font.countLines(broken, 18), rows(g).size());
		assertEquals(font.countLines(text, 18), rows(g).size());
		// Two 5-pixel lines bottom-anchored at 40 start at rows 30 and 35.
		assertEquals(Integer.valueOf(30), rows(g).first());
		assertEquals(Integer.valueOf(35), rows(g).last());
		// The first line is 18 wide, so it starts 9 left of the anchor.
		assertEquals(41, g.rects.get(0)[0]);
	}
}
