package com.pelmera.SEAPI.exceptions;

/**
 * ErrorTransport subtype for a failed exchange with the TSE; each constructor only delegates to the superclass.
 */
public class ErrorTSECommunicationError extends ErrorTransport
{
  private static final long serialVersionUID = 1L;

  public ErrorTSECommunicationError()
  {
  }

  public ErrorTSECommunicationError(String msg)
  {
    super(msg);
  }

  public ErrorTSECommunicationError(Exception e)
  {
    super(e);
  }
}
