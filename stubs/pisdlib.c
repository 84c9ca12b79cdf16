/*
 * Stand-in for libpisdlib, the game's native engine and renderer, which is not rebuilt here.
 * It implements the natives that com.evsavo.fmh2014.PISDLIB declares, keeps what it is handed and
 * prints one line per call on standard error (Java's System.err). JNI_OnLoad registers the
 * natives, so every copy of the library that is loaded starts a fresh engine.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

static long long secure_id;
static char setup_dir[PATH_MAX];
static int sdk_version;
static char language[128];
static int display_width = -1;
static int display_height = -1;
static int startup_error;
static int is_tablet;
static int network_available;
static int heap_size_mb;

static void say(JNIEnv *env, const char *format, ...)
{
	char line[PATH_MAX + 64];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID err_field = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
	jobject err = (*env)->GetStaticObjectField(env, system, err_field);
	jclass stream = (*env)->GetObjectClass(env, err);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, err, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, stream);
	(*env)->DeleteLocalRef(env, err);
	(*env)->DeleteLocalRef(env, system);
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, from, chars);
}

static void set_secure_id(JNIEnv *env, jclass cls, jlong id)
{
	secure_id = id;
	say(env, "pisdlib: PISDSetSecureId(%lld)", secure_id);
}

static void setup_dir_call(JNIEnv *env, jclass cls, jstring dir)
{
	copy_string(env, dir, setup_dir, sizeof setup_dir);
	say(env, "pisdlib: PISDSetupDir(%s)", setup_dir);
}

static void set_android_version(JNIEnv *env, jclass cls, jint version)
{
	sdk_version = version;
	say(env, "pisdlib: PISDSetAndroidVersion(%d)", sdk_version);
}

static void set_android_language(JNIEnv *env, jclass cls, jstring lang)
{
	copy_string(env, lang, language, sizeof language);
	say(env, "pisdlib: PISDSetAndroidLanguage(%s)", language);
}

/* The engine starts only when the install has laid down its game data under the setup folder. */
static void initialise(JNIEnv *env, jclass cls, jint width, jint height)
{
	char data_dir[PATH_MAX + 32];
	struct stat info;
	snprintf(data_dir, sizeof data_dir, "%s/fmh2014_data/data", setup_dir);
	if (stat(data_dir, &info) == 0 && S_ISDIR(info.st_mode)) {
		display_width = width;
		display_height = height;
		startup_error = 0;
	}
	else
		startup_error = 1;
	say(env, "pisdlib: PISDInitialise(%d, %d) -> %s", width, height,
	    startup_error ? "start-up error, no game data" : "started");
}

static jint get_display_width(JNIEnv *env, jclass cls)
{
	say(env, "pisdlib: PISDGetDisplayWidth() -> %d", display_width);
	return display_width;
}

static jint has_startup_error_occurred(JNIEnv *env, jclass cls)
{
	say(env, "pisdlib: PISDHasStartupErrorOccurred() -> %d", startup_error);
	return startup_error;
}

static void force_blit(JNIEnv *env, jclass cls)
{
	say(env, "pisdlib: PISDForceBlit()");
}

static void resume(JNIEnv *env, jclass cls)
{
	say(env, "pisdlib: PISDResume()");
}

static void clear_exit_requested(JNIEnv *env, jclass cls)
{
	say(env, "pisdlib: PISDClearExitRequested()");
}

static void set_as_tablet(JNIEnv *env, jclass cls)
{
	is_tablet = 1;
	say(env, "pisdlib: PISDSetAsTablet()");
}

static void set_network_available(JNIEnv *env, jclass cls)
{
	network_available = 1;
	say(env, "pisdlib: PISDSetNetworkAvailable()");
}

static void clear_network_available(JNIEnv *env, jclass cls)
{
	network_available = 0;
	say(env, "pisdlib: PISDClearNetworkAvailable()");
}

static void set_heap_size(JNIEnv *env, jclass cls, jint size_mb)
{
	heap_size_mb = size_mb;
	say(env, "pisdlib: PISDSetHeapSize(%d)", heap_size_mb);
}

static JNINativeMethod methods[] = {
	{"PISDSetSecureId", "(J)V", (void *)set_secure_id},
	{"PISDSetupDir", "(Ljava/lang/String;)V", (void *)setup_dir_call},
	{"PISDSetAndroidVersion", "(I)V", (void *)set_android_version},
	{"PISDSetAndroidLanguage", "(Ljava/lang/String;)V", (void *)set_android_language},
	{"PISDInitialise", "(II)V", (void *)initialise},
	{"PISDGetDisplayWidth", "()I", (void *)get_display_width},
	{"PISDHasStartupErrorOccurred", "()I", (void *)has_startup_error_occurred},
	{"PISDForceBlit", "()V", (void *)force_blit},
	{"PISDResume", "()V", (void *)resume},
	{"PISDClearExitRequested", "()V", (void *)clear_exit_requested},
	{"PISDSetAsTablet", "()V", (void *)set_as_tablet},
	{"PISDSetNetworkAvailable", "()V", (void *)set_network_available},
	{"PISDClearNetworkAvailable", "()V", (void *)clear_network_available},
	{"PISDSetHeapSize", "(I)V", (void *)set_heap_size},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass pisdlib = (*env)->FindClass(env, "com/evsavo/fmh2014/PISDLIB");
	if (pisdlib == NULL)
		return JNI_ERR;
	if ((*env)->RegisterNatives(env, pisdlib, methods, sizeof methods / sizeof methods[0]) != 0)
		return JNI_ERR;
	say(env, "pisdlib: engine loaded");
	return JNI_VERSION_1_6;
}
