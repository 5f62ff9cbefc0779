/*
 * Runs a TSE action on an AsyncTask worker thread and streams its text output to a TextView on the
 * UI thread. doInBackground hands work a PrintStream whose text becomes progress updates, and
 * onProgressUpdate appends each piece and scrolls to the bottom. Subclasses implement work and may
 * override onPostExecute to act on the Boolean result.
 */
package com.pelmera.se_api_demo;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class TSETask extends AsyncTask<TSE, String, Boolean> {
    final TextView tv;
    private ScrollView sv;

    public TSETask(TextView tv, ScrollView sv) {
        this.tv = tv;
        this.sv = sv;
    }

    @Override
    protected Boolean doInBackground(TSE... tse) {
        PrintStream out = new ProgressPrintStream(new ProgressOutputStream());
        // The result stays false unless work returns; any of the exceptions caught below leave it
        // false.
        Boolean result = false;
        try {
            result = work(tse[0], out);
            // "done" is printed only when work returns without throwing.
            out.println("done");
        } catch (SEException e) {
            e.printStackTrace(out);
        } catch (IOException e) {
            e.printStackTrace(out);
        } catch (InterruptedException e) {
            e.printStackTrace(out);
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
        return result;
    }

    class ProgressPrintStream extends PrintStream {
        public ProgressPrintStream(OutputStream os) {
            super(os);
        }

        @Override
        public void println(String x) {
            // The line and its newline are published as two values and appended in order.
            publishProgress(x, "\n");
        }

        @Override
        public void print(String s) {
            publishProgress(s);
        }
    }

    /**
     * write(byte[], int, int) takes PrintStream's own writes whole, so a character of several bytes
     * is decoded in one piece.
     */
    class ProgressOutputStream extends OutputStream {
        @Override
        public void write(int i) throws IOException {
            // Each byte becomes its own string, so a character of several bytes that arrives this
            // way is decoded in separate pieces.
            publishProgress(new String(new byte[]{(byte) i}));
        }

        @Override
        public void write(byte[] b) throws IOException {
            publishProgress(new String(b));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            publishProgress(new String(b, off, len));
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        for(String s:values) tv.append(s);

        // The scroll is posted so that it runs after the appended text has been laid out.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    protected abstract boolean work(TSE tse, PrintStream out) throws SEException, IOException, InterruptedException;
}
