package melvotra.scene3d.manip;

public interface IManipListener
{
   void manipChanged(ManipEvent evt);
}
