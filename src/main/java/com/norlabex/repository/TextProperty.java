/*
 * Wraps one string as a property value, with equality and hashing based only on that string, so
 * two instances holding equal text, or both holding null, compare equal.
 */
package com.norlabex.repository;

/**
 * A property object that stores text content
 */
public class TextProperty implements IProperty {
	private String value;

	/**
	 * Constructor.
	 * 
	 * @param value
	 *            the text content
	 */
	public TextProperty(String value) {
		this.value = value;
	}

	/**
	 * @see IProperty#getValue()
	 */
	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		boolean equal = false;

		if (obj instanceof TextProperty) {
			TextProperty textProperty = (TextProperty) obj;
			equal = equals(value, textProperty.value);
		}

		return equal;
	}

	/**
	 * Null-safe comparison: two nulls are equal, while null against a non-null value is not.
	 */
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) {
			return obj2 == null;
		}

		return obj1.equals(obj2);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("TextProperty [");
		buf.append("value='").append(value).append("']");
		return buf.toString();
	}

	@Override
	public int hashCode() {
		// Null hashes to 0, which keeps this consistent with equals treating two null values as
		// equal.
		return value != null ? value.hashCode() : 0;
	}
}
