/*
 * Demo screen that drives a TSE through four buttons, each running its action on a TSETask so that
 * output streams into the scrolling text view. Open searches removable storage for a TSE-IO.bin
 * file, connects through the MscJni transport and stores the TSE in the shared tse field. The
 * other three buttons pass that field to the factory reset, first-boot and operational tests, and
 * the result of Open enables or disables them. The field is replaced on each Open and closed when
 * the activity is destroyed. The two reconnect test methods connect, close and connect again,
 * first with an explicit ioSize and then without one.
 */
package com.pelmera.se_api_demo;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.SEException;
import com.pelmera.SEAPI.test.CastleHelper;
import com.pelmera.SEAPI.test.FirstBoot;
import com.pelmera.SEAPI.test.Operational;
import com.pelmera.TSE.FactoryReset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class MainActivity extends AppCompatActivity {
    TextView tv;
    ScrollView sv;
    TSE tse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv = findViewById(R.id.sample_text);
        sv = findViewById(R.id.scrollView);

        // One listener serves all four buttons and picks the action by comparing the clicked view
        // with each button.
        View.OnClickListener buttonlistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.equals(findViewById(R.id.buttonOpen))) {
                    tv.setText("");
                    // For Open, execute receives the current field value, but the work ignores it
                    // because connect sets the field itself.
                    new TSETask(tv, sv) {
                        @Override
                        protected boolean work(TSE tse, PrintStream out) throws SEException, IOException, InterruptedException {
                            connect(out);
                            // The result is true whenever connect returns without throwing,
                            // including the "No TSE found." case. Only an exception, caught in
                            // TSETask, gives false and disables the buttons.
                            return true;
                        }
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            findViewById(R.id.buttonFactoryReset).setEnabled(aBoolean);
                            findViewById(R.id.buttonFirstBoot).setEnabled(aBoolean);
                            findViewById(R.id.buttonOperational).setEnabled(aBoolean);
                        }
                    }.execute(tse);
                }

                else if (view.equals(findViewById(R.id.buttonFactoryReset))) {
                    // The tse field is read at click time, so these tasks use whatever the last
                    // Open stored.
                    new TSETask(tv, sv) {
                        @Override
                        protected boolean work(TSE tse, PrintStream out) throws SEException, IOException, InterruptedException {
                            FactoryReset.factoryReset(tse, out);
                            return true;
                        }
                    }.execute(tse);
                }

                else if (view.equals(findViewById(R.id.buttonFirstBoot))) {
                    new TSETask(tv, sv) {
                        @Override
                        protected boolean work(TSE tse, PrintStream out) throws InterruptedException, IOException, SEException {
                            FirstBoot.test(tse, out);
                            return true;
                        }
                    }.execute(tse);
                }

                else if (view.equals(findViewById(R.id.buttonOperational))) {
                    new TSETask(tv, sv) {
                        @Override
                        protected boolean work(TSE tse, PrintStream out) throws SEException, IOException, InterruptedException {
                            operational(tse, out);
                            return true;
                        }
                    }.execute(tse);
                }
            }
        };
        findViewById(R.id.buttonOpen).setOnClickListener(buttonlistener);
        findViewById(R.id.buttonFactoryReset).setOnClickListener(buttonlistener);
        findViewById(R.id.buttonFirstBoot).setOnClickListener(buttonlistener);
        findViewById(R.id.buttonOperational).setOnClickListener(buttonlistener);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    private void operational(TSE tse, PrintStream out) throws IOException, InterruptedException, SEException {
        // The operational test gets the app's Downloads directory on external storage as its
        // working directory.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        Operational.getInstance().testWithProgressDialog(this, tse, dir, out);
    }

    @Override
    protected void onDestroy() {
        // Close failures are ignored so that destruction always reaches super.onDestroy.
        if(tse!=null) {
            try {
                tse.close();
            } catch (Exception e) {
                ;
            }
        }
        super.onDestroy();
    }

    /**
     * The search covers only app-specific directories that are writable and, from Lollipop on, lie
     * on removable, non-emulated storage.
     */
    private void connect(PrintStream out) throws IOException, SEException {
        File base = null;
        // The label lets a find inside the inner parent walk end the whole search.
        findTSE: for (File dir : getExternalFilesDirs(null)) {
            if (!dir.canWrite()) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Environment.isExternalStorageEmulated(dir)
                        || !Environment.isExternalStorageRemovable(dir)) {
                    // This is just the internal storage.
                    continue;
                }
            }

            // search this directory and its parents for TSE-IO.bin
            File candidate = dir;
            // The variable dir is reused to walk upward until getParentFile returns null, for
            // example from the app's files directory up to the storage root and beyond. Meanwhile
            // candidate keeps the starting directory for the fallback file.
            for (; dir != null; dir = dir.getParentFile()) {
                try {
                    File iobin = new File(dir, "TSE-IO.bin");

                    if (dir.canRead() && iobin.exists()) {
                        out.println("Found TSE in " + dir.getAbsolutePath());

                        // A writable TSE-IO.bin is used where it was found.
                        if (iobin.canWrite()) {
                            base = dir;
                            break findTSE;
                        }

                        // If the file is found but read-only, a new TSE-IO.bin of 8192 zero bytes
                        // is written in the writable starting directory, and that directory
                        // becomes the base.
                        iobin = new File(candidate, "TSE-IO.bin");
                        tv.append("using writable " + iobin.getAbsolutePath() + "\n");
                        FileOutputStream os = new FileOutputStream(iobin);
                        // provide at least a 8K buffer to TSE-IO.bin
                        os.write(new byte[8192]);
                        os.close();
                        // cleanup
                        iobin.deleteOnExit();
                        base = candidate;
                        break findTSE;
                    }
                } catch (IOException e) {
                    // An IO error ends only this directory's walk; the outer loop goes on with the
                    // next storage directory.
                    e.printStackTrace(out);
                    break;
                }
            }
        }

        // The base stays null when no directory qualified or none led to TSE-IO.bin, and then the
        // tse field is left unchanged.
        if (base == null) {
            out.println("No TSE found.");
            return;
        }

        defaultConnect(base, out);
    }

    /**
     * Opens the TSE at base with a timeout of 180 and prints the implementation version, the
     * unique ID in hex and the firmware ID.
     */
    private void defaultConnect(File base, PrintStream out) throws IOException, SEException {
        Properties props = new Properties();
        props.setProperty("transport", "MscJni");
        props.setProperty("path", base.getAbsolutePath());
        props.setProperty("timeout", "180");
        // A TSE from an earlier Open is closed first, and dropped even if connecting fails.
        if (tse != null) {
            tse.close();
            tse = null;
        }
        tse = TSE.getInstance(props);

        // This point is reached only after getInstance succeeded; if it throws, the exception goes
        // to the calling TSETask with tse left null.
        out.println(tse.getImplementationVersionString());
        out.print("Connected to TSE ");
        CastleHelper.hexEncode(tse.getUniqueId(), out);
        out.println(", running firmware " + tse.getFirmwareId() + ".");
    }

    private void testReconnect(File base) throws IOException, SEException {
        final String TAG = "TEST-TSE-RECONNECT";
        // first connect with a fixed IO buffer size,
        // then reconnect without setting it.
        Properties props = new Properties();
        props.setProperty("transport", "MscJni");
        props.setProperty("path", base.getAbsolutePath());
        props.setProperty("timeout", "30");
        // The value 0x1E00 is 7680, so the property is the decimal string "7680".
        String ioSize = String.valueOf(0x1E00);
        props.setProperty("ioSize", ioSize);

        tse = TSE.getInstance(props);
        Log.d(TAG, "first connect done (ioSize = " + ioSize + ")");

        tse.close();
        Log.d(TAG, "close done");

        // A fresh Properties object leaves ioSize out entirely, so the second connect uses the
        // transport's own default for it.
        props = new Properties();
        props.setProperty("transport", "MscJni");
        props.setProperty("path", base.getAbsolutePath());
        props.setProperty("timeout", "30");

        tse = TSE.getInstance(props);
        Log.d(TAG, "second connect done (ioSize = Standard)");

        // A failure of the export size query is logged, not thrown, so the method still ends with
        // the second TSE held in the field.
        try {
            long totalBytes = tse.getExportSize(0L, null);
            Log.d(TAG, "exportTAR: exportSize = " + totalBytes + " bytes...");
        } catch (Exception e) {
            Log.e(TAG, "exportTAR: getExportSize failed", e);
        }
    }

    /**
     * Writes each property set with Properties.store into the cache directory and connects by
     * passing the file path, not the Properties object, to TSE.getInstance.
     */
    private void testReconnectPropertiesFile(File base) throws IOException, SEException {
        final String TAG = "TEST-TSE-RECONNECT";
        // same as testReconnect, but the properties are passed as files
        Properties props = new Properties();
        props.setProperty("transport", "MscJni");
        props.setProperty("path", base.getAbsolutePath());
        props.setProperty("timeout", "30");
        String ioSize = String.valueOf(0x1E00);
        props.setProperty("ioSize", ioSize);

        File cacheDir = getCacheDir();
        File propFile = new File(cacheDir, "with-iosize.properties");
        // Opening the stream truncates any file left from an earlier run, so each connect reads
        // only the keys stored now.
        FileOutputStream fos = new FileOutputStream(propFile);
        props.store(fos,null);
        fos.close();
        Log.d(TAG, "first connect properties file: " + propFile.getAbsolutePath());
        tse = TSE.getInstance(propFile.getAbsolutePath());
        Log.d(TAG, "first connect done (ioSize = " + ioSize + ")");

        tse.close();
        Log.d(TAG, "close done");

        props = new Properties();
        props.setProperty("transport", "MscJni");
        props.setProperty("path", base.getAbsolutePath());
        props.setProperty("timeout", "30");

        propFile = new File(cacheDir, "without-iosize.properties");
        fos = new FileOutputStream(propFile);
        props.store(fos,null);
        fos.close();
        Log.d(TAG, "second connect properties file: " + propFile.getAbsolutePath());
        tse = TSE.getInstance(propFile.getAbsolutePath());
        Log.d(TAG, "second connect done (ioSize = Standard)");

        try {
            long totalBytes = tse.getExportSize(0L, null);
            Log.d(TAG, "exportTAR: exportSize = " + totalBytes + " bytes...");
        } catch (Exception e) {
            Log.e(TAG, "exportTAR: getExportSize failed", e);
        }
    }
}
