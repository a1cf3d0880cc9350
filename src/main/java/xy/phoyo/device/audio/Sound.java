/*
 * Pairs sound data bytes with a File that names their source, so the File serves as the sound's
 * identity in toString and in joined names. load(File) reads a real file's bytes up front.
 * load(Class, String) reads a classpath resource and labels it with a path built from
 * CLASSPATH_RESOURCE_PREFIX. getJoinedSoundsVirtualFile builds a single File from several sounds'
 * paths.
 */
package xy.phoyo.device.audio;

import java.io.File;
import java.io.InputStream;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.FileUtils;

public class Sound {
  /**
   * Placed between member paths by getJoinedSoundsVirtualFile.
   */
  public static final String JOINED_SOUNDS_PATHS_SEPARATOR = "__JOIN__";
  /**
   * Leads the path of every File built by load(Class, String), so such paths don't point into the
   * file system.
   */
  public static final String CLASSPATH_RESOURCE_PREFIX = "__CLASSPATH__";
  
  private File file;
  private byte[] bytes;

  public Sound(File file, byte[] bytes) {
    this.file = file;
    this.bytes = bytes;
  }

  public File getFile() {
    return this.file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public byte[] getBytes() {
    return this.bytes;
  }

  public String toString() {
    return new StringBuilder().append("Sound [file=").append(this.file).append("]").toString();
  }

  /**
   * All bytes are read at construction time through FileUtils.requireBytes.
   */
  public static Sound load(File file) {
    return new Sound(file, FileUtils.requireBytes(file));
  }

  /** Loads a classpath resource of <code>theClass</code>' package.
   * 
   * @param theClass
   * @param resourceName
   * @return the loaded resource
   */
  public static Sound load(Class<?> theClass, String resourceName) {
    // For a class in package a.b and resource "x.wav", this builds "__CLASSPATH__/a/b/x.wav".
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append(Sound.CLASSPATH_RESOURCE_PREFIX);
    pathBuilder.append('/');
    Package thePackage = theClass.getPackage();
    pathBuilder.append(thePackage.getName().replace('.','/'));
    pathBuilder.append("/");
    pathBuilder.append(resourceName);
    
    File virtualFile = new File(pathBuilder.toString());
    byte[] bytes;
    try {
      // A name without a leading slash is resolved against the class's package, which is the path
      // built above; any failure while reading is rethrown as UnexpectedError.
      InputStream stream = theClass.getResourceAsStream(resourceName);
      bytes = FileUtils.readBinary(stream);
    } catch (Exception e) {
      throw new UnexpectedError(e);
    }
    return new Sound(virtualFile, bytes);
  }

  /**
   * Joins the paths in array order, e.g. a.wav and b.wav give "a.wav__JOIN__b.wav"; every element
   * needs a non-null File.
   */
  public static File getJoinedSoundsVirtualFile(Sound[] joinedSounds) {
    StringBuilder virtualFilePathBuilder = new StringBuilder();
    for (int i=0; i<joinedSounds.length; i++) {
      if (i>0) {
        virtualFilePathBuilder.append(Sound.JOINED_SOUNDS_PATHS_SEPARATOR);
      }
      virtualFilePathBuilder.append(joinedSounds[i].getFile().getPath());
    }
    return new File(virtualFilePathBuilder.toString());
  }
}
