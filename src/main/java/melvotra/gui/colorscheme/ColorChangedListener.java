package melvotra.gui.colorscheme;

public interface ColorChangedListener
{
	void colorChanged(ColorChangedEvent event);
}
