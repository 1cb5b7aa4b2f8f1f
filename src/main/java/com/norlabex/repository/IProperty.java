/*
 * Value holder; each implementation returns its own value type as Object.
 */
package com.norlabex.repository;

public interface IProperty {
	public Object getValue();
}
