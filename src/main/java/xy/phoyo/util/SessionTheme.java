/*
 * Saves and restores a screen theme as a directory holding conf/Phoyo.properties, with selected
 * static configuration fields, and an images folder with copies of the theme images. load first
 * applies the stored values to the configuration fields, then copies images into the application's
 * images directory; save writes the current values and copies images out. The fields come from
 * getConfigurationFields, and the image names from the keys of ImageCache's caption map, reduced
 * to bare file names.
 */
package xy.phoyo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;

public class SessionTheme {

  public static void load(File themeDirectory) {
    loadConfigurationFieldValues(themeDirectory);
    importImageFiles(themeDirectory);
  }

  public static void save(File themeDirectory) {
    saveConfigurationFieldValues(themeDirectory);
    exportImageFiles(themeDirectory);
  }

  private static void loadConfigurationFieldValues(File themeDirectory) {
    Properties properties = new Properties();
    {
      FileInputStream in = null;
      try {
        in = new FileInputStream(getConfigurationFile(themeDirectory));
        properties.load(in);
      } catch(IOException e) {
        throw new UnexpectedError(e);
      } finally {
        if(in != null) {
          try {
            in.close();
          } catch(Exception ignore) {}
        }
      }
    }
    for(Field field : getConfigurationFields()) {
      String propertyValue = properties.getProperty(TheConfiguration.getFieldIdentifier(field));
      // Keys absent from the file leave the field's current value, so a theme holding fewer keys
      // still loads.
      if(propertyValue == null) {
        continue;
      }
      try {
        // A null target works because all these fields are static.
        field.set(null, TheConfiguration.deserialize(propertyValue, field));
      } catch(Exception e) {
        throw new UnexpectedError(e);
      }
    }
  }

  private static void saveConfigurationFieldValues(File themeDirectory) {
    try {
      if(! getConfigurationFile(themeDirectory).getParentFile().exists()) {
        FileUtils.createDirectory(getConfigurationFile(themeDirectory).getParentFile());
      }
    } catch(Exception e) {
      throw new UnexpectedError(e);
    }
    Properties properties = new Properties();
    for(Field field : getConfigurationFields()) {
      String propertyValue;
      try {
        propertyValue = TheConfiguration.serialize(field.get(null));
      } catch(Exception e) {
        throw new UnexpectedError(e);
      }
      properties.setProperty(TheConfiguration.getFieldIdentifier(field), propertyValue);
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(getConfigurationFile(themeDirectory));
      properties.store(out, null);
    } catch(Exception e) {
      throw new UnexpectedError(e);
    } finally {
      if(out != null) {
        try {
          out.close();
        } catch(Exception ignore) {}
      }
    }
  }
  
  private static void importImageFiles(File themeDirectory) {
    for(String fileName : getImagesFileNames()) {
      try {
        File fileCopy = new File(getImagesDirectory(themeDirectory), fileName);
        // Images missing from the theme are skipped, so the application keeps its current image
        // for them.
        if(! fileCopy.exists()) {
          continue;
        }
        File file = new File(TheConstants.imagesDirectoryPath, fileName);
        FileUtils.copy(fileCopy, file);
      } catch(Exception e) {
        throw new UnexpectedError(e);
      }
    }
  }
  
  private static void exportImageFiles(File themeDirectory) {
    try {
      if(! getImagesDirectory(themeDirectory).exists()) {
        FileUtils.createDirectory(getImagesDirectory(themeDirectory));
      }
    } catch(Exception e) {
      throw new UnexpectedError(e);
    }
    for(String fileName : getImagesFileNames()) {
      try {
        File fileCopy = new File(getImagesDirectory(themeDirectory), fileName);
        File file = new File(TheConstants.imagesDirectoryPath, fileName);
        // Unlike import, export checks nothing first and copies every listed image name.
        FileUtils.copy(file, fileCopy);
      } catch(Exception e) {
        throw new UnexpectedError(e);
      }
    }
  }

  private static File getConfigurationFile(File themeDirectory) {
    return new File(themeDirectory, "conf/Phoyo.properties");
  }

  private static File getImagesDirectory(File themeDirectory) {
    return new File(themeDirectory, "images");
  }

  public static List<String> getImagesFileNames() {
    List<String> result = new ArrayList<>();
    for(String filePath : ImageCache.getSessionThemeImageCaptionByFilePath().keySet()) {
      // Only the file name is kept, so theme images are stored flat under both the theme's images
      // folder and the application's images directory.
      result.add(new File(filePath).getName());
    }
    return result;
  }

  public static List<Field> getConfigurationFields() {
    try {
      List<Field> result = new ArrayList<>();
      // getFields returns public fields only; those whose names start with colorOf or fontSizeOf
      // are picked up automatically.
      for(Field field : TheConfiguration.ScreensConfiguration.class.getFields()) {
        if(field.getName().startsWith("colorOf")) {
          result.add(field);
        }
        if(field.getName().startsWith("fontSizeOf")) {
          result.add(field);
        }
      }
      // getField throws if the field is renamed or removed, which surfaces as UnexpectedError.
      result.add(TheConfiguration.ScreensConfiguration.class.getField("deactivatedOptionImageOpacity"));
      result.add(TheConfiguration.ExecutionWindowConfiguration.class.getField("backgroundImageStrecthed"));
      return result;
    } catch(Exception e) {
      throw new UnexpectedError(e);
    }
  }

}
