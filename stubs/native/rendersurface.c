/* Stands in for the native renderer: RenderComponent and RenderBuffer natives
   of melvotra.scene3d.nativebuffered. */
#include "stub.h"

static void call_int(JNIEnv *env, const char *name, jint rs)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, name, "(I)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, rs);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(
   JNIEnv *env, jobject self, jint rs)
{
   call_int(env, "lock", rs);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(
   JNIEnv *env, jobject self, jint rs)
{
   call_int(env, "unlock", rs);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(
   JNIEnv *env, jobject self, jint rs)
{
   call_int(env, "freeResources", rs);
}

JNIEXPORT jboolean JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(
   JNIEnv *env, jobject self, jint rs, jint sharingRs, jint compType, jint multisamples,
   jint nSurfs, jintArray nColorBits, jint nAccumBitPlanes, jintArray nAccumColorBits,
   jint nDepthBits, jint nStencilBits, jboolean enableDebugging)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "initResources", "(IIIII[II[IIIZ)Z");
   if (!m)
      return JNI_FALSE;
   return (*env)->CallStaticBooleanMethod(env, cls, m, rs, sharingRs, compType, multisamples, nSurfs,
                                          nColorBits, nAccumBitPlanes, nAccumColorBits,
                                          nDepthBits, nStencilBits, enableDebugging);
}

JNIEXPORT jobject JNICALL Java_melvotra_scene3d_nativebuffered_RenderBuffer_getBuffer(
   JNIEnv *env, jobject self, jint key)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "getBuffer", "(I)Ljava/nio/ByteBuffer;");
   return m ? (*env)->CallStaticObjectMethod(env, cls, m, key) : NULL;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderBuffer_setBuffer(
   JNIEnv *env, jobject self, jint key, jobject buffer, jint pitch)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "setBuffer", "(ILjava/nio/ByteBuffer;I)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, key, buffer, pitch);
}
