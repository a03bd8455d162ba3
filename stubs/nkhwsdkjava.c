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
#include <arpa/inet.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define PKG "com/welberel/hwsdk/"
#define FN(name) JNICALL Java_com_welberel_hwsdk_WelberelFPTerminal_##name
#define AT(name) JNICALL Java_com_welberel_hwsdk_standin_AtTerminal_##name
#define MAX_TERMINALS 64

/* An option of the terminal: current and saved values, "" where not known. */
typedef struct Option {
    char name[64], current[128], saved[128];
    struct Option *next;
} Option;

/* A file kept in the terminal's memory; time by the terminal's clock. */
typedef struct File {
    char name[256];
    jbyte *data;
    long size;
    long long time;
    struct File *next;
} File;

/* A terminal on the stand-in network. */
typedef struct {
    char serial[64], ip[64], hardware[32], display[32];
    int listed, ipChanged;
    char connectivity[16];
    long long clockOffset;                    /* terminal clock less this machine's, in ms */
    int editLine, editColumn, editSize, editFlags;
    jbyte offline[256][16];                   /* EventRecords logged while Offline */
    int offlineCount;
    int config[18], saved[18];                /* configuration groups 1..17 */
    Option *options;
    int sensors, outputs;
    int turnstileAllowed;                     /* directions: 1 entry, 2 exit */
    long long turnstileUntil;
    int turnstileCounts[4];                   /* entries, exits, unauthorized entries, unauthorized exits */
    char mask[64], gateway[64], serverIP[64], serverMAC[64], passPhrase[128];
    int imagePing;
    int filesActive, localTemplates;
    File *files;
} Terminal;

