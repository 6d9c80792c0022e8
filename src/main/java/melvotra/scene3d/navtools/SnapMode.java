package melvotra.scene3d.navtools;

/** Whether a pick snaps to features or selects objects. */
public enum SnapMode
{
   SNAP, PICK
}
