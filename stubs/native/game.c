/*
 * Stands in for the native cocos2d-x game (libgame.so): a body for each native method that the Java
 * side calls. Each logs one line through android.util.Log.i, tag "game": the method's name and its
 * arguments, e.g. "init dornetor", "nativeDownloadPercent 42 128", "clickOKButton 1 7".
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, jstring msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), msg);
}

/* "name" followed by " " and the text of obj (a String, or any object's toString()). */
static void say_obj(JNIEnv *env, const char *name, jobject obj)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	char head[64];
	snprintf(head, sizeof head, "%s ", name);
	jstring text = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, obj);
	say(env, (jstring)(*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, head), concat, text));
}

static void say_text(JNIEnv *env, const char *line)
{
	say(env, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_init(JNIEnv *env, jclass cls, jstring status)
{
	say_obj(env, "init", status);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_nativeLoginCallback(JNIEnv *env, jclass cls, jobject loginInfo)
{
	say_obj(env, "nativeLoginCallback", loginInfo);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_nativePayCallback(JNIEnv *env, jclass cls, jobject passPort)
{
	say_obj(env, "nativePayCallback", passPort);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_nativeLogoutCallback(JNIEnv *env, jclass cls)
{
	say_text(env, "nativeLogoutCallback");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_nativeSetLoginUiBtnEnable(JNIEnv *env, jclass cls, jboolean isStatus)
{
	say_text(env, isStatus ? "nativeSetLoginUiBtnEnable true" : "nativeSetLoginUiBtnEnable false");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeInterface_nativeDownloadPercent(JNIEnv *env, jclass cls, jlong percent, jlong speed)
{
	char line[80];
	snprintf(line, sizeof line, "nativeDownloadPercent %lld %lld", (long long)percent, (long long)speed);
	say_text(env, line);
}

JNIEXPORT void JNICALL Java_com_calridor_helper_InterfaceHelper_clickOKButton(JNIEnv *env, jclass cls, jint funcID1, jint funcID2)
{
	char line[64];
	snprintf(line, sizeof line, "clickOKButton %d %d", (int)funcID1, (int)funcID2);
	say_text(env, line);
}

JNIEXPORT void JNICALL Java_com_calridor_helper_InterfaceHelper_clickCancleButton(JNIEnv *env, jclass cls, jint funcID1, jint funcID2)
{
	char line[64];
	snprintf(line, sizeof line, "clickCancleButton %d %d", (int)funcID1, (int)funcID2);
	say_text(env, line);
}
