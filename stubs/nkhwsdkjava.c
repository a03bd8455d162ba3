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
#include <sys/time.h>

#define PKG "com/welberel/hwsdk/"
#define FN(name) JNICALL Java_com_welberel_hwsdk_WelberelFPTerminal_##name
#define AT(name) JNICALL Java_com_welberel_hwsdk_standin_AtTerminal_##name
#define MAX_TERMINALS 64

/* A terminal on the stand-in network. */
typedef struct {
    char serial[64], ip[64], hardware[32], display[32];
    int listed, ipChanged;
    char connectivity[16];
    long long clockOffset;                    /* terminal clock less this machine's, in ms */
    int editLine, editColumn, editSize, editFlags;
    jbyte offline[256][16];                   /* EventRecords logged while Offline */
    int offlineCount;
} Terminal;

/* The connection record behind WelberelFPTerminal.nativeData. */
typedef struct {
    char serial[64], ip[64], version[128];
    int imageEvents, cardFormat, active, resultCode;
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

/* Writes one line of what the terminal does. */
static void say(Terminal *t, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    printf("[%s] ", t->serial);
    vprintf(fmt, ap);
    printf("\n");
    fflush(stdout);
    va_end(ap);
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

static void setInt(JNIEnv *env, jobject obj, const char *name, int value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig), value);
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
            strcpy(t->connectivity, "Online");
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

/* ---- Events, connectivity, display ---- */

/* A new event of that type, made by the terminal object itself. */
static jobject newEvent(JNIEnv *env, jobject self, int type)
{
    jobject e = (*env)->CallObjectMethod(env, self, method(env, self, "createEvent", "()L" PKG "TerminalEvent;"));
    setInt(env, e, "eventType", type);
    return e;
}

/* Hands the event to the terminal object: queued, or waited on for the application's answer. */
static void post(JNIEnv *env, jobject self, jobject e, int wait)
{
    if (wait)
        (*env)->SetBooleanField(env, e, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, e), "waitingResult", "Z"), JNI_TRUE);
    (*env)->CallVoidMethod(env, self, method(env, self, wait ? "callEvent" : "postEvent", "(L" PKG "TerminalEvent;)V"), e);
}

/* The terminal's clock as a java.util.Date. */
static jobject clockDate(JNIEnv *env, Terminal *t)
{
    struct timeval now;
    jclass date = (*env)->FindClass(env, "java/util/Date");
    gettimeofday(&now, NULL);
    return (*env)->NewObject(env, date, (*env)->GetMethodID(env, date, "<init>", "(J)V"),
                             (jlong)now.tv_sec * 1000 + now.tv_usec / 1000 + t->clockOffset);
}

static jstring enumName(JNIEnv *env, jobject value)
{
    return (*env)->CallObjectMethod(env, value, method(env, value, "name", "()Ljava/lang/String;"));
}

JNIEXPORT void FN(setResultCode)(JNIEnv *env, jobject self, jint code)
{
    conn(env, self, 1)->resultCode = code;
}

JNIEXPORT jobject FN(getConnectivity)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? constant(env, PKG "Connectivity", t->connectivity) : NULL;
}

JNIEXPORT void FN(setConnectivity)(JNIEnv *env, jobject self, jobject connectivity)
{
    Terminal *t = need(env, self);
    int i;
    if (!t)
        return;
    text(env, enumName(env, connectivity), t->connectivity, sizeof t->connectivity);
    if (!strcmp(t->connectivity, "Offline"))
        return;
    for (i = 0; i < t->offlineCount; i++) {
        jobject e = newEvent(env, self, 9);
        jobject r = (*env)->CallObjectMethod(env, e, method(env, e, "createEventRecord", "()L" PKG "nks/EventRecord;"));
        jbyteArray bytes = (*env)->NewByteArray(env, 16);
        (*env)->SetByteArrayRegion(env, bytes, 0, 16, t->offline[i]);
        (*env)->CallVoidMethod(env, r, method(env, r, "copyFrom", "([B)V"), bytes);
        post(env, self, e, 0);
    }
    t->offlineCount = 0;
}

/* Logs a card reading that the terminal decided alone while Offline. */
static void logOffline(JNIEnv *env, Terminal *t)
{
    jclass cls = (*env)->FindClass(env, PKG "nks/EventRecord");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jbyteArray bytes;
    (*env)->CallVoidMethod(env, r, method(env, r, "setDateTime", "(Ljava/util/Date;)V"), clockDate(env, t));
    (*env)->CallVoidMethod(env, r, method(env, r, "setEventType", "(B)V"), (jbyte)0);   /* TE_NotRecognized */
    (*env)->CallVoidMethod(env, r, method(env, r, "setFunction", "(B)V"), (jbyte)2);    /* TR_Card */
    bytes = (*env)->CallObjectMethod(env, r, method(env, r, "array", "()[B"));
    if (t->offlineCount < 256)
        (*env)->GetByteArrayRegion(env, bytes, 0, 16, t->offline[t->offlineCount++]);
}

