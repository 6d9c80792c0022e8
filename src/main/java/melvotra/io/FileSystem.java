package melvotra.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;

/** An extremely basic implementation of IFileSystem that uses the host's file system */
public class FileSystem implements IFileSystem, Serializable
{
	static private final long serialVersionUID = 0L;


	/** The global instance of the file system */
	public static final IFileSystem INSTANCE = new FileSystem();

	/** Test for option in options */
	protected static boolean test(int options, int option)
	{
		// Every bit of option must be set in options, so a multi-bit option matches only when all
		// its bits are present. Options 3 matches OPT_BUFFERED (2), but options 1 does not.
		return (options & option) == option;
	}

	/** Opens a file for reading by name. */
	@Override
	public InputStream open(String filename, boolean buffered) throws IOException
	{
		return new FileInputStream(filename);
	}

	/** Get the size of a file */
	@Override
	public long getSize(String filename)
	{
		// File.length reports 0 for a missing or unreadable file instead of throwing, so 0 does
		// not prove the file is empty.
		return new File(filename).length();
	}

	/** Get a stream source for the given filename and options */
	@Override
	public IStreamSrc getStreamSrc(String filename, int options)
	{
		boolean buffered = test(options, OPT_BUFFERED);
		IStreamSrc src = new FileSrc(this, filename, buffered);
		// The decrypting source wraps the file source rather than replacing it, so the plain
		// FileSrc still does the reading underneath.
		if (test(options, OPT_SUPPORT_ENCRYPTED))
			src = new DecryptStreamSrc(src);
		return src;
	}

	/** Gets the modification time for a file */
	@Override
	public long getModTime(String filename)
	{
		// File.lastModified likewise returns 0 when the file is missing or its time cannot be
		// read.
		return new File(filename).lastModified();
	}

	/** Reads all data from filename and writes it to os, closing filename */
	@Override
	public void transferData(String filename, boolean buffer, OutputStream os) throws IOException
	{
		// Wrap output if directed
		OutputStream out = os;
		// An already buffered stream is not wrapped again. Only a wrapper made here is flushed at
		// the end; the caller's stream is never flushed or closed.
		if (buffer && !(out instanceof BufferedOutputStream))
			out = new BufferedOutputStream(os);

		// Funnel data from filename to out
		byte[] buf = new byte[8192];
		// Opened before the try, so a failed open throws with nothing left to close.
		InputStream  in = new FileInputStream(filename);
		try
		{
			// Reassigning in means the finally closes the buffered wrapper, which closes the file
			// with it.
			if (buffer) in = new BufferedInputStream(in);
			int count;
			while((count = in.read(buf)) > 0)
				out.write(buf, 0, count);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			// Close input
			try { in.close(); } catch (IOException e) { TeciLogging.logUnhandledException(e); }
		}

		// Flush output
		if (out != os)
			out.flush();
	}



	/** A default implementation of IFileSrc that uses a specified IFileSystem */
	protected static class FileSrc implements IFileSrc, Serializable
	{
		static private final long serialVersionUID = 0L;

		public final String filename;        /// The specified filename
		public final IFileSystem fileSystem; /// The file system with specified fname
		public final boolean buffered;       /// Buffering getting results from open()


		/** Initialize a basic local file source */
		public FileSrc(IFileSystem fs, String filename, boolean buffered)
		{
			this.fileSystem = fs;
			this.filename   = filename;
			this.buffered   = buffered;
		}

		/** Gets the name of the file this source pulls data from */
		@Override public String getFilename() { return filename; }

		/** Gets the filesystem for this form */
		@Override public IFileSystem getFileSystem() { return fileSystem; }

		/** Buffering getting results from open()? */
		@Override public boolean isBuffered() { return buffered; }

		/** Open and return a new stream on this form */
		@Override public InputStream open(int options) throws IOException { return fileSystem.open(filename, buffered); }

		/** Get the size of this source */
		@Override public long getSize(int options) { return fileSystem.getSize(filename); }

		/** Gets the modification time for this source */
		@Override public long getModTime() { return fileSystem.getModTime(filename); }

		/** Is this a local resource? */
		@Override public boolean isLocal() { return false; }

		/** Transfers data in this stream source to output */
		public void transferData(OutputStream output) throws IOException { fileSystem.transferData(filename, buffered, output); }

		/** Returns the default filtered version of this stream source with a different source */
		@Override public IStreamSrc refilter(IStreamSrc src) { return src; }
	}
}
