/* Stands in for the native renderer library: each JNI function forwards to a
   static method of the Java stand-in nb3d.NativeRenderer (see stubs/nb3d). */
#ifndef MELVOTRA_STUB_H
#define MELVOTRA_STUB_H

#include <jni.h>

/* Finds a static method of the stand-in class; NULL with an exception pending if missing. */
static inline jmethodID stub_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
   *cls = (*env)->FindClass(env, "nb3d/NativeRenderer");
   return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#endif
