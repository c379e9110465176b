/*
 * Gathers every line a shell command delivers, across all batches, so callers can read them back
 * afterwards as one array.
 */
package org.eclipse.linuxtools.asan;

import java.util.ArrayList;
import java.util.List;

import org.tizen.sdblib.receiver.MultiLineReceiver;

class CommonReceiver extends MultiLineReceiver {

	private List<String> output = null;

	public String[] getOutput() {
		if (this.output == null)
			return null;
		String[] ret = new String[this.output.size()];
		output.toArray(ret);
		return ret;
	}

	@Override
	public void processNewLines(String[] lines) {
		if (this.output == null)
			this.output = new ArrayList<String>();
		for (String line : lines) {
			this.output.add(line);
		}
	}
}
