/*
 * Turns imported file content into repository objects: readFile drains a stream into bytes,
 * createTextObject decodes them with the repository encoding and types the text by its DOCTYPE
 * name, and isBinary tells which extensions count as binary.
 */
package com.norlabex.repository.importing;

import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.TextRepositoryObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Various utility routines for the import tools.
 * 
 */
public class ImportUtilities {
	private static int BUFFER_SIZE = 4000;

	public static IRepositoryObject createTextObject(String name, byte[] contents, String extension) {
		IRepositoryObject object = null;

		try {
			String stringContent = new String(contents, RepositoryEncoding.getRepositoryEncodingType());
			String typename = getObjectType(stringContent);

			object = new TextRepositoryObject(name, typename, extension, stringContent);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding yields a null object
		}
		return object;
	}

	public static boolean isBinary(String extension) {
		String extensions = ".jpg,.gif,.png,.wav,.au,.bmp,.jar,.gram,.grxml";
		// The extension is expected without its dot and is matched as a substring, so "PNG"
		// becomes ".png" and is found.
		return (extensions.indexOf('.' + extension.toLowerCase()) != -1);
	}

	public static byte[] readFile(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}

			baos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a read error the trace is printed and the bytes read so far are returned; the
		// stream is left open for the caller.
		return baos.toByteArray();
	}

	private static String getObjectType(String content) {
		String doctypeTag = "<!DOCTYPE";
		int pos = content.indexOf(doctypeTag);
		if (pos != -1) {
			// Skips the tag and one separator, so "<!DOCTYPE vxml PUBLIC" yields "vxml"; with no
			// later space the type is "".
			pos += doctypeTag.length() + 1;
			int endpos = content.indexOf(' ', pos);
			if (endpos != -1)
				return content.substring(pos, endpos);
		}

		return "";
	}
}
