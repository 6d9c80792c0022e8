/* Stands in for the native renderer: melvotra.scene3d.nativebuffered.NativeImage natives. */
#include "stub.h"

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateBuffer(
   JNIEnv *env, jobject self, jint key, jobject buf, jboolean supportEncrypted, jboolean rgb565)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "associateBuffer", "(ILjava/nio/ByteBuffer;ZZ)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, key, buf, supportEncrypted, rgb565);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateFilename(
   JNIEnv *env, jobject self, jint key, jstring filename, jboolean supportEncrypted)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "associateFilename", "(ILjava/lang/String;Z)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, key, filename, supportEncrypted);
}
