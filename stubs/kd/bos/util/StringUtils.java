package kd.bos.util;

/** Stand-in of the host platform's string helpers: blank text counts as empty. */
public class StringUtils {

  public static boolean isEmpty(String str) {
    return str == null || str.trim().isEmpty();
  }

  public static boolean isNotEmpty(String str) {
    return !isEmpty(str);
  }
}
