package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.Intl;
import melvotra.io.streamsrc.IFilterStreamSrc;
import melvotra.io.streamsrc.ILocalStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/**
 * <p> I/O helper functions. </p>
 */
public class IOUtil
{

	/** Creates a new DataInput for LE or BE io based on the JVM's native order */
	public static DataInput constructNativeDataInput(InputStream is)
	{
		// DataInputStream always reads big-endian. The LE variant is chosen on little-endian hosts
		// so values match the host's byte order.
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? new DataInputStream(is) : new LEDataInputStream(is);
	}

	/** Creates a new DataOutput for LE or BE io based on the JVM's native order */
	public static DataOutput constructNativeDataOutput(OutputStream os)
	{
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? new DataOutputStream(os) : new LEDataOutputStream(os);
	}


	/* Write a bytebuffer to an output stream */
	public static void write(OutputStream out, ByteBuffer bbuffer) throws IOException
	{
		// Alias our incoming buffer
		bbuffer = bbuffer.duplicate();

		// Easy case
		if (bbuffer.hasArray())
		{
			// The write works on a duplicate, so the caller's position and limit are untouched.
			// The range starts at arrayOffset plus position to honour sliced buffers. Read-only
			// heap buffers report no array and take the chunked path.
			byte[] buffer = bbuffer.array();
			out.write(buffer, bbuffer.arrayOffset() + bbuffer.position(), bbuffer.remaining());
		}

		// Harder case
		else
		{
			byte[] buffer = new byte[8192];
			for (; bbuffer.hasRemaining();)
			{
				int toRead = Math.min(bbuffer.remaining(), buffer.length);
				bbuffer.get(buffer, 0, toRead);
				out.write(buffer, 0, toRead);
			}
		}
	}


	/* Reads a byte buffer from an input stream */
	public static ByteBuffer readByteBuffer(InputStream in, int size, boolean direct, ByteOrder bo) throws IOException
	{
		// Incomplete size?
		if (size == -1)
		{
			// Do a slow-slap read of the whole thing
			CustomByteArrayOutputStream baos = new CustomByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Size -1 reads to the end of the stream. read returns -1 there and never returns 0
			// with a non-empty buffer.
			for (int count; (count = in.read(buffer)) > 0;)
				baos.write(buffer, 0, count);
			int count = baos.getSize();
			ByteBuffer bbuffer = allocate(count, direct, bo);
			// Using the internal array directly skips the copy that toByteArray would make. Only
			// the first count bytes are valid.
			bbuffer.put(baos.getBuffer(), 0, count);
			// put left position at the end. Rewinding makes the whole content readable, with limit
			// equal to capacity.
			bbuffer.position(0);
			return bbuffer;
		}
		else
		{
			// Try to construct a byte buffer
			ByteBuffer bbuffer = allocate(size, direct, bo);

			// Backed by an array?
			if (bbuffer.hasArray())
			{
				// Read until full
				for (int remaining = size; remaining > 0;)
				{
					// Reads go straight into the backing array at offset size - remaining, so
					// position stays 0 and no rewind is needed. ByteBuffer.allocate always gives
					// arrayOffset 0.
					int count = in.read(bbuffer.array(), size - remaining, remaining);
					// A stream that ends before size bytes arrive is an error, not a short buffer.
					if (count <= 0) throw new IOException(Intl.intl("Could not read ByteBuffer."));
					remaining -= count;
				}
			}
			else
			{
				// Loop until full
				byte[] buffer = new byte[8192];
				while (bbuffer.hasRemaining())
				{
					int count = in.read(buffer);
					if (count <= 0) throw new IOException(Intl.intl("Could not read ByteBuffer"));
					bbuffer.put(buffer, 0, count);
				}
				// Rewind after the puts have advanced position to the limit.
				bbuffer.position(0);
			}

			// Return as is
			return bbuffer;
		}
	}

	/** Allocate a buffer of the specified size/direct/bo */
	private static ByteBuffer allocate(int size, boolean direct, ByteOrder bo)
	{
		ByteBuffer bbuffer = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
		bbuffer.order(bo);
		return bbuffer;
	}

	/** A custom version of ByteArrayOutputStream that allows us to access protected fields of this class */
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream
	{
		/** Access the internal buffer directly */
		public byte[] getBuffer() { return buf; }

		/** Access the internal count of this array stream */
		public int getSize() { return count; }
	};

