package com.pelmera.SEAPI.exceptions;

import com.pelmera.SEAPI.TSE;

/**
 * The secure element has failed; the TSE it carries, if any, still exports the stored data.
 */
public class ErrorSE extends SEException
{
  private static final long serialVersionUID = 1L;
  private transient TSE tseForExport;

  public ErrorSE()
  {
  }

  public ErrorSE(String msg)
  {
    super(msg);
  }

  public ErrorSE(Exception e)
  {
    super(e);
  }

  public ErrorSE(String msg, TSE tseForExport)
  {
    super(msg);
    this.tseForExport = tseForExport;
  }

  public TSE getTseForExport()
  {
    return tseForExport;
  }
}
