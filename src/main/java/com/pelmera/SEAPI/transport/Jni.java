/*
 * Loads the native library once, when the class initializes, and keeps one shared instance whose
 * native msc methods open, size, read, write, query errors on and close a device path.
 */
package com.pelmera.SEAPI.transport;

public class Jni {
    static Jni lib;

    static {
        System.loadLibrary("native-lib");
        lib = new Jni();
    }

    native int mscOpen(String path);
    native void mscSetSize(int size);
    native int mscLength();
    native int mscWrite(byte[] data, int len);
    native int mscError();
    native int mscRead(byte[] data, int maxlen, int timeout, int delay);
    native int mscClose();
}
