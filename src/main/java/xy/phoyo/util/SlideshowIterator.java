/*
 * Cycles endlessly through the files of the configured slideshow directory, listing the directory
 * again at the start of each cycle and dropping files that fail to load. next returns null only
 * when no loadable file is left.
 */
package xy.phoyo.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import xy.phoyo.TheConfiguration;

public class SlideshowIterator {

  /**
   * Null means no cycle is in progress; the listing is made lazily on the next call.
   */
  private List<File> files;
  /**
   * Index of the next file to load; -1 while no cycle is active.
   */
  private int currentFileIndex = -1;

  public BufferedImage next() {
    // new cycle
    if(files == null) {
      files = collectFiles();
      if(files.size() == 0) {
        files = null;
        currentFileIndex = -1;
        return null;
      }
      currentFileIndex = 0;
    }
    // Past the last file: reset and recurse, which relists the directory, so added or removed
    // files appear from the next cycle on.
    if(currentFileIndex == files.size()) {
      files = null;
      currentFileIndex = -1;
      return next();
    }
    File file = files.get(currentFileIndex);
    currentFileIndex ++;
    try {
      return ImageUtils.loadAdaptedImage(file);
    } catch(IOException e) {
      currentFileIndex --;
      // Copied first because Arrays.asList is fixed-size and would reject remove. Example: with
      // [a, b, c] and b failing, the index goes back to 1, b is removed and the recursive call
      // returns c.
      files = new ArrayList<>(files);
      files.remove(currentFileIndex);
      if(files.size() == 0) {
        files = null;
        currentFileIndex = -1;
        return null;
      }
      return next();
    }
  }

  private List<File> collectFiles() {
    File parentDir = new File(TheConfiguration.ScreensConfiguration.slideshowSourceDirectory);
    File[] result = parentDir.listFiles();
    // listFiles returns null when the path is missing, is not a directory, or cannot be read.
    if(result == null) {
      return Collections.emptyList();
    }
    return Arrays.asList(result);
  }

}
