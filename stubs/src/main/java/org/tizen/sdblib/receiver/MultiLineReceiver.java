/*
 * Stand-in for the Tizen device library's receiver of a shell command's output: cuts the output
 * into lines for processNewLines; close hands on a last line that has no line end.
 */
package org.tizen.sdblib.receiver;

import java.io.Closeable;
import java.io.IOException;

public abstract class MultiLineReceiver implements Closeable {
	private final StringBuilder pending = new StringBuilder();

	public abstract void processNewLines(String[] lines);

	public void addOutput(String text) {
		pending.append(text);
		int end = pending.lastIndexOf("\n");
		if (end >= 0) {
			processNewLines(pending.substring(0, end).split("\r?\n", -1));
			pending.delete(0, end + 1);
		}
	}

	@Override
	public void close() throws IOException {
		if (pending.length() > 0)
			processNewLines(new String[] { pending.toString() });
		pending.setLength(0);
	}
}
