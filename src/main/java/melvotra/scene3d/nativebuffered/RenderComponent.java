/*
 * An AWT Canvas that hosts a native OpenGL surface and hands most surface state to a RenderWindow
 * helper that shares its integer key. Native resources are created in addNotify, or lazily before
 * each paint, and freed in removeNotify; every native call is wrapped in Native.invokeAndWait.
 * Render requests go to an ARenderCounter, which calls back into forceRender. forceRender stores
 * the clipping viewport on the single Painter and runs it on the AWT event thread, which locks the
 * native surface around the configured renderer. Sizes are converted to device pixels with the
 * graphics configuration's default transform before they reach the helper.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import melvotra.io.nativexfer.Native;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

public class RenderComponent extends Canvas
        implements IConcreteRenderSurface
{
    private static final long serialVersionUID = -2011216171361262688L;
    
    /**
     * Static final, so it is evaluated once when the class loads; it is passed to the native
     * initialization as its enableDebugging argument.
     */
    private static final boolean GL_DEBUGGING_ENABLED
        = theUtil.testSystemProp("gl.debug");
    
    /**
     * These native entry points all take the surface key; the private wrappers below pass them to
     * Native.invokeAndWait instead of calling them directly.
     */
    private native void lock(int rs);
    private native void unlock(int rs);
    /**
     * Returns whether the requested OpenGL features could be set up; compType arrives as an enum
     * ordinal.
     */
    private native boolean initResources(int rs, int sharingRs, int compType,
                                         int multisamples, int nSurfs,
                                         int[] nColorBits, int nAccumBitPlanes,
                                         int[] nAccumColorBits, int nDepthBits,
                                         int nStencilBits, boolean enableDebugging);
    private native void freeResources(int rs);
    
    private void lock()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                lock(getKey());
            }
        });
    }
    
    private void unlock()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                unlock(getKey());
            }
        });
    }

    private void freeResources()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                freeResources(getKey());
            }
        });
    }
    
    /**
     * Reads d_props only when the callable runs, so property changes made before the first
     * initialization still take effect; the returned Boolean comes from the Callable passed to
     * Native.invokeAndWait.
     */
    private boolean initResources(final IRenderSurface _sharingSurface)
    {
        return Native.invokeAndWait(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // A key of 0 tells the native side there is no surface to share with.
                int sharingKey = (_sharingSurface == null) ? 0
                    : _sharingSurface.getKey();
                SurfaceProps p = d_props;
                return initResources(getKey(), sharingKey, 
                        p.compType.ordinal(), p.multisamples,
                        p.nSurfs, p.nColorBits, p.nAccumBitPlanes, p.nAccumColorBits,
                        p.nDepthBits, p.nStencilBits, GL_DEBUGGING_ENABLED);
            }
        });
    }
    
    //=========================================================================

    private boolean d_nativeSurfaceCreated = false;

    /* Graphics rendering for native thread can only commence at addNotify
       (so it's prudent to delay it up until then). */
    private boolean d_canRender = false;

    /* Are required OpenGL components supported/loaded on target machine? */
    private boolean d_resourcesValid = false;

    /**
     * Stored as given, not copied, so the caller's object and this component see the same
     * properties.
     */
    private final SurfaceProps d_props;
    
    /**
     * Receives the helper surface and the clipping viewport on every paint; ARenderSurface::render
     * is the default.
     */
    private BiConsumer<RenderWindow,Viewport> d_renderer;
    /**
     * Holds the key, size, sharing surface, root panel and properties; getKey and most interface
     * methods delegate to it.
     */
    private final RenderWindow d_helperSurface;
    /**
     * One Painter is reused for every render, and each forceRender overwrites its viewport field.
     */
    private final Painter d_painter;
    /**
     * Listeners added before resources are valid wait here; the list is emptied after they run.
     */
    private final List<Consumer<RenderComponent>> d_resourceInitListeners;
    /**
     * getFullVP is in device pixels: a 400x300 component at scale 1.5 gives a 600x450 viewport.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter() {
        @Override protected void forceRender(Viewport vp) {
            RenderComponent.this.forceRender(vp);
        }
        @Override protected Viewport getFullVP() {
            Dimension scaledBounds = getScaledBounds();
            return new Viewport(0, 0, scaledBounds.width, scaledBounds.height);
        }
    };
    
    
    //=========================================================================
    // Main Methods
    //=========================================================================
    
    public RenderComponent()
    {
        this(new SurfaceProps());
    }

    public RenderComponent(SurfaceProps props)
    {
        this(props, null);
    }

    public RenderComponent(IRenderSurface sharingSurface)
    {
        this(new SurfaceProps(), sharingSurface);
    }

    /**
     * Initialize resources a by specifying rendering subsystems 
     * for OpenGL use and validation. 
     * @param props - properties for OpenGL requirements and functionality
     * @param sharingSurface - existing OpenGL-capable drawable surface for 
     * display list sharing
     */
    public RenderComponent(SurfaceProps props, IRenderSurface sharingSurface)
    {   
        // Created first because getKey and the size overrides depend on the helper.
        d_helperSurface = new RenderWindow(sharingSurface);
        d_renderer = ARenderSurface::render;
        d_painter = new Painter();
        setMinimumSize(new Dimension(0,0));
        d_resourceInitListeners = new ArrayList<>();
        d_props = props;

        /* When the graphics configuration changes while visible, nudge the
           bounds and restore them so the surface is resized for the new
           display scale. */
        addPropertyChangeListener(evt -> {
            if (isVisible() && evt.getNewValue() instanceof GraphicsConfiguration)
            {
                Rectangle bounds = getBounds();
                // Each setBounds call recomputes the scaled size from the new configuration's
                // transform; shrinking by one pixel first makes the restoring call a real size
                // change.
                setBounds(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
                setBounds(bounds);
            }
        });
    }
    
    /**
     * Runs the listener at once, on the caller's thread, if resources are already valid. Otherwise
     * it is queued and runs after the next successful initialization. removeNotify resets
     * validity, so listeners added after that are queued again.
     */
    public void addResourceInitListener(Consumer<RenderComponent> listener)
    {
        if (d_resourcesValid)
        {
            listener.accept(this);
        }
        else
        {
            d_resourceInitListeners.add(listener);
        }
    }
    
    /**
     * Takes effect on the next Painter run.
     */
    public void setRenderer(BiConsumer<RenderWindow,Viewport> renderer)
    {
        d_renderer = renderer;
    }
    
    public void setToDefaultRenderer()
    {
        d_renderer = ARenderSurface::render;
    }
    
    public RenderWindow getRenderSurface()
    {
        return d_helperSurface;
    }
    
    /**
     * True once initialization has been attempted, even if it failed; removeNotify sets it back to
     * false.
     */
    public boolean isInitialized()
    {
        return d_nativeSurfaceCreated;
    }
    
    /**
     * Sets the Canvas to share the display list from the input drawable.
     * @param sharingSurface
     */
    public void setSharingSurface(IRenderSurface sharingSurface)
    {
        // Must be called before the native surface exists; the check runs only when assertions are
        // enabled.
        assert( ! d_nativeSurfaceCreated);
        d_helperSurface.setSharingSurface(sharingSurface);
    }

    /**
     * A parent showing the wait cursor overrides this component's own cursor.
     */
    @Override
    public Cursor getCursor()
    {
        Container parent = getParent();
        if (parent != null)
        {
            Cursor pcursor = parent.getCursor();
            if (pcursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
            {
                return pcursor;
            }
        }
        return super.getCursor();
    }
    
    /**
     *
     * @return - true if OpenGL is ready for rendering
     */
    public boolean initResources()
    {
       // Only the first call after each addNotify tries native setup; later calls return the
       // cached result.
       if (! d_nativeSurfaceCreated)
       {
           IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
           // If the other component is not initialized yet, the sharing is reversed: it is told to
           // share with this one, and this one initializes without sharing. For example, A shares
           // with B and A is created first: B now shares with A, and A passes key 0.
           if (sharingSurf instanceof RenderComponent)
           {
               RenderComponent shareComp = (RenderComponent) sharingSurf;
               if ( ! shareComp.isInitialized())
               {
                   shareComp.setSharingSurface(this);
                   sharingSurf = null;
               }
           }
           d_resourcesValid = initResources(sharingSurf);
           // Set even when setup failed, so a failed setup is not retried until removeNotify
           // clears it.
           d_nativeSurfaceCreated = true;
           if (d_resourcesValid)
           {
               for (Consumer<RenderComponent> listener : d_resourceInitListeners)
               {
                   listener.accept(this);
               }
               // Clearing the list ensures each queued listener runs only once.
               d_resourceInitListeners.clear();
           }
       }
       return d_resourcesValid;
    }

    @Override
    public float getZValue(int sx, int sy)
    {
        return d_helperSurface.getZValue(sx, sy);
    }

    @Override
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The component size is in user-space units and the helper gets device pixels, so 200x100
        // at scale 2 becomes 400x200; the int cast truncates, so 101 at 1.5 gives 151.
        Dimension scaledBounds = getScaledBounds();
        d_helperSurface.setSize(scaledBounds.width, scaledBounds.height);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        Dimension scaledBounds = getScaledBounds();
        d_helperSurface.setSize(scaledBounds.width, scaledBounds.height);
    }

    @Override
    public AffineTransform getUiScaleTransform()
    {
        // With no configuration available, an identity transform is used and sizes pass through
        // unscaled.
        if (getGraphicsConfiguration() != null) {
            return getGraphicsConfiguration().getDefaultTransform();
        }
        return new AffineTransform();
    }

    private Dimension getScaledBounds() {
        AffineTransform uiScale = getUiScaleTransform();
        return new Dimension(
                (int) (uiScale.getScaleX()*getWidth()),
                (int) (uiScale.getScaleY()*getHeight())
        );
    }

    @Override
    public void setRootPanel(RenderPanel layout)
    {
        d_helperSurface.setRootPanel(layout);
    }

    @Override
    public RenderPanel getRootPanel()
    {
        return d_helperSurface.getRootPanel();
    }

    @Override
    public void updateLayout()
    {
        d_helperSurface.updateLayout();
    }
    
    @Override
    public <T> void setProp(IPropertySet.Prop<T> prop, T value)
    {
        d_helperSurface.setProp(prop, value);
    }
    
    //=========================================================================
    // Component Listening, Event Handling & Painting
    //=========================================================================

    @Override
    public void addNotify()
    {
        super.addNotify();
        d_canRender = true;
        setVisible(false);
        setVisible(true);
        initResources();
    }

    @Override
    public void removeNotify()
    {
        // Rendering is disabled first so a queued Painter returns early. Pending native commands
        // are flushed before the surface is freed, and both flags are reset so the next addNotify
        // initializes again.
        d_canRender = false;
        Native.manager.flush();
        freeResources();
        d_nativeSurfaceCreated = false;
        d_resourcesValid = false;
        super.removeNotify();
    }
    
    public void redraw()
    {
        render();
    }

    @Override
    public void update(Graphics g)
    {
        // Calls paint directly instead of Canvas.update, which would clear the background first.
        paint(g);
    }

    @Override
    public void repaint()
    {
        super.repaint();
    }

    @Override
    public void paint(Graphics g)
    {
        // Goes through the render counter with a full device-pixel viewport instead of drawing
        // directly.
        Dimension scaled = getScaledBounds();
        render(new Viewport(0, 0, scaled.width, scaled.height));
    }
    
    /**
     * Runs the painter immediately on the event thread and queues it otherwise. Because the
     * viewport is a single shared field, a second call before a queued run overwrites it, and the
     * queued run uses the latest viewport.
     */
    protected synchronized void forceRender(Viewport clippingVP)
    {
        d_painter.d_clippingVP = clippingVP;
        if (EventQueue.isDispatchThread())
        {
            d_painter.run();
        }
        else
        {
            try
            {
                EventQueue.invokeLater(d_painter);
            }
            catch (Exception e)
            {
                System.err.println("Render thread interrupted.");
            }
        }
    }
    
    private class Painter implements Runnable
    {
        private volatile Viewport d_clippingVP;
        
        @Override
        public void run()
        {
            // The flag also guards against reentry: it is cleared while drawing, so a nested run
            // returns at once. It is also false before addNotify and after removeNotify.
            if (! d_canRender) return;
            d_canRender = false;
            // Queued native calls are flushed before initialization and drawing.
            Native.manager.flush();
            initResources();
            d_helperSurface.getFPSTimer().start();
            // The lock covers only the renderer call. The finally block releases it, stops the
            // timer and re-enables rendering even if the renderer throws.
            lock(); try {
                d_renderer.accept(d_helperSurface, d_clippingVP);
            } finally {
                unlock();
                d_helperSurface.getFPSTimer().stop();
                d_canRender = true;
            }
        }
    }
    
    
//----------------------------------------------------------------------------|
// IRenderable Interface
//----------------------------------------------------------------------------|
    
    @Override
    public Integer getKey()
    {
        // The component and its helper share one key, so native calls through either one address
        // the same surface.
        return d_helperSurface.getKey();
    }

    /**
     * Pausing, resuming and render requests are handled by the counter, which ends in forceRender.
     */
    @Override
    public void pauseRender()
    {
        d_renderCounter.pauseRender();
    }

    @Override
    public void render()
    {
        d_renderCounter.render();
    }

    @Override
    public void render(Viewport vp)
    {
        d_renderCounter.render(vp);
    }

    @Override
    public void resumeRender()
    {
        d_renderCounter.resumeRender();
    }

    @Override
    public void resumeRender(boolean render)
    {
        d_renderCounter.resumeRender(render);
    }
    
    @Override
    public IRenderSurface.OpenGLInfo getOpenGLInfo()
    {
        return d_helperSurface.getOpenGLInfo();
    }
    
    @Override
    public IRenderSurface.Adapter getAdapter()
    {
        return d_helperSurface.getAdapter();
    }

    @Override
    public IRenderSurface.SurfPrefs testRenderPrefs()
    {
        return d_helperSurface.testRenderPrefs();
    }

    @Override
    public boolean getMaterialShadersEnabled()
    {
        return d_helperSurface.getMaterialShadersEnabled();
    }

    @Override
    public void setMaterialShadersEnabled(boolean enabled,
                                          boolean clearCacheOnDisable)
    {
        d_helperSurface.setMaterialShadersEnabled(enabled, clearCacheOnDisable);
    }
}
