package com.norlabex.common.bpd.base;

/**
 * A converted form of a text repository object; the repository only caches it.
 */
public class Definition {
}
