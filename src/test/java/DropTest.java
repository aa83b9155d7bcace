import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files dropped on the main window: an .s19 is loaded, an .asm is assembled by as12 (the
 * stand-in in stubs/, on the PATH) and loaded, or its results shown.
 */
class DropTest extends SimHCS12Driver {
	@TempDir
	File dir;
	SimHCS12 sim;

	@BeforeEach
	void start() throws Exception {
		sim = start(false, false);
	}

	@Test
	void aDroppedS19IsLoadedAndAnotherFileCantBeProcessed() throws Exception {
		File prog = program(dir), notes = write(dir, "notes.txt", "S19 files only\n");
		run(JDialog::dispose, () -> drop(sim, prog, notes));
		assertEquals(List.of("Can't process " + notes.getPath()), dialogs);
		assertEquals("1000 start   lds   #$2000", inspect(sim, "start"));
	}

	@Test
	void aDroppedSourceIsAssembledAndLoadedWithItsListing() throws Exception {
		File source = write(dir, "prog.asm", SOURCE);
		run(JDialog::dispose, () -> drop(sim, source));
		assertEquals(List.of(), dialogs);
		assertEquals("1005 loop:   staa  PORTB", inspect(sim, "loop"));
	}

	@Test
	void errorsAreShownWithTheirSourceLinesAndOnlyWarningsLetItLoad() throws Exception {
		boolean[] offered = new boolean[1];
		File bad = write(dir, "bad.asm", "        org   $1000\nstart   ldaa  #1\n        bogus 3\n");
		run(d -> {
			offered[0] = button(d, "Load").isEnabled();
			d.dispose();
		}, () -> drop(sim, bad));
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0).contains(bad.getPath() + ":3: Error: Opcode `bogus' is not recognized.\n        bogus 3\n"),
				dialogs.get(0));
		assertFalse(offered[0], "Load is not offered");
		assertEquals(0, cpu(sim).getBus().peek(0x1000));

		File warned = write(dir, "warned.asm", "        org   $1000\nstart   ldaa  #1\n        fcb   300\n");
		run(d -> {
			offered[0] = button(d, "Load").isEnabled();
			button(d, "Load").doClick();
		}, () -> drop(sim, warned));
		assertTrue(dialogs.get(0).contains(":3: Warning: value 0x12c truncated to 0x2c\n        fcb   300\n"), dialogs.get(0));
		assertTrue(offered[0], "Load is offered");
		assertEquals("1000 start   ldaa  #1", inspect(sim, "start"));
	}

	@Test
	void withoutAs12TheDropSaysSoAndDoesNothingElse() throws Exception {
		File source = write(dir, "prog.asm", SOURCE);
		// as on a Mac, "./as12" in the working folder, where there is none: the start fails as
		// with as12 not on the PATH
		SimHCS12._isMac = true;
		try {
			run(JDialog::dispose, () -> drop(sim, source));
		} finally {
			SimHCS12._isMac = false;
		}
		assertEquals(List.of("as12 executable not in path or in same folder as Micro.jar"), dialogs);
		assertEquals(0, cpu(sim).getBus().peek(0x1000));
		assertFalse(new File(dir, "prog.s19").exists());
	}
}
