package kd.bos.exception;

/** Stand-in of the host platform's error codes. */
public class BosErrorCode {

  public static final BosErrorCode sQL = new BosErrorCode("bos.sql");

  private final String code;

  public BosErrorCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
