import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Part of the emulator stand-in for the phone, not of the game (MicroEmulator: --device PhoneDevice).
 * MicroEmulator's default device, except that Graphics.drawRGB is clipped and translated like the
 * rest of the drawing and blends when asked to, as MIDP 2.0 says and a phone does; MicroEmulator
 * 2.0.4 writes the pixels straight into the image and throws when they leave it.
 */
public class PhoneDevice extends J2SEDevice {
	private DeviceDisplay display;

	public DeviceDisplay getDeviceDisplay() {
		if (display == null) {
			display = new PhoneDisplay();
		}
		return display;
	}

	static class PhoneDisplay extends J2SEDeviceDisplay {
		PhoneDisplay() {
			super(getEmulatorContext());
		}

		// The screen's Graphics is made inside paintDisplayable: the MIDlet's DisplayAccess hands
		// the Displayable a PhoneGraphics on the same drawing surface instead.
		public void paintDisplayable(java.awt.Graphics g, int x, int y, int w, int h) {
			MIDletAccess midlet = MIDletBridge.getMIDletAccess();
			DisplayAccess access = midlet == null ? null : midlet.getDisplayAccess();
			if (access != null && !Proxy.isProxyClass(access.getClass())) {
				midlet.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
						new Class[] { DisplayAccess.class }, (proxy, method, args) -> {
							if (method.getName().equals("paint")) {
								args[0] = new PhoneGraphics((J2SEDisplayGraphics) args[0]);
							}
							try {
								return method.invoke(access, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}));
			}
			super.paintDisplayable(g, x, y, w, h);
		}

		public Image createImage(int width, int height) {
			if (width <= 0 || height <= 0) {
				return super.createImage(width, height);
			}
			return new J2SEMutableImage(width, height) {
				public Graphics getGraphics() {
					return new PhoneGraphics((J2SEDisplayGraphics) super.getGraphics());
				}
			};
		}
	}

	static class PhoneGraphics extends J2SEDisplayGraphics {
		PhoneGraphics(J2SEDisplayGraphics made) {
			super(made.getGraphics(), made.getImage());
			setColor(made.getColor());
		}

		public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
			if (width <= 0 || height <= 0) {
				return;
			}
			BufferedImage pixels = new BufferedImage(width, height, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			pixels.setRGB(0, 0, width, height, rgb, offset, scanlength);
			getGraphics().drawImage(pixels, x, y, null);
		}
	}
}
