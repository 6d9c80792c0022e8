package melvotra.scene3d.nativebuffered;

/** A displayable drawn by itself, outside the scene graph. */
public interface IRenderable extends IDisplayable
{
   public void setVisible(boolean visible);

   public boolean isVisible();
}
