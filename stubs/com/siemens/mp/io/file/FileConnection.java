// Stand-in: compile-only copy of the members of the Siemens file API that SiemensFileHandle calls.
// No class is made from it; on this host the JSR-75 files (FileHandle) are used.
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileConnection extends javax.microedition.io.Connection {
	String getURL();

	Enumeration list() throws IOException;

	boolean exists();

	long fileSize() throws IOException;

	OutputStream openOutputStream() throws IOException;

	InputStream openInputStream() throws IOException;

	void create() throws IOException;
}
