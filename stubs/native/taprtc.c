/*
 * Stand-in for the native core libtaprtc (JNI), built by gcc for the machine's own architecture.
 * A plain core without a voice engine of its own: it keeps NativeBridge.invoke, given to init, to
 * call into Java; when it has work for the main thread it asks for it through
 * invoke(METHOD_PUSH_IN_MAIN_THREAD), and Java answers by calling tickInMainThread there.
 */
#include <jni.h>

#define METHOD_PUSH_IN_MAIN_THREAD 4

static jclass bridge;
static jmethodID invoke;
/* A main-thread tick was asked for and has not run yet. */
static volatile int tick_pending;

static jstring call(JNIEnv *env, jint method, const char *json) {
    jstring arg = (*env)->NewStringUTF(env, json);
    return (jstring) (*env)->CallStaticObjectMethod(env, bridge, invoke, method, arg);
}

JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_init(JNIEnv *env, jclass cls, jobject method) {
    bridge = (jclass) (*env)->NewGlobalRef(env, cls);
    invoke = (*env)->FromReflectedMethod(env, method);
}

/* Self-test: one round trip through invoke, whose answer to the main-thread request is "". */
JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_test(JNIEnv *env, jclass cls) {
    jstring answer = invoke ? call(env, METHOD_PUSH_IN_MAIN_THREAD, "") : NULL;
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (answer != NULL && (*env)->GetStringUTFLength(env, answer) == 0) {
        tick_pending = 1;
        return;
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                     "invoke is not kept or did not answer the main-thread request");
}

/* One step of the core: its main-thread work runs on the next tick, asked for unless on its way. */
JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_poll(JNIEnv *env, jclass cls) {
    if (invoke && !tick_pending) {
        tick_pending = 1;
        call(env, METHOD_PUSH_IN_MAIN_THREAD, "");
    }
}

JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_tickInMainThread(JNIEnv *env, jclass cls) {
    tick_pending = 0;
}
