/*
 * Holds frames in memory, either given up front or captured between beginRecording and
 * endRecording, with recordFrame appending each frame. With estimation on, the rate is computed
 * when recording ends from the frame count over elapsed time. Iterators read the live list, so
 * disposing one needs no work.
 */
package xy.phoyo.device.video;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SimpleVideoSequence implements IVideoSequence {
	
	private List<Image> images = new ArrayList<Image>();
	
	private float fps = 0;
	private boolean estimatingFps = false;
	private long fpsEstimationStartTime;
	private boolean recording = false;
	
	public SimpleVideoSequence() {}
	
	public SimpleVideoSequence(float fps, Image... images) {
		this.fps = fps;
		this.images.addAll(Arrays.asList(images));
	}

	@Override
	public float getFps() {
		return fps;
	}

	public void setFps(float fps) {
		this.fps = fps;
	}

	public void beginRecording(boolean estimateFps) {
		images.clear();
		if (estimateFps) {
			this.fpsEstimationStartTime = System.currentTimeMillis();
			this.estimatingFps = true;
		}
		this.recording = true;
	}
	
	public void endRecording() {
		this.recording = false;
		if (estimatingFps) {
			estimatingFps = false;
			long elapsedTime = System.currentTimeMillis() - fpsEstimationStartTime;

			// Frames per second from elapsed milliseconds: 50 frames over 2000 ms give 1000 * 50 /
			// 2000 = 25 fps.
			fps = 1000.0f * images.size() / elapsedTime;
		}
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	/**
	 * Appends whether or not recording is on; the recording flag is only reported by isRecording.
	 */
	public void recordFrame(Image image) {
		this.images.add(image);
	}
	
	public int getFrameCount() {
		return images.size();
	}
	
	@Override
	public Iterator<Image> createFrameIterator() {
		return new Iterator<Image>() {
			int cursor = 0;
			@Override
			public Image next() {
				Image result = images.get(cursor);
				++cursor;
				return result;
			}
			@Override
			public boolean hasNext() {
				if (cursor < images.size()) {
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Plays forward to the last frame and back to the first, ending once the cursor drops below
	 * zero: with three frames, next yields 0, 1, 2, 1, 0, and the last frame is returned only
	 * once.
	 */
	public Iterator<Image> getReturningFrameIterator() {
		return new Iterator<Image>() {
			int cursor = 0;
			boolean returning = false;
			
			@Override
			public Image next() {
				Image result = images.get(cursor);
				if (cursor == images.size() - 1) {
					returning = true;
				}

				if (!returning) {
					++cursor;
				} else {
					--cursor;
				}

				return result;
			}
			@Override
			public boolean hasNext() {
				if (images.isEmpty() || (returning && cursor < 0)) {
					return false;
				}
				return true;
			}
		};
	}

	@Override
	public void disposeFrameIterator(Iterator<Image> frameIterator) {}
}
