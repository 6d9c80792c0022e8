package melvotra.scene3d.manip;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;

/** A change of a ManipMgr: its source, its handles, its active handle, or the start or end of a drag. */
public class ManipEvent
{
   public enum Type { SOURCE_CHANGED, HANDLES_MODIFIED, ACTIVE_HANDLE_CHANGED, MANIP_STARTED, MANIP_ENDED }

   public final Type type;
   public final ManipMgr mgr;
   /** SOURCE_CHANGED: the previous source. */
   public final IMutableGeomSrc oldSource;
   /** ACTIVE_HANDLE_CHANGED: the previous active handle. */
   public final IHandle oldHandle;
   /** MANIP_ENDED: whether the change is to be committed, and the new geometry (null if none). */
   public final boolean commit;
   public final IGeomNode newGeom;

   private ManipEvent(Type type, ManipMgr mgr, IMutableGeomSrc oldSource, IHandle oldHandle, boolean commit,
      IGeomNode newGeom)
   {
      this.type = type;
      this.mgr = mgr;
      this.oldSource = oldSource;
      this.oldHandle = oldHandle;
      this.commit = commit;
      this.newGeom = newGeom;
   }

   public static ManipEvent sourceChanged(ManipMgr mgr, IMutableGeomSrc oldSource)
   {
      return new ManipEvent(Type.SOURCE_CHANGED, mgr, oldSource, null, false, null);
   }

   public static ManipEvent handlesModified(ManipMgr mgr)
   {
      return new ManipEvent(Type.HANDLES_MODIFIED, mgr, null, null, false, null);
   }

   public static ManipEvent activeHandleChanged(ManipMgr mgr, IHandle oldHandle)
   {
      return new ManipEvent(Type.ACTIVE_HANDLE_CHANGED, mgr, null, oldHandle, false, null);
   }

   public static ManipEvent manipStarted(ManipMgr mgr)
   {
      return new ManipEvent(Type.MANIP_STARTED, mgr, null, null, false, null);
   }

   public static ManipEvent manipEnded(ManipMgr mgr, boolean commit, IGeomNode newGeom)
   {
      return new ManipEvent(Type.MANIP_ENDED, mgr, null, null, commit, newGeom);
   }

   @Override public String toString()
   {
      return type + (type == Type.MANIP_ENDED ? " commit=" + commit : "");
   }
}
