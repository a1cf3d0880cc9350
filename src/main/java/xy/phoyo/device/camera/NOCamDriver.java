/*
 * Provides a camera driver that reports a single local device and, on setup, loads one still image
 * into its parent's video loop.
 */
package xy.phoyo.device.camera;

import java.util.Collections;
import java.util.List;

import xy.phoyo.TheConstants;

/**
 * The "No Device" driver: always listed, it plays the "no camera" image in loop, so the camera
 * can run and shoot when no real device is chosen or available.
 */
public class NOCamDriver extends VideoLoopCamDriver {

	public NOCamDriver(Camera camera) {
		super(camera);
	}

	@Override
	public String getName() {
		return "NOCam";
	}

	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		return Collections.singletonList(LOCAL_DEVICE_NAME);
	}

	/**
	 * The image is loaded only here, so that creating the driver does not load the constants.
	 */
	@Override
	public void doSetUp() throws Exception {
		// Set only when absent, so later setups reuse the loaded sequence.
		if (getVideoSequence() == null) {
			setVideoSequence(new VideoSequence(1f, TheConstants.noCameraImage));
		}
		super.doSetUp();
	}
}
