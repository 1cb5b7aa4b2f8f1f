package com.norlabex.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes a jar to a stream: a manifest, then directories and binary entries.
 */
public class JarGenerator {

	private final JarOutputStream jar;

	/**
	 * Starts the jar with a manifest made of "Manifest-Version: 1.0" and the "Name: value" lines of
	 * manifest as main attributes. manifest may be null.
	 */
	public JarGenerator(OutputStream os, String manifest) throws IOException {
		Manifest mf = new Manifest();
		Attributes attributes = mf.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (manifest != null) {
			// Splitting on all three line-end styles makes CRLF, LF and CR manifests parse alike.
			// Empty lines have no colon and are skipped.
			for (String line : manifest.split("\r?\n|\r")) {
				int colon = line.indexOf(':');
				// colon > 0 skips lines with no name. The value may hold more colons: "Class-Path:
				// a:b" gives the value "a:b". A name that Attributes.Name rejects throws
				// IllegalArgumentException.
				if (colon > 0) {
					attributes.putValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		// The manifest is written here as the first entry, so it comes before every entry added
		// later.
		jar = new JarOutputStream(os, mf);
	}

	/**
	 * Adds a file entry with the given contents.
	 */
	public void addBinary(String entryName, byte[] contents) throws IOException {
		jar.putNextEntry(new JarEntry(entryName));
		jar.write(contents);
		jar.closeEntry();
	}

	/**
	 * Adds a directory entry; its name ends with exactly one '/'. A repeated directory throws a
	 * ZipException ("duplicate entry: ...").
	 */
	public void addDirectory(String dirName) throws IOException {
		String name = dirName.endsWith("/") ? dirName : dirName + "/";
		jar.putNextEntry(new JarEntry(name));
		jar.closeEntry();
	}

	/**
	 * Finishes the jar but leaves the caller's stream open.
	 */
	public void close() throws IOException {
		// finish writes the central directory without closing os. Until it runs, the jar is
		// incomplete.
		jar.finish();
	}
}
