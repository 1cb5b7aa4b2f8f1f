/*
 * Pairs a free-form answer with its save flag; this is the return type of askFreeform.
 */
package com.norlabex.repository;

public class VersionControlPromptAnswer {

	private String answer;
	private boolean okToSave;
	
	public VersionControlPromptAnswer(String answer, boolean okToSave) {
		this.answer = answer;
		this.okToSave = okToSave;
	}

	public String getAnswer() {
		return answer;
	}

	public boolean isOkToSave() {
		return okToSave;
	}

	
}