	/** Open and load an input stream as a byte buffer */
	public static Pair<ByteBuffer, Boolean> loadData(IStreamSrc src, int streamOptions, boolean requireDirect, ByteOrder bo) throws IOException
	{
		// Encrypted data allowed? Pop all filters down to the base source
		if ((streamOptions & IFileSystem.OPT_SUPPORT_ENCRYPTED) == IFileSystem.OPT_SUPPORT_ENCRYPTED)
			for(; src instanceof IFilterStreamSrc; src = ((IFilterStreamSrc)src).getBaseSource());

		// Do we have a local source?
		if (src instanceof ILocalStreamSrc)
		{
			// Get the data
			ByteBuffer buffer = ((ILocalStreamSrc)src).getLocalData();

			// Do we have a direct buffer?
			if (!requireDirect || buffer.isDirect())
			{
				// Desired order matched? Return as is
				if (buffer.order() == bo) return new Pair<>(buffer, true);

				// Flip the order and return
				return new Pair<>(buffer.order(bo), true);
			}
		}

		// Get the size of the file
		InputStream is = null;
		try
		{
			// Get size
			long size = src.getSize(streamOptions);
			// Anything over Integer.MAX_VALUE cannot fit in one ByteBuffer. A size of -1 passes
			// through the cast unchanged and selects the read-to-end path.
			if (size > Integer.MAX_VALUE) throw new OutOfMemoryError(Intl.intl("Data is too big to fit into memory."));

			// Try to read data as normal
			is = src.open(streamOptions);
			ByteBuffer buffer = readByteBuffer(is, (int)size, requireDirect, bo);
			// The flag is false for a fresh copy read from the stream and true for the local
			// source's own buffer returned above. With encryption allowed, that buffer comes from
			// below all filters. It is shared, and order(bo) sets its order in place.
			return new Pair<>(buffer, false);
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable t)
		{
			// Errors also reach the caller as IOException, including the OutOfMemoryError above
			// and failed allocations.
			throw new IOException(t);
		}
		finally
		{
			// Close input
			try { if (is != null) is.close(); } catch (IOException e) { TeciLogging.logUnhandledException(e); }
		}
	}


	/**
	 * Tries to locate a file or folder, starting with progressively
	 * smaller petitions for the users data and searching the
	 * specified search root dir.
	 *
	 * @param path
	 * @param searchRoot base directory for search
	 * @return File or null if unmatched
	 */
	static public File resolvePath(String path, File searchRoot,Boolean isFile)
	{
		// With null flag, always at least return a file instance
		File file = new File(path);

		// Ignore if all matches
		if (file.exists())
		{
			// A null isFile accepts files and folders alike; otherwise the kind must match.
			if (isFile == null || isFile == file.isFile())
				return file;
		}

		// Force search root to be folder
		if (searchRoot.isFile())
			searchRoot = searchRoot.getParentFile();

		// Try deeper searches
		String testPath = "";
		// Tries ever longer trailing parts under searchRoot: for "a/b/c.txt" it tests c.txt, then
		// b/c.txt, then a/b/c.txt.
		for(; file != null; file = file.getParentFile())
		{
			// Force back to path
			testPath = testPath.isEmpty() ? file.getName() : file.getName() + File.separator + testPath;

			// Construct new filepath
			File testFile = new File(searchRoot, testPath);

			// Test if file is good
			if (testFile.exists())
				if (isFile == null || isFile == testFile.isFile())
					return testFile;
		}

		// No matches
		return null;
	}


	/**
	 * Tries to resolve a nonlocal path into a local file. Resolution scans all partial paths until it finds a match or
	 * tries all possibilities and fails. If filter.test(file) == true, file is valid.
	 */
	static public File resolvePath2(String path, File searchRoot, Predicate<File> filter)
	{
		// Force search root to be folder
		if (searchRoot.isFile())
			searchRoot = searchRoot.getParentFile();

		// Ignore if all matches
		File file = new File(path);
		// Candidates run longest first: "a/b/c.txt" tests a/b/c.txt, then b/c.txt, then c.txt
		// under searchRoot.
		if (file.exists() && filter.test(file)) return file;

		// Try deeper searches
		for(; file != null; file = removeRoot(file))
		{
			// Construct new filepath
			File testFile = new File(searchRoot, file.getPath());

			// Test if file is good
			if (testFile.exists() && filter.test(testFile))
				return testFile;
		}

		// No matches
		return null;
	}