/* The connection record behind WelberelFPTerminal.nativeData. */
typedef struct {
    char serial[64], ip[64], version[128];
    int imageEvents, cardFormat, active, resultCode;
    volatile int running;                     /* the heartbeat thread's */
    pthread_t heartbeat;
    JavaVM *vm;
    jobject self;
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
            t->config[5] = t->saved[5] = 100;     /* HEARTBEAT_INTERVAL */
            t->config[6] = t->saved[6] = 500;     /* HEARTBEAT_TIMEOUT */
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

/* While connected: heartbeatArrived() every HEARTBEAT_INTERVAL tenths of a second, while the terminal is listed. */
static void *heartbeats(void *arg)
{
    Conn *c = arg;
    JNIEnv *env;
    int waited;
    (*c->vm)->AttachCurrentThreadAsDaemon(c->vm, (void **)&env, NULL);
    while (c->running) {
        Terminal *t;
        (*env)->PushLocalFrame(env, 16);
        t = lookup(env, c->serial, c->ip);
        if (t)
            (*env)->CallVoidMethod(env, c->self, method(env, c->self, "heartbeatArrived", "()V"));
        (*env)->ExceptionClear(env);
        (*env)->PopLocalFrame(env, NULL);
        for (waited = 0; c->running && (!waited || waited < (t ? t->config[5] * 100 : 100)); waited += 10)
            usleep(10000);
    }
    (*c->vm)->DetachCurrentThread(c->vm);
    return NULL;
}

JNIEXPORT void FN(setActiveN)(JNIEnv *env, jobject self, jboolean on)
{
    Conn *c = conn(env, self, 1);
    if (on && !c->running) {
        (*env)->GetJavaVM(env, &c->vm);
        c->self = (*env)->NewGlobalRef(env, self);
        c->running = 1;
        pthread_create(&c->heartbeat, NULL, heartbeats, c);
    } else if (!on && c->running) {
        c->running = 0;
        pthread_join(c->heartbeat, NULL);
        (*env)->DeleteGlobalRef(env, c->self);
    }
    c->active = on;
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

static long long nowMillis(void)
{
    struct timeval now;
    gettimeofday(&now, NULL);
    return (long long)now.tv_sec * 1000 + now.tv_usec / 1000;
}

static jobject dateAt(JNIEnv *env, long long millis)
{
    jclass date = (*env)->FindClass(env, "java/util/Date");
    return (*env)->NewObject(env, date, (*env)->GetMethodID(env, date, "<init>", "(J)V"), (jlong)millis);
}

/* The terminal's clock as a java.util.Date. */
static jobject clockDate(JNIEnv *env, Terminal *t)
{
    return dateAt(env, nowMillis() + t->clockOffset);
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

/* The display's lines, and its columns in *columns; 0 for a display of unknown size. */
static int displaySize(Terminal *t, int *columns)
{
    int lines = 0;
    *columns = 0;
    if (!strcmp(t->display, "Text2x16"))
        lines = 2, *columns = 16;
    else if (!strcmp(t->display, "Graphical8x21"))
        lines = 8, *columns = 21;
    return lines;
}

JNIEXPORT void FN(showMessage)(JNIEnv *env, jobject self, jint line, jint column, jint duration, jstring message)
{
    Terminal *t = need(env, self);
    int lines, columns;
    char shown[256];
    if (!t)
        return;
    lines = displaySize(t, &columns);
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

/* ---- Outputs, sensors, turnstile, configuration, options ---- */

JNIEXPORT void FN(controlDevice)(JNIEnv *env, jobject self, jint index, jboolean on, jint pulseTime, jint shortPulses,
                                 jint shortPulseTime)
{
    Terminal *t = need(env, self);
    if (!t)
        return;
    if (index < 0 || index > 15) {
        fail(env, "Unknown device %d", index);
        return;
    }
    t->outputs = on ? t->outputs | 1 << index : t->outputs & ~(1 << index);
    say(t, "device %d %s", index, on ? "on" : "off");
}

JNIEXPORT jintArray FN(getSensors)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    jintArray result;
    if (!t)
        return NULL;
    result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 1, &t->sensors);
    (*env)->SetIntArrayRegion(env, result, 1, 1, &t->outputs);
    return result;
}

JNIEXPORT jboolean FN(isSensorOnN)(JNIEnv *env, jobject self, jint index)
{
    Terminal *t = need(env, self);
    return t && index >= 0 && index < 32 && (t->sensors & 1 << index);
}

JNIEXPORT jint FN(getStatus)(JNIEnv *env, jobject self, jint type, jint index)
{
    Terminal *t = need(env, self);
    int status = 1, columns;                      /* SYSTEM */
    if (!t)
        return 0;
    if (displaySize(t, &columns))
        status |= 2;                              /* DISPLAY */
    if (conn(env, self, 0)->imageEvents)
        status |= 4;                              /* CAPTURE */
    return type & status;
}

JNIEXPORT void AT(setSensor)(JNIEnv *env, jclass cls, jobject self, jint index, jboolean on)
{
    Terminal *t = need(env, self);
    int bit = 1 << index, was;
    jobject e;
    if (!t)
        return;
    was = t->sensors & bit;
    t->sensors = on ? t->sensors | bit : t->sensors & ~bit;
    if (!(on && !was && (t->config[10] & bit)) && !(!on && was && (t->config[11] & bit)))
        return;
    e = newEvent(env, self, 4);
    setInt(env, e, "sensorState", t->sensors);
    setInt(env, e, "sensorMaskUp", t->config[10]);
    setInt(env, e, "sensorMaskDown", t->config[11]);
    post(env, self, e, 0);
}

JNIEXPORT jboolean FN(unlockTurnstile)(JNIEnv *env, jobject self, jboolean automatic, jboolean bilateral, jint maxTime)
{
    Terminal *t = need(env, self);
    if (!t || (t->config[1] & 0xf00) == 0)       /* MASK_MODE is MODE_NONE */
        return JNI_FALSE;
    t->turnstileAllowed = bilateral ? 3 : 1;
    t->turnstileUntil = nowMillis() + maxTime * 1000LL;
    return JNI_TRUE;
}

JNIEXPORT void AT(passTurnstile)(JNIEnv *env, jclass cls, jobject self, jint direction)
{
    Terminal *t = need(env, self);
    jobject e;
    if (!t)
        return;
    if ((t->turnstileAllowed & direction) && nowMillis() < t->turnstileUntil)
        t->turnstileCounts[direction == 2]++;
    else
        t->turnstileCounts[2 + (direction == 2)]++;
    t->turnstileAllowed = 0;
    e = newEvent(env, self, 6);
    setInt(env, e, "turnDirection", direction);
    post(env, self, e, 0);
}

JNIEXPORT jobject FN(getTurnstileReport)(JNIEnv *env, jobject self, jint index)
{
    Terminal *t = need(env, self);
    jclass cls = (*env)->FindClass(env, PKG "TurnstileReport");
    jobject r;
    if (!t)
        return NULL;
    if (index != 0) {
        fail(env, "Unknown turnstile %d", index);
        return NULL;
    }
    r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    setInt(env, r, "configuration", t->config[1]);
    setInt(env, r, "status", t->turnstileAllowed && nowMillis() < t->turnstileUntil);
    setInt(env, r, "sensorState", t->sensors);
    setInt(env, r, "countEntries", t->turnstileCounts[0]);
    setInt(env, r, "countExits", t->turnstileCounts[1]);
    setInt(env, r, "countUnauthorizedEntries", t->turnstileCounts[2]);
    setInt(env, r, "countUnauthorizedExits", t->turnstileCounts[3]);
    return r;
}

/* The terminal that answers, when the configuration group is known; else NULL with the exception thrown. */
static Terminal *needGroup(JNIEnv *env, jobject self, int group)
{
    Terminal *t = need(env, self);
    if (t && (group < 1 || group > 17)) {
        fail(env, "Unknown configuration group %d", group);
        return NULL;
    }
    return t;
}

JNIEXPORT jint FN(getConfigurationValue)(JNIEnv *env, jobject self, jint group)
{
    Terminal *t = needGroup(env, self, group);
    return t ? t->config[group] : 0;
}

JNIEXPORT jintArray FN(getConfiguration)(JNIEnv *env, jobject self, jint group)
{
    Terminal *t = needGroup(env, self, group);
    jintArray result;
    if (!t)
        return NULL;
    result = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, result, 0, 1, &t->config[group]);
    return result;
}

JNIEXPORT void FN(setConfigurationValue_1n)(JNIEnv *env, jobject self, jint group, jint value, jint flags)
{
    Terminal *t = needGroup(env, self, group);
    if (!t)
        return;
    t->config[group] = value;
    if (flags & 1)                                /* PERMANENT */
        t->saved[group] = value;
}

JNIEXPORT void FN(sm_1updateMasks)(JNIEnv *env, jobject self, jshort up, jshort down)
{
    Terminal *t = need(env, self);
    if (!t)
        return;
    t->config[10] = up & 0xffff;
    t->config[11] = down & 0xffff;
}

JNIEXPORT void FN(sm_1saveMasks)(JNIEnv *env, jobject self, jboolean permanent)
{
    Terminal *t = need(env, self);
    if (t && permanent) {
        t->saved[10] = t->config[10];
        t->saved[11] = t->config[11];
    }
}

JNIEXPORT jshort FN(sm_1getMaskUp)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (jshort)t->config[10] : 0;
}

