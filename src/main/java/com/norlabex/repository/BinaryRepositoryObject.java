/*
 * Repository object whose value is raw bytes, with content-based equality and hashing.
 */
package com.norlabex.repository;

import java.util.Arrays;

public class BinaryRepositoryObject extends AbstractRepositoryObject {
	
	private byte[] value = null;
	
	public BinaryRepositoryObject(String name, String typename, String extension, byte[] value) {
		super(name, typename, extension);
		this.value = value;
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean equals(Object obj) {
		if (obj == null) return false;
		boolean equal = false;
		if (obj instanceof BinaryRepositoryObject) {
			BinaryRepositoryObject binaryObject = (BinaryRepositoryObject) obj;
			equal = Arrays.equals(this.value, binaryObject.value);
		}
		// Both the bytes and the base fields (type name, extension, name) must match. An object of
		// another class fails the instanceof test and returns false before super.equals is called.
		return equal && super.equals(obj);
	}
	
	/**
	 * Sum of signed bytes, as in BinaryProperty; the name and type name take no part in the hash.
	 */
	public int hashCode() {
		int sum = 0;
		if (value != null) {
			for (byte b: value) sum = sum+b;
		} 
		return sum;
	}
	
	public String toString() {
		return "BinaryRepositoryObject[name='"+getName()+"',typename='" + getTypename() + "',value='"+getValue()+"']";
	}
	
	public int getType() {
		return BINARY;
	}

	/**
	 * Needs a non-null array.
	 */
	public long getSize() {
		return value.length;
	}
}
