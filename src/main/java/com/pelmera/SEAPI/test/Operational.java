/*
 * Runs diagnostics and data exports against a TSE, printing its results to a caller-supplied
 * PrintStream. decodeLog dumps the last log message as hex and then as ASN.1. test and
 * testWithProgressDialog print the device counters and export stored data from a signature-counter
 * range into a timestamped tar file; the latter writes through ProgressOutputStream, whose
 * ExportCallback updates a ProgressDialog held in a shared field. testOrig exercises
 * authentication, time setting, a transaction, several export routes, deletion and deactivation in
 * a fixed order. main opens a TSE from a config file and runs test, or only exports when opening
 * throws ErrorSE.
 */
package com.pelmera.SEAPI.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.ErrorSE;
import com.pelmera.SEAPI.exceptions.ErrorTSECommandDataInvalid;
import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;
import com.pelmera.SEAPI.exceptions.ErrorTransport;
import com.pelmera.SEAPI.exceptions.ErrorUnexportedStoredData;
import com.pelmera.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Holds no per-run state except progressDialog, so one export with a dialog should run at a time
 * on the shared instance.
 */
public class Operational {
    private static final String LOGTAG = Operational.class.getName();

    /**
     * Lazily created by getInstance without synchronization, so concurrent first calls may each
     * build an instance.
     */
    private static Operational INSTANCE;
    public static Operational getInstance() {
        if (INSTANCE == null)
            INSTANCE = new Operational();
        return INSTANCE;
    }

    /**
     * Reads one log message and prints it twice, as hex followed by a line break and then as an
     * ASN.1 dump, so the two views can be compared.
     */
    public void decodeLog(TSE tse, PrintStream outstream) throws SEException, IOException {
        byte[] message = tse.readLogMessage();
        CastleHelper.hexEncode(message, outstream);
        outstream.println();
        CastleHelper.asn1Dump(message, outstream);
    }

