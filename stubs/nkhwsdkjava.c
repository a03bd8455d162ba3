/*
 * STAND-IN, not the vendor's library: a small replacement for Welberel's native
 * library nkhwsdkjava and for the fingerprint terminals it speaks to, written from
 * the Java callers only, so that the SDK can be built, run and tested here.
 *
 * The network is the system property standin.terminals, read afresh each time:
 * comma-separated SERIAL@IP/HardwareType/DisplayType entries. A terminal's state
 * lives for the life of the process, keyed by serial number. What a terminal
 * shows, prints or plays is written to standard output as "[SERIAL] what".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define PKG "com/welberel/hwsdk/"
#define FN(name) JNICALL Java_com_welberel_hwsdk_WelberelFPTerminal_##name
#define MAX_TERMINALS 64

/* A terminal on the stand-in network. */
typedef struct {
    char serial[64], ip[64], hardware[32], display[32];
    int listed, ipChanged;
} Terminal;

/* The connection record behind WelberelFPTerminal.nativeData. */
typedef struct {
    char serial[64], ip[64], version[128];
    int imageEvents, cardFormat, active;
} Conn;

static Terminal terminals[MAX_TERMINALS];
static int terminalCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void fail(JNIEnv *env, const char *fmt, ...)
{
    char msg[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    (*env)->ThrowNew(env, (*env)->FindClass(env, PKG "WelberelHwException"), msg);
}

static void text(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, size, "%s", c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* An enum constant by name, or NULL when the enum has none. */
static jobject constant(JNIEnv *env, const char *cls, const char *name)
{
    char sig[128];
    jclass k = (*env)->FindClass(env, cls);
    jfieldID f;
    snprintf(sig, sizeof sig, "L%s;", cls);
    f = (*env)->GetStaticFieldID(env, k, name, sig);
    if (!f) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->GetStaticObjectField(env, k, f);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* Reads the listing afresh: which terminals are plugged in, and where. Call with lock held. */
static void readListing(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "standin.terminals"));
    char list[4096], *entry, *rest;
    int i;
    text(env, value, list, sizeof list);
    for (i = 0; i < terminalCount; i++)
        terminals[i].listed = 0;
    for (entry = strtok_r(list, ",", &rest); entry; entry = strtok_r(NULL, ",", &rest)) {
        char serial[64] = "", ip[64] = "", hardware[32] = "Unknown", display[32] = "Unknown";
        Terminal *t = NULL;
        if (sscanf(entry, " %63[^@]@%63[^/]/%31[^/]/%31s", serial, ip, hardware, display) < 2)
            continue;
        for (i = 0; i < terminalCount && !t; i++)
            if (!strcasecmp(terminals[i].serial, serial))
                t = &terminals[i];
        if (!t) {
            if (terminalCount == MAX_TERMINALS)
                continue;
            t = &terminals[terminalCount++];
            strcpy(t->serial, serial);
        }
        if (!t->ipChanged)
            strcpy(t->ip, ip);
        strcpy(t->hardware, hardware);
        strcpy(t->display, display);
        t->listed = 1;
    }
}

/* The listed terminal with that serial at that IP, or NULL. */
static Terminal *lookup(JNIEnv *env, const char *serial, const char *ip)
{
    Terminal *found = NULL;
    int i;
    pthread_mutex_lock(&lock);
    readListing(env);
    for (i = 0; i < terminalCount; i++)
        if (terminals[i].listed && !strcasecmp(terminals[i].serial, serial) && !strcmp(terminals[i].ip, ip))
            found = &terminals[i];
    pthread_mutex_unlock(&lock);
    return found;
}

static jfieldID nativeData(JNIEnv *env)
{
    return (*env)->GetFieldID(env, (*env)->FindClass(env, PKG "WelberelFPTerminal"), "nativeData", "J");
}

/* The connection record, made on first need when make is set. */
static Conn *conn(JNIEnv *env, jobject self, int make)
{
    Conn *c = (Conn *)(intptr_t)(*env)->GetLongField(env, self, nativeData(env));
    if (!c && make) {
        c = calloc(1, sizeof *c);
        (*env)->SetLongField(env, self, nativeData(env), (jlong)(intptr_t)c);
    }
    return c;
}

/* The terminal that answers a connected WelberelFPTerminal, or NULL with the exception thrown. */
static Terminal *need(JNIEnv *env, jobject self)
{
    Conn *c = conn(env, self, 0);
    Terminal *t;
    if (!c || !c->active) {
        fail(env, "Terminal is not active");
        return NULL;
    }
    t = lookup(env, c->serial, c->ip);
    if (!t)
        fail(env, "No answer from terminal %s at %s", c->serial, c->ip);
    return t;
}

/* ---- Library, connection, identity, discovery ---- */

JNIEXPORT jstring JNICALL Java_com_welberel_hwsdk_HwLibrary_getVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "nkhwsdkjava stand-in 1.0");
}

