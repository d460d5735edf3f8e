/* Stand-in for the player's native library, which isn't in this repository: the JNI replacement
 * that SoLoader loads. The scan issue fills in the directory walk, tag and fd helpers. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
