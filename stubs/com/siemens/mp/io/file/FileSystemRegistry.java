// Stand-in: compile-only copy of the Siemens file API's root list, for SiemensFileHandle.
// No class is made from it; on this host the JSR-75 files (FileHandle) are used.
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
	/**
	 * Always empty here, unlike the Siemens API, which lists the device's roots.
	 */
	public static Enumeration listRoots() {
		return new Vector().elements();
	}
}
