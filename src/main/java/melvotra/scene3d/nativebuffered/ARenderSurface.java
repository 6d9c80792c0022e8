/*
 * Java-side proxy for a render surface whose state lives on the native side. Each getter and
 * setter is sent through Native.manager as a call tagged with a Methods constant, and getters
 * decode the reply with a reader lambda or a result class. Render requests do not go straight to
 * native code: they pass through an ARenderCounter, which calls back into forceRender with either
 * the requested viewport or one covering the whole surface. The public constructor installs a
 * fresh RenderPanel as root, while the key/pointer constructor leaves the root as the native
 * object already has it.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;
import melvotra.util.IPropertySet;

public abstract class ARenderSurface extends ANativeObject implements IRenderSurface {

    private static final long serialVersionUID = -2846980483762349420L;

    /**
     * Names of the native calls; the constant handed to the manager identifies which native method
     * runs.
     */
    private static enum Methods {
        updateLayout,
        setRootPanel,
        getRootPanel,
        setSize,
        getSize,
        setProp,
        getOpenGLInfo,
        getAdapter,
        testRenderPrefs,
        setMaterialShadersEnabled,
        getMaterialShadersEnabled
    }

    private static final AffineTransform IDENTITY = new AffineTransform();
    
    private final FPSTimer d_fpsTimer = new FPSTimer();
    @SuppressWarnings("unused")
    private final Thread d_animatingThread = null;
    /**
     * Pause/resume bookkeeping for render requests; each time it asks for the full viewport, it
     * rebuilds it from getWidth and getHeight, which costs two native size queries.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter() {
        @Override
        protected void forceRender(Viewport vp) {
            ARenderSurface.this.forceRender(vp);
        }
        @Override
        protected Viewport getFullVP() {
            return new Viewport(0, 0, getWidth(), getHeight());
        }
    };
    
    /**
     * Target of the render counter's callbacks; subclasses draw the given viewport.
     */
    protected abstract void forceRender(Viewport vp);
    
    public ARenderSurface() {
        super();
        // default root panel for render surface
        RenderPanel panel = new RenderPanel();
        setRootPanel(panel);
    }

    /**
     * Wraps an existing native object identified by key and pointer, without replacing its root
     * panel.
     */
    protected ARenderSurface(Integer key, long cptr) {
        super(key, cptr);
    }

    @Override
    public Class resolveNativeClass() {
        return ARenderSurface.class;
    }

    private void exec(Methods method, Object... args) {
        Native.manager.execMethod(ARenderSurface.class, this, method, args);
    }
    
	@Override
	public void setRootPanel(RenderPanel rootPanel) {
        exec(Methods.setRootPanel, rootPanel);
	}

	@Override
	public RenderPanel getRootPanel() {
        return Native.manager.execGet(ARenderSurface.class, this, Methods.getRootPanel, RenderPanel.class);
	}

	@Override
	public void updateLayout() {
        exec(Methods.updateLayout);
	}

	@Override
	public void setSize(int width, int height) {
        exec(Methods.setSize, width, height);
	}

	@Override
	public int getWidth() {
		// getWidth and getHeight each make their own getSize round trip, so reading both costs two
		// native calls.
		return getSize().width;
	}

	@Override
	public int getHeight() {
		return getSize().height;
	}
	
	public Dimension getSize() {
        // The reply is decoded into a Dimension by nb3dUtil.readDimension.
        return Native.manager.exec(ARenderSurface.class, this, Methods.getSize, nb3dUtil::readDimension);
	}

	@Override
    public AffineTransform getUiScaleTransform() {
        return IDENTITY;
    }
    
    public FPSTimer getFPSTimer() {
        return d_fpsTimer;
    }

    @Override
    public void pauseRender() {
        d_renderCounter.pauseRender();
    }

    @Override
    public void render() {
        d_renderCounter.render();
    }

    @Override
    public void render(Viewport clippingVP) {
        d_renderCounter.render(clippingVP);
    }

    @Override
    public void resumeRender() {
        d_renderCounter.resumeRender();
    }

    @Override
    public void resumeRender(boolean render) {
        d_renderCounter.resumeRender(render);
    }
    
    @Override
    public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
        // Only properties with Integer keys can be sent to the native side; any other key is
        // dropped without error.
        if (!(prop.key instanceof Integer)) {
            return;
        }
        Object v = value;
        // This property carries a YesNoAuto enum, which is sent as its ordinal, so the first
        // constant goes as 0.
        if (prop == PROP_COMPRESS_SIZE4) {
            v = ((IRenderSurface.YesNoAuto)value).ordinal();
        }
        exec(Methods.setProp, prop.key, v);
    }

    @Override
    public OpenGLInfo getOpenGLInfo() {
        OpenGLInfo di;
        
        // The write buffer is held across the call, the flush and every read, so no other call can
        // mix its data into this reply; the finally block releases it even if a read throws.
        Native.manager.lockWriteBuffer();
        try {
        Native.manager.execMethod(ARenderSurface.class, this, Methods.getOpenGLInfo);
        Native.manager.flush();

        // Fields are read in the order the reply carries them: vendor, renderer, GL version, GLSL
        // version, then build number.
        String vendor = Native.manager.readString();
        String renderer = Native.manager.readString();
        
        // Both version blocks share one layout: version text, major, minor, release, then
        // vendor-specific text.
        Supplier<VersionInfo> readVersion = () -> {
            String vstr = Native.manager.readString();
            int major = Native.manager.readInt();
            int minor = Native.manager.readInt();
            int release = Native.manager.readInt();
            String vendorVer = Native.manager.readString();
            return new VersionInfo(vstr, new Version(major, minor, release), vendorVer);
        };
        VersionInfo version = readVersion.get();
        VersionInfo glslVersion = readVersion.get();
        int build = Native.manager.readInt();
        di = new OpenGLInfo(vendor, renderer, version, glslVersion, build);
        
        } finally {
            Native.manager.unlockWriteBuffer();
        }

        return di;
    }

    @Override
    public Adapter getAdapter() {
        int ival = Native.manager.execGet(ARenderSurface.class, this, Methods.getAdapter, Integer.class);
        // The native int is used as an index into Adapter.values(), so native and Java enum orders
        // must agree; an out-of-range value throws ArrayIndexOutOfBoundsException.
        return IRenderSurface.Adapter.values()[ival];
    }

    @Override
    public SurfPrefs testRenderPrefs() {
        // The reply holds four fields read in order: vertex buffers and shaders as booleans,
        // anisotropic filtering as a float, multisamples as an int.
        return Native.manager.exec(ARenderSurface.class, this, Methods.testRenderPrefs, nm -> {
            SurfPrefs prefs = new SurfPrefs();
            prefs.vertexBuffers = nm.readBoolean();
            prefs.shaders = nm.readBoolean();
            prefs.anisotropicFiltering = nm.readFloat();
            prefs.multisamples = nm.readInt();
            return prefs;
        });
    }

    @Override
    public void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable) {
        Native.manager.execMethod(ARenderSurface.class, this, Methods.setMaterialShadersEnabled, enabled, clearCacheOnDisable);
    }

    @Override
    public boolean getMaterialShadersEnabled() {
        return Native.manager.execGet(ARenderSurface.class, this, Methods.getMaterialShadersEnabled, Boolean.class);
    }
}
