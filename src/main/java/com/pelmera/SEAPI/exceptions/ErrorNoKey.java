/*
 * An SEException subtype with no state of its own; its constructors pass a message or a cause
 * upward.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorNoKey extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorNoKey()
  {
  }

  public ErrorNoKey(String msg)
  {
    super(msg);
  }

  public ErrorNoKey(Exception e)
  {
    super(e);
  }
}
