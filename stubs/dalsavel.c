/*
 * Stand-in for the game's native library "dalsavel" (the engine and renderer, not rebuilt here).
 * Each native method of DalsavelActivity logs its name and arguments through android.util.Log
 * with tag "dalsavel", and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1##name

static void log_i(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "dalsavel"), (*env)->NewStringUTF(env, msg));
}

/* Logs fmt with the two strings (or "null") in place of its %s. */
static void log_strings(JNIEnv *env, const char *fmt, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char msg[4096];
    snprintf(msg, sizeof msg, fmt, sa ? sa : "null", sb ? sb : "null");
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
    log_i(env, msg);
}

void FN(update_1mic_1amplitude)(JNIEnv *env, jobject self, jfloat newAmplitude) {
    char msg[128];
    snprintf(msg, sizeof msg, "native_update_mic_amplitude newAmplitude=%g", newAmplitude);
    log_i(env, msg);
}

void FN(key_1changed)(JNIEnv *env, jobject self, jint key, jboolean pressed) {
    char msg[128];
    snprintf(msg, sizeof msg, "native_key_changed key=%d pressed=%s", key, pressed ? "true" : "false");
    log_i(env, msg);
}

void FN(update_1touch)(JNIEnv *env, jobject self, jint event, jint x, jint y, jint id) {
    char msg[128];
    snprintf(msg, sizeof msg, "native_update_touch event=%d x=%d y=%d id=%d", event, x, y, id);
    log_i(env, msg);
}

void FN(gl_1render)(JNIEnv *env, jobject self) {
    log_i(env, "native_gl_render");
}

void FN(gl_1resize)(JNIEnv *env, jobject self, jint width, jint height) {
    char msg[128];
    snprintf(msg, sizeof msg, "native_gl_resize width=%d height=%d", width, height);
    log_i(env, msg);
}

void FN(pause)(JNIEnv *env, jobject self) {
    log_i(env, "native_pause");
}

void FN(notify_1purchase)(JNIEnv *env, jobject self, jstring purchaseToken) {
    log_strings(env, "native_notify_purchase purchaseToken=%s", purchaseToken, NULL);
}

void FN(notify_1price)(JNIEnv *env, jobject self, jstring purchaseToken, jstring price) {
    log_strings(env, "native_notify_price purchaseToken=%s price=%s", purchaseToken, price);
}

void FN(notify_1httpget)(JNIEnv *env, jobject self, jstring content, jlong ptr) {
    char fmt[64];
    snprintf(fmt, sizeof fmt, "native_notify_httpget content=%%s ptr=%lld", (long long) ptr);
    log_strings(env, fmt, content, NULL);
}

void FN(onVideoAdFinished)(JNIEnv *env, jobject self, jboolean completed) {
    log_i(env, completed ? "native_onVideoAdFinished completed=true" : "native_onVideoAdFinished completed=false");
}

void FN(merge_1save_1conflict)(JNIEnv *env, jobject self, jstring data) {
    log_strings(env, "native_merge_save_conflict data=%s", data, NULL);
}

void FN(start)(JNIEnv *env, jobject self, jstring homePath, jstring lang, jclass playGameServicesClass) {
    jclass cls = (*env)->GetObjectClass(env, playGameServicesClass);
    jmethodID getName = (*env)->GetMethodID(env, cls, "getName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, playGameServicesClass, getName);
    char fmt[1024];
    const char *sn = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(fmt, sizeof fmt, "native_start homePath=%%s lang=%%s playGameServicesClass=%s", sn);
    (*env)->ReleaseStringUTFChars(env, name, sn);
    log_strings(env, fmt, homePath, lang);
}
