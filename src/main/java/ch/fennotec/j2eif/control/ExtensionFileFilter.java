/*
 * Accepts a file when its name ends with any of the given suffixes; the match is case-sensitive,
 * and a filter built with no suffixes accepts nothing.
 */
package ch.fennotec.j2eif.control;

import java.io.File;
import java.io.FileFilter;

class ExtensionFileFilter implements FileFilter {
	
	private String[] acceptedExtensions;
	
	ExtensionFileFilter(String... acceptedExtensions) {
		this.acceptedExtensions = acceptedExtensions;
	}

	public boolean accept(File f) {
		String name = f.getName();
		for (String acceptedExtension : acceptedExtensions) {
			if (name.endsWith(acceptedExtension)) {
				return true;
			}
		}
		return false;
	}
	
}
