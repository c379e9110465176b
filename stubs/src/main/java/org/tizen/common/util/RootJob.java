/*
 * Stand-in for the Tizen SDK's job that runs as root: a task.
 */
package org.tizen.common.util;

public interface RootJob {
	void run();
}
