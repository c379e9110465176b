/*
 * Stand-in for CDT managed build's build configuration: its name (Debug, Release).
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	String getName();
}