    /**
     * Assigned inside a UI-thread task and dismissed in the export's finally block; the progress
     * callback reads it when its own UI task runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts an export to a file and uses the progressDialog to inform the user about the export state.
     * If activity is null no progress dialog is shown; the write progress is logged in any case.
     * @param a The activity to place a progressDialog onto the view.
     * @param tse The initialised TSE-Instance.
     * @param path The directory of the exporting file.
     * @param outstream Stream for logger messages.
     * @throws SEException
     * @throws IOException
     */
    public void testWithProgressDialog(Activity a, TSE tse, File path, PrintStream outstream) throws SEException, IOException {
        // Only the firmware id prefix decides which label is printed; any other id is reported as
        // a developer TSE.
        if (tse.getFirmwareId().startsWith("425545"))
            outstream.println("Produktive TSE");
        else
            outstream.println("Entwicker-TSE");

        // Any failure while reading these values is printed and swallowed, so the export below
        // still runs; lines printed before the failure remain in the output.
        try {
            outstream.println("availableLogMemory = " + tse.getAvailableLogMemory());
            outstream.println("totalLogMemory = " + tse.getTotalLogMemory());
            outstream.println("signatureCounter = " + tse.getSignatureCounter());
            outstream.println("transactionCounter = " + tse.getTransactionCounter());
            outstream.println("maxNumberOfClients = " + tse.getMaxNumberOfClients());
            outstream.println("currentNumberOfClients = " + tse.getCurrentNumberOfClients());
            outstream.println("maxNumberOfTransactions = " + tse.getMaxNumberOfTransactions());
            outstream.println("currentNumberOfTransactions = " + tse.getCurrentNumberOfTransactions());
        } catch (Exception e) {
            outstream.println("konnte Parameter nicht auslesen. Fehler: "+e.getMessage());
        }

        String ls = System.getProperty("line.separator");
        final String msgPrefix = ls + "Exportiere TSE-Tar-Archiv. Bitte warten...";

        //// Progress-Dialog mit UI interaktion
        if (a != null) {
            // runOnUiThread runs the task at once on the UI thread or queues it there; either way
            // it runs before the later progress tasks, so the field is set when they use it.
            a.runOnUiThread(() -> {
                progressDialog = new ProgressDialog(a);
                progressDialog.setTitle("TSE-Export");
                progressDialog.setMessage(msgPrefix);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setIndeterminate(false);

                progressDialog.show();
            });
        }

        // Reports progress per written chunk, for example 500 of 2000 bytes gives 25 %. If total
        // is not positive, only the byte count is shown.
        ExportCallback expCb = (data, written, total) -> {
            int percent;
            String msg;
            if (total > 0) {
                // Rounds the share written, e.g. written 1000 of total 3000 gives 33.33, shown as
                // 33 %.
                percent = (int) Math.round((100d / total) * written);
                msg = written + " / " + total + " (" + percent + " %) exportiert.";
            } else {
                percent = 0;
                msg = written + " exportiert.";
            }

            //// Progress-Dialog mit UI interaktion
            if (a != null) {
                final String s = msg;
                final int i = percent;
                // Copies msg and percent into final locals so the lambda can capture them.
                a.runOnUiThread(() -> {
                    progressDialog.setMessage(msgPrefix + ls + ls + s);
                    progressDialog.setProgress(i);
                });
            }
        };

        // Stays -1 if the size query fails; it is only printed.
        long exportSize = -1;
        try {
            // This size is from counter 0 with no upper bound; the progress stream uses
            // exportBytes below.
            exportSize = tse.getExportSize(0L, null);
            outstream.println("exportSize = " + exportSize + " bytes...");
        } catch (Exception e) {
            Log.e(LOGTAG, "getExportSize failed", e);
        }

        // Defaults mean an export from counter 0 with no upper bound when the counters can't be
        // read.
        long fromSignatureCounter = 0;
        Long toCounter = null;
        try {
            try {
                // Example: a next counter of 101 and a max of 150 give fromSignatureCounter 100
                // and toCounter 50. If only getMaxSignatureCounter throws
                // ErrorTSECommandDataInvalid, from is already set while toCounter stays null.
                fromSignatureCounter = tse.getNextSignatureCounter() - 1;
                toCounter = tse.getMaxSignatureCounter() - fromSignatureCounter;
            } catch (ErrorTSECommandDataInvalid cdi) {
                // Zähler nicht lesbar: Export ab Zähler 0 ohne Obergrenze
            } catch (Exception ex) {
                // Every other failure ends the method here, before a file is created; the outer
                // finally still dismisses the dialog.
                throw ex;
            }

            /** Export der in der TSE gespeicherten Daten **/
            String filename = "tse-export-" + System.currentTimeMillis() + ".tar";
            // The millisecond timestamp in the name keeps repeated exports in the same directory
            // apart.
            File exportFile = new File(path, filename);
            // This size is the total the progress callback divides by, so it must cover the same
            // range passed to exportMoreData.
            final long exportBytes = tse.getExportSize(fromSignatureCounter, toCounter);
            FileOutputStream fos = new FileOutputStream(exportFile);

            // Bytes go to the file through this wrapper; progress is counted only in
            // write(byte[]).
            ProgressOutputStream pos = new ProgressOutputStream(expCb, fos, exportBytes);
            outstream.println("Exportiere " + exportBytes + " Bytes in Datei '" + exportFile.getPath() + "'");
            outstream.println("BITTE WARTEN...");

            try {
                // A failure is reported and rethrown; closing pos in finally also closes the
                // FileOutputStream, leaving a partial file on disk.
                tse.exportMoreData(fromSignatureCounter, toCounter, pos);
                outstream.println("Export erfolreich :D");
            } catch (SEException e) {
                outstream.println("FEHLER beim Export :(");
                throw e;
            } finally {
                pos.close();
            }
        } finally {
            // Runs on every exit, including exceptions from the counter reads or the export, so
            // the non-cancelable dialog never stays on screen.
            if (a != null)
                a.runOnUiThread(() -> progressDialog.dismiss());
        }
    }

