package org.eclipse.linuxtools.valgrind.memcheck;

/**
 * One frame of an error's stack: program counter, function, object file and, when debug
 * information names it, the source directory, file and line.
 */
public class ValgrindStackFrame {
	private final String pc;
	private final String func;
	private final String obj;
	private final String dir;
	private final String file;
	private final int line;

	public ValgrindStackFrame(String pc, String func, String obj, String dir, String file, int line) {
		this.pc = pc;
		this.func = func;
		this.obj = obj;
		this.dir = dir;
		this.file = file;
		this.line = line;
	}

	public String getPC() {
		return pc;
	}

	public String getFunc() {
		return func;
	}

	public String getObj() {
		return obj;
	}

	public String getDir() {
		return dir;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	/**
	 * "file:line" when directory and file are known, otherwise the object name, as the view shows
	 * a frame's location.
	 */
	public String getLocation() {
		if (dir != null && file != null)
			return file + ":" + line;
		return obj;
	}
}
