package kd.bos.dts.exception;

import org.slf4j.LoggerFactory;

/** Stand-in of the host platform's error log of the data-sync service. */
public class ExceptionLogger {

  public static void error(Class<?> clazz, String msg, Throwable t) {
    LoggerFactory.getLogger(clazz).error(msg, t);
  }
}
