/*
 * An SEException subtype with no fields; its constructors hand a message or a cause to the
 * superclass.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorTimeNotSet extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorTimeNotSet()
  {
  }

  public ErrorTimeNotSet(String msg)
  {
    super(msg);
  }

  public ErrorTimeNotSet(Exception e)
  {
    super(e);
  }
}