JNIEXPORT jshort FN(sm_1getMaskDown)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (jshort)t->config[11] : 0;
}

/* The option by name (a HwLibrary.Option, or Slave<N>_ and one), made on first need; NULL when unknown. */
static Option *option(JNIEnv *env, Terminal *t, jstring name)
{
    char wanted[64];
    int prefix = 0;
    Option *o;
    text(env, name, wanted, sizeof wanted);
    sscanf(wanted, "Slave%*u_%n", &prefix);
    if (!constant(env, PKG "HwLibrary$Option", wanted + prefix))
        return NULL;
    for (o = t->options; o; o = o->next)
        if (!strcmp(o->name, wanted))
            return o;
    o = calloc(1, sizeof *o);
    strcpy(o->name, wanted);
    o->next = t->options;
    t->options = o;
    return o;
}

JNIEXPORT jstring FN(getOption)(JNIEnv *env, jobject self, jstring name, jobject valueType)
{
    Terminal *t = need(env, self);
    Option *o = t ? option(env, t, name) : NULL;
    char type[16];
    const char *value = "";                       /* Default: not known */
    if (!t)
        return NULL;
    if (!o) {
        char wanted[64];
        text(env, name, wanted, sizeof wanted);
        fail(env, "Unknown option %s", wanted);
        return NULL;
    }
    text(env, enumName(env, valueType), type, sizeof type);
    if (!strcmp(type, "Current") || (!strcmp(type, "Effective") && o->current[0]))
        value = o->current;
    else if (!strcmp(type, "Saved") || !strcmp(type, "Effective"))
        value = o->saved;
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jobject FN(setOption)(JNIEnv *env, jobject self, jstring name, jstring value, jboolean permanent)
{
    Terminal *t = need(env, self);
    Option *o = t ? option(env, t, name) : NULL;
    if (!t)
        return NULL;
    if (!o)
        return constant(env, PKG "SetOptionResult", "OptionUnknown");
    text(env, value, o->current, sizeof o->current);
    if (permanent)
        strcpy(o->saved, o->current);
    return constant(env, PKG "SetOptionResult", o->current[0] ? "ValueSet" : "ValueUseDefault");
}

/* ---- Network, pass phrase, clock, heartbeats, printer, speaker, restart ---- */

/* Copies an address into buf: "" or a valid IPv4 address; else 0 with the exception thrown. */
static int address(JNIEnv *env, jstring value, char *buf)
{
    struct in_addr a;
    text(env, value, buf, 64);
    if (buf[0] && inet_pton(AF_INET, buf, &a) != 1) {
        fail(env, "Bad address %s", buf);
        return 0;
    }
    return 1;
}

JNIEXPORT void FN(configureNetwork)(JNIEnv *env, jobject self, jstring ip, jstring mask, jstring gateway)
{
    Terminal *t = need(env, self);
    char newIP[64], newMask[64], newGateway[64];
    if (!t || !address(env, ip, newIP) || !address(env, mask, newMask) || !address(env, gateway, newGateway))
        return;
    if (newIP[0]) {
        pthread_mutex_lock(&lock);
        strcpy(t->ip, newIP);
        t->ipChanged = 1;
        pthread_mutex_unlock(&lock);
    }
    if (newMask[0])
        strcpy(t->mask, newMask);
    if (newGateway[0])
        strcpy(t->gateway, newGateway);
}

JNIEXPORT void FN(configureIPAddress)(JNIEnv *env, jobject self, jstring ip)
{
    FN(configureNetwork)(env, self, ip, NULL, NULL);
}

JNIEXPORT void FN(configureServer)(JNIEnv *env, jobject self, jstring serverIP, jstring gatewayIP, jstring gatewayMAC,
                                   jint flags)
{
    Terminal *t = need(env, self);
    if (!t)
        return;
    text(env, serverIP, t->serverIP, sizeof t->serverIP);
    text(env, gatewayIP, t->gateway, sizeof t->gateway);
    text(env, gatewayMAC, t->serverMAC, sizeof t->serverMAC);
}

/* Takes as server IP this machine's address that routes to the terminal; nothing is sent. */
JNIEXPORT void FN(autoConfigureServer)(JNIEnv *env, jobject self, jint flags)
{
    Terminal *t = need(env, self);
    struct sockaddr_in to = {0}, from = {0};
    socklen_t size = sizeof from;
    int s;
    if (!t)
        return;
    to.sin_family = AF_INET;
    to.sin_port = htons(9);
    inet_pton(AF_INET, t->ip, &to.sin_addr);
    s = socket(AF_INET, SOCK_DGRAM, 0);
    if (s < 0 || connect(s, (struct sockaddr *)&to, sizeof to) || getsockname(s, (struct sockaddr *)&from, &size))
        fail(env, "No route to terminal %s at %s", t->serial, t->ip);
    else
        inet_ntop(AF_INET, &from.sin_addr, t->serverIP, sizeof t->serverIP);
    if (s >= 0)
        close(s);
}

JNIEXPORT jstring FN(getNetworkMask)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (*env)->NewStringUTF(env, t->mask) : NULL;
}

