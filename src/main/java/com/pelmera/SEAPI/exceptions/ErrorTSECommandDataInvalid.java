/*
 * An SEException subtype with no state; the String constructor is the one MSCTransport calls when
 * a device answer gives this name.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorTSECommandDataInvalid extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorTSECommandDataInvalid()
  {
  }

  public ErrorTSECommandDataInvalid(String msg)
  {
    super(msg);
  }

  public ErrorTSECommandDataInvalid(Exception e)
  {
    super(e);
  }
}
