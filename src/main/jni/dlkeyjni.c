/*
 * libdlkeyjni: the native half of the key download, behind CallNative.
 *
 * It builds the key request, takes the master POS's key reply and hands the decrypted key text to
 * Java through Provider's callbacks. Every message is a 2-byte type, a 2-byte body length (both
 * big-endian) and the body; DownloadCom frames and unframes them.
 *   0001 key request, terminal to master: tid, mid and sn, each after a 1-byte length
 *   0081 key reply, master to terminal: the key text, RSA-encrypted with the master's private key
 *   0002 load result, terminal to master: one status byte, 00 loaded, 04 failed
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MSG_KEY_REQUEST 0x0001
#define MSG_KEY_REPLY 0x0081
#define MSG_LOAD_RESULT 0x0002
#define STATUS_LOADED 0x00
#define STATUS_FAILED 0x04
#define HEADER_LEN 4
#define FIELD_MAX 255
#define DEFAULT_PUBKEY_PATH "/sdcard/dlkey/pubkey.pem"

static unsigned char tid[FIELD_MAX], mid[FIELD_MAX], sn[FIELD_MAX];
static int tid_len, mid_len, sn_len;

static int keep_field(JNIEnv *env, jbyteArray src, unsigned char *dst)
{
    jsize len;

    if (src == NULL) {
        return 0;
    }
    len = (*env)->GetArrayLength(env, src);
    if (len > FIELD_MAX) {
        len = FIELD_MAX;
    }
    (*env)->GetByteArrayRegion(env, src, 0, len, (jbyte *) dst);
    return len;
}

static void put_header(unsigned char *msg, int type, int body_len)
{
    msg[0] = (unsigned char) (type >> 8);
    msg[1] = (unsigned char) type;
    msg[2] = (unsigned char) (body_len >> 8);
    msg[3] = (unsigned char) body_len;
}

static int put_field(unsigned char *msg, const unsigned char *field, int len)
{
    msg[0] = (unsigned char) len;
    memcpy(msg + 1, field, len);
    return len + 1;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);

    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    }
    return array;
}

/* Provider's callbacks; the class comes from CallNative's class loader. */
static jobject new_provider(JNIEnv *env, jclass *cls)
{
    *cls = (*env)->FindClass(env, "com/dorvovan/downloadkey/downloadflow/Provider");
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, *cls, (*env)->GetMethodID(env, *cls, "<init>", "()V"));
}

/* listen 1: DownloadCom waits for the answer; 0: the session ends after sending. */
static jint send_to_master(JNIEnv *env, const unsigned char *msg, int len, int listen)
{
    jclass cls;
    jobject provider = new_provider(env, &cls);
    jbyteArray data;

    if (provider == NULL || (data = to_java(env, msg, len)) == NULL) {
        return -1;
    }
    return (*env)->CallIntMethod(env, provider, (*env)->GetMethodID(env, cls, "CbDLKeySendData", "([BII)I"),
                                 data, len, listen);
}

static void put_load_result(unsigned char *msg, int status)
{
    put_header(msg, MSG_LOAD_RESULT, 1);
    msg[HEADER_LEN] = (unsigned char) status;
}

/* Hands the RSA block to Provider and, when key text comes back, has it load the keys. */
static int end_with_key_reply(JNIEnv *env, const unsigned char *block, int block_len)
{
    const char *path = getenv("DLKEY_PUBKEY");
    unsigned char result[HEADER_LEN + 1];
    jclass cls;
    jobject provider = new_provider(env, &cls);
    jbyteArray rsa, key_text;
    jstring jpath;

    if (provider == NULL || (rsa = to_java(env, block, block_len)) == NULL
            || (jpath = (*env)->NewStringUTF(env, path != NULL ? path : DEFAULT_PUBKEY_PATH)) == NULL) {
        return 0;
    }
    key_text = (jbyteArray) (*env)->CallObjectMethod(env, provider,
            (*env)->GetMethodID(env, cls, "CbCalRsaDecrypt", "(Ljava/lang/String;[BI)[B"), jpath, rsa, block_len);
    if ((*env)->ExceptionCheck(env) || key_text == NULL || (*env)->GetArrayLength(env, key_text) == 0) {
        return 0;
    }

    /* DownloadCom sets the status byte to 04 when the keys do not load. */
    put_load_result(result, STATUS_LOADED);
    (*env)->CallIntMethod(env, provider, (*env)->GetMethodID(env, cls, "CbDLKeyEndProcess", "([BI[BI)I"),
                          to_java(env, result, sizeof(result)), (jint) sizeof(result),
                          key_text, (*env)->GetArrayLength(env, key_text));
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_dorvovan_downloadkey_jniinterface_CallNative_DlKeySetParam(JNIEnv *env, jclass clazz, jint port,
        jbyteArray jtid, jbyteArray jmid, jbyteArray jsn)
{
    tid_len = keep_field(env, jtid, tid);
    mid_len = keep_field(env, jmid, mid);
    sn_len = keep_field(env, jsn, sn);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_dorvovan_downloadkey_jniinterface_CallNative_DlKeyStartProcess(JNIEnv *env, jclass clazz)
{
    unsigned char msg[HEADER_LEN + 3 * (FIELD_MAX + 1)];
    int len = HEADER_LEN;

    len += put_field(msg + len, tid, tid_len);
    len += put_field(msg + len, mid, mid_len);
    len += put_field(msg + len, sn, sn_len);
    put_header(msg, MSG_KEY_REQUEST, len - HEADER_LEN);
    return send_to_master(env, msg, len, 1);
}

/* Gives 1 when the payload is taken as the key reply; any other is answered with status 04. */
JNIEXPORT jint JNICALL
Java_com_dorvovan_downloadkey_jniinterface_CallNative_DlKeyReceiveData(JNIEnv *env, jclass clazz,
        jbyteArray dest_buf, jint len)
{
    unsigned char *payload, result[HEADER_LEN + 1];
    int body_len, taken = 0;
    jsize available = dest_buf == NULL ? 0 : (*env)->GetArrayLength(env, dest_buf);

    if (len > available) {
        len = available;
    }
    if (len >= HEADER_LEN && (payload = malloc(len)) != NULL) {
        (*env)->GetByteArrayRegion(env, dest_buf, 0, len, (jbyte *) payload);
        body_len = (payload[2] << 8) | payload[3];
        if (((payload[0] << 8) | payload[1]) == MSG_KEY_REPLY && body_len > 0 && body_len <= len - HEADER_LEN) {
            taken = end_with_key_reply(env, payload + HEADER_LEN, body_len);
        }
        free(payload);
    }
    if (!taken && !(*env)->ExceptionCheck(env)) {
        put_load_result(result, STATUS_FAILED);
        send_to_master(env, result, sizeof(result), 0);
    }
    return taken;
}