JNIEXPORT jstring FN(getGatewayIP)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (*env)->NewStringUTF(env, t->gateway) : NULL;
}

JNIEXPORT jstring FN(getServerIP)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (*env)->NewStringUTF(env, t->serverIP) : NULL;
}

JNIEXPORT jstring FN(getServerMAC)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? (*env)->NewStringUTF(env, t->serverMAC) : NULL;
}

JNIEXPORT jboolean FN(getImagePingEnabled)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t && t->imagePing;
}

JNIEXPORT void FN(setImagePingEnabled)(JNIEnv *env, jobject self, jboolean enabled)
{
    Terminal *t = need(env, self);
    if (t)
        t->imagePing = enabled;
}

JNIEXPORT void FN(changePassPhraseN)(JNIEnv *env, jobject self, jstring passPhrase)
{
    Terminal *t = need(env, self);
    if (t)
        text(env, passPhrase, t->passPhrase, sizeof t->passPhrase);
}

JNIEXPORT jobject FN(getClock)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t ? clockDate(env, t) : NULL;
}

JNIEXPORT void FN(setClock)(JNIEnv *env, jobject self, jobject date)
{
    Terminal *t = need(env, self);
    if (t)
        t->clockOffset = (*env)->CallLongMethod(env, date, method(env, date, "getTime", "()J")) - nowMillis();
}

