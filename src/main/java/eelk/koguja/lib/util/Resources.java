/*
 * Looks up error message strings by key in a bundle loaded once at class initialisation.
 */
package eelk.koguja.lib.util;

import java.util.ResourceBundle;

public class Resources {
  private static final ResourceBundle errors =
        ResourceBundle.getBundle("eelk.koguja.lib.util.errors");

  public static String getErrString(String key) {
    return errors.getString(key);
  }
}
