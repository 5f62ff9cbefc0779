/*
 * Checked SEException subtype that can be built empty, with a message, or wrapping another
 * exception as cause.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUpdateTimeFailed extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUpdateTimeFailed()
  {
  }

  public ErrorUpdateTimeFailed(String msg)
  {
    super(msg);
  }

  public ErrorUpdateTimeFailed(Exception e)
  {
    super(e);
  }
}
