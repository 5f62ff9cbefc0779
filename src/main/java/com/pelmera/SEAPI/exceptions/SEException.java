/*
 * Abstract checked base for the SEAPI errors, so callers can catch every subtype through one type.
 */
package com.pelmera.SEAPI.exceptions;

public abstract class SEException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SEException()
  {
  }

  public SEException(Exception e)
  {
    super(e);
  }

  public SEException(String msg)
  {
    super(msg);
  }

}
