import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music and effects, resources 59 to 96, played through MMAPI. Only one sound plays
 * at a time. Every play call checks enabled itself. A sound that cannot be played, as on a
 * machine with no audio device, is skipped and the game goes on silent.
 */
public class Sound {
	public static boolean enabled;

	/**
	 * Index is the resource id, so ids up to 96 index the array directly.
	 */
	private static byte[][] data = new byte[97][];
	private static Player player;
	private static int playing = -1;

	// Keeps the bytes of a sound while its bar is cached.
	public static void prepare(int id) {
		if (id >= 0 && id < data.length && data[id] == null) {
			data[id] = GameCanvas.loadResource(id);
		}
	}

	public static void play(int id) {
		play(id, 1);
	}

	// loops -1 plays until stopped.
	public static void play(int id, int loops) {
		if (!enabled || id < 0 || id >= data.length) {
			return;
		}
		// Stops the current sound first, so only one plays at a time.
		stop();
		try {
			prepare(id);
			byte[] bytes = data[id];
			// A RIFF header marks WAV data; anything else is handed over as MIDI.
			String type = bytes.length > 3 && bytes[0] == 'R' && bytes[1] == 'I' ? "audio/x-wav" : "audio/midi";
			player = Manager.createPlayer(new ByteArrayInputStream(bytes), type);
			player.realize();
			player.setLoopCount(loops);
			player.start();
			playing = id;
		} catch (Throwable e) {
			// Any failure, including a resource that could not be read, leaves no player, and
			// playing is still -1 from stop().
			player = null;
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
			player.close();
			player = null;
		}
		playing = -1;
	}

	// Stops the sound only if it is the one playing.
	public static void stop(int id) {
		if (playing == id) {
			stop();
		}
	}

	// Stops playback and drops the prepared sounds, so that they are read again.
	public static void stopAllExceptPolyphonic() {
		stop();
		// A fresh array, so every later play reads its resource again.
		data = new byte[97][];
	}

	public static void reset() {
		stop();
	}
}
