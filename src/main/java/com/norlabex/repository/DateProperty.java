/*
 * Property that wraps a Date, with null-safe equality and hashing.
 */
package com.norlabex.repository;

import java.util.Calendar;
import java.util.Date;

public class DateProperty implements IProperty {

	private Date value;
	public DateProperty(Date value) {
		this.value = value;
	}
	public DateProperty(Calendar value) {
		// Keeps only the Calendar's instant, so its time zone is dropped.
		this.value = value.getTime();
	}
	public DateProperty() {
		// Captures the time at which the object is built.
		this.value = new Date();
	}
	
	public Object getValue() {
		return this.value;
	}
	
	public boolean equals(Object obj) {
		if (obj == null) return false;
		boolean equal = false;
		if (obj instanceof DateProperty) {
			DateProperty dateProperty = (DateProperty) obj;
			// Two properties that both hold null compare as equal.
			equal = equals(this.value, dateProperty.value);
		}
		return equal;
	}
	
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) return obj2 == null;
		return obj1.equals(obj2);
	}

	public String toString() {
		return "DateProperty [value='"+value+"']";
	}
	public int hashCode() {
		// A null date hashes to 0.
		return (value != null? value.hashCode(): 0);
	}
}
