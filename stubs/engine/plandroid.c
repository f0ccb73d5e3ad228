/*
 * Stand-in for the game engine, libplandroid.so, which is not here: the natives of
 * jp.co.norlelix.android.plandroid.PlAndroidLib. It keeps the window size, a frame count, the
 * input that each frame reads through GetSensorStateFunc, and the names of the calls it got;
 * OnSaveState hands that state as text to SaveStateFunc. It draws nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define SENSOR_VALUES 37

static int width, height, frames;
static jint input[SENSOR_VALUES];
static char calls[1024];

static void record(const char *name)
{
	if (strlen(calls) + strlen(name) + 2 > sizeof(calls))
		calls[0] = '\0';
	if (calls[0] != '\0')
		strcat(calls, " ");
	strcat(calls, name);
}

#define NATIVE(name) Java_jp_co_norlelix_android_plandroid_PlAndroidLib_##name

JNIEXPORT void JNICALL NATIVE(Construct)(JNIEnv *env, jclass cls, jobject activity, jstring packagename, jobject assets)
{
	width = height = frames = 0;
	memset(input, 0, sizeof(input));
	calls[0] = '\0';
	record("Construct");
}

JNIEXPORT void JNICALL NATIVE(Destruct)(JNIEnv *env, jclass cls) { record("Destruct"); }

JNIEXPORT jint JNICALL NATIVE(OnFrame)(JNIEnv *env, jclass cls)
{
	jmethodID get = (*env)->GetStaticMethodID(env, cls, "GetSensorStateFunc", "([I)V");
	jintArray values = (*env)->NewIntArray(env, SENSOR_VALUES);
	(*env)->SetIntArrayRegion(env, values, 0, SENSOR_VALUES, input);
	(*env)->CallStaticVoidMethod(env, cls, get, values);
	(*env)->GetIntArrayRegion(env, values, 0, SENSOR_VALUES, input);
	(*env)->DeleteLocalRef(env, values);
	frames++;
	return 0;
}

JNIEXPORT void JNICALL NATIVE(OnOpenWindow)(JNIEnv *env, jclass cls, jint w, jint h)
{
	width = w;
	height = h;
	record("OnOpenWindow");
}

JNIEXPORT void JNICALL NATIVE(OnResumeWindow)(JNIEnv *env, jclass cls) { record("OnResumeWindow"); }
JNIEXPORT void JNICALL NATIVE(OnSuspendWindow)(JNIEnv *env, jclass cls) { record("OnSuspendWindow"); }
JNIEXPORT void JNICALL NATIVE(OnCloseWindow)(JNIEnv *env, jclass cls) { record("OnCloseWindow"); }
JNIEXPORT void JNICALL NATIVE(OnStart)(JNIEnv *env, jclass cls) { record("OnStart"); }
JNIEXPORT void JNICALL NATIVE(OnRestart)(JNIEnv *env, jclass cls) { record("OnRestart"); }
JNIEXPORT void JNICALL NATIVE(OnStop)(JNIEnv *env, jclass cls) { record("OnStop"); }

/* window=WxH frames=N keys=K touches=T calls=... */
JNIEXPORT void JNICALL NATIVE(OnSaveState)(JNIEnv *env, jclass cls)
{
	char state[sizeof(calls) + 96];
	int length;
	jbyteArray bytes;

	record("OnSaveState");
	length = snprintf(state, sizeof(state), "window=%dx%d frames=%d keys=%d touches=%d calls=%s",
		width, height, frames, (int)input[0], (int)input[5], calls);
	bytes = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)state);
	(*env)->CallStaticVoidMethod(env, cls,
		(*env)->GetStaticMethodID(env, cls, "SaveStateFunc", "([B)V"), bytes);
	(*env)->DeleteLocalRef(env, bytes);
}

JNIEXPORT void JNICALL NATIVE(OnLoadState)(JNIEnv *env, jclass cls, jbyteArray bytes, jint count) { record("OnLoadState"); }

JNIEXPORT jint JNICALL NATIVE(OnPushBackButton)(JNIEnv *env, jclass cls)
{
	record("OnPushBackButton");
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(GetFrameRate)(JNIEnv *env, jclass cls) { return 0; }
