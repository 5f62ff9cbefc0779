/*
 * Checks which exception types reach callers of TSE.getInstance, and of the TSE it returns, when
 * the configuration is wrong or the transport fails. A TseDevice runs on a temporary folder.
 */
package com.pelmera.SEAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;
import com.pelmera.SEAPI.exceptions.GetInstanceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

import tsedevice.TseDevice;

/** How configuration and transport faults reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Properties config(String timeout) throws Exception
  {
    // makeIo runs on every call, so the folder is prepared even in tests that start no device.
    TseDevice.makeIo(folder.getRoot());
    Properties props = new Properties();
    props.setProperty("transport", "MscJni");
    props.setProperty("path", folder.getRoot().getPath());
    props.setProperty("timeout", timeout);
    return props;
  }

  @Test
  public void nativeErrorsBecomeCommunicationErrors() throws Exception
  {
    Properties props = config("1");
    // no device answers
    ErrorTSECommunicationError e = assertThrows(ErrorTSECommunicationError.class, () -> TSE.getInstance(props));
    assertEquals("ErrorTSETimeout", e.getMessage());

    TseDevice device = TseDevice.start(folder.getRoot(), false);
    // exportCertificates takes its whole answer in one exchange, unlike the piecewise exportData,
    // so a small ioSize makes it fail.
    props.setProperty("ioSize", "1024");
    TSE tse = TSE.getInstance(props);
    try
    {
      // the certificates' TAR does not fit in 1024 bytes
      e = assertThrows(ErrorTSECommunicationError.class, tse::exportCertificates);
      assertEquals("ErrorBufferTooSmall", e.getMessage());
    }
    finally
    {
      tse.close();
      device.stop();
    }
  }

  @Test
  public void configurationErrors() throws Exception
  {
    // A missing configuration file fails in FileReader and is wrapped as GetInstanceException.
    assertThrows(GetInstanceException.class, () -> TSE.getInstance(new File(folder.getRoot(), "none.txt").getPath()));

    Properties unknown = config("30");
    unknown.setProperty("transport", "Usb");
    assertThrows(GetInstanceException.class, () -> TSE.getInstance(unknown));

    Properties noFile = config("30");
    noFile.setProperty("path", new File(folder.getRoot(), "none").getPath());
    // A nonexistent directory surfaces as GetInstanceException rather than a communication error,
    // so the failure comes while the transport is constructed, not while it opens.
    assertThrows(GetInstanceException.class, () -> TSE.getInstance(noFile));

    Properties badSize = config("30");
    badSize.setProperty("ioSize", "8K");
    // A non-numeric ioSize fails as NumberFormatException, which Transport.getInstance also turns
    // into GetInstanceException.
    assertThrows(GetInstanceException.class, () -> TSE.getInstance(badSize));
  }
}
