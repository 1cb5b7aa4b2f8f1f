package com.norlabex.repository.exporting;

import com.norlabex.common.session.gtx.ImportExportResponseResult;
import com.norlabex.common.session.gtx.ImportExportStatusItem;
import com.norlabex.common.util.exporting.IExportDestination;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract implementation of the IExportDestination interface. This
 * implementation needs to be subclassed in order to implement the methods which
 * actually store the exported files somewhere.
 * 
 * 
 */
public abstract class AbstractExportDestination implements IExportDestination {
	/**
	 * Must be set through setRepository before any export is run.
	 */
	protected IRepository repository = null;
	/**
	 * Label used by the export in progress. null or "latest" means the current content is read.
	 */
	private String label = null;

	/** {@inheritDoc} */
	public ImportExportResponseResult exportRepository() {
		// Clears any label left over from an earlier exportModule call.
		label = null;
		// Create empty result list
		List items = new ArrayList();

		// Export everything from the top-level directory down
		doExportPath("/", "", items);
		return new ImportExportResponseResult(items);
	}

	/** {@inheritDoc} */
	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	/** {@inheritDoc} */
	public ImportExportResponseResult exportModule(String moduleName,
			String label) {

		// Strip off the trailing /, if any
		if (moduleName.endsWith("/")) {
			// Only one trailing slash is removed. The name is expected to start with "/", because
			// substring(1) below drops that first character.
			moduleName = moduleName.substring(0, moduleName.length() - 1);
		}

		this.label = label;

		// Create empty result list
		List items = new ArrayList();

		// The module properties go first, to "<module>.xml", for example "/mod" becomes "mod.xml".
		exportModuleFile(moduleName, items);
		// Create top level directory
		exportDirectory(moduleName.substring(1));

		// Export the rest of the files and sub modules
		doExportPath(moduleName, "", items);
		return new ImportExportResponseResult(items);
	}

	private void exportModuleFile(String moduleName, List items) {
		try {
			String propertyName = "content";
			// getProperty is called without a null check, so a missing property throws
			// NullPointerException, which the generic catch records as a failure.
			IProperty obj = repository.getProperty(moduleName, propertyName, label);
			String contents = (String) obj.getValue();
			// Use ISO-8859-1 for the module properties
			byte[] buffer = contents.getBytes("ISO-8859-1");

			ImportExportStatusItem item = exportFile(moduleName.substring(1)
					+ ".xml", buffer);

			items.add(item);
		} catch (GTRepositoryException e) {
			// A failure is recorded under "<module> properties", and the export goes on with the
			// module content.
			String result = "Failure";

			// Add the item to the list
			ImportExportStatusItem item = new ImportExportStatusItem(moduleName
					+ " properties", result);
			items.add(item);
		} catch (Exception er) {
			// Any other error is printed and recorded as a failure in the same way.
			er.printStackTrace();
			items.add(new ImportExportStatusItem(moduleName + " properties", "Failure"));
		}
	}

	/**
	 * Recursive helper method to actually perform the path export.
	 * 
	 * @param path
	 *            the repository path to export
	 * @param prefix
	 *            the export prefix for entries of this path
	 * @param items
	 *            the list to append to
	 */
	private void doExportPath(String path, String prefix, List items) {

		// On any listing failure, the path is recorded as one failed item and its subtree is
		// skipped.
		List listing = null;
		// Get the listing for this directory
		try {

			// A label of "latest" is treated the same as no label.
			if (labelIsValid()) {
				listing = repository.getListing(path, label);
			} else {
				listing = repository.getListing(path);
			}

		} catch (GTRepositoryException e) {
			// If we get an exception, stop here.
			ImportExportStatusItem item = new ImportExportStatusItem(path,
					"Failure");
			items.add(item);
			return;
		}

		// Process each entry of the listing
		Iterator iter = listing.iterator();
		while (iter.hasNext()) {
			RepositoryEntry entry = (RepositoryEntry) iter.next();
			String name = entry.getName();

			// Process the entries which correspond to directories
			if (entry.hasChildren() || entry.isPackage()) {

				// Get the new prefix for this directory
				String newPrefix = null;
				// Below the top level, the prefix is built from the parent prefix plus the entry
				// name.
				if (!prefix.equals("")) {
					newPrefix = makePath(prefix, name);
				} else {
					// At the top level, the prefix is the path without its leading "/"; for
					// example "/mod" and "x" give "mod/x", and "/" and "x" give "x".
					String strippedPath = path.substring(1);
					if (!strippedPath.equals("")) {
						newPrefix = path.substring(1).concat("/").concat(name);
					} else {
						newPrefix = name;
					}
				}

				// Create the new directory
				ImportExportStatusItem item = exportDirectory(newPrefix);
				items.add(item);

				// Recursively process the next layer down
				doExportPath(makePath(path, name), newPrefix, items);
			}

			// An entry that has children but is not a package is exported both as a directory and
			// as a file.
			if (!entry.isPackage()) {
				// Process files
				exportFile(makePath(path, name), prefix, items);
			}
		}

	}

	private boolean labelIsValid() {
		// Valid only when a label is set and it is not "latest".
		return (label != null && !label.equals("latest"));
	}

	/**
	 * Make a path by appending the name to the base. If the module already ends
	 * in a "/", only append the name to the base.
	 * 
	 * @param base
	 *            the base path
	 * @param name
	 *            the name to append to the base path
	 * @return the combined path
	 */
	private String makePath(String base, String name) {
		// Examples: ("", "a") gives "a", ("/", "a") gives "/a", and ("/m", "a") gives "/m/a".
		if (base.length() == 0) {
			return name;
		}
		if (base.endsWith("/")) {
			return base + name;
		}
		return base + "/" + name;
	}

