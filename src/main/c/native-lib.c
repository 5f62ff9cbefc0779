/*
 * native-lib: Jni's natives, the exchange with a TSE through its file TSE-IO.bin as plain file
 * I/O. Byte 0 of the file is the state: 0 idle, 1 request from the host, 2 answer from the device.
 * From byte 1 stands a frame: a 2-byte big-endian length N, then N bytes. A writer writes the
 * frame first and the state byte last.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>

#define ERROR_IO 0x1009
#define ERROR_TIMEOUT 0x100a
#define ERROR_BUFFER_TOO_SMALL 0x100b
#define DEFAULT_SIZE 8192

static int fd = -1;
static int size = DEFAULT_SIZE; /* the I/O size: the whole file, state byte and frame */
static int length;              /* byte count of the last answer's frame */
static int error;               /* errno of the last ERROR_IO */

static int io_error(void)
{
    error = errno;
    return ERROR_IO;
}

JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscOpen(JNIEnv *env, jobject self, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(name, O_RDWR);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return fd < 0 ? io_error() : 0;
}

JNIEXPORT void JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscSetSize(JNIEnv *env, jobject self, jint ioSize)
{
    size = ioSize;
}

JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscLength(JNIEnv *env, jobject self)
{
    return length;
}

JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscError(JNIEnv *env, jobject self)
{
    return error;
}

JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscWrite(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    static const char request = 1;
    jbyte *bytes;
    int ok;

    if (1 + len > size)
        return ERROR_BUFFER_TOO_SMALL;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    ok = pwrite(fd, bytes, len, 1) == len && pwrite(fd, &request, 1, 0) == 1;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok ? 0 : io_error();
}

/* Looks every delay ms, for at most timeout ms, for the answer, then copies its frame to data. */
JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscRead(JNIEnv *env, jobject self, jbyteArray data, jint maxlen, jint timeout, jint delay)
{
    unsigned char head[3];
    struct timespec pause = { delay / 1000, (delay % 1000) * 1000000L };
    jbyte *bytes;
    int waited, ok;

    for (waited = 0; ; waited += delay) {
        if (pread(fd, head, 3, 0) != 3)
            return io_error();
        if (head[0] == 2)
            break;
        if (waited >= timeout)
            return ERROR_TIMEOUT;
        nanosleep(&pause, NULL);
    }
    length = 2 + (head[1] << 8 | head[2]);
    if (length > maxlen || 1 + length > size)
        return ERROR_BUFFER_TOO_SMALL;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    ok = pread(fd, bytes, length, 1) == length;
    (*env)->ReleaseByteArrayElements(env, data, bytes, ok ? 0 : JNI_ABORT);
    return ok ? 0 : io_error();
}

/* Closing also brings the I/O size back to its default for the next connection. */
JNIEXPORT jint JNICALL Java_com_pelmera_SEAPI_transport_Jni_mscClose(JNIEnv *env, jobject self)
{
    int rc = close(fd);
    fd = -1;
    size = DEFAULT_SIZE;
    return rc ? io_error() : 0;
}
