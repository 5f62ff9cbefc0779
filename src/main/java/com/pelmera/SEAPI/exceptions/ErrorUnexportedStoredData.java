/*
 * Checked exception in the SEException family that can be built empty, with a message, or wrapping
 * another exception.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUnexportedStoredData extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUnexportedStoredData()
  {
  }

  public ErrorUnexportedStoredData(String msg)
  {
    super(msg);
  }

  public ErrorUnexportedStoredData(Exception e)
  {
    super(e);
  }
}
