/*
 * Abstract file access with one connection at a time: a caller opens a URL, then lists, sizes,
 * reads, writes or creates through it, and closes it before opening another. getRoots needs no
 * open connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/** Files on the phone: one file or folder connection at a time. */
public abstract class FileHandleBase {
	public abstract Enumeration getRoots();

	public abstract void open(String url) throws IOException;

	public abstract String getUrl();

	public abstract Enumeration listFiles() throws IOException;

	public abstract boolean fileExists();

	public abstract long getFileSize() throws IOException;

	public abstract OutputStream openOutput() throws IOException;

	public abstract InputStream openInput() throws IOException;

	public abstract void createFile() throws IOException;

	public abstract void closeConnection() throws IOException;
}
