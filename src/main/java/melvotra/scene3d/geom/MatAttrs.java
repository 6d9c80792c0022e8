/*
 * Holds a material's attribute values in a private PropertySet and exposes them read-only: get and
 * isDefined read from it, while set and remove always throw. Every apply*, mergeWith and
 * saveImagesTo call clones the object, which deep-copies the property set, and edits only the
 * copy, so edits can be chained and the receiver stays unchanged. The channel-based helpers first
 * map a MatChannel to its property through IMatAttrs lookups. When the channel has no such
 * property, applyColor, applyFade and applyValue return this without copying. equals and hashCode
 * both work over the ALL property list, and deserialization restores the property set and clamps
 * any out-of-range values.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.image.IImage;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

/** @see IMatAttrs */
public class MatAttrs implements IMatAttrs, Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(MatAttrs.class.getSimpleName());
	
	/**
	 * Sole state of the object; clone replaces it in each copy so that a copy and its source never
	 * share one set.
	 */
	private PropertySet d_props;
	
	
	
	public MatAttrs() {
		// An empty pair list leaves every property unset.
		this(Collections.emptyList());
	}
	
	public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade) {
		this(diffuseColor, diffuseTex, diffuseFade, NORMAL.defVal);
	}
	public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade, Texture normal) {
		this(diffuseColor, diffuseTex, diffuseFade, 
				SPECULAR_COLOR.defVal, SPECULAR_TEXTURE.defVal, SPECULAR_FADE.defVal,
				normal, OPTIONS.defVal);
	}
	public MatAttrs(
			Color diffuseColor, Texture diffuseTex, double diffuseFade,
			Color specColor, Texture specTex, double specFade,
			Texture normal,
			int options)
	{
		// Arguments are laid out as alternating property/value pairs, the format the list
		// constructor reads.
		this(
				DIFFUSE_COLOR, diffuseColor, DIFFUSE_TEXTURE, diffuseTex, DIFFUSE_FADE, diffuseFade,
				SPECULAR_COLOR, specColor, SPECULAR_TEXTURE, specTex, SPECULAR_FADE, specFade,
				NORMAL, normal,
				OPTIONS, options);
	}
	
	
	public MatAttrs(Object ...props) {
		this(Arrays.asList(props));
	}
	
	public MatAttrs(List<Object> props) {
		// Entries must alternate Prop, value. With assertions off, an odd size such as 3 runs i=0,
		// then i=2 calls get(3) and throws IndexOutOfBoundsException.
		assert props.size() % 2 == 0;
		d_props = new PropertySet();
		for (int i = 0; i < props.size(); i += 2) {
			d_props.setIfNotDefault((Prop)props.get(i +0), props.get(i +1));
		}
	}
	
	
	
	@Override
	protected MatAttrs clone() {
		try {
			MatAttrs clone = (MatAttrs)super.clone();
			// super.clone only copies the field reference, so the property set is cloned too;
			// without this, applying a value to the copy would also change this object.
			clone.d_props = d_props.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			assert false; //can't happen
			return null;
		}
	}
	
	@Override public boolean equals(Object obj) {
		if (obj == this) { return true; }
		// Any IMatAttrs implementation can be equal to this one when its values match over ALL.
		if (!(obj instanceof IMatAttrs)) { return false; }
		IMatAttrs attrs = (IMatAttrs)obj;
		return compare(attrs, ALL);
	}
	
	@Override public int hashCode() {
		// Uses the same ALL list as equals, so objects that compare equal also hash the same.
		return hash(ALL);
	}
	
	
	
	/* ******************************************************************
	 * immutable: in-place mutators are unsupported
	 */
	@Override public <T> void set(Prop<T> prop, T val) {
		throw new UnsupportedOperationException();
	}
	
	@Override public <T> void remove(Prop<T> prop) {
		throw new UnsupportedOperationException();
	}
	
	/** Returns a copy of this material with the given properties of attrs merged on top. */
	public MatAttrs mergeWith(IMatAttrs attrs, Collection<? extends Prop<?>> props) {
		// Only the properties listed in props are taken from attrs; all others keep this
		// material's values.
		final MatAttrs result = clone();
		result.d_props.merge(attrs, props);
		return result;
	}
	
	@Override public <T> T get(Prop<T> prop) { return d_props.get(prop); }
	@Override public <T> boolean isDefined(Prop<T> prop) { return d_props.isDefined(prop); }
	
	public <T> MatAttrs apply(Prop<T> prop, T val) {
		MatAttrs result = clone();
		result.d_props.setIfNotDefault(prop, val);
		return result;
	}
	
	public MatAttrs apply(Object ...props) {
		// Same alternating Prop/value layout as the list constructor, applied to a copy in
		// left-to-right order, so a later pair for the same property wins.
		assert props.length %2 == 0;
		MatAttrs result = clone();
		for (int i = 0; i < props.length; i += 2) {
			result.d_props.setIfNotDefault((Prop)props[i +0], props[i +1]);
		}
		return result;
	}
	
	public MatAttrs applyColor(MatChannel chnl, Color val) {
		Prop<Color> cprop = IMatAttrs.getColorProp(chnl);
		// A channel without a color property leaves the material unchanged, and this itself is
		// returned.
		if (cprop != null) {
			MatAttrs result = clone();
			result.d_props.setIfNotDefault(cprop, val);
			return result;
		}
		return this;
	}
	
	public MatAttrs applyFade(MatChannel chnl, double val) {
		Prop<Double> prop = IMatAttrs.getFadeProp(chnl);
		if (prop == null) {
			return this;
		}
		MatAttrs result = clone();
		result.d_props.setIfNotDefault(prop, val);
		return result;
	}
	
	public MatAttrs applyTexture(MatChannel chnl, Texture val) {
		MatAttrs result = clone();
		result.setTexture(chnl, val);
		return result;
	}
	
	private void setTexture(MatChannel chnl, Texture val) {
		Prop<Texture> prop = IMatAttrs.getTextureProp(chnl);
		if (prop == null) {
			return;
		}
		d_props.setIfNotDefault(prop, val);
	}
	
	private void setTexComp(MatChannel chnl, Component val) {
		Prop<Component> prop = IMatAttrs.getCompProp(chnl);
		if (prop == null) {
			return;
		}
		d_props.setIfNotDefault(prop, val);
	}
	
	public MatAttrs applyTexComp(MatChannel chnl, Component val) {
		MatAttrs result = clone();
		result.setTexComp(chnl, val);
		return result;
	}
	
	public MatAttrs applyValue(MatChannel chnl, double val) {
		Prop<Color> cprop = IMatAttrs.getColorProp(chnl);
		Prop<Double> dprop = IMatAttrs.getDoubleProp(chnl);
		// A color property takes precedence over a double property. The value becomes an opaque
		// gray, so 0.5 gives Color(0.5f, 0.5f, 0.5f, 1f), which is RGB 128,128,128. java.awt.Color
		// rejects float components outside 0..1.
		if (cprop == null && dprop == null) {
			return this;
		}
		MatAttrs result = clone();
		if (cprop != null) {
			float f = (float)val;
			result.d_props.setIfNotDefault(cprop, new Color(f, f, f, 1f));
		} else {
			result.d_props.setIfNotDefault(dprop, val);
		}
		return result;
	}
	
	public MatAttrs applyRedirect(MatChannel source, MatChannel target) {
		MatAttrs result = clone();
		// Only an AMBIENT source is recorded; any other source yields an unchanged copy.
		switch (source) {
		case AMBIENT: result.d_props.setIfNotDefault(AMBIENT_REDIRECT, target); break;
		default: break;
		}
		return result;
	}
	
	public MatAttrs applyFadeSrc(MatChannel source, ChannelFadeSrc fsrc) {
		MatAttrs result = clone();
		// Only a DIFFUSE source is recorded; for other channels the copy is returned as is.
		switch (source) {
		case DIFFUSE: result.d_props.setIfNotDefault(DIFFUSE_FADE_SOURCE, fsrc); break;
		default: break;
		}
		return result;
	}
	
	public MatAttrs applyWorkflow(Workflow wf) {
		return apply(WORKFLOW, wf);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A stream that carries no property set leaves the field null, so an empty set is assigned
		// before the range check reads it.
		if (d_props == null) {
			try {
				theUtil.assignFinalField(this, MatAttrs.class, "d_props", new PropertySet());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		/* Check loaded values are within accepted range. */
		for (Map.Entry<Object, Object> entry : d_props.getMap().entrySet()) {
			MatProp prop = IMatAttrs.PROP_MAP.get(entry.getKey());
			if (prop != null && prop.range.isBounded()) {
				Object clampedVal = entry.getValue() != null ? 
						prop.range.clampValue(entry.getValue()) : entry.getValue();
				if (clampedVal != entry.getValue()) {
					LOGGER.log(Level.WARNING, () -> String.format("Corrected invalid material "
							+ "parameter: parameter=%s, prev_val=%s, new_val=%s", 
							prop.strKey, entry.getValue(), clampedVal));
					entry.setValue(clampedVal);
				}
			}
		}
	}
	
	
	
	public MatAttrs applyColorToDiffuseAndOpacity(Color col) {
		// Alpha moves from the color to the opacity channel. For example, (10,20,30,128) becomes
		// diffuse (10,20,30) with full alpha and opacity gray (128,128,128). A null color keeps
		// diffuse null and opacity at white.
		int a = 255;
		if (col != null && col.getAlpha() != 255) {
			a = col.getAlpha();
			col = new Color(col.getRed(), col.getGreen(), col.getBlue());
		}
		return apply(
				DIFFUSE_COLOR, col,
				OPACITY_COLOR, new Color(a, a, a));
	}

	@Override
	public IMatAttrs saveImagesTo(Function<IImage, IImage> imgSaver) {
		// The saver sees every channel's texture image. A texture is replaced only when the saver
		// returns a different image reference, and then it is rebuilt with tex.apply(newImg).
		MatAttrs attrs = clone();
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = attrs.getTexture(chnl);
			if (tex != null) {
				IImage newImg = imgSaver.apply(tex.image);
				if (newImg != tex.image) {
					attrs.setTexture(chnl, tex.apply(newImg));
				}
			}
		}
		return attrs;
	}
}
