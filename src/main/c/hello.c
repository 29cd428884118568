/*
 * hello.c - JNI library "hello" (libhello.so) for
 * cn.zenrevik.music.util.tools.jni.TestHelloLib.
 *
 * printHello(mess, len): writes the first len bytes of mess to stdout,
 * then a newline, and flushes.
 *
 * Build: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux \
 *          -o libhello.so hello.c
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_cn_zenrevik_music_util_tools_jni_TestHelloLib_printHello(JNIEnv *env,
        jobject self, jbyteArray mess, jint len)
{
    jbyte *bytes;
    jsize n;

    (void)self;
    if (mess != NULL) {
        n = (*env)->GetArrayLength(env, mess);
        if (len >= 0 && len < n)
            n = len;
        else if (len < 0)
            n = 0;
        bytes = (*env)->GetByteArrayElements(env, mess, NULL);
        if (bytes != NULL) {
            fwrite(bytes, 1, (size_t)n, stdout);
            (*env)->ReleaseByteArrayElements(env, mess, bytes, JNI_ABORT);
        }
    }
    putchar('\n');
    fflush(stdout);
}
