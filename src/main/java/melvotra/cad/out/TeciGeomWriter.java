/*
 * Writes a binary scene file. The file holds a format version, then background images, then a
 * geometry section made of GeomWriter's version, a material table and one record per object. Each
 * image is saved as a separate file in the output file's directory, and only its file name goes
 * into the stream. writeGeom makes two passes. The first gives each distinct material, by
 * identity, an int id. The second writes each object and turns its material references into those
 * ids through MatlRefWriter. MatlWriter handles nested images and textures while the material
 * table is written.
 */
package melvotra.cad.out;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.DataOutputProxy;
import melvotra.io.FileSystem;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.Texture;
import melvotra.util.LinkedIdentityHashMap;

public class TeciGeomWriter {
	private static final Logger LOGGER = Logger.getLogger(TeciGeomWriter.class.getName());

	// geom file header format
	//  4 bytes - file format version
	//------------------------------
	//	4 bytes - number of background images
	//  for each image:
	//      UTF-8 string - background image name
	//      1 4 byte float - background image opacity
	//      16 4 byte floats - background image transform
	//------------------------------
	// object display:
	// obj::IGeomWriter.write()
	//------------------------------

	public enum Version {
		V0001,
		V0002,
		V0003,
		V0004,
		V0005;

		/**
		 * This is the last declared constant, so adding a constant at the end makes it current.
		 * value() is ordinal + 1, so V0005 writes 5.
		 */
		static Version curr() { return values()[values().length - 1]; }
		
		public int value() {
			return ordinal() + 1;
		}
	}

	/**
	 * These tolerances are passed unchanged to GeomWriter.write for every non-group object.
	 */
	public static class Options {
		public final double displayEdgeError;
		public final double displayFaceError;

		public Options(double edgeError, double faceError) {
			displayEdgeError = edgeError;
			displayFaceError = faceError;
		}
	}

	public static interface BGImage {
		public Matrix4d getLWXform();
		public float getOpacity();
		public String getName();
		public IImage getImage();
	}

	/**
	 * The ordinal of each constant goes into the stream, so reordering or inserting constants
	 * changes what existing files mean.
	 */
	public enum Type {
		FDS_OBST(true),
		FDS_VENT(true),
		FDS_MESH(true),
		GENERIC(false),
		GROUP(false),
		REF_GEOM(false), // reference geometry
		;
		public final boolean fds;
		Type(boolean fds) {
			this.fds = fds;
		}
	}

	public static interface IObject {
		Type getType();
		String getName();
		long getId();
		long getParentId();
		DisplayGeom getDisplay();
		Collection<Integer> getFDSRepIds();
	}

	/**
	 * A plain holder that returns the references it was built with. fdsRepIds must be non-null,
	 * because writeGeom calls size() on it.
	 */
	public static class DefaultObj implements IObject {
		public final DisplayGeom geom;
		public final Type type;
		public final Collection<Integer> fdsRepIds;
		public final String name;
		public final long id;
		public final long parentId;

