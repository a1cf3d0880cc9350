/*
 * Holds a recorded frame sequence as a shooting result and saves it as an animated GIF. apply
 * rebuilds the sequence frame by frame through a filter. save renders each frame through the print
 * manager and optional filter into a GifSequenceWriter. getPrintableImage takes the first frame,
 * while getIconImage steps to the next frame on each call so an icon can animate.
 */
package xy.phoyo.shooting;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.stream.FileImageOutputStream;

import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.util.GifSequenceWriter;
import xy.phoyo.util.ImageUtils;

/**
 * Video shooting result. It may be saved as GIF file.
 * 
 */
public class VideoShootingResult implements IShootingResult {
  private VideoSequence videoSequence;
  private Random random = new Random(System.currentTimeMillis());
  /**
   * Current position in the icon cycle; created on first use and replaced once it runs out.
   */
  private Iterator<Image> iconImageIterator;

  public VideoShootingResult(VideoSequence videoSequence) {
    this.videoSequence = videoSequence;
  }

  public VideoSequence getVideoSequence() {
    return videoSequence;
  }

  @Override
  public String getFileExtension() {
    return "gif";
  }

  @Override
  public VideoShootingResult apply(AbstractFilter filter) {
    VideoSequence newVideoSequence = new VideoSequence();
    newVideoSequence.beginRecording(false);
    Iterator<Image> it = videoSequence.getFrameIterator();
    while (it.hasNext()) {
      newVideoSequence.recordFrame(filter
        .execute(new FilteringContext().withImage(ImageUtils.getBufferedImage(it.next()))).getImage());
    }
    newVideoSequence.endRecording();
    // The frame rate is copied onto the new sequence so the filtered result plays at the same
    // speed.
    newVideoSequence.setFps(videoSequence.getFps());
    return new VideoShootingResult(newVideoSequence);
  }

  @Override
  public void save(File outputFile, AbstractFilter outputFilter) {
    try {
      FileImageOutputStream output = new FileImageOutputStream(outputFile);
      try {
        // Frame delay in milliseconds taken from the frame rate: 25 fps gives 40, and 30 fps gives
        // 33.3, which rounds to 33.
        int intervalMilisseconds = Math.round(1000.0f / videoSequence.getFps());
        GifSequenceWriter writer = new GifSequenceWriter(
          output, ImageUtils.getAdaptedBufferedImageType(), intervalMilisseconds, true);
        try {
          Iterator<Image> iterator = videoSequence.getFrameIterator();
          while (iterator.hasNext()) {
            BufferedImage nextImage = ImageUtils.getBufferedImage(iterator.next());
            // Each frame goes through printToMemory with 72 before the optional filter, so the
            // filter sees the rendered frame.
            nextImage = FormattedPicturePrintingManager.get().printToMemory(nextImage, 72);
            if (outputFilter != null) {
              nextImage = outputFilter.execute(new FilteringContext().withImage(nextImage)).getImage();
            }
            writer.writeToSequence(nextImage);
          }
        } finally {
          try {
            // The writer is closed before the stream it writes to, and close failures are
            // swallowed so they do not hide an exception raised by the loop.
            writer.close();
          } catch (Throwable t) {
          }
        }
      } finally {
        try {
          output.close();
        } catch (Throwable t) {
        }
      }
    } catch (Throwable t) {
      // Failures while opening, writing or filtering are wrapped in a StandardError naming the
      // file.
      throw new StandardError("Failed to write the file '" + outputFile + "': " + t.toString(), t);
    }
  }

  @Override
  public BufferedImage getPrintableImage() {
    return ImageUtils.getBufferedImage(videoSequence.getFrameIterator().next());
  }

  @Override
  public BufferedImage getIconImage() {
    // Starts again from the first frame when no iterator exists yet or the last one is used up, so
    // repeated calls cycle through the frames endlessly.
    if (iconImageIterator == null || !iconImageIterator.hasNext()) {
      iconImageIterator = getIconImageIterator();
    }
    return ImageUtils.getBufferedImage(iconImageIterator.next());
  }

  protected Iterator<Image> getIconImageIterator() {
    return videoSequence.getFrameIterator();
  }
}
