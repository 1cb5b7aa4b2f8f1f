package com.norlabex.common.session.gtx;

/**
 * The outcome for one item of an import or export: "Success", "Failure" or "Ignored", with an
 * optional reason.
 */
public class ImportExportStatusItem {

	private final String name;
	private final String result;
	private final String reason;

	public ImportExportStatusItem(String name, String result) {
		// The two-argument form gives an empty reason, not null.
		this(name, result, "");
	}

	/**
	 * result is stored as given; nothing checks that it is one of the three words.
	 */
	public ImportExportStatusItem(String name, String result, String reason) {
		this.name = name;
		this.result = result;
		this.reason = reason;
	}

	public String getName() {
		return name;
	}

	public String getResult() {
		return result;
	}
}
