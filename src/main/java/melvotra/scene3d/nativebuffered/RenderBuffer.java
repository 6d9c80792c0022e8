package melvotra.scene3d.nativebuffered;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import melvotra.io.nativexfer.Native;

/**
 * 
 * A RenderBuffer is a container for a Java-managed byte buffer, that
 * can optionally be rendered to by some native method.
 * 
 *
 */
public class RenderBuffer extends VirtualRenderSurface {
	private static final long serialVersionUID=-7488373456814292050L;
	
	private static final int method_render=0;

	static {
		// Runs once, when the class is initialized and before any instance is created.
		nb3dUtil.registerTypes();
	}

	public RenderBuffer(IConcreteRenderSurface backingSurface) {
		super(backingSurface);
	}

	/**
	 * For querying the Java-side of a native object to find the objects created
	 * by it.
	 *
	 * @param key
	 * @param cptr
	 */
	protected RenderBuffer(Integer key,long cptr) {
		super(key,cptr);
	}

	@Override
	public Class resolveNativeClass() {
		return RenderBuffer.class;
	}
	
	private native ByteBuffer getBuffer(int key);
	/**
	 * Returns the Java-side buffer for rendering to.
	 * 
	 * @return
	 */
	public ByteBuffer getBuffer() {
		// Queued commands are flushed before the direct native call so it sees their effects;
		// invokeAndWait blocks until the buffer is returned.
		Native.manager.flush();
		return Native.invokeAndWait(new Callable<ByteBuffer>() {
			@Override
			public ByteBuffer call() {
				return getBuffer(getKey());
			}
		});
	}
	private native void setBuffer(int key,ByteBuffer buffer,int pitch);
	/**
	 * Overwrite the underlying contents of the Java-side buffer with the
	 * contents of the argument buffer.
	 * 
	 * @param buffer
	 * @param pitch the row pitch of the incoming data
	 */
	public void setBuffer(final ByteBuffer buffer,final int pitch) {
		// Flushed first so earlier queued commands run before the buffer contents are replaced.
		Native.manager.flush();
		Native.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				setBuffer(getKey(),buffer,pitch);
			}
		});
	}
	
	@Override
	public void render(Viewport vp) {
		Native.manager.execMethod(RenderBuffer.class, this, method_render, new Object[]{vp});
		// The render call is flushed at once instead of waiting in the queue for later calls.
		Native.manager.flush();
	}
}