		public DefaultObj(Type type, String name, DisplayGeom geom, Collection<Integer> fdsRepIds,
				long id, long parentId) {
			this.geom = geom;
			this.type = type;
			this.fdsRepIds = fdsRepIds;
			this.name = name;
			this.id = id;
			this.parentId = parentId;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public long getParentId() {
			return parentId;
		}
		
		@Override
		public DisplayGeom getDisplay() {
			return geom;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public Collection<Integer> getFDSRepIds() {
			return fdsRepIds;
		}
	}

	/**
	 * try-with-resources closes the stream on every path. An IOException is rethrown unchanged,
	 * and any other Throwable, including Errors, is wrapped in an IOException.
	 */
	public static void writeVis(File f, Options options, Collection<? extends IObject> displays,
			Collection<? extends BGImage> bgImages) throws IOException {
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(f)))) {
			out.writeInt(Version.curr().value());
			writeBGImages(f, out, bgImages);
	
			writeGeom(f, out, options, displays);
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * The saved file name comes from the image's own filename, and imgName is used only to hash an
	 * alternate name. An absent file is saved. An existing equal file is kept and its name
	 * returned. An existing file that differs leads to an alternate such as "12345-640x480.png"
	 * for a name hash of 12345 and a 640x480 image. The alternate is saved without checking
	 * whether it exists. The name returned is the one the caller records.
	 */
	public static String writeImage(File outDir, String imgName, IImage img) {
		File imageFile = new File(img.getFilename());
		String imageName = imageFile.getName();
		File outputImageFile = new File(outDir, imageName);
		int saveOptions = 1;
		if (!outputImageFile.exists()) {
			LOGGER.log(Level.INFO, String.format("Saving image %s...", imageName));
			img.save(outputImageFile.getAbsolutePath(), saveOptions);
			LOGGER.log(Level.INFO, "Done");

		} else if (getWriteAlternateImage(img, outputImageFile)) {
			String imageNameAlt = String.format("%d-%dx%d.png", imgName.hashCode(), img.getWidth(), img.getHeight()); //$NON-NLS-1$
			outputImageFile = new File(outDir, imageNameAlt);
			LOGGER.log(Level.INFO, String.format(
					"A file called \"%s\" already exists! Using alternate name \"%s\"%n", //$NON-NLS-1$
					imageName, imageNameAlt));
			img.save(outputImageFile.getPath(), saveOptions);
			imageName = imageNameAlt;
		}
		return imageName;
	}

	/**
	 * Returns true, meaning write under an alternate name, when the existing file differs or
	 * cannot be loaded. The IOException is logged rather than thrown.
	 */
	private static boolean getWriteAlternateImage(IImage img, File outputImageFile) {
		String outPath = outputImageFile.getPath();
		IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(outPath, 3);
		try {
			Image existing = Image.load(outPath, src);
			if (!new HashableImage(existing).equals(img)) {
				return true;
			} else {
				LOGGER.log(Level.INFO, String.format("Image \"%s\" already exists and is equal. Write skipped.%n",  //$NON-NLS-1$
						outputImageFile.getName()));
				return false;
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			return true;
		}
	}

	/**
	 * flush and close pass to the wrapped DataOutput only when it is Flushable or Closeable, and
	 * do nothing otherwise.
	 */
	private static abstract class ObjectWriter extends DataOutputProxy implements ObjectOutput {
		public ObjectWriter(DataOutput out) {
			super(out);
		}

		@Override
		public void flush() throws IOException {
			if (getOutput() instanceof Flushable)
				((Flushable)getOutput()).flush();
		}

		@Override
		public void close() throws IOException {
			if (getOutput() instanceof Closeable)
				((Closeable)getOutput()).close();
		}
	}

	private static class MatlWriter extends ObjectWriter {
		private final File d_outDir;

		public MatlWriter(DataOutput out, File outDir) {
			super(out);
			d_outDir = outDir;
		}

		@Override
		public void writeObject(Object obj) throws IOException {
			// Each object is prefixed with a presence boolean, so null writes only false and
			// nothing follows it.
			writeBoolean(obj != null);
			if (obj == null)
				return;

			if (obj instanceof IMatAttrs) {
				GeomWriter.write(this, (IMatAttrs)obj);
			} else if (obj instanceof Texture) {
				GeomWriter.write(this, (Texture)obj);
			} else if (obj instanceof IImage) {
				IImage image = (IImage)obj;
				String name = new File(image.getFilename()).getName();
				String imageLoc = TeciGeomWriter.writeImage(d_outDir, name, image);
				TeciGeomWriter.writeString(getOutput(), imageLoc);
			} else {
				assert(false);
			}
		}
	}

	/**
	 * Writes a material reference as its int id from the first pass of writeGeom, or -1 for null.
	 * An unmapped material fails the assertion, or writes a null Integer when assertions are off.
	 */
	private static class MatlRefWriter extends ObjectWriter {
		private final Map<IMaterial, Integer> d_matIds;

		public MatlRefWriter(DataOutput out, Map<IMaterial, Integer> matIds) {
			super(out);
			d_matIds = matIds;
		}

		@Override
		public void writeObject(Object obj) throws IOException {
			if (obj == null) {
				writeInt(-1); // invalid ID
			} else {
				assert(obj instanceof IMaterial);
				IMaterial mat = (IMaterial)obj;
				Integer id = d_matIds.get(mat);
				assert(id != null);
				writeInt(id);
			}
		}
	}

	private static void writeBGImages(File file, DataOutputStream fWrite,
			Collection<? extends BGImage> bgimages) throws IOException {
		// Images are saved beside the output file, so the reader can find them by the bare name
		// written below.
		File outputDir = file.getParentFile();

		fWrite.writeInt(bgimages.size());
		for (BGImage bgImage : bgimages) {
			String imageName = writeImage(outputDir, bgImage.getName(), bgImage.getImage());
			Matrix4d iwXform = bgImage.getLWXform();

			// write metadata for the image
			writeString(fWrite, imageName);
			fWrite.writeFloat(bgImage.getOpacity());
			// Rows are written in the outer loop, so the 16 floats are in row-major order. Each
			// element is cast from double to float.
			for (int m = 0; m < 4; m++) {
				for (int n = 0; n < 4; n++) {
					fWrite.writeFloat((float) iwXform.getElement(m, n));
				}
			}
		}
	}

	private static void writeGeom(File outFile, DataOutputStream output, Options options,
			Collection<? extends IObject> objects) throws IOException {
		output.writeInt(GeomWriter.CURR_VERSION);

		// Ids are the map size at insertion, so the first distinct material is 0 and the second is
		// 1. The table below is written in key iteration order, so a material's position matches
		// its id only if iteration follows insertion order. Keys are matched by identity, so equal
		// but separate materials get separate ids.
		Map<IMaterial, Integer> matIds = new LinkedIdentityHashMap<>();
		// Caches getDisplay per object, by identity, so the second pass reuses the same
		// DisplayGeom.
		Map<IObject, DisplayGeom> geoms = new IdentityHashMap<>();

		for (IObject dobj : objects) {
			// Groups contribute no materials, and no geometry is written for them in the second
			// pass either.
			if (dobj.getType() == Type.GROUP)
				continue;
			
			DisplayGeom obj = geoms.computeIfAbsent(dobj, IObject::getDisplay);
			IGeomNode geom = obj.node;
			IPropsSrc props = obj.props;
			int numPrims = geom.getNumPrims(7);
			for (int m = 0; m < numPrims; m++) {
				IPrimProps pprops = props.get(m);
	
				IMaterial mat = pprops.getMaterial();
				if (mat != null) {
					Integer id = matIds.get(mat);
					if (id == null) {
						id = matIds.size();
						matIds.put(mat, id);
					}
				}
			}
		}

		File outDir = outFile.getParentFile();

		output.flush();
		MatlWriter matlWriter = new MatlWriter(output, outDir);
		matlWriter.writeInt(matIds.size());
		for (IMaterial mat : matIds.keySet()) {
			// write the materials out
			GeomWriter.write(matlWriter, mat);
		}
		matlWriter.flush();

		output.flush();
		MatlRefWriter objOutput = new MatlRefWriter(output, matIds);
		// The count includes groups. Each group still gets a type, ids, name and FDS id record,
		// just no geometry.
		objOutput.writeInt(objects.size());
		for (IObject obj : objects) {
			// For groups this calls getDisplay for the first time, because the first pass skipped
			// them. The result is unused.
			DisplayGeom geom = geoms.computeIfAbsent(obj, IObject::getDisplay);
			objOutput.writeInt(obj.getType().ordinal());
			objOutput.writeLong(obj.getId());
			objOutput.writeLong(obj.getParentId());
			writeString(objOutput, obj.getName());

			Collection<Integer> fdsIds = obj.getFDSRepIds();
			objOutput.writeInt(fdsIds.size());
			for (int i : fdsIds) {
				objOutput.writeInt(i);
			}

			if (obj.getType() != Type.GROUP) {
				GeomWriter.write(objOutput, geom.node, geom.props, options.displayEdgeError,
						options.displayFaceError);
			}
		}
		objOutput.flush();
	}

	/**
	 * Writes RGBA as four bytes. writeByte keeps only the low 8 bits of each 0 to 255 component.
	 */
	private static void writeColor(DataOutput out, Color c) throws IOException {
		out.writeByte(c.getRed());
		out.writeByte(c.getGreen());
		out.writeByte(c.getBlue());
		out.writeByte(c.getAlpha());
	}

	private static void writeString(DataOutput out, String s) throws IOException {
		IOUtil.writeUTF8(out, s);
	}
}
