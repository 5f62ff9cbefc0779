/*
 * Robolectric tests that press MainActivity's buttons and check the text each press adds to
 * sample_text. setUp builds the activity with AsyncTask work run inline, and tearDown stops any
 * TseDevice a test started. Tests that need a device first mark the external files dir as a card,
 * create TSE-IO.bin with TseDevice.makeIo and start the device. They then press Open before any
 * other button.
 */
package com.pelmera.se_api_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import tsedevice.TseDevice;

/** The app's buttons, against the TSE stand-in serving its external files dir. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private File filesDir;
  /**
   * Stays null in tests that start no device, so tearDown must check it.
   */
  private TseDevice device;

  @Before
  public void setUp()
  {
    // Background work of each AsyncTask runs at once on the calling thread. Results posted to the
    // main looper still wait for the idle() in click().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    filesDir = activity.getExternalFilesDirs(null)[0];
  }

  @After
  public void tearDown() throws Exception
  {
    // stop() joins the device thread, so it no longer polls the file once the test ends.
    if (device != null)
      device.stop();
  }

  /** Marks the app's external files dir as a removable card, as a TSE is. */
  private void insertCard()
  {
    ShadowEnvironment.setExternalStorageRemovable(filesDir, true);
    ShadowEnvironment.setExternalStorageEmulated(filesDir, false);
  }

  /**
   * Returns only the text this press appended, or the whole text for Open; e.g. with 40 characters
   * already shown, another button yields substring(40).
   */
  private String click(int button)
  {
    TextView text = activity.findViewById(R.id.sample_text);
    int start = text.getText().length();
    activity.findViewById(button).performClick();
    // Runs the posted UI updates before the text is read.
    shadowOf(Looper.getMainLooper()).idle();
    return text.getText().toString().substring(button == R.id.buttonOpen ? 0 : start);
  }

  @Test
  public void openFindsNoTseOnInternalStorage()
  {
    // First boot stays disabled until Open has run.
    assertFalse(activity.findViewById(R.id.buttonFirstBoot).isEnabled());
    String out = click(R.id.buttonOpen);
    assertTrue(out, out.contains("No TSE found."));
    assertTrue(activity.findViewById(R.id.buttonFirstBoot).isEnabled());
  }

  @Test
  public void jobsRunOnTheCard() throws Exception
  {
    insertCard();
    // TSE-IO.bin must exist before start(); makeIo writes it 8 KB long with the idle state.
    TseDevice.makeIo(filesDir);
    device = TseDevice.start(filesDir, false);

    String out = click(R.id.buttonOpen);
    // 64 hex digits are 32 bytes, the size of the SHA-256 serial the device reports.
    assertTrue(out, out.matches("(?s).*Connected to TSE [0-9a-f]{64}, running firmware [0-9a-f]+\\..*"));
    assertTrue(activity.findViewById(R.id.buttonOperational).isEnabled());

    out = click(R.id.buttonFactoryReset);
    assertTrue(out, out.contains("Fertig."));
    out = click(R.id.buttonFirstBoot);
    assertTrue(out, out.endsWith("done\n"));

    out = click(R.id.buttonOperational);
    assertTrue(out, out.contains("Export erfolreich :D"));
    ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    assertFalse(dialog.isShowing());
    // Exactly one export archive must land in Downloads.
    String[] tars = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list();
    assertEquals(1, tars.length);
    assertTrue(tars[0].matches("tse-export-\\d+\\.tar"));

    controller.pause().stop().destroy();
    // Once the activity is destroyed, calls on its tse fail with a communication error.
    assertThrows(ErrorTSECommunicationError.class, () -> activity.tse.getFirmwareId());
  }

  @Test
  public void openCopiesReadOnlyTseIoToTheAppDir() throws Exception
  {
    insertCard();
    // The file is created beside filesDir, not in it, so the app finds it read-only.
    TseDevice.makeIo(filesDir.getParentFile());
    File readOnly = new File(filesDir.getParentFile(), "TSE-IO.bin");
    readOnly.setReadOnly();
    // root may write a read-only file: make it immutable there
    if (readOnly.canWrite())
      new ProcessBuilder("chattr", "+i", readOnly.getPath()).start().waitFor();
    try
    {
      assertFalse(readOnly.canWrite());
      // The device polls filesDir/TSE-IO.bin, which exists only after the app copies it there.
      device = TseDevice.start(filesDir, false);
      String out = click(R.id.buttonOpen);
      assertTrue(out, out.contains("using writable " + new File(filesDir, "TSE-IO.bin").getAbsolutePath()));
      assertTrue(out, out.contains("Connected to TSE "));
      controller.destroy();
    }
    finally
    {
      // Also runs when chattr +i was skipped, so the file can be deleted afterwards.
      new ProcessBuilder("chattr", "-i", readOnly.getPath()).start().waitFor();
    }
  }
}