JNIEXPORT jint FN(getHeartbeatIntervalN)(JNIEnv *env, jobject self)
{
    return FN(getConfigurationValue)(env, self, 5);
}

JNIEXPORT jint FN(getHeartbeatTimeoutN)(JNIEnv *env, jobject self)
{
    return FN(getConfigurationValue)(env, self, 6);
}

JNIEXPORT void FN(setHeartbeatIntervalN)(JNIEnv *env, jobject self, jint value)
{
    FN(setConfigurationValue_1n)(env, self, 5, value, 0);
}

JNIEXPORT void FN(setHeartbeatTimeoutN)(JNIEnv *env, jobject self, jint value)
{
    FN(setConfigurationValue_1n)(env, self, 6, value, 0);
}

JNIEXPORT void FN(printTicket)(JNIEnv *env, jobject self, jobject record)
{
    Terminal *t = need(env, self);
    jobject date;
    char when[64];
    if (!t)
        return;
    date = (*env)->CallObjectMethod(env, record, method(env, record, "getDateTime", "()Ljava/util/Date;"));
    text(env, (*env)->CallObjectMethod(env, date, method(env, date, "toString", "()Ljava/lang/String;")), when, sizeof when);
    say(t, "print ticket: %s, person %d, event %d", when,
        (*env)->CallIntMethod(env, record, method(env, record, "getPersonID", "()I")),
        (*env)->CallByteMethod(env, record, method(env, record, "getEventType", "()B")));
}

JNIEXPORT void FN(printLine)(JNIEnv *env, jobject self, jstring line)
{
    Terminal *t = need(env, self);
    char printed[256];
    if (!t)
        return;
    text(env, line, printed, sizeof printed);
    say(t, "print: %s", printed);
}

