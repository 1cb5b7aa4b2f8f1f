package com.norlabex.common.util.exporting;

/**
 * A module to export in a release, with the label to export it at.
 */
public class ExportingModule {

	private final String module;
	private final String label;

	/**
	 * @param module
	 *            the module name, without a leading "/"
	 * @param label
	 *            the label to export, or null or "latest" for the current content
	 */
	public ExportingModule(String module, String label) {
		this.module = module;
		// The label is kept as given, so null and "latest" both reach getLabel() unchanged.
		this.label = label;
	}

	public String getModule() {
		return module;
	}

	public String getLabel() {
		return label;
	}
}
