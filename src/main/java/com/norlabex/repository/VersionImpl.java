/*
 * Holds one version's author, revision, date, message and labels, plus links to predecessor and
 * successor versions that setRelations sets later. Equality checks against any IVersion, comparing
 * author, date, labels element by element, and revision; message and relations are ignored. The
 * hash uses author, date and revision.
 */
package com.norlabex.repository;

import com.norlabex.common.repository.IVersion;

import java.util.Date;

public class VersionImpl implements IVersion {
	/**
	 * This shared empty array means getPredecessors and getSuccessors never return null, whether
	 * setRelations has not run yet or was passed null.
	 */
	private static final IVersion[] EMPTY_VERSIONS = new IVersion[0];
	private String author;
	private String revision;
	private Date date;
	private String message;
	private String[] labels;
	private IVersion[] predecessors = EMPTY_VERSIONS;
	private IVersion[] successors = EMPTY_VERSIONS;

	public VersionImpl(String author, String revision, Date date,
			String message, String[] labels) {
		this.author = author;
		this.revision = revision;
		this.date = date;
		this.message = message;
		this.labels = labels;
	}

	public String getAuthor() {
		return author;
	}

	public String getRevision() {
		return revision;
	}

	public Date getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	public String[] getLabels() {
		return labels;
	}

	public IVersion[] getPredecessors() {
		return predecessors;
	}

	public IVersion[] getSuccessors() {
		return successors;
	}

	/**
	 * Set the relations for this version instance.
	 * 
	 * @param predecessors
	 *            the predecessors
	 * @param successors
	 *            the successors
	 */
	public void setRelations(IVersion[] predecessors, IVersion[] successors) {
		this.predecessors = (predecessors == null ? EMPTY_VERSIONS : predecessors);
		this.successors = (successors == null ? EMPTY_VERSIONS : successors);
	}

	public String toString() {
		StringBuilder buf = new StringBuilder("VersionImpl [");
		buf.append("author=\"").append(author).append("\", ");
		buf.append("date=\"").append(date).append("\", ");
		buf.append("message=\"").append(message).append("\", ");
		buf.append("labels=\"").append(getLabelsString()).append("\", ");
		buf.append("revision=\"").append(revision).append("\"");
		buf.append("]");
		return buf.toString();
	}

	private String getLabelsString() {
		// This dereferences labels, so toString needs a non-null labels array; an empty array
		// gives "", and {"a","b"} gives "a, b".
		if (labels.length == 0) {
			return "";
		}
		// The capacity allows an estimated 16 characters per label; the builder grows if the
		// labels are longer.
		StringBuilder sb = new StringBuilder(labels.length * 16);
		sb.append(labels[0]);
		for (int i = 1; i < labels.length; i++) {
			sb.append(", ").append(labels[i]);
		}
		return sb.toString();
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof IVersion)) {
			return false;
		}
		IVersion other = (IVersion) o;
		return (	equals(author, other.getAuthor())
				&& equals(date, other.getDate())
				// Also checking labels for equality.
				&& equals(labels, other.getLabels())
				&& equals(revision, other.getRevision()));
					
	}

	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) {
			return (obj2 == null);
		}

		return obj1.equals(obj2);
	}

	/**
	 * Two arrays are equal when both are null, or when they have the same length and each pair of
	 * elements is equal by the null-safe helper; the loop stops at the first mismatch.
	 */
	private boolean equals(Object[] obj1, Object[] obj2) {
		if (obj1 == null) {
			return (obj2 == null);
		}
		if (obj2 == null || obj1.length != obj2.length) {
			return false;
		}
		boolean equals = true;
		for (int i = 0; i < obj1.length && equals; i++) {
			equals &= equals(obj1[i], obj2[i]);
		}
		return equals;
	}

	/**
	 * Sums the hashes of three fields and leaves out labels. Equal versions always share author,
	 * date and revision, so equal objects still get equal hashes.
	 */
	public int hashCode() {
		return (author!=null ? author.hashCode():0)
			+ (date!=null ? date.hashCode():0)
			+ (revision!=null ? revision.hashCode():0);
	}
}