JNIEXPORT void FN(setSerialNumberN)(JNIEnv *env, jobject self, jstring serial)
{
    Conn *c = conn(env, self, 1);
    text(env, serial, c->serial, sizeof c->serial);
}

JNIEXPORT void FN(setIPAddressN)(JNIEnv *env, jobject self, jstring ip)
{
    Conn *c = conn(env, self, 1);
    text(env, ip, c->ip, sizeof c->ip);
}

JNIEXPORT void FN(setImageEventActiveN)(JNIEnv *env, jobject self, jboolean on)
{
    conn(env, self, 1)->imageEvents = on;
}

JNIEXPORT void FN(setCardFormatN)(JNIEnv *env, jobject self, jint format)
{
    conn(env, self, 1)->cardFormat = format;
}

JNIEXPORT void FN(setActiveN)(JNIEnv *env, jobject self, jboolean on)
{
    conn(env, self, 1)->active = on;
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jobject self)
{
    Conn *c = conn(env, self, 0);
    if (!c)
        return;
    FN(setActiveN)(env, self, JNI_FALSE);
    free(c);
    (*env)->SetLongField(env, self, nativeData(env), 0);
}

JNIEXPORT jlong FN(getHandle)(JNIEnv *env, jobject self)
{
    return (*env)->GetLongField(env, self, nativeData(env));
}

JNIEXPORT jstring FN(queryVersion)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    Conn *c = conn(env, self, 0);
    if (!t)
        return NULL;
    snprintf(c->version, sizeof c->version, "nkhwsdkjava stand-in firmware 1.0 (%s)", t->hardware);
    return (*env)->NewStringUTF(env, c->version);
}

JNIEXPORT jstring FN(getVersion)(JNIEnv *env, jobject self)
{
    Conn *c = conn(env, self, 0);
    return (*env)->NewStringUTF(env, c ? c->version : "");
}

JNIEXPORT jstring FN(querySerialNumber)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (*env)->NewStringUTF(env, t->serial) : NULL;
}

static jobject typeNamed(JNIEnv *env, const char *cls, const char *name)
{
    jobject value = constant(env, cls, name);
    return value ? value : constant(env, cls, "Unknown");
}

JNIEXPORT jobject FN(getHardwareType)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? typeNamed(env, PKG "HardwareType", t->hardware) : NULL;
}

JNIEXPORT jobject FN(getDisplayType)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? typeNamed(env, PKG "DisplayType", t->display) : NULL;
}

JNIEXPORT void JNICALL Java_com_welberel_hwsdk_WelberelFPMultiTerminal_discoverAllN(JNIEnv *env, jobject self)
{
    jmethodID add = method(env, self, "addInternal", "(Ljava/lang/String;Ljava/lang/String;)V");
    int i;
    pthread_mutex_lock(&lock);
    readListing(env);
    for (i = 0; i < terminalCount && !(*env)->ExceptionCheck(env); i++)
        if (terminals[i].listed)
            (*env)->CallVoidMethod(env, self, add, (*env)->NewStringUTF(env, terminals[i].serial),
                                   (*env)->NewStringUTF(env, terminals[i].ip));
    pthread_mutex_unlock(&lock);
}
