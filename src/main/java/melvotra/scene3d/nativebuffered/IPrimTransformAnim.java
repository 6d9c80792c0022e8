package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/** A renderer-side animation of the transforms of a display's primitives. */
public interface IPrimTransformAnim extends Keyable
{
}
