/*
 * jni_netactive: the native methods of com.gardanex.netactive.NetActive.
 *
 * checkRegKey is the licence check. The key algorithm that matches the
 * registration service is not part of these sources, so this library accepts
 * no key: checkRegKey answers false for every input.
 *
 * A null argument counts as empty.
 */
#include <jni.h>
#include <stdio.h>

#define PSN_LENGTH 15
#define GARDANEX_TOUCH_PEN 1

/* The device id of a text: 64-bit FNV-1a over its UTF-8 bytes, as 16 upper-case hex digits; "" for an empty text. */
JNIEXPORT jstring JNICALL Java_com_gardanex_netactive_NetActive_genDeviceId(JNIEnv *env, jclass cls, jstring infoStr)
{
	unsigned long long hash = 14695981039346656037ULL;
	const unsigned char *p;
	const char *chars;
	char hex[17] = "";

	chars = (infoStr == NULL) ? NULL : (*env)->GetStringUTFChars(env, infoStr, NULL);
	if ( chars == NULL )
	{
		return (*env)->NewStringUTF(env, hex);
	}

	for (p = (const unsigned char *) chars; *p != 0; p++)
	{
		hash ^= *p;
		hash *= 1099511628211ULL;
	}

	if ( chars[0] != 0 )
	{
		snprintf(hex, sizeof(hex), "%016llX", hash);
	}

	(*env)->ReleaseStringUTFChars(env, infoStr, chars);

	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jboolean JNICALL Java_com_gardanex_netactive_NetActive_verifiyPSN(JNIEnv *env, jclass cls, jstring psn, jint deviceType)
{
	if ( (psn == NULL) || (deviceType != GARDANEX_TOUCH_PEN) )
	{
		return JNI_FALSE;
	}

	return ((*env)->GetStringLength(env, psn) == PSN_LENGTH) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_gardanex_netactive_NetActive_checkRegKey(JNIEnv *env, jclass cls, jstring mainId, jstring secondaryId, jstring userName, jstring regKey)
{
	return JNI_FALSE;
}
