/*
 * Stand-in for libNomX, the X server that runs inside the app (com.garsanix.vr_desktop.Linux.X11.NomX).
 * No X server runs: startX11 blocks like the server's main loop until the process ends, the
 * screen calls answer as for an empty screen, and input is dropped.
 */
#include <jni.h>
#include <pthread.h>

#define FN(name) Java_com_garsanix_vr_1desktop_Linux_X11_NomX_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t never = PTHREAD_COND_INITIALIZER;

JNIEXPORT jboolean JNICALL FN(startX11)(JNIEnv *env, jclass cls, jobjectArray argv) {
    pthread_mutex_lock(&lock);
    for (;;) pthread_cond_wait(&never, &lock);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(triggerFdNotify)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(createNotifyFd)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(notifyX11Thread)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(nativeSetCursorVisibility)(JNIEnv *env, jclass cls, jint i, jboolean v) {}
JNIEXPORT void JNICALL FN(createRenderer)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(destroyRenderer)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(lockPixMapAndEmptyDamage)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT jboolean JNICALL FN(shouldUpdate)(JNIEnv *env, jclass cls, jint i) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(shouldRedraw)(JNIEnv *env, jclass cls, jint i) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(updateCursorTexture)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(updateMonitorConfiguration)(JNIEnv *env, jclass cls, jint i, jint m, jint w, jint h) {}
JNIEXPORT void JNICALL FN(readCursorBackground)(JNIEnv *env, jclass cls, jint i, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL FN(getRenderingInfo)(JNIEnv *env, jclass cls, jint i, jobject info) {}
JNIEXPORT void JNICALL FN(finishRendering)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(unlockPixMap)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(writeCursorBackground)(JNIEnv *env, jclass cls, jint i, jint t, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL FN(nativeSendKeyEvent)(JNIEnv *env, jclass cls, jint i, jint k, jboolean p) {}
JNIEXPORT void JNICALL FN(nativeSendMouseButtonEvent)(JNIEnv *env, jclass cls, jint b, jboolean d) {}
JNIEXPORT void JNICALL FN(nativeSendMouseMoveEvent)(JNIEnv *env, jclass cls, jint i, jint x, jboolean p) {}
JNIEXPORT void JNICALL FN(nativeSendMouseScrollEvent)(JNIEnv *env, jclass cls, jint i, jboolean p) {}
JNIEXPORT void JNICALL FN(nativeWarpPointerToScreen)(JNIEnv *env, jclass cls, jint i) {}
JNIEXPORT void JNICALL FN(nativeProcessInputEvents)(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL FN(readyToInitialize)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(onContextReset)(JNIEnv *env, jclass cls, jint i) {}
