/*
 * libUtils: the native side of com.garsanix.vr_desktop.NativeUtils (links, modes, signals,
 * processes, FIFOs and reads/writes on their descriptors, environment).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <sched.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysinfo.h>
#include <sys/types.h>
#include <unistd.h>

#define FN(name) Java_com_garsanix_vr_1desktop_NativeUtils_##name

static char *readWholeFile(const char *path, long *length) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 4096, len = 0;
    char *buf = malloc(cap + 1);
    size_t n;
    while (buf && (n = fread(buf + len, 1, cap - len, f)) > 0) {
        len += n;
        if (len == cap) {
            cap *= 2;
            buf = realloc(buf, cap + 1);
        }
    }
    fclose(f);
    if (!buf) return NULL;
    buf[len] = 0;
    *length = (long) len;
    return buf;
}

JNIEXPORT jboolean JNICALL FN(nativeSymlink)(JNIEnv *env, jclass cls, jstring target, jstring symPath) {
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    const char *p = (*env)->GetStringUTFChars(env, symPath, NULL);
    int r = symlink(t, p);
    (*env)->ReleaseStringUTFChars(env, target, t);
    (*env)->ReleaseStringUTFChars(env, symPath, p);
    return r == 0;
}

/* The command line with its arguments separated by spaces. */
JNIEXPORT jstring JNICALL FN(nativeGetProcessCommand)(JNIEnv *env, jclass cls, jint pid) {
    char path[64];
    long len = 0;
    snprintf(path, sizeof path, "/proc/%d/cmdline", pid);
    char *buf = readWholeFile(path, &len);
    if (!buf) return NULL;
    for (long i = 0; i < len; i++)
        if (buf[i] == 0) buf[i] = ' ';
    while (len > 0 && buf[len - 1] == ' ') buf[--len] = 0;
    jstring s = (*env)->NewStringUTF(env, buf);
    free(buf);
    return s;
}

/* The kernel's short name of the process (at most 15 characters). */
JNIEXPORT jstring JNICALL FN(nativeGetProcessCommandTruncated)(JNIEnv *env, jclass cls, jint pid) {
    char path[64];
    long len = 0;
    snprintf(path, sizeof path, "/proc/%d/comm", pid);
    char *buf = readWholeFile(path, &len);
    if (!buf) return NULL;
    while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == ' ')) buf[--len] = 0;
    jstring s = (*env)->NewStringUTF(env, buf);
    free(buf);
    return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetProcessExecutable)(JNIEnv *env, jclass cls, jint pid) {
    char path[64], target[4096];
    snprintf(path, sizeof path, "/proc/%d/exe", pid);
    ssize_t n = readlink(path, target, sizeof target - 1);
    if (n < 0) return NULL;
    target[n] = 0;
    return (*env)->NewStringUTF(env, target);
}

static int parentOf(long pid) {
    char path[64], buf[512];
    snprintf(path, sizeof path, "/proc/%ld/stat", pid);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = 0;
    /* "pid (comm) state ppid ...": the name may hold spaces, so read after its last ')'. */
    char *end = strrchr(buf, ')');
    int ppid = 0;
    if (end) sscanf(end + 1, " %*c %d", &ppid);
    return ppid;
}

/*
 * The ids of this app's processes: this process and the ones it started (directly or not) that
 * run under its user, e.g. proot, the X server and their children.
 */
JNIEXPORT jintArray JNICALL FN(nativeGetMyProcesses)(JNIEnv *env, jclass cls) {
    DIR *dir = opendir("/proc");
    int count = 0, cap = 64;
    jint *pids = malloc(sizeof(jint) * cap);
    uid_t uid = getuid();
    long self = getpid();
    struct dirent *e;
    while (dir && (e = readdir(dir)) != NULL) {
        char *end;
        long pid = strtol(e->d_name, &end, 10);
        if (*end != 0 || pid <= 0) continue;
        char path[64];
        struct stat st;
        snprintf(path, sizeof path, "/proc/%ld", pid);
        if (stat(path, &st) != 0 || st.st_uid != uid) continue;
        long p = pid;
        for (int depth = 0; p > 1 && p != self && depth < 64; depth++) p = parentOf(p);
        if (p != self) continue;
        if (count == cap) {
            cap *= 2;
            pids = realloc(pids, sizeof(jint) * cap);
        }
        pids[count++] = (jint) pid;
    }
    if (dir) closedir(dir);
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, pids);
    free(pids);
    return result;
}

JNIEXPORT jboolean JNICALL FN(nativeChmod)(JNIEnv *env, jclass cls, jstring filePath, jint mode) {
    const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
    int r = chmod(p, (mode_t) mode);
    (*env)->ReleaseStringUTFChars(env, filePath, p);
    return r == 0;
}

JNIEXPORT void JNICALL FN(nativeKillProcess)(JNIEnv *env, jclass cls, jint pid) {
    kill(pid, SIGKILL);
}

/*
 * Pins a thread to one CPU. As the X11 thread calls it, the first argument is the thread (0: the
 * calling thread) and the second the CPU's index.
 */
JNIEXPORT jint JNICALL FN(nativeSetThreadAffinity)(JNIEnv *env, jclass cls, jint affinity, jint nativeThreadId) {
    cpu_set_t set;
    CPU_ZERO(&set);
    CPU_SET(nativeThreadId, &set);
    return sched_setaffinity(affinity, sizeof set, &set);
}

