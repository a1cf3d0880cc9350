/*
 * Java bridge to a native webcam library that finds devices, lists their resolutions and streams
 * frames to a listener until a stop getter returns true. main exercises all three native calls,
 * showing one frame per device and resolution.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.window.component.ImagePanel;

public class JNIWebcamAccess {
	static {
		// Runs when the class is first initialized; the native library must be on the library path
		// or loading fails.
		System.loadLibrary("JNIWebcamAccess");
	}
	
	public interface ImageListener {
		public void handleImage(BufferedImage image);
	}
	
	public interface BooleanGetter {
		public boolean get();
	}
	
	public static native String[] autoDetect() throws Exception;
	
	public static native Dimension[] listResolutions(String deviceName) throws Exception;
	
	public static native void captureMovie(String deviceName, Dimension resolution, ImageListener imageListener, BooleanGetter stopBooleanGetter) throws Exception;
	
	public static void main(String[] args) throws Exception {
		for (String deviceName: autoDetect()) {
			System.out.println(deviceName);
			for (Dimension resolution: listResolutions(deviceName)) {
				System.out.println(resolution);
				// The one-element array lets the anonymous listener change the count. The stop
				// getter returns true once one image is handled, and invokeAndWait blocks that
				// handling until the dialog is closed.
				final int[] imageCount = new int[1];
				captureMovie(deviceName, resolution, new ImageListener() {
					@Override
					public void handleImage(final BufferedImage image) {
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(null, new ImagePanel(image, true));
								}
							});
						} catch (Exception e) {
							throw new UnexpectedError(e);
						}
						imageCount[0]++;
					}
				}, new BooleanGetter() {
					@Override
					public boolean get() {
						if (imageCount[0] >= 1) {
							return true;
						}
						return false;
					}
				});
			}
		}
	}

}
