/*
 * Checked SEException subtype that can be built empty, with a message, or wrapping another
 * exception as cause.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUserIdNotManaged extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUserIdNotManaged()
  {
  }

  public ErrorUserIdNotManaged(String msg)
  {
    super(msg);
  }

  public ErrorUserIdNotManaged(Exception e)
  {
    super(e);
  }
}
