package xy.phoyo.util;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import xy.phoyo.error.StandardError;

/**
 * A cache of objects linked to files. Objects are kept in cache until the file is modified.
 *
 * @param <D> Type of data loaded from files.
 */
public abstract class AbstractFileCache<D> {
  /**
   * Entries with this timestamp are never checked against the file's modification time.
   */
  public static final long NEVER_RELOAD_TIMESTAMP = Long.MAX_VALUE;
  private CacheManager cacheManager;
  private Cache cache;

  /**
   * Loads data from the file.
   *
   * @param theFile The file for which to load data.
   * @return The loaded data.
   */
  protected abstract D loadData(File theFile);

  /**
   * The cache is named after the concrete class inside the shared manager, so only one instance
   * per subclass can register. The limit can evict entries, and those are reloaded on the next
   * get.
   */
  protected AbstractFileCache(int maxEntriesLocalHeap) {
    cacheManager = CacheManager.create();
    cache = new Cache(new CacheConfiguration(getClass().getName(), maxEntriesLocalHeap));
    cacheManager.addCache(cache);
  }

  /**
   * Returns the data related to the provided file. If file is missing or can't be loaded, an exception is thrown.
   * 
   * @param filePath The path of the file for which to get its related data.
   * @return The data related to the provided file.
   */
  public D get(String filePath) {
    filePath = correctFilePath(filePath);
    FileCachedStructure structure = getCachedStructure(filePath);
    File f = new File(filePath);
    if (structure != null && structure.lastKnownModificationTimeStamp != NEVER_RELOAD_TIMESTAMP) {
      if (f.lastModified() > structure.lastKnownModificationTimeStamp) {
        structure = null;
      }
    }
    if (structure == null) {
      // Data is not available or file has been modified.
      Object data;
      try {
        data = loadData(f);
      } catch (Exception t) {
        data = new Thrown(t, filePath);
      }
      structure = put(filePath, data, f.lastModified());
    }
    if (structure.data instanceof Thrown) {
      ((Thrown) structure.data).rethrow();
    }
    return (D) structure.data;
  }

  /**
   * Gets the cached structure related to the provided file.
   *
   * @param filePath The path of the file for which to get its cached structure.
   * @return The cached structure related to the file at the provided file path. If the file is not registered in the
   *         cache, returns null.
   */
  protected FileCachedStructure getCachedStructure(String filePath) {
    Element e = cache.get(filePath);
    if (e == null) {
      return null;
    }
    return (FileCachedStructure) e.getObjectValue();
  }

  protected void putCachedStructure(String filePath, FileCachedStructure structure) {
    Element e = new Element(filePath, structure);
    cache.put(e);
  }

  /**
   * Checks if the file is not registered in the cache.
   * 
   * @param filePath The path of the file to check.
   * @return true if the file is not registered in the cache, else false.
   */
  public boolean isMissing(String filePath) {
    filePath = correctFilePath(filePath);
    FileCachedStructure structure = getCachedStructure(filePath);
    if (structure == null) {
      return true;
    }
    return false;
  }

  /**
   * Expands the data directory and makes the path absolute, so different spellings of one file
   * share one key.
   */
  protected String correctFilePath(String filePath) {
    filePath = FileUtils.expandDataDirectory(filePath);
    filePath = new File(filePath).getAbsolutePath();
    return filePath;
  }

  /**
   * Pass NEVER_RELOAD_TIMESTAMP to pin the data regardless of later file changes.
   */
  public FileCachedStructure put(String filePath, Object data, long lastKnownModificationTimeStamp) {
    filePath = correctFilePath(filePath);
    FileCachedStructure structure = new FileCachedStructure(data, lastKnownModificationTimeStamp);
    putCachedStructure(filePath, structure);
    return structure;
  }

  /**
   * Removes the data related to the provided file.
   *
   * @param filePath The path of the file for which to remove its related data (if any).
   */
  public void remove(String filePath) {
    filePath = correctFilePath(filePath);
    // Get the current structure for the file (if any).
    FileCachedStructure cacheStructure = getCachedStructure(filePath);
    if (cacheStructure == null) {
      return;
    }
    // Dispose the data for the file.
    disposeData(cacheStructure.data);
    // Remove the data from cache.
    cache.remove(filePath);
  }

  /**
   * Method called when a file is being removed from cache. It allows to remove/update external data related to the
   * cached data.
   *
   * @param data The data being removed from cache.
   */
  protected void disposeData(Object data) {
  }

  /**
   * Unlike remove, this does not call disposeData.
   */
  public void clear() {
    cache.removeAll();
  }

  public int getSize() {
    return cache.getSize();
  }

  public static class FileCachedStructure {
    /**
     * Data related to the file.
     */
    public Object data;
    /**
     * Last known modification timestamp of the file.
     */
    public long lastKnownModificationTimeStamp;

    public FileCachedStructure(Object data, long lastKnownModificationTimeStamp) {
      this.data = data;
      this.lastKnownModificationTimeStamp = lastKnownModificationTimeStamp;
    }
  }

  /**
   * Wrapper class which allows to keep thrown exceptions in cache.
   *
   */
  protected static class Thrown {
    public Exception exception;
    public String filePath;

    public Thrown(Exception exception, String filePath) {
      this.exception = exception;
      this.filePath = filePath;
    }

    public void rethrow() {
      throw new StandardError("Failed to load '" + filePath + "': " + exception, exception);
    }
  }
}
