/*
 * A render-option property set whose values live on the native side. Each get, set, remove and
 * isDefined call goes to Native.manager with a Methods constant and the property's integer key, so
 * the Java object holds only its observer list. set and remove notify observers with the affected
 * property. The static block registers how LightModel values are serialized, and the convenience
 * methods are thin wrappers over get and set.
 */
package melvotra.scene3d.nativebuffered;

import java.lang.reflect.Array;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.ObservableProxy;

/**
 * @see ISceneRenderOptions
 */
public final class SceneRenderOptions extends ANativeObject
        implements  ISceneRenderOptions
{
    private static final long serialVersionUID = -6469801939099448107L;


    /**
     * Each constant is passed to Native.manager to identify the native operation to run.
     */
    private static enum Methods
    {
        setProp, getProp, removeProp, isDefined;
    }


    /**
     * Register how light models are written to and read from native streams.
     */
    static
    {
        // Light models travel as their ordinal and are read back by indexing values(), so
        // reordering the constants changes how stored integers are read; an out-of-range integer
        // throws ArrayIndexOutOfBoundsException.
        NativeManager.registerWriter(LightModel.class, (out, lm) -> {
            out.writeInt(lm.ordinal());
        });
        NativeManager.registerReader(LightModel.class, (in) -> {
            return LightModel.values()[in.readInt()];
        });
    }

    /**
     * Not final because clone replaces it with a proxy bound to the copy.
     */
    private ObservableProxy d_observableHelper = new ObservableProxy(this);

    //=========================================================================

    public SceneRenderOptions()
    {
        super();
    }

    private SceneRenderOptions(Integer key, long cptr)
    {
        super(key, cptr);
    }

    //=========================================================================
    // ANativeObject Methods
    //=========================================================================
    
    @Override
    public SceneRenderOptions getNativeProps()
    {
        return this;
    }
    
    @Override
    public Class resolveNativeClass()
    {
        return SceneRenderOptions.class;
    }

    //=========================================================================
    // Methods
    //=========================================================================
    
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

    public void deleteObservers()
    {
        d_observableHelper.deleteObservers();
    }

    @Override
    public SceneRenderOptions clone()
    {
        // super.clone would leave the copy sharing this proxy, so a new one bound to the copy is
        // created. Each property in ALL_PROPS is then read from this object and written to the
        // copy. Those writes notify only the copy's new, empty proxy.
        SceneRenderOptions props = (SceneRenderOptions) super.clone();
        props.d_observableHelper = new ObservableProxy(props);
        for (IPropertySet.Prop prop : ALL_PROPS)
        {
            props.set(prop, get(prop));
        }
        return props;
    }

    /**
     * Observers receive the changed property itself as the update argument.
     */
    private void markDirty(IPropertySet.Prop<?> prop)
    {
        d_observableHelper.modified(prop);
    }
    
    /**
     * The property key must be an Integer; any other key type throws ClassCastException here.
     */
    private static Integer key(IPropertySet.Prop<?> prop)
    {
        return (Integer) prop.key;
    }
    
    //-------------------------------------------------------------------------
    // Property Access Methods
    //-------------------------------------------------------------------------
    
    @Override
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        // The property's default value decides how the reply is read, so defVal must not be null.
        // For arrays, the element count comes from the default, so a float[2] default reads back
        // two floats. Other values are read as the default's class.
        if (prop.defVal.getClass().isArray())
        {
            int len = Array.getLength(prop.defVal);
            return Native.manager.exec(SceneRenderOptions.class, this,
                    Methods.getProp,
                    m -> (T) m.readArray(prop.defVal.getClass(), len),
                    key(prop));
        }
        else
        {
            return Native.manager.execGet(SceneRenderOptions.class, this,
                    Methods.getProp, (Class<T>) prop.defVal.getClass(), key(prop));
        }
    }
    
    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val)
    {
        // Null is rejected only when assertions are enabled.
        assert(val != null);
        // Observers are notified after the native call has been issued.
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.setProp, key(prop), val);
        markDirty(prop);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop)
    {
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.removeProp, key(prop));
        markDirty(prop);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop)
    {
        // The native reply is read as a single boolean.
        return Native.manager.exec(SceneRenderOptions.class, this,
                Methods.isDefined, ABufferedNativeStream::readBoolean,
                key(prop));
    }
    
    /**
     * Merges every property in ALL_PROPS from the source.
     */
    public void merge(SceneRenderOptions src)
    {
        merge(src, ALL_PROPS.stream());
    }

    //-------------------------------------------------------------------------
    // UI Convenience Methods
    //-------------------------------------------------------------------------

    public void setDepthTestEnabled(boolean enabled)
    {
        set(DEPTHTEST_ENABLED, enabled);
    }
    
    public boolean isDepthTestEnabled()
    {
        return get(DEPTHTEST_ENABLED);
    }

    /**
     * Stores the pair as a two-element array in the order factor, then units.
     */
    @Deprecated
    public void setPolygonOffset(float factor, float units)
    {
        set(SOLID_POLYGON_OFFSET, new float[] {factor, units});
    }

    @Deprecated
    public float[] getPolygonOffset()
    {
        return get(SOLID_POLYGON_OFFSET);
    }

    public LightModel getLightModel()
    {
        return get(LIGHTMODEL);
    }

    public void setLightModel(LightModel lm)
    {
        set(LIGHTMODEL, lm);
    }

    public void setDrawOutlines(boolean drawOutlines)
    {
        set(DRAW_OUTLINES, drawOutlines);
    }

    public boolean drawOutlines()
    {
        return get(DRAW_OUTLINES);
    }
    
    public void setShowTextures(boolean drawTextures)
    {
        set(DRAW_TEXTURES, drawTextures);
    }

    public boolean showTextures()
    {
    	return get(DRAW_TEXTURES);
    }
    
    public void setShowMaterials(boolean drawMaterials)
    {
        set(DRAW_MATERIALS, drawMaterials);
    }

    public boolean showMaterials()
    {
    	return get(DRAW_MATERIALS);
    }
    
    public void setDrawWireframe(boolean drawWireframe)
    {
        set(DRAW_WIREFRAME, drawWireframe);
    }

    public boolean drawWireframe()
    {
        return get(DRAW_WIREFRAME);
    }

    public boolean drawSelectedFaceOutlines()
    {
        return get(DRAW_SELECTED_FACES_OUTLINE);
    }

    public void setDrawSelectedFaceOutlines(boolean enabled)
    {
        set(DRAW_SELECTED_FACES_OUTLINE,enabled);
    }

    public boolean getAutoClip()
    {
        return get(AUTO_CLIP);
    }

    public void setAutoClip(boolean autoClip)
    {
        set(AUTO_CLIP,autoClip);
    }

}
