/*
 * Checked SEException subtype that can be built empty, with a message, or wrapping another
 * exception as cause.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUserNotAuthorized extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUserNotAuthorized()
  {
  }

  public ErrorUserNotAuthorized(String msg)
  {
    super(msg);
  }

  public ErrorUserNotAuthorized(Exception e)
  {
    super(e);
  }
}
