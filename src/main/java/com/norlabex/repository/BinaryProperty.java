/*
 * Property whose value is a byte array; equality compares array contents.
 */
package com.norlabex.repository;

import java.util.Arrays;

public class BinaryProperty implements IProperty {
	
	private byte[] value;
	
	public BinaryProperty(byte[] value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}
	
	public boolean equals(Object obj) {
		if (obj == null) return false;
		boolean equal = false;
		if (obj instanceof BinaryProperty) {
			BinaryProperty binaryProperty = (BinaryProperty)obj;
			equal = Arrays.equals(this.value, binaryProperty.value);
		}
		return equal;
	}
	
	/**
	 * Sums the signed byte values, so {1, -1, 5} gives 5. Arrays that are equal give equal sums,
	 * which keeps this in line with equals.
	 */
	public int hashCode() {
		int sum = 0;
		if (value != null) {
			for (byte b: value) sum += b;
		}
		return sum;
	}

	public String toString() {
		return "BinaryProperty [value='"+Arrays.toString(value)+"']";
	}

	/**
	 * Needs a non-null array, since it reads its length.
	 */
	public long getSize() {
		return value.length;
	}
}
