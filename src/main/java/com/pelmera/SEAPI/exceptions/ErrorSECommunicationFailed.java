/*
 * An SEException subtype with no fields; MSCTransport builds it by reflection, through its String
 * constructor, when an answer names it.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorSECommunicationFailed extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorSECommunicationFailed()
  {
  }

  public ErrorSECommunicationFailed(String msg)
  {
    super(msg);
  }

  public ErrorSECommunicationFailed(Exception e)
  {
    super(e);
  }
}