JNIEXPORT jint JNICALL FN(nativeGetNumCPUs)(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_CONF);
}

JNIEXPORT jlong JNICALL FN(nativeGetTotalSwapMemory)(JNIEnv *env, jclass cls) {
    struct sysinfo info;
    if (sysinfo(&info) != 0) return 0;
    return (jlong) info.totalswap * info.mem_unit;
}

/* Replaces every occurrence of target in the file; returns the count, or -1 when the file can't be read or written. */
JNIEXPORT jint JNICALL FN(nativeReplaceInFile)(JNIEnv *env, jclass cls, jstring filepath, jstring target, jstring replacement) {
    const char *p = (*env)->GetStringUTFChars(env, filepath, NULL);
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    const char *r = (*env)->GetStringUTFChars(env, replacement, NULL);
    long len = 0;
    int count = -1;
    char *buf = readWholeFile(p, &len);
    size_t tl = strlen(t), rl = strlen(r);
    if (buf && tl > 0) {
        count = 0;
        for (long i = 0; i + (long) tl <= len; i++)
            if (memcmp(buf + i, t, tl) == 0) count++;
        if (count > 0) {
            long outLen = len + (long) count * ((long) rl - (long) tl);
            char *out = malloc(outLen + 1);
            long o = 0;
            for (long i = 0; i < len;) {
                if (i + (long) tl <= len && memcmp(buf + i, t, tl) == 0) {
                    memcpy(out + o, r, rl);
                    o += rl;
                    i += tl;
                } else out[o++] = buf[i++];
            }
            FILE *f = fopen(p, "r+b");
            if (f && rl != tl) {
                fclose(f);
                f = fopen(p, "wb");
            }
            if (!f || fwrite(out, 1, outLen, f) != (size_t) outLen) count = -1;
            if (f) fclose(f);
            free(out);
        }
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, filepath, p);
    (*env)->ReleaseStringUTFChars(env, target, t);
    (*env)->ReleaseStringUTFChars(env, replacement, r);
    return count;
}

JNIEXPORT jint JNICALL FN(nativeSetEnv)(JNIEnv *env, jclass cls, jstring key, jstring value, jboolean overwrite) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int r = setenv(k, v, overwrite ? 1 : 0);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return r;
}

JNIEXPORT jboolean JNICALL FN(createPipe)(JNIEnv *env, jclass cls, jstring filePath) {
    const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
    int r = mkfifo(p, 0666);
    (*env)->ReleaseStringUTFChars(env, filePath, p);
    return r == 0;
}

/* Lines read so far from each descriptor, until their newline arrives. */
#define MAX_FDS 1024
#define LINE_MAX_LEN 65536
static char *pending[MAX_FDS];
static int pendingLength[MAX_FDS];

JNIEXPORT void JNICALL FN(closeFD)(JNIEnv *env, jclass cls, jint fd) {
    if (fd <= 0) return;
    close(fd);
    if (fd < MAX_FDS) {
        free(pending[fd]);
        pending[fd] = NULL;
        pendingLength[fd] = 0;
    }
}

/*
 * Returns the next whole line (without its newline) written to the descriptor, or null when no
 * whole line is there yet. The descriptor is non-blocking (openFD), so this never waits.
 */
JNIEXPORT jstring JNICALL FN(readFromFD)(JNIEnv *env, jclass cls, jint fd) {
    if (fd <= 0 || fd >= MAX_FDS) return NULL;
    if (!pending[fd]) pending[fd] = malloc(LINE_MAX_LEN + 1);
    char *line = pending[fd];
    char c;
    while (pendingLength[fd] < LINE_MAX_LEN) {
        ssize_t n = read(fd, &c, 1);
        if (n <= 0) return NULL;
        if (c == '\n') break;
        line[pendingLength[fd]++] = c;
    }
    line[pendingLength[fd]] = 0;
    pendingLength[fd] = 0;
    return (*env)->NewStringUTF(env, line);
}

/* Writes the data as one line. */
JNIEXPORT void JNICALL FN(writeToFD)(JNIEnv *env, jclass cls, jint fd, jstring data) {
    if (fd <= 0) return;
    const char *d = (*env)->GetStringUTFChars(env, data, NULL);
    size_t len = strlen(d);
    char *msg = malloc(len + 1);
    memcpy(msg, d, len);
    msg[len] = '\n';
    size_t off = 0;
    while (off < len + 1) {
        ssize_t n = write(fd, msg + off, len + 1 - off);
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            break;
        }
        off += n;
    }
    free(msg);
    (*env)->ReleaseStringUTFChars(env, data, d);
}

/*
 * writeSide true: the pipe's other end is the writer (the guest's clientOut), so it is opened here
 * for reading, without waiting for the writer. false: it is opened here for writing (the guest's
 * clientIn), waiting until the guest has it open for reading.
 */
JNIEXPORT jint JNICALL FN(openFD)(JNIEnv *env, jclass cls, jstring path, jboolean writeSide) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = writeSide ? open(p, O_RDONLY | O_NONBLOCK) : open(p, O_WRONLY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd < 0 ? 0 : fd;
}
