/*
 * Stand-in for libzcloud, the native detection engine and cloud link (not rebuilt here).
 * It keeps the settings it is given, answers logins from the credentials, keeps the detection
 * flag, and hands events, scans, lists and counters to com.prinevia.zips.stub.EngineBridge,
 * which does the protobuf work; report-attack and native-state events come back through
 * Zcloud.runnerEvent.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BRIDGE "com/prinevia/zips/stub/EngineBridge"
#define ZC(ret, name) JNIEXPORT ret JNICALL Java_com_prinevia_zips_Zcloud_##name
#define ZI(ret, name) JNIEXPORT ret JNICALL Java_com_prinevia_zips_Zips_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char *local_path, *device_id, *tenant_id, *acceptor, *tracking1, *tracking2, *version;
static int app_id, verbose, connection_state, detecting;

/* Copies a Java string (null as ""); the caller frees it. */
static char *dup_str(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void keep(char **slot, char *value) {
    pthread_mutex_lock(&mu);
    free(*slot);
    *slot = value;
    pthread_mutex_unlock(&mu);
}

static jstring get_str(JNIEnv *env, char **slot) {
    pthread_mutex_lock(&mu);
    jstring r = (*env)->NewStringUTF(env, *slot ? *slot : "");
    pthread_mutex_unlock(&mu);
    return r;
}

static int empty(JNIEnv *env, jstring s) {
    return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

/* A session token: FNV-1a over the acceptor, tenant and the given credentials. */
static jstring token(JNIEnv *env, const char *kind, jstring a, jstring b) {
    char *parts[5] = {NULL, NULL, strdup(kind), dup_str(env, a), dup_str(env, b)};
    unsigned long long h = 1469598103934665603ULL;
    char out[24];
    pthread_mutex_lock(&mu);
    parts[0] = strdup(acceptor ? acceptor : "");
    parts[1] = strdup(tenant_id ? tenant_id : "");
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < 5; i++) {
        for (const unsigned char *p = (const unsigned char *) parts[i]; *p; p++)
            h = (h ^ *p) * 1099511628211ULL;
        h = (h ^ 0xff) * 1099511628211ULL;
        free(parts[i]);
    }
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}

static jstring invalid(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "-1");
}

static jmethodID bridge(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, BRIDGE);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

ZC(void, setApp)(JNIEnv *env, jclass c, jint n) { app_id = n; }
ZC(void, setVerboseLevel)(JNIEnv *env, jclass c, jint v) { verbose = v; }
ZC(void, setConnectionState)(JNIEnv *env, jclass c, jint s) { connection_state = s; }
ZC(void, setLocalPath)(JNIEnv *env, jclass c, jstring s) { keep(&local_path, dup_str(env, s)); }
ZC(void, setTenantId)(JNIEnv *env, jclass c, jstring s) { keep(&tenant_id, dup_str(env, s)); }
ZC(void, setUniqueDeviceId)(JNIEnv *env, jclass c, jstring s) { keep(&device_id, dup_str(env, s)); }

ZC(void, setSecureCommunicationChannel)(JNIEnv *env, jclass c, jstring ip, jstring key) {
    keep(&acceptor, dup_str(env, ip));
}

ZC(void, setVersion)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e) {
    char *p[4] = {dup_str(env, a), dup_str(env, b), dup_str(env, d), dup_str(env, e)};
    char *v = malloc(strlen(p[0]) + strlen(p[1]) + strlen(p[2]) + strlen(p[3]) + 4);
    sprintf(v, "%s.%s.%s.%s", p[0], p[1], p[2], p[3]);
    for (int i = 0; i < 4; i++) free(p[i]);
    keep(&version, v);
}

ZC(void, init__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring a, jstring b) {
    keep(&tracking1, dup_str(env, a));
    keep(&tracking2, dup_str(env, b));
}

/* Auth token login: 0 for a token, -1 (invalid credentials) for none. */
ZC(jint, login__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring t) {
    return empty(env, t) ? -1 : 0;
}

/* User and password, or both empty for the device hash login, which needs a set device id. */
ZC(jstring, login__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring u, jstring p) {
    if (!empty(env, u) && !empty(env, p)) return token(env, "user", u, p);
    if (empty(env, u) && empty(env, p)) {
        jstring id = get_str(env, &device_id);
        if (!empty(env, id)) return token(env, "device", id, NULL);
    }
    return invalid(env);
}

ZC(jstring, loginWithActivationId)(JNIEnv *env, jclass c, jstring t) {
    return empty(env, t) ? invalid(env) : token(env, "activation", t, NULL);
}

ZC(jstring, loginForGood)(JNIEnv *env, jclass c, jstring t) {
    return empty(env, t) ? invalid(env) : token(env, "good", t, NULL);
}

