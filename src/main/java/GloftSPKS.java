import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameCanvas, shows it and starts its game thread. The game calls
 * startApp from showNotify and pauseApp from hideNotify. GameCanvas.appPaused is true while the
 * game is paused; pausing sends the top state phase 6 and resuming sends it phase 7, which in a
 * room opens the pause popup. run() calls destroyApp(true) when its loop ends.
 */
public class GloftSPKS extends MIDlet {
	public void startApp() {
		// The first call builds the canvas and starts the thread; later calls only resume.
		if (GameCanvas.instance == null) {
			GameCanvas.midlet = this;
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
		} else if (GameCanvas.appPaused) {
			// Phase 7 goes out only after a real pause, so a repeated startApp sends nothing.
			GameCanvas.onEvent(GameCanvas.currentIndex, 7);
		}
		GameCanvas.appPaused = false;
	}

	public void pauseApp() {
		// A second pauseApp without a resume sends no second phase 6.
		if (!GameCanvas.appPaused) {
			GameCanvas.onEvent(GameCanvas.currentIndex, 6);
		}
		GameCanvas.appPaused = true;
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.gameThread = null;
		notifyDestroyed();
	}
}
