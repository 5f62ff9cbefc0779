/*
 * Checked exception in the SEException family that can be built empty, with a message, or wrapping
 * another exception.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUserNotAuthenticated extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUserNotAuthenticated()
  {
  }

  public ErrorUserNotAuthenticated(String msg)
  {
    super(msg);
  }

  public ErrorUserNotAuthenticated(Exception e)
  {
    super(e);
  }
}
