/* Stands in for the native CAD readers (the ifcengine library with the Teigha, FBX, IFC and glTF SDKs) behind
   melvotra.cad.in.CadImporter: each JNI function forwards to a static method of the Java stand-in
   cadstub.ObjCadReader (see stubs/cadstub), passing the reader id held in CadImporter.d_peerObj. */
#include <jni.h>

#define CAD_FN(name) JNICALL Java_melvotra_cad_in_CadImporter_##name

/* Finds a static method of the stand-in; NULL with an exception pending if missing. */
static jmethodID cad_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
   *cls = (*env)->FindClass(env, "cadstub/ObjCadReader");
   return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

static jlong cad_peer(JNIEnv *env, jobject self)
{
   jclass cls = (*env)->GetObjectClass(env, self);
   jfieldID f = (*env)->GetFieldID(env, cls, "d_peerObj", "J");
   return f ? (*env)->GetLongField(env, self, f) : 0;
}

JNIEXPORT void CAD_FN(create)(JNIEnv *env, jobject self)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "create", "()J");
   jfieldID f;
   if (!m)
      return;
   jlong peer = (*env)->CallStaticLongMethod(env, cls, m);
   if ((*env)->ExceptionCheck(env))
      return;
   f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "d_peerObj", "J");
   if (f)
      (*env)->SetLongField(env, self, f, peer);
}

JNIEXPORT void CAD_FN(destroy)(JNIEnv *env, jclass self, jlong peer)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "destroy", "(J)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, peer);
}

JNIEXPORT jint CAD_FN(jniOpen)(JNIEnv *env, jobject self, jstring fileName, jobject progress)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "open", "(JLjava/lang/String;Ljava/nio/ByteBuffer;)I");
   return m ? (*env)->CallStaticIntMethod(env, cls, m, cad_peer(env, self), fileName, progress) : -1;
}

JNIEXPORT jint CAD_FN(jniGetLengthUnit)(JNIEnv *env, jobject self)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "getLengthUnit", "(J)I");
   return m ? (*env)->CallStaticIntMethod(env, cls, m, cad_peer(env, self)) : 0;
}

JNIEXPORT jdoubleArray CAD_FN(jniGetModelBounds)(JNIEnv *env, jobject self)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "getModelBounds", "(J)[D");
   return m ? (jdoubleArray)(*env)->CallStaticObjectMethod(env, cls, m, cad_peer(env, self)) : NULL;
}

JNIEXPORT void CAD_FN(jniImportCad)(JNIEnv *env, jobject self, jobject session, jobject progress)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "importCad",
                            "(JLmelvotra/cad/in/IImportSession;Ljava/nio/ByteBuffer;)V");
   if (m)
      (*env)->CallStaticVoidMethod(env, cls, m, cad_peer(env, self), session, progress);
}

JNIEXPORT jint CAD_FN(jniSetTriangulationParams)(JNIEnv *env, jobject self, jdouble normTol, jint udiv)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "setTriangulationParams", "(JDI)I");
   return m ? (*env)->CallStaticIntMethod(env, cls, m, cad_peer(env, self), normTol, udiv) : -1;
}

JNIEXPORT jint CAD_FN(jniSetIfcParameters)(JNIEnv *env, jobject self, jint grouping)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "setIfcParameters", "(JI)I");
   return m ? (*env)->CallStaticIntMethod(env, cls, m, cad_peer(env, self), grouping) : -1;
}

JNIEXPORT jint CAD_FN(jniDetectExporter)(JNIEnv *env, jobject self)
{
   jclass cls;
   jmethodID m = cad_method(env, &cls, "detectExporter", "(J)I");
   return m ? (*env)->CallStaticIntMethod(env, cls, m, cad_peer(env, self)) : 1;
}
