import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion module's start-up part: an outside ad and store
 * service that is not rebuilt. It keeps what it is given and reports the Extras screen ready.
 */
public class GameInit {
	static MIDlet midlet;
	static Canvas canvas;
	static int width;
	static int height;

	public static void init(MIDlet m, Canvas c, int w, int h) {
		midlet = m;
		canvas = c;
		width = w;
		height = h;
	}

	public static boolean isReady() {
		return midlet != null;
	}

	// The module's end screen is on, as on a phone that has it: the end of the game shows state 16.
	public static boolean isFeatureEnabled() {
		return true;
	}

	// The stand-in has no badge to draw.
	public static boolean hasImageSupport(Graphics g, Image img, int x, int y, int anchor) {
		return false;
	}
}
