import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameCanvas, shows it and starts its game thread. The game calls
 * startApp from showNotify and pauseApp from hideNotify, so both only set GameCanvas.running,
 * which is true while the game is paused. run() calls destroyApp(true) when its loop ends.
 */
public class GloftSPKS extends MIDlet {
	public void startApp() {
		if (GameCanvas.instance == null) {
			GameCanvas.midlet = this;
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
		}
		GameCanvas.running = false;
	}

	public void pauseApp() {
		GameCanvas.running = true;
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.gameThread = null;
		notifyDestroyed();
	}
}
