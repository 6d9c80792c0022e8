/* Stands in for the native renderer: melvotra.io.nativexfer.NativeManager natives. */
#include "stub.h"

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_NativeManager_registerClassKey(
   JNIEnv *env, jobject self, jstring className, jint classKey)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "registerClassKey", "(Ljava/lang/String;I)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, className, classKey);
}

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_NativeManager_dispatch(
   JNIEnv *env, jobject self, jobject write, jobject read, jint numCommands,
   jbyte commandStatus, jint firstCommandLengthB, jint lastCommandLengthB)
{
   jclass cls;
   jmethodID m = stub_method(env, &cls, "dispatch", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;IBII)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, write, read, numCommands, commandStatus,
                                   firstCommandLengthB, lastCommandLengthB);
}
