package melvotra.gui.colorscheme;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;
import melvotra.gui.ColorIcon;
import melvotra.gui.Modifiable;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Button showing a colour swatch; clicking it lets the user choose another colour, which observers are told of.
 */
public class ColorButton extends JButton implements IObservable, Modifiable
{
	private static final long serialVersionUID = -6570567519385437616L;

	private final int d_iconOptions;
	private final ObservableProxy d_observers = new ObservableProxy(this);
	private Color d_color;
	private boolean d_modified;

	public ColorButton()
	{
		this(0);
	}

	/** @param iconOptions {@link ColorIcon} options (OPT_BORDER, OPT_NO_TRANSPARENCY) */
	public ColorButton(int iconOptions)
	{
		d_iconOptions = iconOptions;
		setColor(Color.WHITE);
		addActionListener(e -> {
			Color color = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
			if (color != null && !color.equals(d_color))
			{
				setColor(color);
				d_modified = true;
				d_observers.setChanged(true);
			}
		});
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		d_color = color;
		setIcon(new ColorIcon(color, 40, 12, d_iconOptions));
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	public void addObserver(IObserver observer)
	{
		addObserver(observer, false);
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_observers.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observers.deleteObserver(observer);
	}
}
