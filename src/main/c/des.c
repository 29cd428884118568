/*
 * des.c - JNI library "des" (libdes.so) for cn.zenrevik.music.util.tools.jni.DES.
 *
 * encrypt(mess, messlen, sKey, nSkLen): single DES in ECB mode with PKCS#5
 * padding over the first messlen bytes of mess, keyed with the first 8 bytes
 * of sKey (zero-filled if shorter). Returns the cipher bytes, always a
 * multiple of 8 long (a full padding block is added to 8-aligned input).
 * The result matches javax.crypto "DES/ECB/PKCS5Padding".
 *
 * The cipher comes from OpenSSL libcrypto's low-level DES API, which needs
 * no provider (single DES is only in the legacy provider of OpenSSL 3's EVP).
 *
 * Build: gcc -shared -fPIC -Wno-deprecated-declarations \
 *          -I$JDK/include -I$JDK/include/linux -o libdes.so des.c -lcrypto
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/des.h>

JNIEXPORT jbyteArray JNICALL
Java_cn_zenrevik_music_util_tools_jni_DES_encrypt(JNIEnv *env, jobject self,
        jbyteArray mess, jint messlen, jbyteArray sKey, jint nSkLen)
{
    DES_cblock key;
    DES_key_schedule ks;
    unsigned char *buf;
    jsize len, klen, outlen, i;
    int pad;
    jbyteArray out;

    (void)self;
    if (mess == NULL || sKey == NULL)
        return NULL;

    /* never read past the Java arrays */
    len = (*env)->GetArrayLength(env, mess);
    if (messlen >= 0 && messlen < len)
        len = messlen;
    else if (messlen < 0)
        len = 0;
    klen = (*env)->GetArrayLength(env, sKey);
    if (nSkLen >= 0 && nSkLen < klen)
        klen = nSkLen;
    if (klen > 8)
        klen = 8;

    memset(key, 0, sizeof key);
    (*env)->GetByteArrayRegion(env, sKey, 0, klen, (jbyte *)key);
    DES_set_key_unchecked(&key, &ks);

    /* PKCS#5: pad with n bytes of value n, 1 <= n <= 8 */
    pad = 8 - len % 8;
    outlen = len + pad;
    buf = malloc(outlen);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, mess, 0, len, (jbyte *)buf);
    memset(buf + len, pad, pad);

    for (i = 0; i < outlen; i += 8)
        DES_ecb_encrypt((const_DES_cblock *)(buf + i), (DES_cblock *)(buf + i),
                        &ks, DES_ENCRYPT);

    out = (*env)->NewByteArray(env, outlen);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, outlen, (jbyte *)buf);
    OPENSSL_cleanse(&ks, sizeof ks);
    free(buf);
    return out;
}