JNIEXPORT void FN(printRaw)(JNIEnv *env, jobject self, jbyteArray data)
{
    Terminal *t = need(env, self);
    if (t)
        say(t, "print raw: %d bytes", (*env)->GetArrayLength(env, data));
}

JNIEXPORT void FN(sendAudioBuffer)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    Terminal *t = need(env, self);
    if (t)
        say(t, "play audio: %d bytes", (*env)->GetArrayLength(env, buffer));
}

JNIEXPORT jboolean FN(supportsRestart)(JNIEnv *env, jobject self)
{
    jobject type = FN(getHardwareType)(env, self);
    return type && (*env)->CallBooleanMethod(env, type, method(env, type, "isStandalone", "()Z"));
}

/* Current options and configuration go back to their saved values, and the display clears. */
JNIEXPORT void FN(restart)(JNIEnv *env, jobject self)
{
    Terminal *t;
    Option *o;
    if (!FN(supportsRestart)(env, self)) {
        if (!(*env)->ExceptionCheck(env))
            fail(env, "Restart is not supported by this hardware");
        return;
    }
    t = need(env, self);
    for (o = t->options; o; o = o->next)
        strcpy(o->current, o->saved);
    memcpy(t->config, t->saved, sizeof t->config);
    say(t, "restarted, display cleared");
}

/* ---- File transfer ---- */

/* The terminal, when its file transfer service is active; else NULL with the exception thrown. */
static Terminal *needFiles(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    if (t && !t->filesActive) {
        fail(env, "File transfer is not active");
        return NULL;
    }
    return t;
}

/* The link that holds the named file, or that ends the list when there is none. */
static File **fileLink(Terminal *t, const char *name)
{
    File **link = &t->files;
    while (*link && strcmp((*link)->name, name))
        link = &(*link)->next;
    return link;
}

/* The link that holds the named file, or NULL with the exception thrown. */
static File **existing(JNIEnv *env, Terminal *t, jstring name, char *buf)
{
    File **link;
    text(env, name, buf, 256);
    link = fileLink(t, buf);
    if (*link)
        return link;
    fail(env, "No file %s on terminal %s", buf, t->serial);
    return NULL;
}

static void transferred(JNIEnv *env, jobject self, const char *name, long size)
{
    jobject e = newEvent(env, self, 8);
    setObject(env, e, "text", "Ljava/lang/String;", (*env)->NewStringUTF(env, name));
    setInt(env, e, "bytesTransferred", size);
    setInt(env, e, "bytesTotal", size);
    post(env, self, e, 0);
}

static int fileCount(Terminal *t)
{
    File *f;
    int n = 0;
    for (f = t->files; f; f = f->next)
        n++;
    return n;
}

JNIEXPORT jboolean FN(ft_1isActive)(JNIEnv *env, jobject self)
{
    Terminal *t = need(env, self);
    return t && t->filesActive;
}

JNIEXPORT void FN(ft_1setActive)(JNIEnv *env, jobject self, jboolean on)
{
    Terminal *t = need(env, self);
    if (t)
        t->filesActive = on;
}

JNIEXPORT void FN(ft_1putFile)(JNIEnv *env, jobject self, jstring local, jstring remote)
{
    Terminal *t = needFiles(env, self);
    char localName[4096], remoteName[256];
    File **link, *file;
    FILE *in;
    long size;
    jbyte *data;
    if (!t)
        return;
    text(env, local, localName, sizeof localName);
    text(env, remote, remoteName, sizeof remoteName);
    in = fopen(localName, "rb");
    if (!in) {
        fail(env, "Cannot read %s", localName);
        return;
    }
    fseek(in, 0, SEEK_END);
    size = ftell(in);
    rewind(in);
    data = malloc(size + 1);
    size = fread(data, 1, size, in);
    fclose(in);
    link = fileLink(t, remoteName);
    if (!*link) {
        *link = calloc(1, sizeof **link);
        strcpy((*link)->name, remoteName);
    }
    file = *link;
    free(file->data);
    file->data = data;
    file->size = size;
    file->time = nowMillis() + t->clockOffset;
    transferred(env, self, remoteName, size);
}

