/*
 * Runs the command-line programs FactoryReset, FirstBoot and Operational, plus FirstBoot.test,
 * testOrig and decodeLog, against a TseDevice that each test starts. The tests check the text
 * printed and the TAR files written. Output is captured by swapping System.out for a buffer, and
 * tearDown stops the device.
 */
package com.pelmera.SEAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmera.SEAPI.test.FirstBoot;
import com.pelmera.SEAPI.test.Operational;
import com.pelmera.TSE.FactoryReset;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Properties;

import tsedevice.TseDevice;

/**
 * The command-line programs with the shipped config.txt, and the library's test runs, against the
 * TSE stand-in. Under Robolectric, as the app's tests, so that native-lib loads once.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each test must assign this before anything can fail, because tearDown calls stop on it without
   * a null check.
   */
  private TseDevice device;

  @After
  public void tearDown() throws Exception
  {
    device.stop();
  }

  /** Starts a stand-in on the directory that config.txt names. */
  private void startDevice(boolean seFailed) throws Exception
  {
    // config.txt is read relative to the working directory, and only its path property is used
    // here.
    Properties config = new Properties();
    try (FileReader reader = new FileReader("config.txt"))
    {
      config.load(reader);
    }
    File dir = new File(config.getProperty("path"));
    // The directory is prepared with makeIo before the device starts on it.
    TseDevice.makeIo(dir);
    device = TseDevice.start(dir, seFailed);
  }

  private interface Program
  {
    void run() throws Exception;
  }

  private static String output(Program program) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush sends each println to the buffer at once, and the finally block restores the real
    // stream even when the program throws.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      program.run();
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void factoryResetMain() throws Exception
  {
    startDevice(false);
    String out = output(() -> FactoryReset.main(new String[0]));
    // The expected endings use \n, so these checks assume the JVM's line separator is a line feed.
    assertTrue(out, out.endsWith("Fertig.\n"));
  }

  @Test
  public void firstBootMain() throws Exception
  {
    startDevice(false);
    String out = output(() -> FirstBoot.main(new String[0]));
    assertTrue(out, out.endsWith("first boot test successful\n"));
  }

  @Test
  public void operationalMain() throws Exception
  {
    startDevice(false);
    // Counted before the run so that exactly one new tse-export- file is required. Afterwards
    // every such file in the working directory is deleted, earlier ones too.
    File[] before = new File(".").listFiles((d, name) -> name.startsWith("tse-export-"));
    String out = output(() -> Operational.main(new String[0]));
    assertTrue(out, out.endsWith("Export erfolreich :D\noperational test successful\n"));
    File[] exports = new File(".").listFiles((d, name) -> name.startsWith("tse-export-"));
    assertEquals(before.length + 1, exports.length);
    for (File export : exports)
      export.delete();
  }

  @Test
  public void operationalMainExportsWhenTheSecureElementFailed() throws Exception
  {
    // Started with seFailed true. Operational.main must still leave export2.tar and export4.tar of
    // exactly 1024 bytes each in the working directory.
    startDevice(true);
    Operational.main(new String[0]);
    for (String name : new String[] {"export2.tar", "export4.tar"})
    {
      File export = new File(name);
      assertEquals(name, 1024, export.length());
      export.delete();
    }
  }

  @Test
  public void testOrigAndDecodeLogOnAnInitialisedTse() throws Exception
  {
    // A fresh temporary directory and properties built in code, so config.txt plays no part in
    // this test.
    File dir = folder.getRoot();
    TseDevice.makeIo(dir);
    device = TseDevice.start(dir, false);
    Properties props = new Properties();
    props.setProperty("transport", "MscJni");
    props.setProperty("path", dir.getPath());
    props.setProperty("timeout", "30");
    TSE tse = TSE.getInstance(props);
    try
    {
      PrintStream out = new PrintStream(new ByteArrayOutputStream());
      FirstBoot.test(tse, out);
      Operational.getInstance().testOrig(tse, dir, out);
      for (String name : new String[] {"certs.tar", "export1.tar", "export2.tar", "export3.tar", "export4.tar"})
        assertTrue(name, new File(dir, name).length() > 1024);
      // export1 and export4 must match in length and export5 must be exactly 1024 bytes, while the
      // other files exceed 1024.
      assertEquals(new File(dir, "export1.tar").length(), new File(dir, "export4.tar").length());
      assertEquals(1024, new File(dir, "export5.tar").length());
      assertEquals(TSE.LCS.active, tse.getLifeCycleState());

      ByteArrayOutputStream log = new ByteArrayOutputStream();
      Operational.getInstance().decodeLog(tse, new PrintStream(log, true));
      // (?s) lets .* span lines. The log must open with a hex line starting 30, the DER tag of a
      // SEQUENCE, then a dump line Sequence, and contain Integer(2).
      assertTrue(log.toString(), log.toString().matches("(?s)30[0-9a-f]+\nSequence\n.*Integer\\(2\\).*"));
    }
    finally
    {
      // Closes the transport; the device itself is stopped by tearDown.
      tse.close();
    }
  }
}
