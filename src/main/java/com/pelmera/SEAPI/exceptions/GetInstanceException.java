/*
 * Checked SEException subtype that can carry a message, a cause, or both.
 */
package com.pelmera.SEAPI.exceptions;

public class GetInstanceException extends SEException
{
  private static final long serialVersionUID = 1L;
  public GetInstanceException(String msg, Exception e)
  {
    super(msg);
    // SEException has no message-plus-cause constructor, so the cause is attached afterwards.
    initCause(e);
  }
  public GetInstanceException(Exception e)
  {
    super(e);
  }
  public GetInstanceException(String msg)
  {
    super(msg);
  }
}