    /**
     * Starts an export to filesystem.
     * @param tse The initialised TSE-Instance.
     * @param path The directory of the exporting file.
     * @param outstream Stream for logger messages.
     * @throws SEException
     * @throws IOException
     */
    public void test(TSE tse, File path, PrintStream outstream) throws SEException, IOException, InterruptedException {
        // Same flow as testWithProgressDialog but writes straight to the file, with no dialog and
        // no progress reporting.
        if (tse.getFirmwareId().startsWith("425545"))
            outstream.println("Produktive TSE");
        else
            outstream.println("Entwicker-TSE");

        try {
            outstream.println("availableLogMemory = " + tse.getAvailableLogMemory());
            outstream.println("totalLogMemory = " + tse.getTotalLogMemory());
            outstream.println("signatureCounter = " + tse.getSignatureCounter());
            outstream.println("transactionCounter = " + tse.getTransactionCounter());
            outstream.println("maxNumberOfClients = " + tse.getMaxNumberOfClients());
            outstream.println("currentNumberOfClients = " + tse.getCurrentNumberOfClients());
            outstream.println("maxNumberOfTransactions = " + tse.getMaxNumberOfTransactions());
            outstream.println("currentNumberOfTransactions = " + tse.getCurrentNumberOfTransactions());
        } catch (Exception e) {
            outstream.println("konnte Parameter nicht auslesen. Fehler: "+e.getMessage());
        }

        outstream.println("Starte Export...");

        long fromSignatureCounter = 0;
        Long toCounter = null;
        try {
            fromSignatureCounter = tse.getNextSignatureCounter() - 1;
            toCounter = tse.getMaxSignatureCounter() - fromSignatureCounter;
        } catch (ErrorTSECommandDataInvalid cdi) {
            // Zähler nicht lesbar: Export ab Zähler 0 ohne Obergrenze
        } catch (Exception ex) {
            // Only ErrorTSECommandDataInvalid falls back to the defaults; anything else aborts
            // before the file is opened.
            throw ex;
        }

        /** Export der in der TSE gespeicherten Daten **/
        String filename = "tse-export-" + System.currentTimeMillis() + ".tar";
        File exportFile = new File(path, filename);
        final long exportBytes = tse.getExportSize(fromSignatureCounter, toCounter);
        FileOutputStream fos = new FileOutputStream(exportFile);
        outstream.println("Exportiere " + exportBytes + " Bytes in Datei '" + exportFile.getPath() + "'");
        outstream.println("BITTE WARTEN...");
        try {
            // The stream is closed in finally even when the export throws, so a partial tar may
            // remain.
            tse.exportMoreData(fromSignatureCounter, toCounter, fos);
            outstream.println("Export erfolreich :D");
        } catch (SEException e) {
            outstream.println("FEHLER beim Export :(");
            throw e;
        } finally {
            fos.close();
        }
    }

