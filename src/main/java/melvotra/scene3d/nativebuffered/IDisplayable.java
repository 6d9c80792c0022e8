package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/** Something a {@link ModelScene} can show. */
public interface IDisplayable extends Keyable
{
}
