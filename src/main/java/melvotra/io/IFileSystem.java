package melvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvotra.io.streamsrc.IStreamSrc;

/** A file system that can be used for asset management */
public interface IFileSystem
{
	/** Indicates that getStreamSrc is "allowed" to return an encrypted stream, otherwise it provides the raw stream */
	static final int OPT_SUPPORT_ENCRYPTED = (1<<0);


	/** Indicates that getStreamSrc should return a buffered source */
	static final int OPT_BUFFERED          = (1<<1);


	/** Opens a file for reading */
	InputStream open(String filename, boolean buffered) throws IOException;

	/** Get the size of a file */
	long getSize(String filename);

	/** Get a stream source for the given filename and options */
	IStreamSrc getStreamSrc(String filename, int options);

	/** Gets the modification time for a file */
	long getModTime(String filename);

	/** Reads all data from filename and writes it to os, closing filename */
	void transferData(String filename, boolean buffer, OutputStream os) throws IOException;

}
