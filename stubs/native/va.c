/*
 * Stand-in for the native game library (libVA.so): the engine, renderer and game logic are not in
 * this repository. Every native method of com.solvalin.riskywars.NativeManager logs its name and
 * arguments through android.util.Log.i under the tag "VANative". nativeRunMain activates native
 * logging and the native interface, then blocks until nativeAppQuit, or until nativeOnKeyDown with
 * KEYCODE_BACK (the game deciding to quit), and returns 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

#define KEYCODE_BACK 4

static pthread_mutex_t quit_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
/* Each quit ends every native main running at that moment, and none started later. */
static unsigned long quit_generation = 0;

static void log_line(JNIEnv *env, const char *format, ...)
{
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "VANative");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buffer as UTF-8; "null" for null. */
static const char *utf(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    if (!value) {
        return "null";
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

/* Room for one Java string argument. */
#define S(name) char name[512]

static void quit(void)
{
    pthread_mutex_lock(&quit_lock);
    quit_generation++;
    pthread_cond_broadcast(&quit_cond);
    pthread_mutex_unlock(&quit_lock);
}

static void call_static_bool(JNIEnv *env, jclass clazz, const char *name, jboolean value)
{
    jmethodID method = (*env)->GetStaticMethodID(env, clazz, name, "(Z)V");
    (*env)->CallStaticVoidMethod(env, clazz, method, value);
}

#define FN(name) Java_com_solvalin_riskywars_NativeManager_##name

JNIEXPORT jint JNICALL FN(nativeRunMain)(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&quit_lock);
    unsigned long generation = quit_generation;
    pthread_mutex_unlock(&quit_lock);

    log_line(env, "nativeRunMain()");
    call_static_bool(env, clazz, "setNativeLogActive", JNI_TRUE);
    call_static_bool(env, clazz, "setNativeInterfaceActive", JNI_TRUE);

    pthread_mutex_lock(&quit_lock);
    while (generation == quit_generation) {
        pthread_cond_wait(&quit_cond, &quit_lock);
    }
    pthread_mutex_unlock(&quit_lock);

    log_line(env, "nativeRunMain() returns 0");
    return 0;
}

JNIEXPORT void JNICALL FN(nativeAppQuit)(JNIEnv *env, jclass clazz)
{
    log_line(env, "nativeAppQuit()");
    quit();
}

JNIEXPORT void JNICALL FN(nativeOnKeyDown)(JNIEnv *env, jclass clazz, jint keyCode)
{
    log_line(env, "nativeOnKeyDown(%d)", keyCode);
    if (keyCode == KEYCODE_BACK) {
        quit();
    }
}

JNIEXPORT void JNICALL FN(nativeSetupJNI)(JNIEnv *env, jclass clazz, jobject activity, jstring saveGameDirectory)
{
    S(dir);
    log_line(env, "nativeSetupJNI(%s, %s)", activity ? "activity" : "null", utf(env, saveGameDirectory, dir, sizeof(dir)));
}

JNIEXPORT void JNICALL FN(nativeLog)(JNIEnv *env, jclass clazz, jint level, jstring message)
{
    S(text);
    log_line(env, "nativeLog(%d, %s)", level, utf(env, message, text, sizeof(text)));
}

#define BOOL_TEXT(value) ((value) ? "true" : "false")
#define NO_ARGS(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass clazz) { log_line(env, #name "()"); }
#define STRING_ARG(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass clazz, jstring value) \
    { S(text); log_line(env, #name "(%s)", utf(env, value, text, sizeof(text))); }
#define INT_ARG(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass clazz, jint value) { log_line(env, #name "(%d)", value); }
#define BOOL_ARG(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass clazz, jboolean value) { log_line(env, #name "(%s)", BOOL_TEXT(value)); }

NO_ARGS(nativeAppResume)
NO_ARGS(nativeAppSuspend)
NO_ARGS(nativeBillingOnPurchaseCancel)
NO_ARGS(nativeCommitTextFinished)
NO_ARGS(nativeOnAdmobVideoCancelled)
NO_ARGS(nativeOnDelete)
NO_ARGS(nativeOnFacebookLoginCancel)
NO_ARGS(nativeOnFacebookLoginStateChanged)
NO_ARGS(nativeOnKeyboardFocusLost)
NO_ARGS(nativeOnLoginCancel)
NO_ARGS(nativeOnSurfaceCreated)
NO_ARGS(nativeOnSurfaceDestroyed)
NO_ARGS(nativeResourcesReady)

STRING_ARG(nativeAttestationError)
STRING_ARG(nativeAttestationSuccess)
STRING_ARG(nativeBillingOnPurchaseError)
STRING_ARG(nativeBillingOnPurchaseSuccess)
STRING_ARG(nativeBillingOnQueryDetailsError)
STRING_ARG(nativeBillingOnQueryDetailsSuccess)
STRING_ARG(nativeBillingOnQueryPurchasesError)
STRING_ARG(nativeBillingOnQueryPurchasesSuccess)
STRING_ARG(nativeOnFacebookLoginError)
STRING_ARG(nativeOnLoginError)

INT_ARG(nativeOnKeyUp)
INT_ARG(nativeOnOrientationChanged)
INT_ARG(nativeOnSpecialKey)

BOOL_ARG(nativeBillingOnInit)
BOOL_ARG(nativeOnAdmobVideoLoaded)

JNIEXPORT void JNICALL FN(nativeBillingOnConsumed)(JNIEnv *env, jclass clazz, jint code, jstring message,
        jboolean isNewPurchase, jboolean isAdPurchase)
{
    S(text);
    log_line(env, "nativeBillingOnConsumed(%d, %s, %s, %s)", code, utf(env, message, text, sizeof(text)),
             BOOL_TEXT(isNewPurchase), BOOL_TEXT(isAdPurchase));
}

JNIEXPORT void JNICALL FN(nativeCommitText)(JNIEnv *env, jclass clazz, jstring text, jint newCursorPosition)
{
    S(chars);
    log_line(env, "nativeCommitText(%s, %d)", utf(env, text, chars, sizeof(chars)), newCursorPosition);
}

JNIEXPORT void JNICALL FN(nativeOnAdmobVideoRewarded)(JNIEnv *env, jclass clazz, jstring type, jint amount)
{
    S(text);
    log_line(env, "nativeOnAdmobVideoRewarded(%s, %d)", utf(env, type, text, sizeof(text)), amount);
}

JNIEXPORT void JNICALL FN(nativeOnDynamicLinkStart)(JNIEnv *env, jclass clazz, jstring link, jboolean firstInstall)
{
    S(text);
    log_line(env, "nativeOnDynamicLinkStart(%s, %s)", utf(env, link, text, sizeof(text)), BOOL_TEXT(firstInstall));
}

JNIEXPORT void JNICALL FN(nativeOnFacebookLoginSuccess)(JNIEnv *env, jclass clazz, jstring userId, jstring name, jstring token)
{
    S(id);
    S(display);
    log_line(env, "nativeOnFacebookLoginSuccess(%s, %s)", utf(env, userId, id, sizeof(id)), utf(env, name, display, sizeof(display)));
}

JNIEXPORT void JNICALL FN(nativeOnLoginSuccess)(JNIEnv *env, jclass clazz, jstring userId, jstring name, jint loginSystem)
{
    S(id);
    S(display);
    log_line(env, "nativeOnLoginSuccess(%s, %s, %d)", utf(env, userId, id, sizeof(id)), utf(env, name, display, sizeof(display)), loginSystem);
}
JNIEXPORT void JNICALL FN(nativeOnResize)(JNIEnv *env, jclass clazz, jint width, jint height, jint format,
        jint density, jint orientation, jfloat refreshRate)
{
    log_line(env, "nativeOnResize(%d, %d, %d, %d, %d, %.1f)", width, height, format, density, orientation, refreshRate);
}

JNIEXPORT void JNICALL FN(nativeOnSurfaceChanged)(JNIEnv *env, jclass clazz, jobject surface)
{
    log_line(env, "nativeOnSurfaceChanged(%s)", surface ? "surface" : "null");
}

JNIEXPORT void JNICALL FN(nativeOnTouch)(JNIEnv *env, jclass clazz, jint action, jint pointerId, jfloat x, jfloat y,
        jfloat pressure)
{
    log_line(env, "nativeOnTouch(%d, %d, %.1f, %.1f, %.2f)", action, pointerId, x, y, pressure);
}
