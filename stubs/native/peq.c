/* Stand-in for the natives of com.lanvobex.equalizer.eq.PeqNativeUtils, which talk to an audio effect of the
 * device (the Samsung volume effect among others). The device isn't here: this plain stand-in hands each call on
 * to the android.media.audiofx.AudioEffect object that it is given (whatever implements it on this host).
 * A parameter buffer is an effect_param_t: int32 status, uint32 psize, uint32 vsize, then psize bytes of
 * parameter (padded to 4 bytes) and vsize bytes of value. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

#define EFFECT_CMD_SET_PARAM 5
#define EFFECT_CMD_SET_PARAM_DEFERRED 6
#define EFFECT_CMD_SET_PARAM_COMMIT 7
#define ERROR -1
#define ERROR_BAD_VALUE -4

static jint call_int(JNIEnv *env, jobject effect, const char *name, const char *sig, ...) {
	jclass cls = (*env)->GetObjectClass(env, effect);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	if(m == NULL) return ERROR; /* NoSuchMethodError pending */
	va_list ap;
	va_start(ap, sig);
	jint res = (*env)->CallIntMethodV(env, effect, m, ap);
	va_end(ap);
	return res;
}

/* Splits an effect_param_t into its parameter and value and sets them on the effect. */
static jint set_param(JNIEnv *env, jobject effect, jbyteArray params) {
	if(effect == NULL || params == NULL) return ERROR;
	jsize len = (*env)->GetArrayLength(env, params);
	if(len < 12) return ERROR_BAD_VALUE;
	jbyte *b = (*env)->GetByteArrayElements(env, params, NULL);
	uint32_t psize, vsize;
	memcpy(&psize, b + 4, 4);
	memcpy(&vsize, b + 8, 4);
	uint32_t voff = 12 + ((psize + 3) & ~3u);
	jint res = ERROR_BAD_VALUE;
	if(psize > 0 && vsize > 0 && voff <= (uint32_t)len && vsize <= (uint32_t)len - voff) {
		jbyteArray p = (*env)->NewByteArray(env, psize);
		jbyteArray v = (*env)->NewByteArray(env, vsize);
		(*env)->SetByteArrayRegion(env, p, 0, psize, b + 12);
		(*env)->SetByteArrayRegion(env, v, 0, vsize, b + voff);
		res = call_int(env, effect, "setParameter", "([B[B)I", p, v);
	}
	(*env)->ReleaseByteArrayElements(env, params, b, JNI_ABORT);
	return res;
}

JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_setParameter(JNIEnv *env, jclass cls, jobject effect, jbyteArray params) {
	return set_param(env, effect, params);
}

/* The stand-in applies deferred parameters at once, so a commit has nothing left to do. */
JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_setParameterDeferred(JNIEnv *env, jclass cls, jobject effect, jbyteArray params) {
	return set_param(env, effect, params);
}

JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_setParameterCommit(JNIEnv *env, jclass cls, jobject effect) {
	return effect != NULL ? 0 : ERROR;
}

JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_getParameter(JNIEnv *env, jclass cls, jobject effect, jbyteArray param, jbyteArray value) {
	if(effect == NULL) return ERROR;
	return call_int(env, effect, "getParameter", "([B[B)I", param, value);
}

/* Parameter commands are split and set as above, with the status written to the reply; others go to the
 * effect's own command(). */
JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_command(JNIEnv *env, jclass cls, jobject effect, jint cmdCode, jbyteArray cmd, jbyteArray reply) {
	if(effect == NULL) return ERROR;
	if(cmdCode == EFFECT_CMD_SET_PARAM || cmdCode == EFFECT_CMD_SET_PARAM_DEFERRED || cmdCode == EFFECT_CMD_SET_PARAM_COMMIT) {
		jint status = cmdCode == EFFECT_CMD_SET_PARAM_COMMIT ? 0 : set_param(env, effect, cmd);
		if((*env)->ExceptionCheck(env)) return ERROR;
		if(reply != NULL && (*env)->GetArrayLength(env, reply) >= 4) {
			(*env)->SetByteArrayRegion(env, reply, 0, 4, (const jbyte *)&status);
		}
		return 0;
	}
	return call_int(env, effect, "command", "(I[B[B)I", cmdCode, cmd, reply);
}

JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_setEnabled(JNIEnv *env, jclass cls, jobject effect, jboolean enabled) {
	if(effect == NULL) return ERROR;
	return call_int(env, effect, "setEnabled", "(Z)I", enabled);
}

/* Wakes the effect up by setting its enabled state again. */
JNIEXPORT jint JNICALL Java_com_lanvobex_equalizer_eq_PeqNativeUtils_poke_1fx(JNIEnv *env, jclass cls, jobject effect) {
	if(effect == NULL) return ERROR;
	jclass ecls = (*env)->GetObjectClass(env, effect);
	jmethodID m = (*env)->GetMethodID(env, ecls, "getEnabled", "()Z");
	if(m == NULL) return ERROR;
	jboolean enabled = (*env)->CallBooleanMethod(env, effect, m);
	if((*env)->ExceptionCheck(env)) return ERROR;
	return call_int(env, effect, "setEnabled", "(Z)I", enabled);
}
