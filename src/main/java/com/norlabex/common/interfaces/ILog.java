package com.norlabex.common.interfaces;

/**
 * A log that repository tracing is sent to.
 */
public interface ILog {
}
