package org.eclipse.linuxtools.valgrind.memcheck;

import java.util.List;

/**
 * An auxiliary part of an error, such as "Address 0x5204040 is 0 bytes after a block of size 40
 * alloc'd", with the stack where that block was allocated or freed. Function and location are
 * those of the innermost frame.
 */
public class ValgrindAuxError {
	private final String text;
	private final List<ValgrindStackFrame> frames;

	public ValgrindAuxError(String text, List<ValgrindStackFrame> frames) {
		this.text = text;
		this.frames = frames;
	}

	public String getText() {
		return text;
	}

	public List<ValgrindStackFrame> getFrames() {
		return frames;
	}

	public String getFunction() {
		return frames.isEmpty() ? null : frames.get(0).getFunc();
	}

	public String getLocation() {
		return frames.isEmpty() ? null : frames.get(0).getLocation();
	}
}
