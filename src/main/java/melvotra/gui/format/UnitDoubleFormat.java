/*
 * Parses and formats UnitDouble values against a unit taken from an IUnitSrc, up to a configurable
 * maximum precision. Each instance observes its unit source and, when notified, marks its
 * ObservableProxy changed for its own observers. Copies made by clone and newFormat get a fresh
 * proxy and register themselves with their unit source. newFormat also unregisters its copy from
 * the source it inherited before switching to the new one.
 */
package melvotra.gui.format;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

public class UnitDoubleFormat extends AFormat<UnitDouble> implements IObserver, IObservable
{
	// Clonable, mutable Format with a UnitType
	private static final long serialVersionUID = 575338686218662506L;

	// Members
	private IUnitSrc d_unit;
	private final boolean d_formatWithUnit;    // format with the compatibilityUnit, otherwise uses the unit of the specific value.
	private final int d_maxPrecision;
	private ObservableProxy d_observableHelper;

	/**
	 * Defaults to formatting in the source's unit, with a maximum precision of 6.
	 */
	public UnitDoubleFormat(IUnitSrc compatibilityUnit)
	{
		this(compatibilityUnit, true);
	}

	public UnitDoubleFormat(IUnitSrc compatibilityUnit, boolean displayOnlyCompabilityUnit)
	{
		super();
		d_unit = compatibilityUnit;
		d_unit.addObserver(this, true);

		d_formatWithUnit = displayOnlyCompabilityUnit;
		d_observableHelper = new ObservableProxy(this);
		d_maxPrecision = 6;
	}

	public UnitDoubleFormat(IUnitSrc compatibilityUnit, boolean displayOnlyCompabilityUnit, int maxPrecision)
	{
		super();
		d_unit = compatibilityUnit;
		d_unit.addObserver(this, true);

		d_formatWithUnit = displayOnlyCompabilityUnit;
		d_observableHelper = new ObservableProxy(this);
		d_maxPrecision = maxPrecision;
	}

	@Override
	public UnitDoubleFormat clone()
	{
		UnitDoubleFormat clone = (UnitDoubleFormat) super.clone();
		// The copied proxy is replaced by one bound to the clone, and the clone registers with the
		// unit source in its own right.
		clone.resetObeservableHelper();
		clone.d_unit.addObserver(clone, true);  // Install new observer
		return clone;
	}

	public UnitDoubleFormat newFormat(IUnitSrc compatibilityUnit)
	{
		return newFormat(compatibilityUnit, Collections.EMPTY_MAP);
	}

	public UnitDoubleFormat newFormat(IUnitSrc compatibilityUnit, Map<String, UnitDouble> aliases)
	{
		// Clones, but uses the specified source unit and any preloaded aliases
		UnitDoubleFormat clone = clone();
		// Aliases copied from this format are dropped, so the clone holds only the given map, with
		// each entry aliasing its value to its key.
		clone.clearAliases();
		for (Map.Entry<String, UnitDouble> entry : aliases.entrySet())
			clone.alias(entry.getValue(), entry.getKey());

		// Unregisters from the source that clone() registered with before switching, so that
		// source stops notifying this clone.
		clone.d_unit.deleteObserver(clone);
		clone.d_unit = compatibilityUnit;
		clone.d_unit.addObserver(clone, true);  // Install new observer
		return clone;
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException
	{
		// Text is read against the source's current unit, so a change of unit changes how later
		// input is parsed.
		Unit unit = d_unit.getUnit();
		return Global.parseUnitDouble(text, unit);
	}

	@Override
	protected String toString(UnitDouble val)
	{
		// With the flag true and a source set, a value stored in another unit is converted to the
		// source unit; with the flag false, it is shown in its own unit.
		Unit displayUnit = (d_formatWithUnit && d_unit != null) ? d_unit.getUnit() : val.getUnit();
		return Global.format(val.getValue(displayUnit), displayUnit, d_maxPrecision);
	}

	@Override
	public void update(IObservable o, Object arg)
	{
		// Any notification from the unit source marks this format changed, whatever o and arg are.
		d_observableHelper.setChanged(true);
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_observableHelper.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observableHelper.deleteObserver(observer);
	}

	public void resetObeservableHelper()
	{
		d_observableHelper = new ObservableProxy(this);
	}

	public IUnitSrc getUnitType()
	{
		return d_unit;
	}

	public boolean getFormatWithUnit()
	{
		return d_formatWithUnit;
	}
};
