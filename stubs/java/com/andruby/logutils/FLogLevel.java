/*
 * Stand-in for the logging library com.andruby.logutils (not served by any registry): the log
 * levels, lowest first. FileLogger keeps entries at or above its level.
 */
package com.andruby.logutils;

public enum FLogLevel {
	V, D, I, W, E
}