	/**
	 * Removes the root of a file, so:
	 *
	 * /mnt/c/Windows/System32/test.txt -> mnt/c/Windows/System32/test.txt
	 * C:\\Windows\\System32\\test.txt -> Windows/System32/test.txt
	 */
	private static File removeRoot(File file)
	{
		// Split into component paths
		Deque<String> paths = new ArrayDeque<>();
		for (File parent; file != null; file = parent)
		{
			parent = file.getParentFile();
			// The component without a parent, the root or first name, is dropped: "a/b/c" becomes
			// "b/c" and "/x/y" becomes "x/y". A single name leaves nothing and yields null, which
			// ends the caller's loop.
			if (parent != null) paths.addFirst(file.getName());
		}

		// Failed?
		if (paths.isEmpty()) return null;

		// Get the first item
		file = new File(paths.removeFirst());

		// Add on the rest
		for (; !paths.isEmpty(); file = new File(file, paths.removeFirst()));

		// Return.
		return file;
	}

	/* Close a closeable, printing but not throwing exceptions */
	public static void closeSilently(Closeable closeable)
	{
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (IOException e) {
				// Failures are printed to standard error and swallowed; null is ignored.
				e.printStackTrace();
			}
		}
	}

	/* Create a new printwriter with UTF-8 encoding */
	public static PrintWriter newPrintWriterUTF8(String filename) throws IOException
	{
		return newPrintWriter(filename, StandardCharsets.UTF_8);
	}

	/* Create a new printwriter with UTF-8 encoding */
	public static PrintWriter newPrintWriterUTF8(File f) throws IOException
	{
		return newPrintWriter(f, StandardCharsets.UTF_8);
	}

	/* Create a new printwriter with the specified encoding */
	public static PrintWriter newPrintWriter(String filename, Charset charset) throws IOException
	{
		// The writer does not flush automatically; output stays buffered until flush or close.
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename), charset));
	}

	/* Create a new printwriter with the specified encoding */
	public static PrintWriter newPrintWriter(File file, Charset charset) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
	}


	/* Write a string to an output stream in UTF-8 encoding, including length */
	public static void writeUTF8(DataOutput output, String string) throws IOException
	{
		write(output, string, StandardCharsets.UTF_8);
	}

	/* Write a string to an output stream in the specified encoding, including length */
	public static void write(DataOutput output, String string, Charset charset) throws IOException
	{
		byte[] bytes = string.getBytes(charset);
		// The prefix is the byte count, not the character count: "é" writes 2 in UTF-8.
		output.writeInt(bytes.length);
		output.write(bytes, 0, bytes.length);
	}

	/* Tests to see if a folder contains all of the specified files */
	public static boolean testFolderContainsAll(File folder, String ... paths)
	{
		// Collect all of the paths
		Set<String> pathsSet = new HashSet<>();
		for(String path : paths)
			pathsSet.add(path.toLowerCase());

		// List files in folder
		File[] foundFiles = folder.listFiles(f -> pathsSet.contains(f.getName().toLowerCase()));
		// Names compare case-insensitively. listFiles gives null when folder is not a readable
		// directory, which counts as false.
		return foundFiles != null && foundFiles.length == paths.length;
	}

	/** Scrubs the extended-length path prefix that Windows sometimes inserts (\\?\) */
	public static File scrubWin32LongPathPrefix(File f)
	{
		// Try to scrub the prefix. If no 'dirty' values, return the original
		if (f == null) return null;
		String noPrefixStr = scrubWin32LongPathPrefix(f.getPath());
		// Returns the same instance when nothing was stripped.
		if (Objects.equals(f.getPath(), noPrefixStr)) return f;
		return new File(noPrefixStr);
	}
	
	/** Scrubs the extended-length path prefix that Windows sometimes inserts (\\?\) */
	public static String scrubWin32LongPathPrefix(String path)
	{
		// Try to scrub the prefix. If no 'dirty' values, return the original
		if (path == null) return null;
		// The Java literal is the four characters \\?\, so "\\?\C:\x" becomes "C:\x".
		String win32LongPathPrefix = "\\\\?\\";
		if (path.startsWith(win32LongPathPrefix))
			return path.substring(win32LongPathPrefix.length());
		else
			return path;
	}

	/** Main includes test harness for this class */
	public static void main(String [] args)
	{
		// Do a test
		Predicate<File> filter = o -> o.isFile();
		String path = "C:\\.\\Temp\\MultiFloorStairwell.txt";
		File f = resolvePath2(path, new File("C:\\Users\\sampleuser\\Documents"), filter);
		System.out.println(f.getAbsolutePath());

		// Test
		path = "test.txt";
		f = resolvePath2(path, new File("D:\\sampleuser\\Documents\\temp"), filter);
		System.out.println(f.getAbsolutePath());

		// Test
		path = "nodir\\blah\\test.txt";
		f = resolvePath2(path, new File("D:\\sampleuser\\Documents\\temp"), filter);
		System.out.println(f.getAbsolutePath());
	}

}
