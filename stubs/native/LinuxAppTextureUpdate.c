/*
 * Stand-in for libLinuxAppTextureUpdate (the renderer that copies an Xvfb frame-buffer file into a
 * GL texture). It keeps the frame-buffer file of each display and reports a frame as ready when
 * that file can be read; it uploads nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_com_garsanix_vr_1desktop_Linux_X11_XVFB_##name
#define MAX_DISPLAYS 64

static char *frameBufferFiles[MAX_DISPLAYS];

JNIEXPORT void JNICALL FN(nativeSetFrameBufferFile)(JNIEnv *env, jclass cls, jint instanceId, jstring path) {
    if (instanceId < 0 || instanceId >= MAX_DISPLAYS) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(frameBufferFiles[instanceId]);
    frameBufferFiles[instanceId] = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL FN(nativeResetFrameBufferFile)(JNIEnv *env, jclass cls, jint instanceId) {
    if (instanceId < 0 || instanceId >= MAX_DISPLAYS) return;
    free(frameBufferFiles[instanceId]);
    frameBufferFiles[instanceId] = NULL;
}

JNIEXPORT jboolean JNICALL FN(nativeUpdateTextureFromMemoryMappedFile)(JNIEnv *env, jclass cls, jint instanceId, jint textureId, jint textureWidth, jboolean bindFBO) {
    if (instanceId < 0 || instanceId >= MAX_DISPLAYS || !frameBufferFiles[instanceId]) return JNI_FALSE;
    return access(frameBufferFiles[instanceId], R_OK) == 0;
}
