import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "more games" screen, which links to an online store: an outside ad and store
 * service that is not rebuilt. It makes no network call; it shows a plain page with the title it
 * was given, and FIRE (code 25) or the right soft key (code 26) closes it.
 */
public class Extras {
	static String title = "";

	public static boolean isAvailable() {
		return true;
	}

	// 0 keeps the menu entry's default text.
	public static int getStatus() {
		return 0;
	}

	public static void open(String text, int mode) {
		title = text;
	}

	public static boolean handleKey(int code) {
		return code == 25 || code == 26;
	}

	public static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xFFFFFF);
		g.drawString(title, 88, 100, Graphics.TOP | Graphics.HCENTER);
	}
}
