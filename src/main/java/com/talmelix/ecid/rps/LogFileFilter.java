package com.talmelix.ecid.rps;

import java.io.File;
import java.io.FileFilter;

class LogFileFilter implements FileFilter {

	final RequestProcessor owner;

	LogFileFilter(RequestProcessor owner) {
		this.owner = owner;
	}

	// ================================================================================================
	/**
	 * Accepts the status and log data files.
	 *
	 * @param file		The file.
	 *
	 * @return 		true if the file is a "casstatus-*.dat" or "caslog-*.dat" file.
	 */
	@Override
	public boolean accept(File file) {

		String name = file.getName();
		return ( (name.startsWith("casstatus-") && name.endsWith(".dat")) ||
				(name.startsWith("caslog-") && name.endsWith(".dat")) );
	}

}
