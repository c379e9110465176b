package org.eclipse.linuxtools.valgrind.memcheck;

import java.util.List;

/**
 * A memory error or leak: its kind ("InvalidRead", "Leak_DefinitelyLost", ...), what happened
 * ("Invalid read of size 4", "40 bytes in 1 blocks"), the address, process and thread, its stack
 * and its auxiliary parts.
 */
public class ValgrindError extends ValgrindAuxError {
	private final String kind;
	private final String address;
	private final String pid;
	private final String tid;
	private final List<ValgrindAuxError> auxErrors;

	public ValgrindError(String kind, String what, String address, String pid, String tid,
			List<ValgrindStackFrame> frames, List<ValgrindAuxError> auxErrors) {
		super(what, frames);
		this.kind = kind;
		this.address = address;
		this.pid = pid;
		this.tid = tid;
		this.auxErrors = auxErrors;
	}

	public String getKind() {
		return kind;
	}

	public String getWhat() {
		return getText();
	}

	public String getAddress() {
		return address;
	}

	public String getPid() {
		return pid;
	}

	public String getTid() {
		return tid;
	}

	public List<ValgrindAuxError> getAuxErrors() {
		return auxErrors;
	}
}
