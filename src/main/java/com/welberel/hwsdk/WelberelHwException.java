/*
 * Unchecked exception for the hardware SDK; extending RuntimeException lets it propagate without
 * throws clauses.
 */
package com.welberel.hwsdk;

public class WelberelHwException extends RuntimeException
{

  private static final long serialVersionUID = 2246774720020316698L;

  /**
   * Leaves both message and cause null.
   */
  public WelberelHwException()
  {

  }

  public WelberelHwException(String message, Throwable cause)
  {
    super(message, cause);

  }

  public WelberelHwException(String message)
  {
    super(message);
  }

  /**
   * RuntimeException derives the message from cause.toString(), or null when cause is null.
   */
  public WelberelHwException(Throwable cause)
  {
    super(cause);
  }

}
