/*
 * Holds an immutable texture binding: an image, how it is applied, separate S and T wrap modes, an
 * optional border color and a UV set name. Constructors assert that a border color is given
 * whenever either wrap mode needs one, and static factories supply common wrap choices with
 * MODULATE as the default mode. Equality and hashing ignore the border color unless a wrap mode
 * needs it. Custom serialization writes a version number first and can read older layouts, filling
 * final fields through a reflective helper.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

/*
 * The region outside [0,1]x[0,1] is taken care
 * of by the wrapS and wrapT texture functions, for example
 * CLAMP_TO_EDGE wraps the region to the nearest
 * edge on [0,1] x [0,1] while REPEAT causes the region
 * to repeat (e.g., such as the repeat of integers).
 * The border color requires a color for the CLAMP mode.
 */
public class Texture
    implements Serializable
{
    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM =
      new IPropertySet.Prop<>("Texture.CACHE_IN_STREAM", false);
    public static final String DEFAULT_UVSET_NAME = "uvset";

    public static enum Mode
    {
        MODULATE,
        REPLACE,
        DECAL,
        BLEND
    }

    public static enum Wrap {
        CLAMP(true),
        CLAMP_TO_EDGE(false),
        REPEAT(false),
        MIRRORED_REPEAT(false);

        /**
         * True only for CLAMP; it drives the constructor assertion and decides whether the border
         * color takes part in equals and hashCode.
         */
        public final boolean requiresBorderColor;
        private Wrap(boolean requiresBorderColor) {
          this.requiresBorderColor = requiresBorderColor;
        }
    }

    /* POJO data */
    public final IImage image;

    public final Mode mode;
    public final Wrap wrapS;
    public final Wrap wrapT;
    public final Color borderColor;
    public final String uvSet;

    public Texture(IImage image,
                   Mode mode,
                   Wrap wrap,
                   Color borderColor,
                   String uvSet) {
        // The single wrap is used for both the S and T axes.
        this(image, mode, wrap, wrap, borderColor, uvSet);
    }

    /**
     * The checks are assert statements, so they run only with assertions enabled; otherwise a
     * CLAMP texture can be built with a null border color.
     */
    public Texture(IImage image,
		   Mode mode,
		   Wrap wrapS,
		   Wrap wrapT,
		   Color borderColor,
       String uvSet) {
			 // check combination validity of parameters
			 assert (!(wrapS.requiresBorderColor || wrapT.requiresBorderColor)
					 || borderColor!=null);
		   // One reserved literal is refused as a UV set name; readObject replaces it with
		   // DEFAULT_UVSET_NAME, so deserialized textures never carry it.
		   assert (!Objects.equals(uvSet, "teciuv0x193fa")); // value not allowed as uv set name

		   this.mode= mode;
		   this.image = image;
		   this.wrapS= wrapS;
		   this.wrapT= wrapT;
		   this.borderColor= borderColor;
		   this.uvSet= uvSet;
		 }

    /* Convenience Texture Types */

    /**
     * Texture which clamps to edge of image with the given texture mode.
     */
    public static Texture clampedToEdge(IImage image, Mode mode, String uvSet) {
	// A null border color passes the assertion because CLAMP_TO_EDGE does not require one.
	return new Texture(image, mode, Wrap.CLAMP_TO_EDGE, null, uvSet);
    }

    /**
     * Texture which clamps to edge of image with texture mode of modulate.
     */
    public static Texture clampedToEdge(IImage image, String uvSet) {
	return clampedToEdge(image, Mode.MODULATE, uvSet);
    }

    public static Texture clampedToBorder(IImage image, Mode mode, Color borderColor, String uvSet) {
	// CLAMP requires a border color, so a null here trips the constructor assertion when
	// assertions are enabled.
	return new Texture(image, mode, Wrap.CLAMP, borderColor, uvSet);
    }

    public static Texture clampedToBorder(IImage image, Color borderColor, String uvSet) {
	return clampedToBorder(image, Mode.MODULATE, borderColor, uvSet);
    }

    public static Texture repeated(IImage image, Mode mode, String uvSet) {
	return new Texture(image, mode, Wrap.REPEAT, null, uvSet);
    }

    public static Texture repeated(IImage image, String uvSet) {
	return repeated(image, Mode.MODULATE, uvSet);
    }

    /*
     * "with"'s
     */
    public Texture apply(IImage image) {
        // Compares by identity: an equal but distinct image instance still yields a new Texture.
        if (image==this.image)
            return this;
        else
            return new Texture(image, mode, wrapS, wrapT, borderColor, uvSet);
    }

    /*
     * Hashable and equatable
     */

    @Override
    public boolean equals(Object obj) {
        // Enums are compared with ==; image.equals dereferences this texture's image, so it must
        // be non-null.
        return obj == this
                || (obj instanceof Texture
                && mode == ((Texture) obj).mode
                && wrapS == ((Texture) obj).wrapS
                && wrapT == ((Texture) obj).wrapT
                && borderColorsEqual(this, (Texture) obj)
                && image.equals(((Texture)obj).image)
                && Objects.equals(uvSet, ((Texture)obj).uvSet));
    }

    @Override
    public int hashCode() {
        // The border color adds 0 when no wrap needs it, matching borderColorsEqual: two REPEAT
        // textures with red and blue borders compare equal and hash alike.
        return 107099379
                + image.hashCode()
                + mode.hashCode()
                + wrapS.hashCode()
                + wrapT.hashCode()
                + borderColorHash(this)
                + Objects.hashCode(uvSet);
    }

    /**
     * Only tex1's requirement is checked; equals compares both wrap modes first, so by this point
     * both textures share the same requirement.
     */
    private static boolean borderColorsEqual(Texture tex1, Texture tex2) {
    	// border colors may be null, hence Objects.equals(Object,Object)
        return !tex1.requiresBorderColor() || Objects.equals(tex1.borderColor, tex2.borderColor);
    }

    private static int borderColorHash(Texture tex) {
        return !tex.requiresBorderColor() ? 0 : theUtil.hashCode(tex.borderColor);
    }

    private boolean requiresBorderColor() {
        return wrapS.requiresBorderColor || wrapT.requiresBorderColor;
    }

    /*
     * serialization
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException
    {
        // Version 1 added uvSet and version 2 added a separate wrapT; the write order must match
        // what readObject reads back.
        int version= 2;
        oos.writeInt(version);
        oos.writeObject(mode);
        oos.writeObject(wrapS);
        oos.writeObject(wrapT); // v2
        oos.writeObject(borderColor);

        // write image based on PropertySet request
        boolean cacheImage= (oos instanceof IPropertySet)
                ? ((IPropertySet) oos).get(PROP_CACHE_IN_STREAM)
                : false;
        // Only a stream that is an IPropertySet with PROP_CACHE_IN_STREAM set writes the result of
        // cacheImage(); any other stream writes the image as it is.
        IImage img= (cacheImage) ? image.cacheImage() : image;
        oos.writeObject(img);

        oos.writeObject(uvSet); // v1
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
    	// The version picks the layout: below 2 a single wrap is read and used for both axes, and
    	// below 1 no uvSet is present, so the default name is used.
    	int version= ois.readInt();
        try
        {
            // The fields are final, so they are set through theUtil.assignFinalField rather than
            // plain assignment.
            theUtil.assignFinalField(this, Texture.class, "mode",
                        ois.readObject());
            Wrap wrapS, wrapT;
            if (version < 2) {
              wrapS= wrapT= (Wrap)ois.readObject();
            } else {
              wrapS= (Wrap)ois.readObject();
              wrapT= (Wrap)ois.readObject();
            }
            theUtil.assignFinalField(this, Texture.class, "wrapS", wrapS);
            theUtil.assignFinalField(this, Texture.class, "wrapT", wrapT);
            theUtil.assignFinalField(this, Texture.class, "borderColor",
                        ois.readObject());
            theUtil.assignFinalField(this, Texture.class, "image",
                                     ois.readObject());
            Object uvSet= (version >= 1) ? ois.readObject() : DEFAULT_UVSET_NAME;
            if (Objects.equals(uvSet, "teciuv0x193fa")) // map disallowed value to the default
                uvSet= DEFAULT_UVSET_NAME;
            theUtil.assignFinalField(this, Texture.class, "uvSet", uvSet);
        }
        catch (IllegalAccessException iacc)
        {
            // Reflection failures reach callers as an IOException.
            throw new IOException(iacc.getCause());
        }
        catch (NoSuchFieldException nsfe)
        {
            throw new IOException(nsfe.getCause());
        }

    }

}
