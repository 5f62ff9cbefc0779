package com.pelmera.SEAPI.test;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Prints TSE data readably, with Bouncy Castle.
 */
public class CastleHelper
{
  /** Prints data as lower-case hex, with no line break. */
  public static void hexEncode(byte[] data, PrintStream out)
  {
    out.print(Hex.toHexString(data));
  }

  /** Prints each DER object in data as an ASN.1 dump. */
  public static void asn1Dump(byte[] data, PrintStream out) throws IOException
  {
    try (ASN1InputStream in = new ASN1InputStream(data))
    {
      for (Object object; (object = in.readObject()) != null; )
        out.println(ASN1Dump.dumpAsString(object, true));
    }
  }
}
