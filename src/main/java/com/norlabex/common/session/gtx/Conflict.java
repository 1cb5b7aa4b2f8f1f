package com.norlabex.common.session.gtx;

/**
 * A change set entry for an item in conflict. Its action is "conflict".
 */
public class Conflict extends VersionControlChange {

	/** The working-copy conflict file name; may be null. */
	private final String conflictWorking;
	/** The absolute path of the workspace the path is relative to. */
	private final String workspaceAbsolutePath;

	public Conflict(String path, String conflictWorking,
			String workspaceAbsolutePath) {
		// The action is fixed to "conflict". The other two values are kept as given, null
		// included.
		super(path, "conflict");
		this.conflictWorking = conflictWorking;
		this.workspaceAbsolutePath = workspaceAbsolutePath;
	}
}
