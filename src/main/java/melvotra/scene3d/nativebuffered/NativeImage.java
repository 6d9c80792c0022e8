package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.image.IImage;
import melvotra.io.FileSystem;
import melvotra.io.IOUtil;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A native-buffer implementation of an image.
 * Images backed by a file on the local file system are handed to the native
 * side by filename; other sources are loaded into a buffer and passed over.
 * 
 *
 */
public class NativeImage extends ANativeObject {
	static final long serialVersionUID=1;

	/**
	 * The constants name the native methods to call, and unused fills the first slot so
	 * setFilename is second; keep this order.
	 */
	private enum Methods {unused, setFilename};
	private enum SMethods{getImageTypes}

	/**
	 * Data class for returning info about what image types are supported on the
	 * native side.
	 * 
	 *
	 */
	public static class ImageType {
		/**
		 * Description of the file format
		 */
		final public String desc;
		/**
		 * The set of file extensions that this file type can be represented as.
		 */
		final public String[] extensions;
		/**
		 * may contain any combination of {@link #IIO_READ} and {@link #IIO_WRITE}
		 */
		final public int ioOptions;

		public ImageType(String desc, String[] extensions, int ioOptions) {
			this.desc=desc;
			this.extensions=extensions;
			this.ioOptions=ioOptions;
		}
	}

	/**
	 * Stays null until the first getImageTypes call, then is kept for the life of the class and
	 * never refreshed.
	 */
	private static List<ImageType> CACHED_TYPES=null;

	/**
	 * Flags telling whether an image type can be read or written
	 */
	final static public int IIO_READ=0x1, IIO_WRITE=0x2;

	/**
	 * Returns the list of image types supported on the native side
	 * @return
	 */
	public static Collection<ImageType> getImageTypes() {
		// The class lock keeps concurrent first callers from querying the native side twice. Every
		// caller gets the same list instance.
		synchronized (NativeImage.class) {
			if (CACHED_TYPES==null) {
				// Fields must be read in the order the native side writes them: type count, then
				// for each type its description, IIO flags, extension count and extensions.
				CACHED_TYPES=Native.manager.execStatic(NativeImage.class,SMethods.getImageTypes,mgr->{
					int numTypes=mgr.readInt();
					List<ImageType> types=new ArrayList<>(numTypes);
					for (int m=0; m<numTypes; m++) {
						String desc=mgr.readString();
						int iio=mgr.readInt();
						int nExt=mgr.readInt();
						String[] extensions=new String[nExt];
						for (int n=0; n<nExt; n++)
							extensions[n]=mgr.readString();
						types.add(new ImageType(desc, extensions, iio));
					}
					return types;
				}, new Object[]{});
			}
			return CACHED_TYPES;
		}
	}

	/**
	 * Filtered the image types by specific capabilities.
	 * 
	 * @param ioOptions filter the return values which contain these IIO options
	 * @return
	 * 
	 * @see #IIO_READ
	 * @see #IIO_WRITE
	 */
	public static Collection<ImageType> getImageTypes(final int ioOptions) {
		// Keeps only types that have every requested bit. For example, IIO_READ|IIO_WRITE (3)
		// drops read-only types, and 0 keeps all types.
		return theUtil.filter(getImageTypes(), type->(type.ioOptions&ioOptions)==ioOptions);
	}
	
	private final IImage d_baseImage;
	
	protected NativeImage(IImage baseImage) {
		d_baseImage=baseImage;
		// Queued calls are flushed first so they reach the native side before setData runs
		// directly. setFilename is then queued after the data is associated.
		Native.manager.flush();
		Native.invokeAndWait(new Runnable(){
			@Override
			public void run() {
				setData(baseImage);
			}
		});
		Native.manager.execMethod(NativeImage.class, this, Methods.setFilename,new Object[]{baseImage.getFilename()});
	}

	/**
	 * For querying the Java-side of a native object to find the objects created
	 * by it.
	 *
	 * @param key
	 */
	protected NativeImage(Integer key,long cptr) {
		super(key,cptr);
		d_baseImage=null;
	}
	
	@Override
	public Class<NativeImage> resolveNativeClass() {
		return NativeImage.class;
	}
	
	/**
	 * This method is NOT serialized thru to the native side.
	 * It will only be available for objects created in this VM.
	 * 
	 * @return Returns the baseImage, or null if none is set
	 */
	public IImage getBaseImage() {
		return d_baseImage;
	}
	
	private native void associateBuffer(int key, ByteBuffer buf, boolean supportEncrypted, boolean rgb565);
	private native void associateFilename(int key, String aFilename, boolean supportEncrypted);

	protected void setData(IImage image) {
		IStreamSrc src=image.getSource();
		boolean supportEncrypted=false;
		// The decrypting wrapper is unwrapped so the file check sees the real source; the native
		// side is told the data may be encrypted.
		if (src instanceof DecryptStreamSrc) {
			supportEncrypted=true;
			src=((DecryptStreamSrc)src).getBaseSource();
		}
		// Only files on the local FileSystem are handed over by name; every other source is read
		// fully into a native-order buffer.
		if (src instanceof IFileSrc && ((IFileSrc)src).getFileSystem() instanceof FileSystem) {
			IFileSrc fs=(IFileSrc)src;
			associateFilename(getKey(),fs.getFilename(), supportEncrypted);
		} else {
			Pair<ByteBuffer,Boolean> result=null;
			try {
				result=IOUtil.loadData(d_baseImage.getSource(), 0, true, ByteOrder.nativeOrder());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If loading failed, the stack trace is printed and no data is associated.
			if (result!=null)
				associateBuffer(getKey(), result.v1, supportEncrypted, result.v2);
		}
	}
}
