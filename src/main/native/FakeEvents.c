/*
 * libFakeEvents: input from the Linux window into an X display through the XTest extension
 * (the input natives of com.garsanix.vr_desktop.Linux.X11.XVFB). One connection per display
 * number, opened on first use.
 */
#include <jni.h>
#include <stdio.h>
#include <X11/Xlib.h>
#include <X11/extensions/XTest.h>

#define FN(name) Java_com_garsanix_vr_1desktop_Linux_X11_XVFB_##name
#define MAX_DISPLAYS 64

static Display *displays[MAX_DISPLAYS];
static int lost[MAX_DISPLAYS];
static int mouseX[MAX_DISPLAYS], mouseY[MAX_DISPLAYS];

/* The X server went away (the session ended): Xlib must not end the app's process for it. */
static void onConnectionLost(Display *display, void *instance) {
    lost[(long) instance] = 1;
}

static int onIoError(Display *display) {
    return 0;
}

static Display *connect(int instanceId) {
    if (instanceId < 0 || instanceId >= MAX_DISPLAYS) return NULL;
    if (!displays[instanceId]) {
        XSetIOErrorHandler(onIoError);
        char name[32];
        snprintf(name, sizeof name, ":%d", instanceId);
        displays[instanceId] = XOpenDisplay(name);
        lost[instanceId] = 0;
        if (displays[instanceId]) XSetIOErrorExitHandler(displays[instanceId], onConnectionLost, (void *) (long) instanceId);
    }
    return lost[instanceId] ? NULL : displays[instanceId];
}

/* Android scan codes are Linux evdev codes; X keycodes are those plus 8. */
JNIEXPORT void JNICALL FN(nativeKeyEvent)(JNIEnv *env, jclass cls, jint instanceId, jint screen, jint scanCode, jint keyCode, jboolean pressed) {
    Display *d = connect(instanceId);
    if (!d) return;
    XTestFakeKeyEvent(d, (unsigned) scanCode + 8, pressed, CurrentTime);
    XFlush(d);
}

JNIEXPORT void JNICALL FN(nativeMouseButton)(JNIEnv *env, jclass cls, jint instanceId, jint screen, jint button, jboolean pressed) {
    Display *d = connect(instanceId);
    if (!d) return;
    XTestFakeButtonEvent(d, (unsigned) button, pressed, CurrentTime);
    XFlush(d);
}

/* relative: x and y are a step from the current place; otherwise a place on the screen. */
JNIEXPORT void JNICALL FN(nativeMouseMove)(JNIEnv *env, jclass cls, jint instanceId, jint screen, jint x, jint y, jboolean relative) {
    Display *d = connect(instanceId);
    if (!d) return;
    if (relative)
        XTestFakeRelativeMotionEvent(d, x, y, CurrentTime);
    else
        XTestFakeMotionEvent(d, screen < 0 ? 0 : screen, x, y, CurrentTime);
    XFlush(d);
}

/* Each step is a click of wheel button 4 (up, positive) or 5 (down, negative). */
JNIEXPORT void JNICALL FN(nativeMouseScroll)(JNIEnv *env, jclass cls, jint instanceId, jint screen, jint steps) {
    Display *d = connect(instanceId);
    if (!d) return;
    unsigned button = steps > 0 ? 4 : 5;
    int count = steps > 0 ? steps : -steps;
    for (int i = 0; i < count; i++) {
        XTestFakeButtonEvent(d, button, True, CurrentTime);
        XTestFakeButtonEvent(d, button, False, CurrentTime);
    }
    XFlush(d);
}

JNIEXPORT void JNICALL FN(nativeUpdateMouseLocation)(JNIEnv *env, jclass cls, jint instanceId, jint screen) {
    Display *d = connect(instanceId);
    if (!d) return;
    Window root, child;
    int rx, ry, wx, wy;
    unsigned mask;
    int s = screen < 0 || screen >= ScreenCount(d) ? 0 : screen;
    if (XQueryPointer(d, RootWindow(d, s), &root, &child, &rx, &ry, &wx, &wy, &mask)) {
        mouseX[instanceId] = rx;
        mouseY[instanceId] = ry;
    }
}

/* Puts the pointer on the given screen, at its last known place. */
JNIEXPORT void JNICALL FN(nativeWarpPointerToScreen)(JNIEnv *env, jclass cls, jint instanceId, jint screen) {
    Display *d = connect(instanceId);
    if (!d) return;
    XTestFakeMotionEvent(d, screen < 0 ? 0 : screen, mouseX[instanceId], mouseY[instanceId], CurrentTime);
    XFlush(d);
}

JNIEXPORT jint JNICALL FN(nativeGetMouseX)(JNIEnv *env, jclass cls, jint instanceId) {
    return instanceId < 0 || instanceId >= MAX_DISPLAYS ? 0 : mouseX[instanceId];
}

JNIEXPORT jint JNICALL FN(nativeGetMouseY)(JNIEnv *env, jclass cls, jint instanceId) {
    return instanceId < 0 || instanceId >= MAX_DISPLAYS ? 0 : mouseY[instanceId];
}

/* Drops the connection to a display whose server went away; the next event reconnects. */
JNIEXPORT void JNICALL FN(nativeResetXtestScreen)(JNIEnv *env, jclass cls, jint instanceId, jint screen) {
    if (instanceId < 0 || instanceId >= MAX_DISPLAYS || !displays[instanceId]) return;
    /* A lost connection is left as it is: closing it would talk to the server again. */
    if (!lost[instanceId]) XCloseDisplay(displays[instanceId]);
    displays[instanceId] = NULL;
    lost[instanceId] = 0;
    mouseX[instanceId] = mouseY[instanceId] = 0;
}
