package kd.bos.logging;

import org.slf4j.Logger;

/** Stand-in of the host platform's log, handing on to slf4j. */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void error(Object msg) {
    if (msg instanceof Throwable) {
      logger.error(String.valueOf(msg), (Throwable) msg);
    } else {
      logger.error(String.valueOf(msg));
    }
  }

  public void error(String msg, Throwable t) {
    logger.error(msg, t);
  }
}
