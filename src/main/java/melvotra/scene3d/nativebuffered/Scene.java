package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/** Base of renderer scene graphs. */
public abstract class Scene extends ANativeObject
{
   private static final long serialVersionUID = 1L;

   protected Scene() {}
   protected Scene(Integer key, long cptr) { super(key, cptr); }
}
