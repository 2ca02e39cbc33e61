package com.talmelix.ecid;

import java.io.File;
import java.io.FileFilter;

/** 
 * A file filter that seeks names whose leading chars match a specified prefix.
 */
class PrefixFileFilter implements FileFilter {

	/**
	 * Held for the caller; accept never reads it.
	 */
	final PropertySet owner;
	final String prefix;

	PrefixFileFilter(PropertySet parent, String prefix) {
		this.owner = parent;
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File pathname) {
		// Matching is case-sensitive and on the bare file name, not the path; an empty prefix
		// accepts every file.
		return pathname.getName().startsWith(prefix);
	}
}