    /**
     * Stops with a RuntimeException on any unexpected capability or authentication result, so
     * later steps run only when all earlier checks passed.
     */
    public void testOrig(TSE tse, File path, PrintStream outstream) throws SEException, IOException, InterruptedException {
        if (tse.getFirmwareId().startsWith("425545"))
            throw new RuntimeException("refusing to run test on productive TSE - hack the source if you really want to continue");

        // The same PIN is used for TimeAdmin login and as the last argument of unblockUser.
        byte[] pin = "22222222".getBytes();

        // Requires exactly 128 clients, 512 transactions and the signed update variant; any other
        // value aborts the run.
        long maxNumberOfClients = tse.getMaxNumberOfClients();
        if (128 != maxNumberOfClients)
            throw new RuntimeException("maxNumberOfClients: " + maxNumberOfClients);

        long maxNumberOfTransactions = tse.getMaxNumberOfTransactions();
        if (512 != maxNumberOfTransactions)
            throw new RuntimeException("maxNumberOfTransactions: " + maxNumberOfTransactions);

        TSE.UpdateVariants updateVariants = tse.getSupportedTransactionUpdateVariants();
        if (TSE.UpdateVariants.signed != updateVariants)
            throw new RuntimeException("getSupportedTransactionUpdateVariants: " + updateVariants);

        // If listing clients is rejected as invalid command data, the ERS mappings are dumped as
        // ASN.1 instead.
        try {
            outstream.println(Arrays.toString(tse.listClients()));
        } catch (ErrorTSECommandDataInvalid ecdi) {
            byte[] ersData_ = tse.getERSMappings();
            CastleHelper.asn1Dump(ersData_, outstream);
        }

        TSE.AuthenticateUserResult authTime = tse.authenticateUser("TimeAdmin", pin);
        if (authTime.authenticationResult != TSE.AuthenticationResult.ok)
            throw new RuntimeException(authTime.authenticationResult.toString());

        decodeLog(tse, outstream);

        // The time update and logout must follow the login closely; a not-authenticated error is
        // rethrown with a note about the short authentication timeout.
        try {
            tse.updateTime(System.currentTimeMillis()/1000);
            tse.logOut("TimeAdmin");
        } catch (ErrorUserNotAuthenticated eua) {
            throw new RuntimeException("TimeAdmin authentication has a timeout of 2 seconds", eua);
        }
        // After reopening, the life-cycle state is checked again; if it is still noTime, the login
        // and time update are repeated once.
        tse.reopen();
        if (tse.getLifeCycleState() == TSE.LCS.noTime) {
            authTime = tse.authenticateUser("TimeAdmin", pin);
            if (authTime.authenticationResult != TSE.AuthenticationResult.ok)
                throw new RuntimeException(authTime.authenticationResult.toString());
            try {
                tse.updateTime(System.currentTimeMillis()/1000);
                tse.logOut("TimeAdmin");
            } catch (ErrorUserNotAuthenticated eua) {
                throw new RuntimeException("TimeAdmin authentication has a timeout of 2 seconds", eua);
            }
        }

        // fail the TimeAdmin authentication repeatedly, then unblock TimeAdmin
        tse.authenticateUser("TimeAdmin", "falsch".getBytes());
        // Three logins with wrong PINs and their results are ignored; the correct PIN is then
        // tried before unblockUser is called for TimeAdmin.
        tse.authenticateUser("TimeAdmin", "mal raten".getBytes());
        tse.authenticateUser("TimeAdmin", "keine Ahnung".getBytes());
        tse.authenticateUser("TimeAdmin", pin);
        tse.unblockUser("TimeAdmin", "something!".getBytes(), pin);

        long clientCounter_ = tse.getCurrentNumberOfClients();
        long transactionCounter_ = tse.getCurrentNumberOfTransactions();
        // Starts one transaction, updates it with a 7580-byte zero-filled payload and finishes it
        // under the returned transaction number, reading the open-transaction count between steps.
        TSE.StartTransactionResult str = tse.startTransaction("clientId", "processData".getBytes(), "whateverProcessType", "additionalData".getBytes());
        transactionCounter_ = tse.getCurrentNumberOfTransactions();
        tse.updateTransaction("clientId", str.transactionNumber, new byte[7580], "anyProcessTypeString");
        transactionCounter_ = tse.getCurrentNumberOfTransactions();
        long[] transactionNumbers_ = tse.getOpenTransactions();
        tse.finishTransaction("clientId", str.transactionNumber, "lastData".getBytes(), "maybeYetAnotherProcessType", null);
        transactionCounter_ = tse.getCurrentNumberOfTransactions();

        // Certificates are written whole from a byte array to certs.tar.
        byte[] certs_ = tse.exportCertificates();
        FileOutputStream fos = new FileOutputStream(new File(path, "certs.tar"));
        fos.write(certs_);
        fos.close();

        boolean doExport = true;
        // If the size query fails with a message containing ErrorBufferTooSmall, all exports in
        // this method are skipped; any other communication error is rethrown.
        try {
            outstream.println("Exporting " + tse.getExportSize(null, null, null, null, null, null) + " bytes...");
        } catch (ErrorTSECommunicationError etce) {
            if (etce.getMessage().contains("ErrorBufferTooSmall")) {
                outstream.println("can't export on TSEv1 with reduced ioSize");

                // Issues one more command and ignores a transport error from it before the export
                // flag is cleared.
                try {
                    tse.getCertificationId();
                } catch (ErrorTransport transport) {}
                // deliberately do not attempt to export the rest on TSEV1
                doExport = false;
            }
            else
                throw etce;
        }

        // Exports the same data four ways: returned as a byte array, written by the library to a
        // path, streamed with exportData, and streamed with exportMoreData from counter 0.
        if (doExport) {
            fos = new FileOutputStream(new File(path, "export1.tar"));
            try {
                byte[] tar = tse.exportData(null, null, null, null, null, null, null);
                fos.write(tar);
            } finally {
                fos.close();
            }
            tse.exportData(null, null, null, null, null, null, null, path.getAbsolutePath()+"/export2.tar");

            OutputStream os = new FileOutputStream(new File(path, "export3.tar"));
            try {
                tse.exportData(null, null, null, null, null, null, null, os);
            } finally {
                os.close();
            }

            os = new FileOutputStream(new File(path, "export4.tar"));
            try {
                outstream.println("Exporting " + tse.getExportSize(0L, null) + " bytes...");
                tse.exportMoreData(0L, null, os);
            } finally {
                os.close();
            }

            // discards the exported data
            os = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                }

                @Override
                public void write(byte[] b) throws IOException {
                }
            };
            tse.exportMoreData(0L, null, os);
            os.close();
        }

        byte[] publicKey_ = tse.exportPublicKey();
        try {
            byte[] certificate_ = tse.getCertificate();
        } catch (ErrorTSECommandDataInvalid ecdi) {}
        byte[] serialAndProcessing_ = tse.exportSerialNumbers();
        // Copies bytes 6 through 37, 32 bytes in all, of the serial-number export.
        byte[] serial_ = Arrays.copyOfRange(serialAndProcessing_, 6, 38);
        long signatureCounter_ = tse.getSignatureCounter();
        byte[] expDate_ = tse.getCertificateExpirationDate();

        // Admin login uses the bytes 1 to 8, not the TimeAdmin PIN.
        TSE.AuthenticateUserResult auth = tse.authenticateUser("Admin", new byte[]{1,2,3,4,5,6,7,8});
        if (auth.authenticationResult != TSE.AuthenticationResult.ok)
            throw new RuntimeException(auth.authenticationResult.toString());
        // The first deletion may be refused because of unexported data; that refusal is ignored
        // and the deactivate and activate cycle still runs.
        try {
            tse.deleteStoredData();
        } catch (ErrorUnexportedStoredData eusd) {}
        tse.deactivateTSE();
        // Deactivation must be visible in the life-cycle state before the TSE is activated again.
        if (tse.getLifeCycleState() != TSE.LCS.deactivated)
            throw new RuntimeException("wrong LCS");
        tse.activateTSE();
        tse.getTotalLogMemory();
        tse.getAvailableLogMemory();

        long fromSignatureCounter = 0;
        Long toCounter = null;
        try {
            // Same counter range as in test; on ErrorTSECommandDataInvalid the range stays from 0
            // with no upper bound.
            fromSignatureCounter = tse.getNextSignatureCounter() - 1;
            toCounter = tse.getMaxSignatureCounter() - fromSignatureCounter;
        } catch (ErrorTSECommandDataInvalid cdi) {}

        if (doExport) {
            fos = new FileOutputStream(new File(path, "export5.tar"));

            try {
                outstream.println("Exporting " + tse.getExportSize(fromSignatureCounter, toCounter) + " bytes...");
                // After this export, deleteStoredData is called again without catching
                // ErrorUnexportedStoredData, so a refusal here ends the method.
                tse.exportMoreData(fromSignatureCounter, toCounter, fos);
            } finally {
                fos.close();
            }
            tse.deleteStoredData();
            tse.getAvailableLogMemory();
        }

        // Reached only if every earlier step succeeded; an exception leaves Admin logged in.
        tse.logOut("Admin");
    }

    /**
     * All files are read from and written to the current working directory.
     */
    public static void main(String[] args) throws SEException, IOException, InterruptedException, IllegalArgumentException {
        TSE tse;
        try {
            tse = TSE.getInstance("config.txt");
        } catch (ErrorSE error) {
            System.err.println("Secure Element issue - only exporting data...");
            // When opening fails with ErrorSE, the TSE carried by the exception is used only to
            // write export2.tar and export4.tar, and test is not run.
            tse = error.getTseForExport();
            tse.exportData(null, null, null, null, null, null, null, "export2.tar");
            OutputStream os = new FileOutputStream(new File("export4.tar"));
            try {
                tse.exportMoreData(0L, null, os);
            } finally {
                os.close();
            }

            return;
        }

        System.out.println(tse.getFirmwareId());
        try {
            Operational.getInstance().test(tse, new File("."), System.out);
            System.out.println("operational test successful");
        }  finally {
            // Closes the TSE whether test succeeds or throws; the success line is printed only
            // when test returns normally.
            tse.close();
        }
    }

    /**
     * Forwards every write to the target stream and reports the running byte count to the callback
     * after each whole-array write.
     */
    private class ProgressOutputStream extends OutputStream {
        private ExportCallback callback;
        private OutputStream targetOutputStream;
        /**
         * total is the expected byte count passed in; written counts only bytes passed through
         * write(byte[]).
         */
        private long total = -1, written = 0;

        public ProgressOutputStream(ExportCallback callback, OutputStream targetOutputStream, long total) {
            this.callback = callback;
            this.targetOutputStream = targetOutputStream;
            this.total = total;
        }

        /**
         * Single-byte writes are forwarded and logged as a warning, but neither counted nor
         * reported, so progress stays behind when a writer uses them.
         */
        @Override
        public void write(int i) throws IOException {
            Log.w(LOGTAG, "exportTAR: outputstream.writeInt called");
            targetOutputStream.write(i);
        }

        /**
         * The callback receives the chunk, the running total and the expected total, e.g. chunks
         * of 500 and 1500 bytes with total 2000 report 500 and then 2000.
         */
        @Override
        public void write(byte[] b) throws IOException {
            targetOutputStream.write(b);
            written += b.length;
            callback.onNextData(b, written, total);
            Log.d(LOGTAG, "exportTAR: outputstream.write: "+written+" / "+total);
        }

        /**
         * OutputStream.close does nothing, so the target stream is what actually gets closed here.
         */
        @Override
        public void close() throws IOException {
            super.close();
            targetOutputStream.close();
        }
    }

    /**
     * Called once per counted write chunk; the second argument is the cumulative byte count, not
     * the chunk length, and the third is non-positive when the size is unknown.
     */
    interface ExportCallback {
        public void onNextData(byte[] data, long dataLength, long totalLength);
    }
}