ZC(jstring, loginWithInTune)(JNIEnv *env, jclass c, jstring u, jstring t) {
    return empty(env, u) || empty(env, t) ? invalid(env) : token(env, "intune", u, t);
}

ZC(jstring, loginWithIam)(JNIEnv *env, jclass c, jstring d, jstring access, jstring p, jstring iam) {
    return empty(env, d) ? invalid(env) : token(env, "iam", d, iam);
}

ZC(jint, resetPassword)(JNIEnv *env, jclass c, jstring u) { return empty(env, u) ? -1 : 0; }

/* The stand-in holds no cloud session, so a logout has nothing to end. */
ZC(void, logout)(JNIEnv *env, jclass c) {}

/* There is no screen-driven work in the stand-in. */
ZC(void, notifyScreenOn)(JNIEnv *env, jclass c) {}

/* Commands go to the cloud, which the stand-in does not have. */
ZC(void, notifyCommand)(JNIEnv *env, jclass c, jbyteArray cmd) {}

/* Hands each event to Zcloud.runnerEvent, as the engine does. */
static void run_events(JNIEnv *env, jobjectArray out) {
    if (!out || (*env)->ExceptionCheck(env)) return;
    jclass zcloud = (*env)->FindClass(env, "com/prinevia/zips/Zcloud");
    jmethodID runner = (*env)->GetStaticMethodID(env, zcloud, "runnerEvent", "([B)V");
    jsize n = (*env)->GetArrayLength(env, out);
    for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject e = (*env)->GetObjectArrayElement(env, out, i);
        (*env)->CallStaticVoidMethod(env, zcloud, runner, e);
        (*env)->DeleteLocalRef(env, e);
    }
}

/* The bridge turns the event into zero or more events for Zcloud.runnerEvent. */
ZC(void, notifyEvent)(JNIEnv *env, jclass zcloud, jbyteArray ev) {
    jclass b;
    jmethodID m = bridge(env, &b, "onEvent", "([BLjava/lang/String;)[[B");
    if (m) run_events(env, (*env)->CallStaticObjectMethod(env, b, m, ev, get_str(env, &local_path)));
}

/* Detection stops, and the engine reports its native state (not running) to the SDK. */
static void stop_detection(JNIEnv *env) {
    jclass b;
    jmethodID m = bridge(env, &b, "stopped", "()[[B");
    detecting = 0;
    if (m) run_events(env, (*env)->CallStaticObjectMethod(env, b, m));
}

ZC(void, terminate)(JNIEnv *env, jclass c) { stop_detection(env); }

ZI(void, startDetection)(JNIEnv *env, jclass c) { detecting = 1; }
ZI(void, stopDetection)(JNIEnv *env, jclass c) { stop_detection(env); }
ZI(jint, isDetectionRunning)(JNIEnv *env, jclass c) { return detecting; }

/* The SSL checks need the cloud's endpoints, which the stand-in does not have. */
ZI(void, runSslChecks)(JNIEnv *env, jclass c) {}

static jint listed(JNIEnv *env, const char *list, jstring path) {
    jclass b;
    jmethodID m = bridge(env, &b, "isListed", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (!m) return 0;
    return (*env)->CallStaticBooleanMethod(env, b, m, get_str(env, &local_path),
                                           (*env)->NewStringUTF(env, list), path) ? 1 : 0;
}

ZI(jint, isFileOnBlacklist)(JNIEnv *env, jclass c, jstring p) { return listed(env, "zblb.zdb.bin", p); }
ZI(jint, isFileOnWhitelist)(JNIEnv *env, jclass c, jstring p) { return listed(env, "whitelist", p); }

ZI(jbyteArray, scanApk)(JNIEnv *env, jclass c, jstring p) {
    jclass b;
    jmethodID m = bridge(env, &b, "scanApk", "(Ljava/lang/String;Ljava/lang/String;)[B");
    return m ? (*env)->CallStaticObjectMethod(env, b, m, p, get_str(env, &local_path)) : NULL;
}

static jlong counter(JNIEnv *env, jint kind, jint type) {
    jclass b;
    jmethodID m = bridge(env, &b, "counter", "(II)J");
    return m ? (*env)->CallStaticLongMethod(env, b, m, kind, type) : 0;
}

ZI(jlong, getNetworkCounter)(JNIEnv *env, jclass c, jint t) { return counter(env, 0, t); }
ZI(jlong, getAppsCounter)(JNIEnv *env, jclass c, jint t) { return counter(env, 1, t); }
ZI(jlong, getDeviceCounter)(JNIEnv *env, jclass c, jint t) { return counter(env, 2, t); }
