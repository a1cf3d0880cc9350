package xy.phoyo.device.camera;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Allows to easily build a fix sequence of video frames and to play them later.
 */
public class VideoSequence {

  private List<Image> images = new ArrayList<>();

  /**
   * Stays 0 until given to the constructor, set, or estimated by endRecording.
   */
  private float fps = 0;
  private boolean estimatingFps = false;
  private long fpsEstimationStartTime;

  private boolean recording = false;

  public VideoSequence() {
    // nothing to do
  }

  /**
   * Creates a sequence made of the given frames played at the given frame rate.
   */
  public VideoSequence(float fps, Image... images) {
    this.fps = fps;
    this.images.addAll(Arrays.asList(images));
  }

  public float getFps() {
    return fps;
  }

  /**
   * Can be invoked safely only if not recording.
   */
  public void setFps(float fps) {
    this.fps = fps;
  }

  public void beginRecording(boolean estimateFps) {
    // Frames from any previous recording are discarded.
    images.clear();

    if (estimateFps) {
      fpsEstimationStartTime = System.currentTimeMillis();
      estimatingFps = true;
    }

    recording = true;
  }

  public void endRecording() {
    recording = false;

    if (estimatingFps) {
      estimatingFps = false;
      // fps = frames / seconds. For example, 50 frames over 2000 ms gives 25 fps. With 0 ms
      // elapsed the float division gives Infinity, or NaN if no frame was recorded.
      long elapsedTime = System.currentTimeMillis() - fpsEstimationStartTime;
      // elapsedTime is in milliseconds
      fps = 1000f * images.size() / elapsedTime;
    }
  }

  /**
   * Adds the frame whether or not beginRecording was called.
   */
  public void recordFrame (Image image) {
    images.add(image);
  }

  public int getFrameCount() {
    return images.size();
  }

  /**
   * Can be invoked safely only if not recording.
   * @return An iterator over the images that stops whenever it reaches the end of the recorded video.
   */
  public Iterator<Image> getFrameIterator() {
    return new Iterator<Image>() {
      int cursor = 0;

      // Past the end, List.get throws IndexOutOfBoundsException.
      @Override public Image next() {
        Image result = images.get(cursor);
        ++cursor;
        return result;
      }

      @Override public boolean hasNext() {
        if (cursor < images.size()) return true;
        return false;
      }
    };
  }

  /**
   * Can be invoked safely only if not recording.
   * @return An iterator over the images of the recorded frames that iterates first over the
   * frames in chronological order then over them in the reversed chronological order back
   * to the first recorded frame, this way allowing to play such a video in a loop.
   * Stops after this returning comes to an end.
   */
  public Iterator<Image> getReturningFrameIterator() {
    // For 3 frames this yields indexes 0,1,2,1,0 and then stops; a single frame is yielded once.
    // On an empty sequence hasNext is true but next throws.
    return new Iterator<Image>() {
      int cursor = 0;
      boolean returning = false;

      @Override public Image next() {
        Image result = images.get(cursor);

        if (cursor == images.size() - 1) returning = true;

        if (!returning) ++cursor;
        else --cursor;

        return result;
      }

      @Override public boolean hasNext() {
        if (returning && cursor < 0) return false;
        return true;
      }
    };
  }
}
