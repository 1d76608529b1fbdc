package kd.bos.exception;

import java.util.Arrays;

/** Stand-in of the host platform's unchecked exception with an error code. */
public class KDException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public KDException(Throwable cause, BosErrorCode errorCode, Object... args) {
    super(errorCode.getCode() + " " + Arrays.toString(args), cause);
  }
}
