package xy.phoyo.translation;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import xy.phoyo.ClassInMainPackage;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;

public class T {
  public static final Locale BASE_LOCALE = Locale.ENGLISH;
  public static final Locale[] SUPPORTED_LOCALES = {
      BASE_LOCALE,
      Locale.FRENCH};
  public static final Object TRANSLATION_CHANGE_MUTEX = new Object();

  static {
    loadTranslations();
  }

  public static ResourceBundle TRANSLATIONS;
  public static Set<String> OVERRIDABLE_TRANSLATIONS;

  /**
   * Both bundles follow the default locale at call time, so call this again after changing it.
   */
  public static void loadTranslations() {
    TRANSLATIONS = ResourceBundle.getBundle(ClassInMainPackage.class.getPackage().getName() + ".messages", Locale.getDefault());
    OVERRIDABLE_TRANSLATIONS = ResourceBundle.getBundle(ClassInMainPackage.class.getPackage().getName() + ".overridable-messages", Locale.getDefault()).keySet();
  }

  /**
   * Translates the provided message.
   * 
   * @param message The message to translate.
   * @return The translated message.
   */
  public static String t(String message) {
    try {
      return TRANSLATIONS.getString(message);
    } catch (MissingResourceException t) {
      if (TheConfiguration.LoggingConfiguration.verbose) {
        Log.error(t);
      }
      return message;
    }
  }

  /**
   * Translates and overrides the provided message.
   * 
   * @param message The message to translate.
   * @return The translated overriden message.
   */
  public static String to(String message) {
    message = t(message);
    String override = getOverride(message);
    if (override != null) {
      return override;
    }
    return message;
  }

  /**
   * Gets the overridden value of the message (if any, else null).
   * 
   * @param message The message to override.
   * @return The overridden value of the message (if any, else null).
   */
  private static String getOverride(String message) {
    Properties overriddenMessages = new Properties();
    try {
      overriddenMessages.load(new StringReader(TheConfiguration.ScreensConfiguration.overridenMessages));
    } catch (IOException t) {
      throw new AssertionError(t);
    }
    return overriddenMessages.getProperty(message);
  }

  /**
   * Returns the supported locale matching the language of the default locale, or the first supported locale.
   * 
   * @return The supported locale matching the language of the default locale, or the first supported locale.
   */
  public static Locale getMostSuitedLocale() {
    for (Locale locale: SUPPORTED_LOCALES) {
      if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
        return locale;
      }
    }
    return SUPPORTED_LOCALES[0];
  }

  /**
   * Returns true if the provided locale is supposed to be not part of the locales for which translation has been
   * provided.
   * 
   * @param locale The locale for which to check if it is exotic, assuming that translation for this locale is supposed
   *          to be wrong or bad.
   * @return true if the provided locale is supposed to be not part of the locales for which translation has been
   *         provided.
   */
  public static boolean isExoticLocale(Locale locale) {
    for (Locale supportedLocale: SUPPORTED_LOCALES) {
      if (supportedLocale.getLanguage().equals(locale.getLanguage())) {
        return false;
      }
    }
    return true;
  }
}
