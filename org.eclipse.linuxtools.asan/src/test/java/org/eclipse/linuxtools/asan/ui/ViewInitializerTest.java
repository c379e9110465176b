/*
 * Checks that ViewInitializer.parse turns one sanitizer text report into memcheck-style
 * ValgrindError objects, one per error or leak block. REPORT holds an AddressSanitizer
 * use-after-free with its freed and allocated stacks, a double free, and a LeakSanitizer report
 * with a direct and an indirect leak. The test reads back the kind, message, ids, frames and
 * auxiliary parts of each.
 */
package org.eclipse.linuxtools.asan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.linuxtools.valgrind.memcheck.ValgrindAuxError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindStackFrame;
import org.junit.jupiter.api.Test;

class ViewInitializerTest {
	/**
	 * Blank lines split the report into sections. The "#9" frame after the first SUMMARY line
	 * belongs to no error: the asserted frame counts leave no room for it.
	 */
	static final String REPORT = String.join("\n",
			"=================================================================",
			"==41==ERROR: AddressSanitizer: heap-use-after-free on address 0x602000000010 at pc 0x4005f0 bp 0x7ffd sp 0x7ffc",
			"READ of size 4 at 0x602000000010 thread T0",
			"    #0 0x4005f0 in use /home/dev/demo/src/main.c:12:9",
			"    #1 0x7f12ab in __libc_start_main (/lib/x86_64-linux-gnu/libc.so.6+0x2409a) (BuildId: 0a1b)",
			"",
			"0x602000000010 is located 0 bytes inside of 40-byte region [0x602000000010,0x602000000038)",
			"freed by thread T0 here:",
			"    #0 0x4a11 in free (/opt/usr/globalapps/demo/bin/demo+0x9c1df)",
			"    #1 0x4a12 in main /home/dev/demo/src/main.c:11",
			"previously allocated by thread T0 here:",
			"    #0 0x4a13 in malloc (/opt/usr/globalapps/demo/bin/demo+0x9c1d0)",
			"",
			"SUMMARY: AddressSanitizer: heap-use-after-free /home/dev/demo/src/main.c:12 in use",
			"    #9 0x1 in ignored /nowhere.c:1",
			"==42==ERROR: AddressSanitizer: attempting double-free on 0x602000000020 in thread T3:",
			"    #0 0x4a14 in free (/opt/usr/globalapps/demo/bin/demo+0x9c1df)",
			"==43==ERROR: LeakSanitizer: detected memory leaks",
			"",
			"Direct leak of 40 byte(s) in 1 object(s) allocated from:",
			"    #0 0x4a15 in malloc (/opt/usr/globalapps/demo/bin/demo+0x9c1d0)",
			"    #1 0x4a16 in make /home/dev/demo/src/list.c:7",
			"",
			"Indirect leak of 16 byte(s) in 2 object(s) allocated from:",
			"    #0 0x4a17 in malloc (/opt/usr/globalapps/demo/bin/demo+0x9c1d0)",
			"",
			"SUMMARY: AddressSanitizer: 56 byte(s) leaked in 3 allocation(s).");

	@Test
	void readsErrorsAuxiliaryPartsAndBothLeakKinds() {
		ValgrindError[] errors = ViewInitializer.parse(REPORT);
		// Four results: the use-after-free, the double free and one per leak block; SUMMARY lines
		// and the stray frame add none.
		assertEquals(4, errors.length);

		ValgrindError read = errors[0];
		// A READ on a freed block gives InvalidRead, and the message is reworded with the size 4
		// taken from the READ line.
		assertEquals("InvalidRead", read.getKind());
		assertEquals("Invalid read of size 4", read.getWhat());
		assertEquals("0x602000000010", read.getAddress());
		// The pid comes from the ==41== prefix and the tid from thread T0 without its T.
		assertEquals("41", read.getPid());
		assertEquals("0", read.getTid());
		assertEquals(2, read.getFrames().size());
		ValgrindStackFrame top = read.getFrames().get(0);
		assertEquals("0x4005f0 use /home/dev/demo/src main.c 12 null", top.getPC() + " " + top.getFunc() + " " + top.getDir() + " "
				+ top.getFile() + " " + top.getLine() + " " + top.getObj());
		// A frame with only a module in parentheses takes the module path, without its offset, as
		// its object and has no file.
		assertEquals("/lib/x86_64-linux-gnu/libc.so.6", read.getFrames().get(1).getObj());
		assertNull(read.getFrames().get(1).getFile());
		assertEquals(2, read.getAuxErrors().size());
		ValgrindAuxError freed = read.getAuxErrors().get(0);
		// The "located 0 bytes inside of 40-byte region" line and the "freed by" header become one
		// auxiliary part.
		assertEquals("Address 0x602000000010 is 0 bytes inside a block of size 40 free'd", freed.getText());
		assertEquals("main.c:11", freed.getFrames().get(1).getLocation());
		assertEquals("Block was alloc'd at", read.getAuxErrors().get(1).getText());
		assertEquals(1, read.getAuxErrors().get(1).getFrames().size());

		assertEquals("InvalidDoubleFree", errors[1].getKind());
		// The double free takes its tid from "in thread T3".
		assertEquals("3", errors[1].getTid());
		assertEquals("0x602000000020", errors[1].getAddress());
		assertEquals(1, errors[1].getFrames().size());

		// Direct leaks map to DefinitelyLost and indirect ones to IndirectlyLost; byte(s) and
		// object(s) become "bytes in ... blocks".
		assertEquals("Leak_DefinitelyLost", errors[2].getKind());
		assertEquals("40 bytes in 1 blocks", errors[2].getWhat());
		assertEquals("make", errors[2].getFrames().get(1).getFunc());
		assertEquals("43", errors[2].getPid());
		assertEquals("Leak_IndirectlyLost", errors[3].getKind());
		assertEquals("16 bytes in 2 blocks", errors[3].getWhat());
		assertEquals(1, errors[3].getFrames().size());
	}
}
