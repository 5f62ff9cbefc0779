/*
 * Runs the transport's I/O through the shared native instance and turns any nonzero native result
 * into an IOException, adding the native error detail for the IO error code. The constructor
 * applies an optional ioSize property and then requires the io path to exist. Open, send and close
 * each make one native call. Receive also reads the reply length back in a separate native call to
 * frame the buffer.
 */
package com.pelmera.SEAPI.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

public class MscJniTransport extends MSCTransport {
    private static final int JniErrorIO = 0x1009;
    private static final int JniErrorTSETimeout = 0x100a;
    private static final int JniErrorBufferTooSmall = 0x100b;

    public MscJniTransport(Properties props) throws IOException {
        super(props);

        String size = props.getProperty("ioSize");
        // The size goes to the shared native instance, so it affects every user of it; a
        // non-numeric value throws NumberFormatException.
        if (null!= size) Jni.lib.mscSetSize(Integer.parseInt(size));

        if (!io.exists()) {
            throw new IOException(io.getAbsolutePath() + " not available");
        }
    }

    @Override
    public void open() throws IOException {
        int rc;

        if ((rc = Jni.lib.mscOpen(io.getAbsolutePath())) != 0) {
            switch (rc) {
                case JniErrorIO:
                    throw new IOException( "ErrorIO " + Jni.lib.mscError());
                default:
                    throw new IOException("JNI result: " + rc);
            }
        }
    }

    @Override
    protected void write(ByteBuffer bb) throws IOException {
        throw new Error("unreachable");
    }

    @Override
    protected short receive(ByteBuffer bb, int byteCount, int timeout) throws IOException {
        int rc;

        // The native read fills bb's backing array directly, so bb must be array-backed; its full
        // capacity is offered as the maximum length.
        if ((rc = Jni.lib.mscRead(bb.array(), bb.capacity(), timeout, IO_DELAY)) != 0) {
            switch (rc) {
                case JniErrorIO:
                    throw new IOException("ErrorIO " + Jni.lib.mscError());
                case JniErrorTSETimeout:
                    throw new IOException("ErrorTSETimeout");
                case JniErrorBufferTooSmall:
                    throw new IOException("ErrorBufferTooSmall");
                default:
                    throw new IOException("JNI result: " + rc);
            }
        }

        // Fewer than two bytes cannot supply the short read below.
        if ((rc = Jni.lib.mscLength()) < 2) {
            throw new IOException("ErrorIO: length = " + rc);
        }

        // With length 5, position 5 flipped gives position 0 and limit 5, and getShort then takes
        // the first two bytes in the buffer's byte order.
        bb.position(rc);
        bb.flip();

        return bb.getShort();
    }

    @Override
    protected void send(byte[] data) throws IOException {
        int rc;
        if ((rc = Jni.lib.mscWrite(data, data.length)) != 0) {
            switch (rc) {
                case JniErrorIO:
                    throw new IOException("ErrorIO " + Jni.lib.mscError());
                default:
                    throw new IOException("JNI result: " + rc);
            }
        }
    }

    @Override
    public void close() throws IOException {
        int rc;

        // The superclass close runs first, so it still completes when the native close then fails.
        super.close();

        if ((rc = Jni.lib.mscClose()) != 0) {
            switch (rc) {
                case JniErrorIO:
                    throw new IOException("ErrorIO " + Jni.lib.mscError());
                default:
                    throw new IOException("JNI result: " + rc);
            }
        }
    }
}
