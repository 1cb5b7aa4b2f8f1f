package com.norlabex.common.session.gtx;

/**
 * A repository object path kept exactly as given.
 */
public class ObjectPath implements IObjectPath {

	private final String path;

	private ObjectPath(String path) {
		this.path = path;
	}

	/**
	 * @param path
	 *            a slash path such as "/a/b.xml"
	 * @return the object path; its getSlashPath() equals path
	 */
	public static ObjectPath create(String path) {
		// path is not checked. A null is kept and fails only when the extension methods run.
		return new ObjectPath(path);
	}

	public String getSlashPath() {
		return path;
	}

	public String getExtensionlessSlashPath() {
		// Only a '.' inside the last segment starts an extension.
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/')) {
			// "/a/b.xml" gives "/a/b", while "/a.b/c" is returned unchanged. A trailing dot, as in
			// "/a/b.", is dropped.
			return path.substring(0, dot);
		}
		return path;
	}

	public IObjectPath getInnerPath() {
		return new ObjectPath(getExtensionlessSlashPath());
	}
}
