/*
 * A Java handle to a native text-drawing object. Every setter and getter is forwarded to
 * Native.manager with a Methods constant, and getters read their reply from the native stream. The
 * public constructor sends a full set of defaults, while the protected one wraps an existing key
 * and pointer without sending any. The static block registers types before any instance is
 * created.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import melvotra.gui.Application;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

public class TextRenderer extends Object3D
    implements IRenderable
{
    private static final long serialVersionUID = 6324584809034377998L;

    private static enum Methods
    {
        setRenderSurface,
        setCamera,
        setFace,
        setFontColor,
        setFontSize,
        setLeaderEnabled,
        isLeaderEnabled,
        setMode,
        getMode,
        setPadding,
        setRenderType,
        getRenderType,
        setTransform;
    }

    static { nb3dUtil.registerTypes(); }

    /**
     * Values accepted by setMode.
     */
    public final static int MODE_2D = 0;
    public final static int MODE_3D = 1;

    /**
     * Values accepted by setRenderType; the public constructor uses RENDERTYPE_TEXTURE.
     */
    public final static int RENDERTYPE_PIXMAP = 0;
    public final static int RENDERTYPE_TEXTURE = 1;
    public final static int RENDERTYPE_BITMAP = 2;

    private static final String DEFAULT_FACE_NAME = "Code2003Miao.ttf";

    /**
     * Lookup order is the application's resource file, then a classpath resource under lib/
     * relative to this class's package, then the bare relative path.
     */
    public static String getDefaultFont()
    {

        // Prefer the font from the application's resource files.
        File file = new File(Application.getApp().getResourceFile(DEFAULT_FACE_NAME));
        if (file.exists())
        {
            return file.getAbsolutePath();
        }

        URL fonturl = TextRenderer.class.getResource("lib/" + DEFAULT_FACE_NAME);
        if (fonturl == null)
        {
            // Returned unresolved when the font is found in neither place.
            return "lib/" + DEFAULT_FACE_NAME;
        }
        String rawPath = fonturl.getFile();
        File defaultFont = null;
        // The URL path is percent-decoded as UTF-8, so %20 becomes a space; URLDecoder also turns
        // a plus sign into a space.
        defaultFont = new File(URLDecoder.decode(rawPath, StandardCharsets.UTF_8));
        return defaultFont.getPath();
    }

    public TextRenderer()
    {
        super();
        setFace(getDefaultFont());
        setFontColor(Color.BLACK);
        setFontSize(12.0f);
        setPadding(new int[] {0, 0, 0, 0});
        setLeaderEnabled(false);
        setMode(MODE_2D);
        setRenderType(RENDERTYPE_TEXTURE);
    }

    protected TextRenderer(Integer key, long cptr)
    {
        super(key, cptr);
    }

    @Override
    public Class resolveNativeClass()
    {
        return TextRenderer.class;
    }

    /**
     * Three overloads: with no reply, with a reply typed through execGet, or with a custom reader
     * function.
     */
    private void exec(Methods method, Object... args)
    {
        Native.manager.execMethod(TextRenderer.class, this, method, args);
    }

    private <T> T exec(Methods method, Class<T> retType, Object... args)
    {
        return Native.manager.execGet(TextRenderer.class, this, method, retType, args);
    }

    private <T> T exec(Methods method, Function<NativeManager,T> get, Object... args)
    {
        return Native.manager.exec(TextRenderer.class, this, method, get, args);
    }

    public void setGraphicsContext(IRenderSurface surface)
    {
        exec(Methods.setRenderSurface, surface);
    }

    public void setMode(int mode)
    {
        exec(Methods.setMode, mode);
    }

    public int getMode(int mode)
    {
        // The reply is read as one int.
        return exec(Methods.getMode, ABufferedNativeStream::readInt);
    }

    public void setRenderType(int type)
    {
        exec(Methods.setRenderType, type);
    }

    public int getRenderType()
    {
        return exec(Methods.getRenderType, ABufferedNativeStream::readInt);
    }

    public void setTransform(Matrix4d xform)
    {
        // A null transform sends only false; otherwise true is sent, followed by the matrix.
        Object[] args = (xform == null) ? new Object[] {false} : new Object[] {true, xform};
        exec(Methods.setTransform, args);
    }

    public void setLeaderEnabled(boolean enabled)
    {
        exec(Methods.setLeaderEnabled, enabled);
    }

    public boolean isLeaderEnabled()
    {
        return exec(Methods.isLeaderEnabled, ABufferedNativeStream::readBoolean);
    }

    public void setFace(String face)
    {
        exec(Methods.setFace, face);
    }

    public void setFontColor(Color c)
    {
        exec(Methods.setFontColor, c);
    }

    public void setFontSize(float size)
    {
        exec(Methods.setFontSize, size);
    }

    public void setCamera(Camera c)
    {
        exec(Methods.setCamera, c);
    }

    /**
     * The public constructor sends four zeros.
     */
    public void setPadding(int[] padding)
    {
        exec(Methods.setPadding, padding);
    }
}