JNIEXPORT jlong FN(ft_1getFile)(JNIEnv *env, jobject self, jstring local, jstring remote)
{
    Terminal *t = needFiles(env, self);
    char localName[4096], remoteName[256];
    File **link = t ? existing(env, t, remote, remoteName) : NULL;
    FILE *out;
    if (!link)
        return 0;
    text(env, local, localName, sizeof localName);
    out = fopen(localName, "wb");
    if (!out || fwrite((*link)->data, 1, (*link)->size, out) != (size_t)(*link)->size) {
        if (out)
            fclose(out);
        fail(env, "Cannot write %s", localName);
        return 0;
    }
    fclose(out);
    transferred(env, self, remoteName, (*link)->size);
    return (*link)->size;
}

JNIEXPORT jobjectArray FN(ft_1list)(JNIEnv *env, jobject self)
{
    Terminal *t = needFiles(env, self);
    jclass cls = (*env)->FindClass(env, PKG "WelberelFPTerminal$FileInfo");
    jobjectArray list;
    File *f;
    int i = 0;
    if (!t)
        return NULL;
    list = (*env)->NewObjectArray(env, fileCount(t), cls, NULL);
    for (f = t->files; f; f = f->next) {
        jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        setObject(env, info, "name", "Ljava/lang/String;", (*env)->NewStringUTF(env, f->name));
        (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "size", "J"), f->size);
        setObject(env, info, "dateTime", "Ljava/util/Date;", dateAt(env, f->time));
        (*env)->SetObjectArrayElement(env, list, i++, info);
    }
    return list;
}

JNIEXPORT void FN(ft_1delete)(JNIEnv *env, jobject self, jstring remote)
{
    Terminal *t = needFiles(env, self);
    char name[256];
    File **link = t ? existing(env, t, remote, name) : NULL, *file;
    if (!link)
        return;
    file = *link;
    *link = file->next;
    free(file->data);
    free(file);
}

JNIEXPORT void FN(ft_1rename)(JNIEnv *env, jobject self, jstring before, jstring after)
{
    Terminal *t = needFiles(env, self);
    char name[256], newName[256];
    File **link = t ? existing(env, t, before, name) : NULL;
    if (!link)
        return;
    text(env, after, newName, sizeof newName);
    if (strcmp(name, newName) && *fileLink(t, newName))
        FN(ft_1delete)(env, self, after);
    strcpy((*fileLink(t, name))->name, newName);
}

/* Takes every file now on the terminal into its local template base. */
JNIEXPORT void FN(ft_1storeLocal)(JNIEnv *env, jobject self, jobject format)
{
    Terminal *t = needFiles(env, self);
    char name[32];
    if (!t)
        return;
    text(env, enumName(env, format), name, sizeof name);
    if (!strcmp(name, "Unknown")) {
        fail(env, "Template format Unknown is refused");
        return;
    }
    t->localTemplates = fileCount(t);
}

JNIEXPORT void FN(ft_1updateBase)(JNIEnv *env, jobject self, jboolean compress)
{
    Terminal *t = needFiles(env, self);
    if (t)
        t->localTemplates = fileCount(t);
}

JNIEXPORT jint FN(ft_1getNoLocalTemplates)(JNIEnv *env, jobject self)
{
    Terminal *t = needFiles(env, self);
    return t ? t->localTemplates : 0;
}

/* Transfers end before the call returns: nothing to abort. */
JNIEXPORT void FN(ft_1abortFile)(JNIEnv *env, jobject self)
{
    needFiles(env, self);
}
