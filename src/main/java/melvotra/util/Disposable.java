package melvotra.util;

/** A reference-counted resource: each acquire is matched by a release. */
public interface Disposable {
   void acquire();

   void release();
}
