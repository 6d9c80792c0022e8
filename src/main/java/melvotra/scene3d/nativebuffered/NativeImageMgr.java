package melvotra.scene3d.nativebuffered;

import melvotra.image.IImage;
import melvotra.io.nativexfer.Native;

/**
 * Provides a Java-side interface for the NativeImageMgr native-side class.
 * 
 *
 */
public class NativeImageMgr {
	/**
	 * These ids must match the method numbering of the native NativeImageMgr.
	 */
	private static final int method_registerResource=0;
	private static final int method_unregisterResource1=1, method_unregisterResource2=2;
	private static final int method_getImage=3;
	
	private static void registerImage(NativeImage image) {
		Native.manager.execStaticMethod(NativeImageMgr.class, method_registerResource,new Object[]{image.getBaseImage().getFilename(),image});
	}
	
	/**
	 * Returns if the image is known to be cached on the native side.
	 * Note that an execution step is required so the isRegistered call is not instantaneous.
	 * 
	 * @param rl
	 * @return 
	 */
	public static boolean isRegistered(String rl) {
		// Each call is a round trip to the native side, with a flush and a blocking read.
		return getRegisteredImage(rl)!=null;
	}
	
	private static NativeImage getRegisteredImage(String rl) {
		// Holding the write-buffer lock keeps the request, flush and reply read together, so other
		// threads cannot interleave calls between them.
		Native.manager.lockWriteBuffer();
		try {
			Native.manager.execStaticMethod(NativeImageMgr.class, method_getImage,new Object[]{rl});
			Native.manager.flush();
			return (NativeImage)Native.manager.read();
		} finally {
			Native.manager.unlockWriteBuffer();
		}
	}
	
	/**
	 * Preload an image into the renderer, registering it.
	 * 
	 * @param image
	 * @return true if the image is now cached
	 */
	public static boolean cacheImage(IImage image) {
		return getImage(image)!=null;
	}
	
	/**
	 * creates (if necessary) and returns the cached instance on the native side
	 * @param image
	 * @return
	 */
	public static NativeImage getImage(IImage image) {
		// Lookup is by filename only, so images with the same filename share one native image.
		NativeImage nimage=getRegisteredImage(image.getFilename());
		
		if (nimage==null) {
			nimage=new NativeImage(image);
			registerImage(nimage);
		}
		
		return nimage;
	}
}
