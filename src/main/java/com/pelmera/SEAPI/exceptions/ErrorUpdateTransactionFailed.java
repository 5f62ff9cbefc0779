/*
 * Checked exception in the SEException family; its constructors take nothing, a message, or
 * another exception to keep as its cause.
 */
package com.pelmera.SEAPI.exceptions;

public class ErrorUpdateTransactionFailed extends SEException
{
  private static final long serialVersionUID = 1L;

  public ErrorUpdateTransactionFailed()
  {
  }

  public ErrorUpdateTransactionFailed(String msg)
  {
    super(msg);
  }

  public ErrorUpdateTransactionFailed(Exception e)
  {
    super(e);
  }
}
