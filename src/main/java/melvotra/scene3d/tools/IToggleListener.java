package melvotra.scene3d.tools;

public interface IToggleListener
{
   /** Called when the toggle modifier (ctrl) was pressed and released alone on the tool. */
   void toolToggled(IAdvancedTool tool);
}