/* The card's text in the card format set: hexadecimal digits, or the big-endian value in decimal. */
static jstring cardText(JNIEnv *env, jbyteArray uid, int plainText)
{
    jbyte b[64];
    char hex[2 * 64 + 1] = "";
    jsize i, n = (*env)->GetArrayLength(env, uid);
    if (plainText) {
        jclass big = (*env)->FindClass(env, "java/math/BigInteger");
        jobject value = (*env)->NewObject(env, big, (*env)->GetMethodID(env, big, "<init>", "(I[B)V"), 1, uid);
        return (*env)->CallObjectMethod(env, value, method(env, value, "toString", "()Ljava/lang/String;"));
    }
    if (n > 64)
        n = 64;
    (*env)->GetByteArrayRegion(env, uid, 0, n, b);
    for (i = 0; i < n; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char)b[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void AT(typeKeys)(JNIEnv *env, jclass cls, jobject self, jstring keys)
{
    Terminal *t = need(env, self);
    char typed[256], echo[256];
    jobject e;
    if (!t)
        return;
    text(env, keys, typed, sizeof typed);
    if (t->editSize > 0) {
        if (strlen(typed) > (size_t)t->editSize)
            typed[t->editSize] = 0;
        strcpy(echo, typed);
        if (t->editFlags & 0x20)                  /* HIDDEN */
            memset(echo, '*', strlen(echo));
        say(t, "edit %d,%d: %s", t->editLine, t->editColumn, echo);
    }
    e = newEvent(env, self, 0);
    setObject(env, e, "text", "Ljava/lang/String;", (*env)->NewStringUTF(env, typed));
    post(env, self, e, 0);
}

JNIEXPORT void AT(touchIButton)(JNIEnv *env, jclass cls, jobject self, jstring id)
{
    jobject e;
    if (!need(env, self))
        return;
    e = newEvent(env, self, 1);
    setObject(env, e, "text", "Ljava/lang/String;", id);
    post(env, self, e, 0);
}

JNIEXPORT jint AT(showCard)(JNIEnv *env, jclass cls, jobject self, jbyteArray uid, jobject type)
{
    Terminal *t = need(env, self);
    Conn *c = conn(env, self, 0);
    jobject e;
    if (!t)
        return -1;
    if (!strcmp(t->connectivity, "Offline")) {
        logOffline(env, t);
        return -1;
    }
    e = newEvent(env, self, 2);
    setObject(env, e, "cardUID", "[B", uid);
    setObject(env, e, "cardType", "L" PKG "CardType;", type);
    setObject(env, e, "text", "Ljava/lang/String;", cardText(env, uid, c->cardFormat == 1));
    post(env, self, e, 1);
    return c->resultCode;
}

JNIEXPORT void AT(placeFinger)(JNIEnv *env, jclass cls, jobject self, jbyteArray image, jint width, jint height,
                               jbyteArray template)
{
    jobject e;
    if (!need(env, self))
        return;
    if (conn(env, self, 0)->imageEvents) {
        jobject img;
        e = newEvent(env, self, 3);
        img = (*env)->CallObjectMethod(env, e, method(env, e, "createImage", "()L" PKG "FPImage;"));
        setInt(env, img, "format", 0);            /* FORMAT_RAW */
        setInt(env, img, "width", width);
        setInt(env, img, "height", height);
        setObject(env, img, "data", "[B", image);
        post(env, self, e, 0);
    }
    e = newEvent(env, self, 7);
    setObject(env, e, "template", "[B", template);
    setObject(env, e, "templateFormat", "L" PKG "TemplateFormat;", constant(env, PKG "TemplateFormat", "GISDK"));
    post(env, self, e, 0);
}

JNIEXPORT void FN(showMessage)(JNIEnv *env, jobject self, jint line, jint column, jint duration, jstring message)
{
    Terminal *t = need(env, self);
    int lines = 0, columns = 0;
    char shown[256];
    if (!t)
        return;
    if (!strcmp(t->display, "Text2x16"))
        lines = 2, columns = 16;
    else if (!strcmp(t->display, "Graphical8x21"))
        lines = 8, columns = 21;
    if (line < 0 || column < 0 || (lines && (line >= lines || column >= columns))) {
        fail(env, "Line %d, column %d is outside the display", line, column);
        return;
    }
    text(env, message, shown, sizeof shown);
    say(t, "display %d,%d for %d: %s", line, column, duration, shown);
}

JNIEXPORT void FN(clearMessages)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    if (t)
        say(t, "display cleared");
}

JNIEXPORT void FN(resetDisplay)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    if (t)
        say(t, "display reset");
}

JNIEXPORT void FN(setEditArea)(JNIEnv *env, jobject self, jint line, jint column, jint size, jint reserved1,
                               jint reserved2, jint reserved3, jint flags, jstring defaultValue)
{
    Terminal *t = need(env, self);
    char value[256];
    if (!t)
        return;
    t->editLine = line;
    t->editColumn = column;
    t->editSize = size;
    t->editFlags = flags;
    text(env, defaultValue, value, sizeof value);
    say(t, "edit area %d,%d size %d: %s", line, column, size, value);
}
