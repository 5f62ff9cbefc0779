/*
 * An SEException subtype with no state of its own, and the superclass of
 * ErrorTSECommunicationError.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorTransport extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorTransport()
  {
  }

  public ErrorTransport(String msg)
  {
    super(msg);
  }

  public ErrorTransport(Exception e)
  {
    super(e);
  }
}