	// ///////////////////////////////////////////////////
	// Start File Export (without label)
	// ///////////////////////////////////////////////////

	/** {@inheritDoc} */
	public List exportFile(IExportDestination exportDestination, String path) {

		// Single-file export always uses the latest content.
		label = null;
		List items = new ArrayList();

		exportSingleFile(path, items);

		return items;
	}

	// ///////////////////////////////////////////////////
	// Start specific file export
	// ///////////////////////////////////////////////////

	/**
	 * Helper method to export a single file under its own name.
	 * 
	 * @param path
	 *            the fully qualified file path to export
	 * @param items
	 *            the list to append to
	 */
	private void exportSingleFile(String path, List items) {

		// Get the file object
		IRepositoryObject object = null;
		try {

			object = repository.getObject(path);
			// The output name is the last path segment plus the object extension, for example
			// "/m/f" with "xml" gives "f.xml".
			String name = getName(path).concat(".")
					.concat(object.getExtension());
			doExportFile(name, object, items);

		} catch (GTRepositoryException err) {
			// If we get an exception, stop here.
			ImportExportStatusItem item = new ImportExportStatusItem(path,
					"Failure");
			items.add(item);
		}

	}

	/**
	 * Helper method to export a file and its associated binary content.
	 * 
	 * @param path
	 *            the fully qualified file path to export
	 * @param prefix
	 *            the export prefix for the file
	 * @param items
	 *            the list to append to
	 */
	private void exportFile(String path, String prefix, List items) {

		// Get the file object
		IRepositoryObject object = null;
		try {

			// The object is read at the current label, when one is valid.
			if (!labelIsValid()) {
				object = repository.getObject(path);
			} else {
				object = repository.getObject(path, label);
			}

		} catch (GTRepositoryException e) {
			// If we get an exception, stop here.
			ImportExportStatusItem item = new ImportExportStatusItem(path,
					"Failure");
			items.add(item);
			return;
		}

		// Get the new prefix for this file.
		String name = getName(path);
		// With no prefix, the full path without its leading "/" is used, for example "/m/f" gives
		// "m/f.ext".
		String fileName = path.substring(1).concat(".").concat(object.getExtension());
		if (!prefix.equals("")) {
			fileName = makePath(prefix, name.concat(".").concat(object.getExtension()));
		}

		doExportFile(fileName, object, items);

		// Check for binary entries
		doExportBinary(path, items);
	}

	/**
	 * An attached binary lives in the binaryName and binaryContent properties. If either read
	 * throws, the file is taken to have no attachment.
	 */
	private void doExportBinary(String path, List items) {
		// Look for binary objects associated.
		IProperty nameProperty = null;
		IProperty contentProperty = null;
		try {
			if (!labelIsValid()) {
				nameProperty = repository.getProperty(path,
						"binaryName");
				contentProperty = repository.getProperty(path,
						"binaryContent");
			} else {
				nameProperty = repository.getProperty(path,
						"binaryName", label);
				contentProperty = repository.getProperty(path,
						"binaryContent", label);
			}
		} catch (GTRepositoryException e1) {
			// Ok no problem there's just no binary.
			return;
		}
		// buffer stays null if ISO-8859-1 were not supported.
		byte[] buffer = null;

		// Deal with possibly small text (makes no sense but could exist)
		if (contentProperty instanceof TextProperty) {
			try {
				String contents = (String) contentProperty.getValue();
				buffer = contents.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				// Surely we can count on ISO-8859-1?
			}
		} else if (contentProperty instanceof BinaryProperty) {

			// Must be a real binary entry.
			buffer = (byte[]) contentProperty.getValue();
		} else {
			// Neither text nor binary content: nothing to export.
			return;
		}

		// The attachment goes into a directory named after the file path, for example "/m/f" and
		// "b.png" give "m/f/b.png".
		String fixedDirName = path.concat("/").substring(1);
		String fileName = fixedDirName.concat((String) nameProperty.getValue());

		// Create the new directory
		ImportExportStatusItem item = exportDirectory(fixedDirName);
		items.add(item);

		// Export the file.
		item = exportFile(fileName, buffer);
		items.add(item);
		itemExported(fileName);
	}

	private void doExportFile(String fileName, IRepositoryObject object, List items) {
		byte[] buffer = null;

		// Text content is written as UTF-8, while module properties and text attachments use
		// ISO-8859-1.
		if (object instanceof TextRepositoryObject) {

			try {
				// Read it in as a string and write it in UTF-8
				// encoding
				String contents = (String) object.getValue();
				buffer = contents.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// No UTF-8 encoding??
				ImportExportStatusItem item = new ImportExportStatusItem(
						fileName, "Failure");
				items.add(item);
				return;
			}

		} else if (object instanceof BinaryRepositoryObject) {
			// Binary content is written exactly as stored.
			buffer = (byte[]) object.getValue();
		}

		else {
			// Unsupported object type... we shouldn't be able to get here.
			ImportExportStatusItem item = new ImportExportStatusItem(fileName,
					"Failure");
			items.add(item);
			return;
		}

		ImportExportStatusItem item = exportFile(fileName, buffer);
		items.add(item);
		itemExported(fileName);
	}

	/**
	 * Returns the text after the last "/", or the whole path if there is no "/".
	 */
	private String getName(String path) {
		// Get the file name
		int index = path.lastIndexOf('/');
		return (index == -1) ? path : path.substring(index + 1);
	}
}
