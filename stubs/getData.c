/*
 * Stand-in for the product's own native library "getData", which cannot be had.
 * It serves the natives of alnoria.common.code.BisObject:
 *   AESEncrypt, AESEncryptHex - no cipher: both return the lower-case hex of the text's bytes
 *                               (modified UTF-8, the same as UTF-8 for BMP text such as Urdu);
 *   AESDecrypt                - reads such hex back into the caller's buffer; no AES decoder;
 *   GetSound                  - instead of fetching speech from a server, runs espeak-ng to
 *                               write a WAV file to the path given as the last argument;
 *   showSigner                - does nothing.
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>

extern char **environ;

static jstring to_hex(JNIEnv *env, jstring str)
{
    static const char digits[] = "0123456789abcdef";
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    size_t n = strlen(s);
    char *hex = malloc(n * 2 + 1);
    size_t i;
    jstring ret;

    for (i = 0; i < n; i++) {
        hex[i * 2] = digits[(unsigned char)s[i] >> 4];
        hex[i * 2 + 1] = digits[(unsigned char)s[i] & 15];
    }
    hex[n * 2] = 0;
    (*env)->ReleaseStringUTFChars(env, str, s);
    ret = (*env)->NewStringUTF(env, hex);
    free(hex);
    return ret;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL
Java_alnoria_common_code_BisObject_AESEncrypt(JNIEnv *env, jobject thiz, jstring str)
{
    return to_hex(env, str);
}

JNIEXPORT jstring JNICALL
Java_alnoria_common_code_BisObject_AESEncryptHex(JNIEnv *env, jobject thiz, jstring str)
{
    return to_hex(env, str);
}

JNIEXPORT void JNICALL
Java_alnoria_common_code_BisObject_AESDecrypt(JNIEnv *env, jobject thiz, jstring str, jbyteArray data)
{
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    size_t len = strlen(s);
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *buf = malloc(size > 0 ? size : 1);
    jsize n = 0;

    while (n < size && (size_t)n * 2 + 1 < len) {
        int hi = hex_value(s[n * 2]);
        int lo = hex_value(s[n * 2 + 1]);
        if (hi < 0 || lo < 0)
            break;
        buf[n++] = (jbyte)(hi * 16 + lo);
    }
    if (n > 0)
        (*env)->SetByteArrayRegion(env, data, 0, n, buf);
    free(buf);
    (*env)->ReleaseStringUTFChars(env, str, s);
}

JNIEXPORT jint JNICALL
Java_alnoria_common_code_BisObject_GetSound(JNIEnv *env, jobject thiz, jstring sWord,
                                            jstring sEscapedWord, jstring sLangCode, jstring sLocalPath)
{
    const char *word = (*env)->GetStringUTFChars(env, sWord, NULL);
    const char *lang = (*env)->GetStringUTFChars(env, sLangCode, NULL);
    const char *path = (*env)->GetStringUTFChars(env, sLocalPath, NULL);
    char *argv[] = { "espeak-ng", "-v", (char *)(lang[0] ? lang : "en"),
                     "-w", (char *)path, "--", (char *)word, NULL };
    struct stat st;
    pid_t pid;
    int status, ret = 0;

    if (posix_spawnp(&pid, "espeak-ng", NULL, NULL, argv, environ) == 0)
        waitpid(pid, &status, 0);
    if (stat(path, &st) == 0 && st.st_size > 0)
        ret = 1;

    (*env)->ReleaseStringUTFChars(env, sWord, word);
    (*env)->ReleaseStringUTFChars(env, sLangCode, lang);
    (*env)->ReleaseStringUTFChars(env, sLocalPath, path);
    return ret;
}

JNIEXPORT void JNICALL
Java_alnoria_common_code_BisObject_showSigner(JNIEnv *env, jobject thiz)
{
}
