package melvotra.gui.colorscheme;

/** Tells that the colours of a {@link ColorMgr} (its current scheme, or the schemes) changed. */
public class ColorChangedEvent
{
}
