/*
 * Accepts only files whose name starts with the given prefix, compared case-sensitively.
 */
package com.talmelix.ecid;

import java.io.File;
import java.io.FileFilter;

final class FileNameFilter implements FileFilter {
	final String prefix;
	FileNameFilter(String prefix) {
		this.prefix = prefix;
	}
	@Override
	public boolean accept(File file) {
		return file.getName().startsWith(prefix);
	}
}
