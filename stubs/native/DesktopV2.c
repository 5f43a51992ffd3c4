/*
 * Stand-in for libDesktopV2, the renderer behind the nom.vrd Linux activities (LinuxActivity's
 * natives). It draws nothing and handles no key.
 */
#include <jni.h>

#define FN(name) Java_nom_vrd_LinuxActivity_##name

JNIEXPORT void JNICALL FN(nativeOnCreate)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnDestroy)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnConfigurationChanged)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnPause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnResume)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL FN(nativeDispatchKeyEvent)(JNIEnv *env, jobject self, jint keyCode, jint action) { return JNI_FALSE; }
